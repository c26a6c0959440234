/*
 * Wraps a single Crossing as snippet data and reports itself as Type.CROSSING through the
 * OtherSnippetData interface. It is immutable and is built, or deserialized from the crossing key,
 * through the nested Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.navigation.Crossing;

/**
 * Data of a snippet for a crossing on a navigated route.
 */
@JsonDeserialize(builder = CrossingSnippetData.Builder.class)
public class CrossingSnippetData implements OtherSnippetData {

    private final Crossing mCrossing;

    private CrossingSnippetData(Builder builder) {
        mCrossing = builder.mCrossing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Crossing getCrossing() {
        return mCrossing;
    }

    /**
     * The type is fixed by the class, not by the data, and holds even when mCrossing is null.
     */
    @Override
    public Type getType() {
        return Type.CROSSING;
    }

    public static final class Builder {

        private Crossing mCrossing;

        public Builder() {
        }

        public Builder(CrossingSnippetData src) {
            mCrossing = src.mCrossing;
        }

        @JsonProperty("crossing")
        public Builder crossing(Crossing crossing) {
            mCrossing = crossing;
            return this;
        }

        public CrossingSnippetData build() {
            return new CrossingSnippetData(this);
        }
    }
}
