/*
 * Holds a tag as an immutable IdObject with a name and a display title. It is built through the
 * nested Builder, which Jackson uses with the name and title keys. newBuilder() copies both values
 * and the base state into a Builder for edited copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A tag, such as a property or seal of a content.
 */
@JsonDeserialize(builder = Tag.Builder.class)
public class Tag extends IdObject {

    private final String mName;
    private final String mTitle;

    /**
     * Both strings are taken as they are; neither is checked, so either may be null.
     */
    private Tag(Builder builder) {
        super(builder);
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public static final class Builder extends BaseBuilder<Builder, Tag> {

        private String mName;
        private String mTitle;

        public Builder() {
        }

        public Builder(Tag src) {
            super(src);
            mName = src.mName;
            mTitle = src.mTitle;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Returns this so that BaseBuilder, parameterised by Builder, can return the concrete
         * builder type from its inherited setters.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Tag build() {
            return new Tag(this);
        }
    }
}
