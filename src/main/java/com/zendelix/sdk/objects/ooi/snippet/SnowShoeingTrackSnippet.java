/*
 * Models a snow-shoeing track snippet with no fields beyond those of WinterSportsTrackOoi. A new
 * Builder is preset to SNOW_SHOEING_TRACK, and build() passes it to the constructor. newBuilder()
 * reloads a builder from an instance so a changed copy can be produced, and Jackson builds
 * instances through the same Builder class.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An Ooi Snippet subtype with all relevant meta data.
 */
@SuppressWarnings("ALL")
@JsonDeserialize(builder = SnowShoeingTrackSnippet.Builder.class)
public class SnowShoeingTrackSnippet extends WinterSportsTrackOoi {

    public SnowShoeingTrackSnippet(SnowShoeingTrackBaseBuilder<?, ? extends SnowShoeingTrackSnippet> builder) {
        super(builder);

    }

    //region Builder

    public static SnowShoeingTrackBaseBuilder<?, ? extends SnowShoeingTrackSnippet> builder() {
        return new Builder();
    }

    @Override
    public SnowShoeingTrackBaseBuilder<?, ? extends SnowShoeingTrackSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type of this is SnowShoeingTrackSnippet, so the call binds at compile time to
        // the action's handle overload for snow-shoeing tracks.
        action.handle(this);
    }

    public abstract static class SnowShoeingTrackBaseBuilder<T extends SnowShoeingTrackBaseBuilder<T, V>, V extends SnowShoeingTrackSnippet> extends WinterSportsTrackOoi.WintersportsTrackOoiBaseBuilder<T, V> {

        public SnowShoeingTrackBaseBuilder() {
            // Runs for builder() and for Jackson, so a fresh builder always starts with
            // SNOW_SHOEING_TRACK as its type.
            type(OoiType.SNOW_SHOEING_TRACK);
        }

        public SnowShoeingTrackBaseBuilder(SnowShoeingTrackSnippet snow_shoeing_track) {
            super(snow_shoeing_track);

        }

    }

    public static final class Builder extends SnowShoeingTrackBaseBuilder<Builder, SnowShoeingTrackSnippet> {

        public Builder() {
        }

        public Builder(SnowShoeingTrackSnippet snow_shoeing_track) {
            super(snow_shoeing_track);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SnowShoeingTrackSnippet build() {
            return new SnowShoeingTrackSnippet(this);
        }

    }

    //endregion Builder

    @Override
    public boolean isValid() {
        // A snippet counts as valid once id, title and type are present; no other field is
        // checked.
        return getId() != null && getTitle() != null && getType() != null;
    }

}
