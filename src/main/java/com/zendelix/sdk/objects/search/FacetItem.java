/*
 * Represents one entry of a search facet, with an id, title, object type and count, deserialized
 * through its Builder. isValid decides whether an entry is usable by requiring a title and an
 * OoiType.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

@JsonDeserialize(builder = FacetItem.Builder.class)
public class FacetItem implements Validatable {

    public static final class Builder {

        private int mCount;
        private String mId;
        private OoiType mOoiType;
        private String mTitle;

        public Builder() {
            // Count defaults to -1, so an entry whose JSON lacks "count" can be told apart from an
            // explicit 0; the primitive int could not hold null.
            this.mCount = -1;
        }

        /**
         * Copies the stored count as is, so -1 carries over into edited copies.
         */
        public Builder(FacetItem facetItem) {
            mTitle = facetItem.mTitle;
            mOoiType = facetItem.mOoiType;
            mId = facetItem.mId;
            mCount = facetItem.mCount;
        }

        public FacetItem build() {
            return new FacetItem(this);
        }

        @JsonProperty("count")
        public Builder count(int count) {
            mCount = count;
            return this;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("ooiType")
        public Builder ooiType(OoiType ooiType) {
            mOoiType = ooiType;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }

    private final String mId;
    private final int mCount;
    private final String mTitle;
    private final OoiType mOoiType;

    private FacetItem(Builder builder) {
        mId = builder.mId;
        mOoiType = builder.mOoiType;
        mCount = builder.mCount;
        mTitle = builder.mTitle;
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @return the new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public int getCount() {
        return mCount;
    }

    public String getId() {
        return mId;
    }

    public OoiType getOoiType() {
        return mOoiType;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Id and count are not checked: an entry with a title, a type and count -1 is still valid,
        // while a missing title alone makes it invalid.
        return (mTitle != null) && (mOoiType != null);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }
}
