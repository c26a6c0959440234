/*
 * Holds one suggested filter preset: a title, a color, a count string, an active flag and the list
 * of Parameter values it applies. Jackson fills Builder from JSON keys of the same names, and
 * build() passes the builder to the private constructor. That constructor runs the parameter list
 * through CollectionUtils.safeCopy. newBuilder() returns a Builder seeded from this object, again
 * passing the list through safeCopy, so edits go to a new instance.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Defines a filter suggestion.
 *
 * @oads.omit
 */
@JsonDeserialize(builder = FilterSuggestion.Builder.class)
public class FilterSuggestion implements Validatable {

    private final String mTitle;
    private final String mColor;
    private final String mCount;
    private final boolean mIsActive;
    private final List<Parameter> mParameters;

    private FilterSuggestion(final Builder builder) {
        mTitle = builder.mTitle;
        mColor = builder.mColor;
        mCount = builder.mCount;
        mIsActive = builder.mIsActive;
        // Stored as returned by CollectionUtils.safeCopy, not as the builder's own list reference.
        mParameters = CollectionUtils.safeCopy(builder.mParameters);
    }

    public static Builder builder() {return new Builder();}

    public String getColor() {
        return mColor;
    }

    public String getCount() {
        return mCount;
    }

    public List<Parameter> getParameters() {
        return mParameters;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Without this annotation Jackson would name the property "active", taken from the is-prefixed
     * getter; the annotation keeps it "isActive", which matches the builder key.
     */
    @JsonProperty("isActive")
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public boolean isValid() {
        // Only the title is required; a suggestion with no parameters, color or count still
        // passes.
        return mTitle != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    final public static class Builder {

        private String mTitle;
        private String mColor;
        private String mCount;
        /**
         * A primitive, so it stays false when the JSON has no "isActive" key.
         */
        private boolean mIsActive;
        private List<Parameter> mParameters;

        public Builder(FilterSuggestion filterSuggestion) {
            mTitle = filterSuggestion.mTitle;
            mColor = filterSuggestion.mColor;
            mCount = filterSuggestion.mCount;
            mIsActive = filterSuggestion.mIsActive;
            mParameters = CollectionUtils.safeCopy(filterSuggestion.mParameters);
        }

        public Builder() {
        }

        public FilterSuggestion build() {
            return new FilterSuggestion(this);
        }

        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        @JsonProperty("count")
        public Builder count(String count) {
            mCount = count;
            return this;
        }

        @JsonProperty("isActive")
        public Builder isActive(boolean active) {
            mIsActive = active;
            return this;
        }

        @JsonProperty("parameters")
        public Builder parameters(List<Parameter> parameters) {
            mParameters = parameters;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }
}
