/*
 * Image options extended with the id of a content object. A Builder takes the id at creation or
 * copies it from an existing image through newBuilder. createUrl hands the image to a
 * StaticMapModule, which reads both the id and the options. equals and hashCode add the id to the
 * comparison made by the base options.
 */
package com.zendelix.sdk.api.staticmap;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.StaticMapModule;

import java.util.Objects;

/**
 * The static map image of a content object, with image options.
 */
public class StaticMapImage extends BaseImageOptions {

    public final String mOoiId;

    private StaticMapImage(Builder builder) {
        super(builder);
        mOoiId = builder.mOoiId;
    }

    public static Builder builder(String ooiId) {
        return new Builder(ooiId);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns null without an ooi id.
     */
    public String createUrl(StaticMapModule module) {
        return mOoiId != null ? module.getStaticMapUrl(mOoiId, this) : null;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a subclass instance never equals a StaticMapImage.
        // Equality holds when the base options and the ids match.
        return this == o || (o != null && getClass() == o.getClass() && super.equals(o) && Objects.equals(mOoiId, ((StaticMapImage) o).mOoiId));
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the id's hash, using 0 for a null id. For example, base 7
        // and id hash 3 give 31 * 7 + 3 = 220.
        return 31 * super.hashCode() + (mOoiId != null ? mOoiId.hashCode() : 0);
    }

    public static class Builder extends ImageOptionsBuilder<Builder, StaticMapImage> {

        private String mOoiId;

        public Builder(String ooiId) {
            mOoiId = ooiId;
        }

        /**
         * super(image) copies the base image options before the id is taken over.
         */
        public Builder(StaticMapImage image) {
            super(image);
            mOoiId = image.mOoiId;
        }

        public Builder ooiId(String ooiId) {
            mOoiId = ooiId;
            return self();
        }

        @Override
        public StaticMapImage build() {
            return new StaticMapImage(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
