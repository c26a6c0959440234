/*
 * Holds immutable layout settings for the map overlay, built through a mutable Builder; -1 marks
 * an inset, offset or gravity that was never set, and null marks an unset boxed value. The
 * constructor reads a Builder through the static getters, and toBuilder turns an existing instance
 * back into a Builder so it can be adjusted. createDefault sets a top offset from the status bar
 * height, a speed-dial menu and hidden visibility, and defaultConfig adds initial opening,
 * interactivity and a visible compass on top of those. The inset and offset arrays are passed by
 * reference at every step, so an instance and any builder made from it share the same arrays.
 */
package com.zendelix.showcase.map;

import android.app.Activity;
import android.view.View;

import de.geomobile.tourinfo.R;

import app.util.DimensionUtils;

public class SpeedDialOptions {

    /**
     * Static accessors that read a Builder's fields; the constructor below takes every value
     * except stickyTop through them.
     */
    public static int[] getOffsets(Builder b) {
        return b.offsets;
    }

    public static int[] getInsets(Builder b) {
        return b.insets;
    }

    public static boolean getInitiallyOpen(Builder b) {
        return b.initiallyOpen;
    }

    public static Integer getCompassVisibility(Builder b) {
        return b.compassVisibility;
    }

    public static Boolean getInteractive(Builder b) {
        return b.interactive;
    }

    public static Boolean getOverlay(Builder b) {
        return b.overlay;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static SpeedDialOptions createDefault(Activity activity) {
        // getStatusBarHeight can return -1, which becomes a top offset of 0; a 63 px status bar
        // gives offsets {-1, 63, -1, -1}.
        int statusBarHeight = DimensionUtils.getStatusBarHeight(activity);

        return SpeedDialOptions.builder()
                .setOffsetTop(statusBarHeight != -1 ? statusBarHeight : 0)
                .setMenuResId(R.menu.map_additional_options_speed_dial_menu)
                .setVisible(false)
                .build();
    }

    /**
     * The standard configuration: the defaults above, with the map open to the user and its own
     * buttons (location, layers, more options) and the compass shown.
     */
    public static SpeedDialOptions defaultConfig(Activity activity) {
        return createDefault(activity).toBuilder().setInitiallyOpen(true).setInteractive(true).setCompassVisibility(View.VISIBLE).build();
    }

    public static Boolean getVisible(Builder b) {
        return b.visible;
    }

    public static int getGravity(Builder b) {
        return b.gravity;
    }

    public static Integer getMenuResId(Builder b) {
        return b.menuResId;
    }

    /**
     * Taken from the Builder; the two int arrays are the builder's own arrays, and the boxed
     * fields stay null when the matching setter was never called.
     */
    public final boolean initiallyOpen;
    public final int[] insets;
    public final int[] offsets;
    public final Integer compassVisibility;
    public final Boolean interactive;
    public final Boolean overlay;
    public final Boolean stickyTop;
    public final Boolean visible;
    public final int gravity;
    public final Integer menuResId;

    public SpeedDialOptions(Builder builder) {
        initiallyOpen = getInitiallyOpen(builder);
        insets = getInsets(builder);
        offsets = getOffsets(builder);
        compassVisibility = getCompassVisibility(builder);
        interactive = getInteractive(builder);
        overlay = getOverlay(builder);
        stickyTop = builder.stickyTop;
        visible = getVisible(builder);
        gravity = getGravity(builder);
        menuResId = getMenuResId(builder);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Chainable collector for SpeedDialOptions. In the arrays, index 0 is start, 1 is top and 3 is
     * bottom, as the setters and getters below use them.
     */
    public static final class Builder {
        public int gravity = -1;
        public int[] insets = new int[]{-1, -1, -1, -1};
        public int[] offsets = new int[]{-1, -1, -1, -1};

        public boolean initiallyOpen = false;
        public Integer compassVisibility = null;
        public Boolean interactive = null;
        public Boolean stickyTop = null;
        public Boolean overlay = null;
        public Boolean visible = null;
        public Integer menuResId = null;

        public Builder() {
        }

        /**
         * Assigns the arrays by reference, so setInsetTop or setOffsetTop on this builder also
         * changes them in options and in every other builder made from it.
         */
        public Builder(SpeedDialOptions options) {
            initiallyOpen = options.initiallyOpen;
            insets = options.insets;
            offsets = options.offsets;
            compassVisibility = options.compassVisibility;
            interactive = options.interactive;
            overlay = options.overlay;
            stickyTop = options.stickyTop;
            gravity = options.gravity;
            visible = options.visible;
            menuResId = options.menuResId;
        }

        public Builder setInitiallyOpen(boolean initiallyOpen) {
            this.initiallyOpen = initiallyOpen;
            return this;
        }

        public Builder setInsetStart(int insetStart) {
            insets[0] = insetStart;
            return this;
        }

        public Builder setInsetTop(int insetTop) {
            insets[1] = insetTop;
            return this;
        }

        public Builder setInsetBottom(int insetBottom) {
            insets[3] = insetBottom;
            return this;
        }

        public Builder setOffsetTop(int offsetTop) {
            offsets[1] = offsetTop;
            return this;
        }

        public Builder setCompassVisibility(int compassVisibility) {
            this.compassVisibility = compassVisibility;
            return this;
        }

        public Builder setInteractive(boolean interactive) {
            this.interactive = interactive;
            return this;
        }

        /**
         * An unset (null) flag counts as false.
         */
        public boolean isInteractive() {
            return interactive != null && interactive;
        }

        public Builder setStickyTop(boolean stickyTop) {
            this.stickyTop = stickyTop;
            return this;
        }

        public Builder setOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setMenuResId(Integer menuResId) {
            this.menuResId = menuResId;
            return this;
        }

        public SpeedDialOptions build() {
            return new SpeedDialOptions(this);
        }

        public int getInsetStart() {
            return insets[0];
        }

        public int getInsetTop() {
            return insets[1];
        }

        public int getInsetBottom() {
            return insets[3];
        }

        public int getOffsetTop() {
            return offsets[1];
        }

        public int getGravity() {
            return gravity;
        }

        /**
         * Reads the top slot, insets[1], into bottomInset and returns how far it reaches below the
         * status bar, or 0 when that slot is unset or smaller than the status bar. An unknown
         * status bar height (-1) counts as 0. Example: insets[1] = 180 with a 60 px status bar
         * gives 120, insets[1] = 40 gives 0, and insets[1] = 180 with an unknown bar gives 180.
         */
        public int remainingHeight(Activity activity) {
            int bottomInset = insets[1];
            if (bottomInset != -1) {
                int statusBarHeight = DimensionUtils.getStatusBarHeight(activity);
                statusBarHeight = statusBarHeight != -1 ? statusBarHeight : 0;
                if (statusBarHeight <= bottomInset) {
                    return bottomInset - statusBarHeight;
                }
            }

            return 0;
        }
    }
}
