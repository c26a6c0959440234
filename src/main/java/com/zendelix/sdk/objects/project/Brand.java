/*
 * Immutable name-and-icon-URL pair that Jackson builds from JSON through the nested Builder, whose
 * annotated setters map the iconUrl and name keys. Code can also start one with builder() or copy
 * and change an existing one via newBuilder().
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Brand.Builder.class)
public class Brand implements Validatable {

    private final String mName;
    private final String mIconUrl;

    private Brand(Builder builder) {
        mName = builder.mName;
        mIconUrl = builder.mIconUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getName() {
        return mName;
    }

    /**
     * Valid only when both name and icon URL are non-null; an empty string still passes because
     * only null is checked.
     */
    @Override
    public boolean isValid() {
        return mName != null && mIconUrl != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mName;
        private String mIconUrl;

        /**
         * Seeds the builder from an existing instance so a caller can change one field and build a
         * new object while the source stays unchanged.
         */
        public Builder(Brand brand) {
            this.mName = brand.mName;
            this.mIconUrl = brand.mIconUrl;
        }

        public Builder() {
        }

        public Brand build() {
            return new Brand(this);
        }

        @JsonProperty("iconUrl")
        public Builder iconUrl(String iconUrl) {
            this.mIconUrl = iconUrl;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }
    }
}
