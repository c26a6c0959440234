/*
 * Records where one tour sits within a multi-stage tour: its stage number, a reference to the
 * enclosing tour and references to all stages. It is immutable and is built, or deserialized from
 * the keys stage, partOf and allStages, through the nested Builder. newBuilder() copies the values
 * back into a Builder for edits.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

/**
 * The position of a tour within a multi-stage tour.
 */
@JsonDeserialize(builder = StageTourInfo.Builder.class)
public class StageTourInfo {

    private final int mStage;
    private final IdObject mPartOf;
    private final List<IdObject> mAllStages;

    /**
     * Only the stage list goes through CollectionUtils.safeCopy; the number and the reference are
     * taken as they are.
     */
    private StageTourInfo(Builder builder) {
        mStage = builder.mStage;
        mPartOf = builder.mPartOf;
        mAllStages = CollectionUtils.safeCopy(builder.mAllStages);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public int getStage() {
        return mStage;
    }

    public IdObject getPartOf() {
        return mPartOf;
    }

    public List<IdObject> getAllStages() {
        return mAllStages;
    }

    /**
     * The multi-stage tour this stage belongs to.
     */
    public IdObject partOf() {
        // Returns the same field as getPartOf(), so the two accessors can't disagree.
        return mPartOf;
    }

    public static final class Builder {

        /**
         * Stays 0 when the JSON has no stage key, because an int has no absent state. A stage of 0
         * therefore can't be told apart from a missing value.
         */
        private int mStage;
        private IdObject mPartOf;
        private List<IdObject> mAllStages;

        public Builder() {
        }

        public Builder(StageTourInfo src) {
            mStage = src.mStage;
            mPartOf = src.mPartOf;
            mAllStages = CollectionUtils.safeCopy(src.mAllStages);
        }

        @JsonProperty("stage")
        public Builder stage(int stage) {
            mStage = stage;
            return this;
        }

        @JsonProperty("partOf")
        public Builder partOf(IdObject partOf) {
            mPartOf = partOf;
            return this;
        }

        @JsonProperty("allStages")
        public Builder allStages(List<IdObject> allStages) {
            mAllStages = allStages;
            return this;
        }

        public StageTourInfo build() {
            return new StageTourInfo(this);
        }
    }
}
