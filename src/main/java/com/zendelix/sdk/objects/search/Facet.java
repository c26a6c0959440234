/*
 * Describes one search facet: a type from the Type enum and a list of FacetItem entries. It is
 * read from JSON through the Builder and does not change once built, and newBuilder seeds a
 * builder from an existing facet.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Category Facet.
 */
@JsonDeserialize(builder = Facet.Builder.class)
public class Facet {

    /**
     * The Facet Type.
     */
    public enum Type {

        /**
         * Facet for OOI Categories.
         */
        @JsonProperty("m_categories")
        OOIS("m_categories"),

        /**
         * Facet for categories.
         */
        @JsonProperty("categories")
        CATEGORIES("categories");

        public final String mRawValue;

        Type(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    public static final class Builder {
        private Type mType;
        private List<FacetItem> mItems;

        public Builder() {
        }

        public Builder(Facet facet) {
            mType = facet.mType;
            mItems = CollectionUtils.safeCopy(facet.mItems);
        }

        public Facet build() {
            return new Facet(this);
        }

        @JsonProperty("items")
        public Builder item(List<FacetItem> items) {
            mItems = items;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }
    }

    private final Type mType;
    private final List<FacetItem> mItems;

    private Facet(Builder builder) {
        mType = builder.mType;
        // Applies safeCopy to the builder's list, so the builder's later changes do not go through
        // this field assignment.
        mItems = CollectionUtils.safeCopy(builder.mItems);
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @return the new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public List<FacetItem> getItems() {
        return mItems;
    }

    public Type getType() {
        return mType;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }
}
