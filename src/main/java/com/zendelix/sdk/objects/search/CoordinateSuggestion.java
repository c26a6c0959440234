/*
 * Represents a search suggestion for a coordinate, carrying a point, an optional bounding box and
 * a subtitle on top of the Suggestion base, and is read from JSON through its Builder. The builder
 * extends SuggestionBaseBuilder, and its self() returns the concrete type so inherited setters
 * chain into the ones declared here. The no-argument builder presets the COORDINATE type.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion extends Suggestion {

    public static final class Builder extends SuggestionBaseBuilder<Builder, CoordinateSuggestion> {
        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        public Builder() {
            // Presets the coordinate type before any setter runs, so both builder() and Jackson
            // start from it.
            type(Type.COORDINATE);
        }

        public Builder(CoordinateSuggestion coordinateSuggestion) {
            super(coordinateSuggestion);
            mSubtitle = coordinateSuggestion.mSubtitle;
            mPoint = coordinateSuggestion.mPoint;
            mBbox = coordinateSuggestion.mBbox;
        }

        @Override
        public Builder self() {
            return this;
        }

        public CoordinateSuggestion build() {
            return new CoordinateSuggestion(this);
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            mBbox = bbox;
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

    private final String mSubtitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private CoordinateSuggestion(Builder builder) {
        super(builder);
        mSubtitle = builder.mSubtitle;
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
        // Double dispatch: the call compiles to the handle overload that fits
        // CoordinateSuggestion, so callers need no instanceof checks.
        action.handle(this);
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean isValid() {
        // Adds a required point to the base checks; bbox and subtitle may be null.
        return super.isValid() && mPoint != null;
    }
}
