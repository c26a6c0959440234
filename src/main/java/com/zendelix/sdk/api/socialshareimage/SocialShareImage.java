package com.zendelix.sdk.api.socialshareimage;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.SocialShareImageModule;

import java.util.Objects;

/**
 * Options for a share image of an ooi. With an image id, createUrl builds an image share URL.
 * Without one, it builds a map share URL.
 */
public class SocialShareImage extends BaseImageOptions {

    private final String mOoiId;
    private final String mImageId;
    private final boolean mDistanceUnitTypeImperial;

    private SocialShareImage(SocialShareImage.Builder builder) {
        super(builder);

        mOoiId = builder.mOoiId;
        mImageId = builder.mImageId;
        mDistanceUnitTypeImperial = builder.mDistanceUnitTypeImperial;
    }

    /**
     * Create a URL for this image.
     *
     * @return the URL.
     */
    public String createUrl(SocialShareImageModule module) {
        // Without an ooi id no URL can be built, so the module is never called.
        if (mOoiId == null) {
            return null;
        }

        if (mImageId == null) {
            // Size is passed as null, and the module then falls back to Size.BEST.
            return module.getSocialMapUrl(mOoiId, null, mDistanceUnitTypeImperial);
        } else {
            return module.getSocialImageUrl(mOoiId, mImageId, null, mDistanceUnitTypeImperial);
        }
    }

    public boolean getDistanceUnitTypeImperial() {
        return mDistanceUnitTypeImperial;
    }

    public String getImageId() {
        return mImageId;
    }

    public String getOoiId() {
        return mOoiId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        SocialShareImage that = (SocialShareImage) o;
        // Equality also needs equal base image options and the exact same class, so a subclass
        // instance never equals a SocialShareImage.
        return Objects.equals(mOoiId, that.mOoiId)
                && Objects.equals(mImageId, that.mImageId)
                && Objects.equals(mDistanceUnitTypeImperial, that.mDistanceUnitTypeImperial);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, including the base options, to keep the two
        // consistent.
        return Objects.hash(super.hashCode(), mOoiId, mImageId, mDistanceUnitTypeImperial);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Helper to build a {@link SocialShareImage}.
     *
     * @param ooiId the ooiId (see {@link Builder#ooiId(String) ooiId}), mandatory
     */
    public static Builder builder(String ooiId) {
        // The ooi id is called mandatory but is not checked. A null id makes createUrl return
        // null.
        return new Builder(ooiId);
    }

    public static final class Builder extends BaseImageOptions.ImageOptionsBuilder<Builder, SocialShareImage> {
        private String mOoiId;
        private String mImageId;
        private boolean mDistanceUnitTypeImperial;

        /**
         * Leaves the ooi id null, so createUrl returns null until ooiId() is set.
         */
        public Builder() {
            mOoiId = null;
            mImageId = null;
            mDistanceUnitTypeImperial = false;
        }

        /**
         * Only the ooi id is set. The image id stays null and the unit system metric by field
         * defaults.
         */
        public Builder(String ooiId) {
            mOoiId = ooiId;
        }

        public Builder(String ooiId, String imageId) {
            mOoiId = ooiId;
            mImageId = imageId;
        }

        public Builder(String ooiId,
                String imageId,
                boolean distanceUnitTypeImperial) {
            mOoiId = ooiId;
            mImageId = imageId;
            mDistanceUnitTypeImperial = distanceUnitTypeImperial;
        }

        /**
         * Copies the base image options through super as well as this class's own fields.
         */
        public Builder(SocialShareImage instance) {
            super(instance);

            mOoiId = instance.mOoiId;
            mImageId = instance.mImageId;
            mDistanceUnitTypeImperial = instance.mDistanceUnitTypeImperial;
        }

        /**
         * Indicates a preference of the distance units system used when format distances in text.
         * true is set to the ImperialSystem, false to the metric system.
         *
         * @param distanceUnitTypeImperial true to set to the ImperialSystem, false to the metric system
         * @return the builder object itself
         */
        public Builder distanceUnitTypeImperial(boolean distanceUnitTypeImperial) {
            mDistanceUnitTypeImperial = distanceUnitTypeImperial;
            return self();
        }

        /**
         * The attached image id (optional). If it is set, a SocialShareImage with a specific image will be created,
         * otherwise with just ooi information.
         *
         * @param imageId the image id or null
         * @return the builder object itself
         */
        public Builder imageId(String imageId) {
            mImageId = imageId;
            return self();
        }

        /**
         * The ooiId of the ooi.
         *
         * @param ooiId the ooiId (mandatory)
         * @return the builder object itself
         */
        public Builder ooiId(String ooiId) {
            mOoiId = ooiId;
            return self();
        }

        @Override
        public SocialShareImage.Builder self() {
            return this;
        }

        @Override
        public SocialShareImage build() {
            return new SocialShareImage(this);
        }
    }
}
