/*
 * Models a ski-run snippet, an immutable object that is built only through a self-typed builder,
 * which Jackson also uses to deserialize it. The builder's no-argument constructor presets the
 * type to SKI_RUN, and build() passes the builder to the constructor. newBuilder() seeds a builder
 * from an existing instance, so a copy can be changed and rebuilt. A missing difficulty becomes
 * DifficultyLabel.UNKNOWN during construction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;

/**
 * An Ooi Snippet subtype with all relevant meta data.
 */
@SuppressWarnings("ALL")
@JsonDeserialize(builder = SkiRunSnippet.Builder.class)
public class SkiRunSnippet extends WinterSportsTrackOoi {

    private final DifficultyLabel mDifficulty;

    public SkiRunSnippet(SkiRunBaseBuilder<?, ? extends SkiRunSnippet> builder) {
        super(builder);

        // A null difficulty, whether never set or set to null, becomes UNKNOWN, so getDifficulty()
        // never returns null and a builder from newBuilder() carries UNKNOWN rather than null.
        this.mDifficulty = builder.mDifficulty != null ? builder.mDifficulty : DifficultyLabel.UNKNOWN;
    }

    //region Builder

    public static SkiRunBaseBuilder<?, ? extends SkiRunSnippet> builder() {
        return new Builder();
    }

    @Override
    public SkiRunBaseBuilder<?, ? extends SkiRunSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Here this is statically a SkiRunSnippet, so Java's compile-time overload resolution
        // picks the action's handle overload for that type.
        action.handle(this);
    }

    public DifficultyLabel getDifficulty() {
        return mDifficulty;
    }

    public abstract static class SkiRunBaseBuilder<T extends SkiRunBaseBuilder<T, V>, V extends SkiRunSnippet> extends WinterSportsTrackOoi.WintersportsTrackOoiBaseBuilder<T, V> {

        private DifficultyLabel mDifficulty;

        public SkiRunBaseBuilder() {
            type(OoiType.SKI_RUN);
        }

        @JsonProperty("difficulty")
        public T difficulty(DifficultyLabel difficulty) {
            this.mDifficulty = difficulty;
            return self();
        }

        public SkiRunBaseBuilder(SkiRunSnippet ski_run) {
            super(ski_run);

            this.mDifficulty = ski_run.mDifficulty;
        }

    }

    public static final class Builder extends SkiRunBaseBuilder<Builder, SkiRunSnippet> {

        public Builder() {
        }

        public Builder(SkiRunSnippet ski_run) {
            super(ski_run);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SkiRunSnippet build() {
            return new SkiRunSnippet(this);
        }

    }

    //endregion Builder

    @Override
    public boolean isValid() {
        // Difficulty needs no check because it is never null after construction.
        return getId() != null && getTitle() != null && getType() != null;
    }

}
