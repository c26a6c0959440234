/*
 * Holds a divider's size, visibility, margins, line count, color and top/bottom flags as final
 * values, filled either from a DividerStyleBuilder or from a Parcel. The builder starts from the
 * DEFAULT_ constants and lets chained setters and their aliases overwrite fields. build() passes
 * the builder to the constructor, which substitutes defaults for lines and color left at -1.
 * writeToParcel and the Parcel constructor must keep the same field order so a style can travel
 * inside a Bundle or Intent and come back unchanged.
 */
package com.zendelix.showcase.framework;

import android.os.Parcel;
import android.os.Parcelable;

import de.geomobile.tourinfo.R;

public class DividerStyle implements Parcelable {

    // --------------------------------------------------------------------------------------------------------------------

    public static class DividerStyleBuilder {

        public int size;

        public boolean visible;

        public int marginStart;

        public int marginEnd;

        public int marginTop;

        public int lines;

        public int color;

        public boolean showTop;

        public boolean showBottom;

        /**
         * showTop and showBottom are not set here and start false.
         */
        public DividerStyleBuilder() {
            size = DEFAULT_SIZE;
            visible = DEFAULT_VISIBLE;
            marginStart = DEFAULT_MARGIN_LEFT;
            marginEnd = DEFAULT_MARGIN_RIGHT;
            marginTop = DEFAULT_MARGIN_TOP;
            // -1 means unset; the defaults are applied when building
            lines = -1;
            color = -1;
        }

        public DividerStyle build() {
            return new DividerStyle(this);
        }

        public DividerStyleBuilder setMarginEnd(int marginEnd) {
            this.marginEnd = marginEnd;
            return this;
        }

        public DividerStyleBuilder setMarginTop(int marginTop) {
            this.marginTop = marginTop;
            return this;
        }

        public DividerStyleBuilder setMarginStart(int marginStart) {
            this.marginStart = marginStart;
            return this;
        }

        public DividerStyleBuilder setLines(int lines) {
            this.lines = lines;
            return this;
        }

        public DividerStyleBuilder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public DividerStyleBuilder setShowBottom(boolean showBottom) {
            this.showBottom = showBottom;
            return this;
        }

        public DividerStyleBuilder setShowTop(boolean showTop) {
            this.showTop = showTop;
            return this;
        }

        public DividerStyleBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        public DividerStyleBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        // The names some screens build with.
        public DividerStyleBuilder lines(int lines) { return setLines(lines); }
        public DividerStyleBuilder startInset(int dp) { return setMarginStart(dp); }
        public DividerStyleBuilder endInset(int dp) { return setMarginEnd(dp); }
        /**
         * inset changes only the start margin; the end margin keeps its default of 17 unless set
         * separately.
         */
        public DividerStyleBuilder inset(int dp) { return setMarginStart(dp); }
        /**
         * drawLastDivider maps to showBottom, and enabled below maps to visible.
         */
        public DividerStyleBuilder drawLastDivider(boolean draw) { return setShowBottom(draw); }
        public DividerStyleBuilder enabled(boolean enabled) { return setVisible(enabled); }
    }

    // --------------------------------------------------------------------------------------------------------------------

    public static final int DEFAULT_SIZE = 16;

    /**
     * A built divider stays hidden until setVisible(true) or enabled(true) is called.
     */
    public static final boolean DEFAULT_VISIBLE = false;

    public static final int DEFAULT_LINES = 1;

    /**
     * This is a color resource id, so an unset color ends up holding that id.
     */
    public static final int DEFAULT_COLOR = R.color.oa_gray_divider;

    public static final int DEFAULT_MARGIN_LEFT = 0;

    public static final int DEFAULT_MARGIN_RIGHT = 17;

    public static final int DEFAULT_MARGIN_TOP = 0;

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel; single instances
     * go through the Parcel constructor.
     */
    public static final Creator<DividerStyle> CREATOR = new Creator<DividerStyle>() {
        @Override
        public DividerStyle createFromParcel(Parcel in) {
            return new DividerStyle(in);
        }

        @Override
        public DividerStyle[] newArray(int size) {
            return new DividerStyle[size];
        }
    };

    public final int size;

    public final boolean visible;

    public final int marginStart;

    public final int marginEnd;

    public final int marginTop;

    public final int lines;

    public final int color;

    public final boolean showTop;

    public final boolean showBottom;

    public DividerStyle(DividerStyleBuilder builder) {
        size = builder.size;
        visible = builder.visible;
        marginStart = builder.marginStart;
        marginEnd = builder.marginEnd;
        marginTop = builder.marginTop;
        // -1 means unset, so lines becomes 1 and color becomes DEFAULT_COLOR; an explicit -1 from
        // a caller is replaced as well, so -1 itself can never be kept.
        lines = builder.lines != -1 ? builder.lines : DEFAULT_LINES;
        color = builder.color != -1 ? builder.color : DEFAULT_COLOR;
        showTop = builder.showTop;
        showBottom = builder.showBottom;
    }

    public static DividerStyleBuilder builder() {
        return new DividerStyleBuilder();
    }

    /**
     * Reads the fields in exactly writeToParcel's order and does not reapply defaults, since the
     * written values were already resolved.
     */
    public DividerStyle(Parcel in) {
        size = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        visible = in.readByte() != 0;
        marginStart = in.readInt();
        marginEnd = in.readInt();
        marginTop = in.readInt();
        lines = in.readInt();
        color = in.readInt();
        showTop = in.readByte() != 0;
        showBottom = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeInt(marginStart);
        dest.writeInt(marginEnd);
        dest.writeInt(marginTop);
        dest.writeInt(lines);
        dest.writeInt(color);
        dest.writeByte((byte) (showTop ? 1 : 0));
        dest.writeByte((byte) (showBottom ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public int getSize() {
        return size;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getMarginStart() {
        return marginStart;
    }

    public int getMarginEnd() {
        return marginEnd;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getLines() {
        return lines;
    }

    public int getColor() {
        return color;
    }

    public boolean isShowTop() {
        return showTop;
    }

    public boolean isShowBottom() {
        return showBottom;
    }
}
