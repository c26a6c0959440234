/*
 * Holds the lift counts of an object: an overall total and open count, and a total and open count
 * for each of six lift kinds. Jackson builds it through the nested Builder: each JSON key is
 * routed to the setter with the matching property name, and build() copies the builder's fields
 * into the final ints here. newBuilder() runs the same path in reverse, copying an instance into a
 * fresh builder so it can be changed and rebuilt. No count is derived or checked against another.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The lifts of the object
 */
@JsonDeserialize(builder = LiftsInfo.Builder.class)
public class LiftsInfo {

    /**
     * Stored as received: nothing computes this total from the per-kind totals or checks it
     * against them, so the two may disagree.
     */
    private final int mTotal;

    private final int mOpen;

    private final int mRailwayTotal;

    private final int mCabinTotal;

    private final int mGondolaTotal;

    private final int mChairTotal;

    private final int mDragTotal;

    private final int mConveyorBeltTotal;

    private final int mRailwayOpen;

    private final int mCabinOpen;

    private final int mGondolaOpen;

    private final int mChairOpen;

    private final int mDragOpen;

    private final int mConveyorBeltOpen;

    /**
     * Constructor for internal use
     */
    private LiftsInfo(Builder builder) {
        // Every builder field must be copied here; a field added to Builder but left out of this
        // list always reads 0 on the built object.
        mTotal = builder.mTotal;
        mOpen = builder.mOpen;
        mRailwayTotal = builder.mRailwayTotal;
        mCabinTotal = builder.mCabinTotal;
        mGondolaTotal = builder.mGondolaTotal;
        mChairTotal = builder.mChairTotal;
        mDragTotal = builder.mDragTotal;
        mConveyorBeltTotal = builder.mConveyorBeltTotal;
        mRailwayOpen = builder.mRailwayOpen;
        mCabinOpen = builder.mCabinOpen;
        mGondolaOpen = builder.mGondolaOpen;
        mChairOpen = builder.mChairOpen;
        mDragOpen = builder.mDragOpen;
        mConveyorBeltOpen = builder.mConveyorBeltOpen;
    }

    /**
     * A fresh builder has every count at 0 until its setters are called.
     */
    public static Builder builder() {
        return new Builder();
    }

    public int getCabinOpen() {
        return mCabinOpen;
    }

    public int getCabinTotal() {
        return mCabinTotal;
    }

    public int getChairOpen() {
        return mChairOpen;
    }

    public int getChairTotal() {
        return mChairTotal;
    }

    public int getConveyorBeltOpen() {
        return mConveyorBeltOpen;
    }

    public int getConveyorBeltTotal() {
        return mConveyorBeltTotal;
    }

    public int getDragOpen() {
        return mDragOpen;
    }

    public int getDragTotal() {
        return mDragTotal;
    }

    public int getGondolaOpen() {
        return mGondolaOpen;
    }

    public int getGondolaTotal() {
        return mGondolaTotal;
    }

    /**
     * Overall open count, kept apart from the per-kind open counts and never checked against
     * getTotal().
     */
    public int getOpen() {
        return mOpen;
    }

    public int getRailwayOpen() {
        return mRailwayOpen;
    }

    public int getRailwayTotal() {
        return mRailwayTotal;
    }

    public int getTotal() {
        return mTotal;
    }

    /**
     * Returns a builder object to create a new {@link LiftsInfo}
     *
     * @return a builder object to create a new {@link LiftsInfo}
     */
    public Builder newBuilder() {
        // The fields are final ints, so later edits to the returned builder leave this instance
        // unchanged.
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link LiftsInfo}, needed for JSON deserialization.
     *
     * @see LiftsInfo#newBuilder()
     */
    public static final class Builder {

        /**
         * Primitive ints default to 0, so a key missing from the JSON and an explicit 0 produce
         * the same result; there is no null to mark an absent count.
         */
        private int mTotal;

        private int mOpen;

        private int mRailwayTotal;

        private int mCabinTotal;

        private int mGondolaTotal;

        private int mChairTotal;

        private int mDragTotal;

        private int mConveyorBeltTotal;

        private int mRailwayOpen;

        private int mCabinOpen;

        private int mGondolaOpen;

        private int mChairOpen;

        private int mDragOpen;

        private int mConveyorBeltOpen;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(LiftsInfo object) {
            // Mirrors the field list of LiftsInfo; a field missed here is reset to 0 whenever an
            // instance goes through newBuilder() and build().
            mTotal = object.mTotal;
            mOpen = object.mOpen;
            mRailwayTotal = object.mRailwayTotal;
            mCabinTotal = object.mCabinTotal;
            mGondolaTotal = object.mGondolaTotal;
            mChairTotal = object.mChairTotal;
            mDragTotal = object.mDragTotal;
            mConveyorBeltTotal = object.mConveyorBeltTotal;
            mRailwayOpen = object.mRailwayOpen;
            mCabinOpen = object.mCabinOpen;
            mGondolaOpen = object.mGondolaOpen;
            mChairOpen = object.mChairOpen;
            mDragOpen = object.mDragOpen;
            mConveyorBeltOpen = object.mConveyorBeltOpen;
        }

        /**
         * Returns the {@link LiftsInfo} object
         *
         * @return the {@link LiftsInfo} object
         */
        public LiftsInfo build() {
            // Each call makes a new instance from the builder's state at that moment, so one
            // builder can produce several differing objects.
            return new LiftsInfo(this);
        }

        /**
         * The explicit property name is what binds this setter during deserialization, since the
         * method name carries no Jackson builder prefix.
         */
        @JsonProperty("cabinOpen")
        public Builder cabinOpen(int cabinOpen) {
            mCabinOpen = cabinOpen;
            return this;
        }

        @JsonProperty("cabinTotal")
        public Builder cabinTotal(int cabinTotal) {
            mCabinTotal = cabinTotal;
            return this;
        }

        @JsonProperty("chairOpen")
        public Builder chairOpen(int chairOpen) {
            mChairOpen = chairOpen;
            return this;
        }

        @JsonProperty("chairTotal")
        public Builder chairTotal(int chairTotal) {
            mChairTotal = chairTotal;
            return this;
        }

        @JsonProperty("conveyorBeltOpen")
        public Builder conveyorBeltOpen(int conveyorBeltOpen) {
            mConveyorBeltOpen = conveyorBeltOpen;
            return this;
        }

        @JsonProperty("conveyorBeltTotal")
        public Builder conveyorBeltTotal(int conveyorBeltTotal) {
            mConveyorBeltTotal = conveyorBeltTotal;
            return this;
        }

        @JsonProperty("dragOpen")
        public Builder dragOpen(int dragOpen) {
            mDragOpen = dragOpen;
            return this;
        }

        @JsonProperty("dragTotal")
        public Builder dragTotal(int dragTotal) {
            mDragTotal = dragTotal;
            return this;
        }

        @JsonProperty("gondolaOpen")
        public Builder gondolaOpen(int gondolaOpen) {
            mGondolaOpen = gondolaOpen;
            return this;
        }

        @JsonProperty("gondolaTotal")
        public Builder gondolaTotal(int gondolaTotal) {
            mGondolaTotal = gondolaTotal;
            return this;
        }

        /**
         * Sets only the overall open count; the per-kind open setters are independent and nothing
         * adds them up.
         */
        @JsonProperty("open")
        public Builder open(int open) {
            mOpen = open;
            return this;
        }

        @JsonProperty("railwayOpen")
        public Builder railwayOpen(int railwayOpen) {
            mRailwayOpen = railwayOpen;
            return this;
        }

        @JsonProperty("railwayTotal")
        public Builder railwayTotal(int railwayTotal) {
            mRailwayTotal = railwayTotal;
            return this;
        }

        /**
         * Example: JSON {"total": 5, "open": 3} calls total(5) and open(3) only, so the built
         * object reports getTotal() 5, getOpen() 3, and 0 for every per-kind count.
         */
        @JsonProperty("total")
        public Builder total(int total) {
            mTotal = total;
            return this;
        }
    }

}
