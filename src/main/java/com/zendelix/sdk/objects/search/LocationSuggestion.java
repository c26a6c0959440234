/*
 * Represents a search suggestion for a location, with a point, an optional bounding box and a
 * subtitle over the Suggestion base, and is parsed from JSON through its Builder. The builder's
 * self() gives SuggestionBaseBuilder's inherited setters the concrete return type, and its
 * no-argument constructor presets the LOCATION type. Fields and validity rules match
 * CoordinateSuggestion; only the type differs.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

@JsonDeserialize(builder = LocationSuggestion.Builder.class)
public class LocationSuggestion extends Suggestion {

    public static final class Builder extends SuggestionBaseBuilder<Builder, LocationSuggestion> {
        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        public Builder() {
            // Sets the type first, so every builder from builder() or Jackson starts as a location
            // suggestion.
            type(Type.LOCATION);
        }

        public Builder(LocationSuggestion locationSuggestion) {
            super(locationSuggestion);
            mSubtitle = locationSuggestion.mSubtitle;
            mPoint = locationSuggestion.mPoint;
            mBbox = locationSuggestion.mBbox;
        }

        @Override
        public Builder self() {
            return this;
        }

        public LocationSuggestion build() {
            return new LocationSuggestion(this);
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

    private LocationSuggestion(Builder builder) {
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
        // Dispatches to the handle overload for LocationSuggestion, letting an action tell
        // suggestion kinds apart without casts.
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
        // Requires a point on top of the base checks; bbox and subtitle are optional.
        return super.isValid() && mPoint != null;
    }
}
