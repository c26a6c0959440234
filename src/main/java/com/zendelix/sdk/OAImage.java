/*
 * Image options for one image id. The id and the inherited size and format options are turned into
 * a URL by ImageModule. Instances are immutable and built through Builder, and newBuilder copies
 * an instance for modification. equals and hashCode include the id, so they can be used as keys.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.objects.IdObject;

import java.util.Objects;

/**
 * API specific {@link BaseImageOptions} that hold the id of the image.
 */
public class OAImage extends BaseImageOptions {

    /**
     * May be null, in which case createUrl returns null.
     */
    public final String mId;

    private OAImage(Builder builder) {
        super(builder);

        mId = builder.mId;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static Builder builder(IdObject idObject) {
        return new Builder(idObject);
    }

    public String createUrl(@NonNull ImageModule imageModule) {
        // A null id yields a null URL without calling the module.
        if (mId == null) {
            return null;
        }

        return imageModule.getImageUrl(mId, this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The base class compares the inherited options; the id is compared only when those are
        // equal.
        if (!super.equals(o)) {
            return false;
        }
        OAImage imageOptions = (OAImage) o;
        return Objects.equals(mId, imageOptions.mId);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Example: a base hash of 7 and an id hash of 3 give 31*7+3 = 220. A null id contributes
        // 0.
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;
    }

    public static class Builder extends ImageOptionsBuilder<Builder, OAImage> {

        private String mId;

        public Builder(@Nullable String id) {
            this.mId = id;
        }

        public Builder(@Nullable IdObject idObject) {
            // A null IdObject gives a null id.
            this.mId = idObject != null ? idObject.getId() : null;
        }

        /**
         * Copies the base options and the id, so changing the builder leaves the source instance
         * unchanged.
         */
        public Builder(OAImage imageOptions) {
            super(imageOptions);

            this.mId = imageOptions.mId;
        }

        @Override
        public OAImage build() {
            return new OAImage(this);
        }

        public Builder id(String id) {
            this.mId = id;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
