/*
 * Adds a title to the IdObject members. The private constructor and the Builder's copy constructor
 * each handle the inherited part through super before setting the title, and Jackson fills the
 * title through the annotated setter.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * An outdoor qualification a user holds, such as a guide licence.
 */
@JsonDeserialize(builder = OutdoorQualification.Builder.class)
public class OutdoorQualification extends IdObject {

    /**
     * Null when the JSON has no title or the setter was never called.
     */
    private final String mTitle;

    private OutdoorQualification(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getTitle() {
        return mTitle;
    }

    public static final class Builder extends BaseBuilder<Builder, OutdoorQualification> {

        private String mTitle;

        public Builder() {
        }

        /**
         * BaseBuilder's copy constructor copies the inherited members; only the title is copied
         * here.
         */
        public Builder(OutdoorQualification src) {
            super(src);
            mTitle = src.mTitle;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public OutdoorQualification build() {
            return new OutdoorQualification(this);
        }
    }
}
