/*
 * Teaches Glide to load waypoint icons. build wraps the registry's GlideUrl loader in a loader
 * that turns an OAWaypointIcon model into an icon-font URL from the platform data module. The
 * wrapped loader then downloads that URL. handles turns down models without an icon class before
 * buildLoadData runs, and OAWaypointIcon's value equality lets equal icons share Glide's caches.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

import java.io.InputStream;
import java.util.Objects;

/**
 * Loads the image of a waypoint icon: its icon font class through the platform data module's icon
 * URL, downloaded by the loader registered for {@link GlideUrl}.
 */
public class WaypointIconLoaderFactory implements ModelLoaderFactory<WaypointIconLoaderFactory.OAWaypointIcon, InputStream> {

    private final PlatformDataModule mPlatformDataModule;

    public WaypointIconLoaderFactory(PlatformDataModule platformDataModule) {
        mPlatformDataModule = platformDataModule;
    }

    @NonNull
    @Override
    public ModelLoader<OAWaypointIcon, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
        // Taken from the multi-model factory, so whichever GlideUrl loader is registered does the
        // network work.
        final ModelLoader<GlideUrl, InputStream> urlLoader = factory.build(GlideUrl.class, InputStream.class);
        return new ModelLoader<OAWaypointIcon, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull OAWaypointIcon icon, int width, int height, @NonNull Options options) {
                IconFontIconQuery.Builder query = IconFontIconQuery.builder().name(icon.mIconClass);
                // Color and height are optional; when they are left out, the query carries only
                // the name.
                if (icon.mColor != null) {
                    query.color(icon.mColor);
                }
                // Glide passes a non-positive size, such as Target.SIZE_ORIGINAL, when no size is
                // fixed; then no height is asked for.
                if (height > 0) {
                    query.height(height);
                }
                String url = mPlatformDataModule.iconFontIconUrl(query.build());
                // When there is no URL, Glide gets null load data instead of a request.
                return url != null ? urlLoader.buildLoadData(new GlideUrl(url), width, height, options) : null;
            }

            @Override
            public boolean handles(@NonNull OAWaypointIcon icon) {
                // Only icons with a class are taken, so buildLoadData gets a name to query.
                return icon.mIconClass != null;
            }
        };
    }

    /**
     * The factory holds nothing to release.
     */
    @Override
    public void teardown() {
    }

    /**
     * The Glide model of a waypoint icon.
     */
    public static class OAWaypointIcon {

        public final String mIconClass;
        public final Integer mColor;

        private OAWaypointIcon(Builder builder) {
            mIconClass = builder.mIconClass;
            mColor = builder.mColor;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Glide keys its caches on the model, so two icons with the same class and color count as
         * one.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof OAWaypointIcon && Objects.equals(mIconClass, ((OAWaypointIcon) o).mIconClass) && Objects.equals(mColor, ((OAWaypointIcon) o).mColor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mIconClass, mColor);
        }

        public static class Builder {
            private String mIconClass;
            private Integer mColor;

            public Builder from(WaypointIcon icon) {
                // A null icon clears the class, and handles then turns the model down.
                mIconClass = icon != null ? icon.getIconClass() : null;
                return this;
            }

            public Builder iconClass(String iconClass) {
                mIconClass = iconClass;
                return this;
            }

            /** A standardized icon, by its name. */
            public Builder iconName(WaypointIcon.Name name) {
                // Uses the name's raw value as the icon class; a null name clears it.
                mIconClass = name != null ? name.mRawValue : null;
                return this;
            }

            /**
             * Boxed into the Integer field, where null means no color was set.
             */
            public Builder color(int color) {
                mColor = color;
                return this;
            }

            public OAWaypointIcon build() {
                return new OAWaypointIcon(this);
            }
        }
    }
}
