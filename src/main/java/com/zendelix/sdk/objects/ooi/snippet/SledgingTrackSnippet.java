/*
 * Models a sledging-track snippet that adds no fields to WinterSportsTrackOoi, so the base builder
 * holds all of its state. Builder presets the type and build() passes it to the constructor.
 * newBuilder() seeds a builder from an existing instance for modified copies, and Jackson
 * deserializes through the same Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An Ooi Snippet subtype with all relevant meta data.
 */
@SuppressWarnings("ALL")
@JsonDeserialize(builder = SledgingTrackSnippet.Builder.class)
public class SledgingTrackSnippet extends WinterSportsTrackOoi {

    public SledgingTrackSnippet(SledgingTrackBaseBuilder<?, ? extends SledgingTrackSnippet> builder) {
        super(builder);

    }

    //region Builder

    public static SledgingTrackBaseBuilder<?, ? extends SledgingTrackSnippet> builder() {
        return new Builder();
    }

    @Override
    public SledgingTrackBaseBuilder<?, ? extends SledgingTrackSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Because this is statically a SledgingTrackSnippet, compile-time overload resolution
        // selects the action's handle overload for this exact type.
        action.handle(this);
    }

    public abstract static class SledgingTrackBaseBuilder<T extends SledgingTrackBaseBuilder<T, V>, V extends SledgingTrackSnippet> extends WinterSportsTrackOoi.WintersportsTrackOoiBaseBuilder<T, V> {

        public SledgingTrackBaseBuilder() {
            // Both builder() and Jackson deserialization go through this constructor, so every
            // fresh builder starts as SLEDGING_TRACK.
            type(OoiType.SLEDGING_TRACK);
        }

        public SledgingTrackBaseBuilder(SledgingTrackSnippet sledging_track) {
            super(sledging_track);

        }

    }

    public static final class Builder extends SledgingTrackBaseBuilder<Builder, SledgingTrackSnippet> {

        public Builder() {
        }

        public Builder(SledgingTrackSnippet sledging_track) {
            super(sledging_track);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SledgingTrackSnippet build() {
            return new SledgingTrackSnippet(this);
        }

    }

    //endregion Builder

    @Override
    public boolean isValid() {
        // Only id, title and type must be non-null; any other base field may be missing.
        return getId() != null && getTitle() != null && getType() != null;
    }

}
