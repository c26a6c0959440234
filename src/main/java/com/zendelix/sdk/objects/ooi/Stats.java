/*
 * Carries ten independent counters for a user or organisation as an immutable value. Seven count
 * published tours, tracks, POIs, lists, lodgings, huts and conditions; the other three count
 * followers, following and active authors. Jackson fills the nested Builder through the JSON keys
 * on its setters and then calls build(). Code can also build a Stats directly, or take
 * newBuilder() to change some counts and build a fresh copy. Nothing checks the values or relates
 * them to one another.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Content and social counts of a user or organisation.
 */
@JsonDeserialize(builder = Stats.Builder.class)
public class Stats {

    /**
     * Every counter is a primitive int, so none can be null, and a count the payload didn't
     * include reads as 0.
     */
    private final int mPublishedToursCount;
    private final int mPublishedTracksCount;
    private final int mPublishedPoisCount;
    private final int mPublishedListsCount;
    private final int mPublishedLodgingsCount;
    private final int mPublishedHutsCount;
    private final int mPublishedConditionsCount;
    private final int mFollowersCount;
    private final int mFollowingCount;
    private final int mActiveAuthorsCount;

    /**
     * Copies each counter one to one. A new counter needs all of these: a field here, a field in
     * Builder, a line in this constructor, a line in Builder(Stats), a getter and an annotated
     * setter. Without them it is dropped on copy or never filled from JSON.
     */
    private Stats(Builder builder) {
        mPublishedToursCount = builder.mPublishedToursCount;
        mPublishedTracksCount = builder.mPublishedTracksCount;
        mPublishedPoisCount = builder.mPublishedPoisCount;
        mPublishedListsCount = builder.mPublishedListsCount;
        mPublishedLodgingsCount = builder.mPublishedLodgingsCount;
        mPublishedHutsCount = builder.mPublishedHutsCount;
        mPublishedConditionsCount = builder.mPublishedConditionsCount;
        mFollowersCount = builder.mFollowersCount;
        mFollowingCount = builder.mFollowingCount;
        mActiveAuthorsCount = builder.mActiveAuthorsCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pre-fills a Builder with all ten current values. For example,
     * stats.newBuilder().followersCount(12).build() gives a copy that differs only in
     * followersCount.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public int getPublishedToursCount() {
        return mPublishedToursCount;
    }

    public int getPublishedTracksCount() {
        return mPublishedTracksCount;
    }

    public int getPublishedPoisCount() {
        return mPublishedPoisCount;
    }

    public int getPublishedListsCount() {
        return mPublishedListsCount;
    }

    public int getPublishedLodgingsCount() {
        return mPublishedLodgingsCount;
    }

    public int getPublishedHutsCount() {
        return mPublishedHutsCount;
    }

    public int getPublishedConditionsCount() {
        return mPublishedConditionsCount;
    }

    public int getFollowersCount() {
        return mFollowersCount;
    }

    public int getFollowingCount() {
        return mFollowingCount;
    }

    public int getActiveAuthorsCount() {
        return mActiveAuthorsCount;
    }

    public static final class Builder {

        /**
         * Builder fields start at Java's default of 0. A JSON document without publishedHutsCount,
         * for instance, yields getPublishedHutsCount() == 0.
         */
        private int mPublishedToursCount;
        private int mPublishedTracksCount;
        private int mPublishedPoisCount;
        private int mPublishedListsCount;
        private int mPublishedLodgingsCount;
        private int mPublishedHutsCount;
        private int mPublishedConditionsCount;
        private int mFollowersCount;
        private int mFollowingCount;
        private int mActiveAuthorsCount;

        public Builder() {
        }

        public Builder(Stats src) {
            mPublishedToursCount = src.mPublishedToursCount;
            mPublishedTracksCount = src.mPublishedTracksCount;
            mPublishedPoisCount = src.mPublishedPoisCount;
            mPublishedListsCount = src.mPublishedListsCount;
            mPublishedLodgingsCount = src.mPublishedLodgingsCount;
            mPublishedHutsCount = src.mPublishedHutsCount;
            mPublishedConditionsCount = src.mPublishedConditionsCount;
            mFollowersCount = src.mFollowersCount;
            mFollowingCount = src.mFollowingCount;
            mActiveAuthorsCount = src.mActiveAuthorsCount;
        }

        /**
         * The JsonProperty name on each setter is the key Jackson matches in the payload, so it
         * must equal the server's key for this counter to be filled.
         */
        @JsonProperty("publishedToursCount")
        public Builder publishedToursCount(int publishedToursCount) {
            mPublishedToursCount = publishedToursCount;
            return this;
        }

        @JsonProperty("publishedTracksCount")
        public Builder publishedTracksCount(int publishedTracksCount) {
            mPublishedTracksCount = publishedTracksCount;
            return this;
        }

        @JsonProperty("publishedPoisCount")
        public Builder publishedPoisCount(int publishedPoisCount) {
            mPublishedPoisCount = publishedPoisCount;
            return this;
        }

        @JsonProperty("publishedListsCount")
        public Builder publishedListsCount(int publishedListsCount) {
            mPublishedListsCount = publishedListsCount;
            return this;
        }

        @JsonProperty("publishedLodgingsCount")
        public Builder publishedLodgingsCount(int publishedLodgingsCount) {
            mPublishedLodgingsCount = publishedLodgingsCount;
            return this;
        }

        @JsonProperty("publishedHutsCount")
        public Builder publishedHutsCount(int publishedHutsCount) {
            mPublishedHutsCount = publishedHutsCount;
            return this;
        }

        @JsonProperty("publishedConditionsCount")
        public Builder publishedConditionsCount(int publishedConditionsCount) {
            mPublishedConditionsCount = publishedConditionsCount;
            return this;
        }

        @JsonProperty("followersCount")
        public Builder followersCount(int followersCount) {
            mFollowersCount = followersCount;
            return this;
        }

        @JsonProperty("followingCount")
        public Builder followingCount(int followingCount) {
            mFollowingCount = followingCount;
            return this;
        }

        @JsonProperty("activeAuthorsCount")
        public Builder activeAuthorsCount(int activeAuthorsCount) {
            mActiveAuthorsCount = activeAuthorsCount;
            return this;
        }

        /**
         * Builds without validation, so negative counts are kept as given, and so is a following
         * count larger than the followers count.
         */
        public Stats build() {
            return new Stats(this);
        }
    }
}
