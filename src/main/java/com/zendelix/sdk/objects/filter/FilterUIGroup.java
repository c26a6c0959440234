/*
 * Names a group of filter controls and says whether one or several can be chosen in it, with an
 * optional display title. Jackson maps "type", "name" and "title" onto Builder, and build() passes
 * the builder to the private constructor. newBuilder() copies all three fields back so a changed
 * instance can be built.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Defines if multiple controls are possible and the eventually a group title.
 *
 * @oads.omit
 */
@JsonDeserialize(builder = FilterUIGroup.Builder.class)
public class FilterUIGroup implements Validatable {

    public enum Type {
        @JsonProperty("singleSelect")
        SINGLE_SELECT("singleSelect"),

        @JsonProperty("multiSelect")
        MULTI_SELECT("multiSelect");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Type mType;
    private final String mName;
    private final String mTitle;

    private FilterUIGroup(final Builder builder) {
        mType = builder.mType;
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    public static Builder builder() {return new Builder();}

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public boolean isValid() {
        // Type and name are required; a group without a title is still valid.
        return mType != null && mName != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    static public final class Builder {

        private Type mType;
        private String mName;
        private String mTitle;

        /**
         * All three fields are an enum and two strings, so copying the references gives a builder
         * that shares nothing mutable with the source.
         */
        public Builder(FilterUIGroup filterUIGroup) {
            mType = filterUIGroup.mType;
            mName = filterUIGroup.mName;
            mTitle = filterUIGroup.mTitle;
        }

        public Builder() {
        }

        public FilterUIGroup build() {
            return new FilterUIGroup(this);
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

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }
    }
}
