/*
 * Holds a cross-country ski run as an immutable snippet that builds on the shared winter sports
 * track fields and adds a difficulty label and a list of run types. Jackson fills a Builder
 * through its @JsonProperty setters and calls build(), and newBuilder() seeds a builder from an
 * existing snippet. A missing difficulty is replaced by DifficultyLabel.UNKNOWN when the snippet
 * is built, so getDifficulty() never returns null.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = CrossCountrySkiRunSnippet.Builder.class)
public class CrossCountrySkiRunSnippet extends WinterSportsTrackOoi
{
    private final DifficultyLabel mDifficulty;
    private final List<CrossCountrySkiRunType> mRunTypes;

    public CrossCountrySkiRunSnippet(CrossCountrySkiRunBaseBuilder<?, ? extends CrossCountrySkiRunSnippet> builder)
    {
        super(builder);

        // Example: JSON without a difficulty, or a call to difficulty(null), yields UNKNOWN, while
        // an explicit label is kept.
        mDifficulty = builder.mDifficulty != null ? builder.mDifficulty : DifficultyLabel.UNKNOWN;
        mRunTypes = CollectionUtils.safeCopy(builder.mRunTypes);
    }

    @Override
    public CrossCountrySkiRunBaseBuilder<?, ? extends CrossCountrySkiRunSnippet> newBuilder()
    {
        return new Builder(this);
    }

    public static CrossCountrySkiRunBaseBuilder<?, ? extends CrossCountrySkiRunSnippet> builder()
    {
        return new Builder();
    }

    /**
     * Uses the same visitor dispatch as the other snippets, with handle resolved against
     * CrossCountrySkiRunSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action)
    {
        action.handle(this);
    }

    public DifficultyLabel getDifficulty()
    {
        return mDifficulty;
    }

    public List<CrossCountrySkiRunType> getRunTypes()
    {
        return mRunTypes;
    }

    public static final class Builder
        extends CrossCountrySkiRunBaseBuilder<Builder, CrossCountrySkiRunSnippet>
    {
        public Builder()
        {
            super();
        }

        public Builder(CrossCountrySkiRunSnippet source)
        {
            super(source);
        }

        @Override
        public CrossCountrySkiRunSnippet build()
        {
            return new CrossCountrySkiRunSnippet(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }

    public static abstract class CrossCountrySkiRunBaseBuilder<T extends CrossCountrySkiRunBaseBuilder<T, V>, V extends CrossCountrySkiRunSnippet>
        extends WinterSportsTrackOoi.WintersportsTrackOoiBaseBuilder<T, V>
    {
        private DifficultyLabel mDifficulty;
        private List<CrossCountrySkiRunType> mRunTypes;

        public CrossCountrySkiRunBaseBuilder()
        {
            super();

            // Presets the type to CROSS_COUNTRY_SKI_RUN for builders started from scratch.
            type(OoiType.CROSS_COUNTRY_SKI_RUN);
        }

        public CrossCountrySkiRunBaseBuilder(CrossCountrySkiRunSnippet source)
        {
            super(source);

            // Copies the label after its default has been applied, so a rebuilt copy carries
            // UNKNOWN rather than null.
            mDifficulty = source.mDifficulty;
            mRunTypes = CollectionUtils.safeCopy(source.mRunTypes);
        }

        @JsonProperty("difficulty")
        public T difficulty(DifficultyLabel difficulty)
        {
            mDifficulty = difficulty;
            return self();
        }

        /**
         * Stores the caller's list reference; the snippet constructor later passes it through
         * CollectionUtils.safeCopy.
         */
        @JsonProperty("runTypes")
        public T runTypes(List<CrossCountrySkiRunType> runTypes)
        {
            mRunTypes = runTypes;
            return self();
        }
    }
}
