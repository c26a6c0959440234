/*
 * Represents a winter hiking track snippet that adds no fields to WinterSportsTrackOoi. Its base
 * builder stamps the type WINTER_HIKING_TRACK, and the concrete Builder serves both Jackson and
 * newBuilder. isValid repeats the parent's check, and apply binds the action to this class's own
 * handle overload.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * <p>See {@linkplain OoiType#WINTER_HIKING_TRACK}.</p>
 */
@JsonDeserialize(builder = WinterHikingTrackSnippet.Builder.class)
public class WinterHikingTrackSnippet extends WinterSportsTrackOoi {

    @Override
    public WinterHikingTrackBaseBuilder<?, ? extends WinterHikingTrackSnippet> newBuilder() {
        return new WinterHikingTrackSnippet.Builder(this);
    }

    /**
     * @see OoiSnippet#builder()
     */
    public WinterHikingTrackSnippet(WinterHikingTrackBaseBuilder<?, ? extends WinterHikingTrackSnippet> builder) {
        super(builder);
    }

    /**
     * @return A new {@link WinterHikingTrackBaseBuilder}
     */
    public static WinterHikingTrackBaseBuilder<?, ? extends WinterHikingTrackSnippet> builder() {
        return new WinterHikingTrackSnippet.Builder();
    }

    /**
     * @see OoiSnippet#apply(OoiSnippetAction)
     */
    @Override
    public void apply(OoiSnippetAction action) {
        // With this typed as WinterHikingTrackSnippet, the action's overload for hiking tracks is
        // selected instead of the one reached by the parent's apply.
        action.handle(this);
    }

    /**
     * @see OoiSnippet#isValid()
     */
    @Override
    public boolean isValid() {
        // Validity needs only the id, title and type to be non-null. Open state, length, number
        // and bbox are not checked.
        return getId() != null && getTitle() != null && getType() != null;
    }

    public abstract static class WinterHikingTrackBaseBuilder<T extends WinterHikingTrackBaseBuilder<T, V>, V extends WinterHikingTrackSnippet>
            extends WintersportsTrackOoiBaseBuilder<T, V> {

        public WinterHikingTrackBaseBuilder() {
            // The no-arg constructor sets the type, while the copy constructor inherits it from
            // the source object.
            type(OoiType.WINTER_HIKING_TRACK);
        }

        public WinterHikingTrackBaseBuilder(WinterHikingTrackSnippet object) {
            super(object);
        }
    }

    public static final class Builder
            extends WinterHikingTrackBaseBuilder<Builder, WinterHikingTrackSnippet> {

        public Builder() {}

        public Builder(WinterHikingTrackSnippet snippet) {
            super(snippet);
        }

        /**
         * @return The new {@link WinterHikingTrackSnippet}
         */
        @Override
        public WinterHikingTrackSnippet build() {
            // Hands this builder to the constructor, which passes it up to WinterSportsTrackOoi to
            // read the track fields.
            return new WinterHikingTrackSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
