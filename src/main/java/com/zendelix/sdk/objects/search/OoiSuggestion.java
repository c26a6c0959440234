/*
 * Represents a search suggestion that points at a specific object by id, with an optional point,
 * bounding box and subtitle on top of the Suggestion base, and is read from JSON through its
 * Builder. Validity here rests on the id rather than the point. apply hands the suggestion to an
 * ISuggestionAction by its concrete type.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

@JsonDeserialize(builder = OoiSuggestion.Builder.class)
public class OoiSuggestion extends Suggestion {

    public static final class Builder extends SuggestionBaseBuilder<Builder, OoiSuggestion> {

        private String mId;
        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Unlike the location and coordinate builders, this constructor presets no type; the type
         * stays whatever the base builder holds until it is set.
         */
        public Builder() {
        }

        public Builder(OoiSuggestion ooiSuggestion) {
            super(ooiSuggestion);
            mId = ooiSuggestion.mId;
            mSubtitle = ooiSuggestion.mSubtitle;
            mPoint = ooiSuggestion.mPoint;
            mBbox = ooiSuggestion.mBbox;
        }

        @Override
        public Builder self() {
            return this;
        }

        public OoiSuggestion build() {
            return new OoiSuggestion(this);
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            mBbox = bbox;
            return self();
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return self();
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return self();
        }

        @JsonProperty("subtitle")
        public Builder subtitle(String subtitle) {
            mSubtitle = subtitle;
            return self();
        }
    }

    private final String mId;
    private final String mSubtitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private OoiSuggestion(Builder builder) {
        super(builder);
        mSubtitle = builder.mSubtitle;
        mId = builder.mId;
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(ISuggestionAction action) {
        // Resolves at compile time to the handle overload for OoiSuggestion.
        action.handle(this);
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public String getId() {
        return mId;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean isValid() {
        // An id is required but a point is not, so a suggestion with an id and no coordinates
        // still passes if the base checks do.
        return super.isValid() && mId != null;
    }
}
