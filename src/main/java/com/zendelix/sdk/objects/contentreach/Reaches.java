/*
 * Immutable set of four reach counters: teasers, details, actions and downloads. Each counter is
 * collected in the Builder as a nullable Long. Any counter that is absent from the JSON or
 * explicitly null is stored as -1, so callers can tell "not reported" from a real zero.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A report object with detailed information.
 */
@JsonDeserialize(builder = Reaches.Builder.class)
public class Reaches {

    /**
     * Each counter is either a reported value or -1 when none was supplied.
     */
    private final long mTeasers;
    private final long mDetails;
    private final long mActions;
    private final long mDownloads;

    private Reaches(final Reaches.Builder builder) {

        // The null check happens before unboxing, which avoids a NullPointerException. For
        // example, teasers(null) or no call at all gives getTeasers() == -1, while teasers(0L)
        // gives 0.
        mTeasers = builder.mTeasers != null ? builder.mTeasers : -1L;
        mDetails = builder.mDetails != null ? builder.mDetails : -1L;
        mActions = builder.mActions != null ? builder.mActions : -1L;
        mDownloads = builder.mDownloads != null ? builder.mDownloads : -1L;

    }

    public static Builder builder() {
        return new Reaches.Builder();
    }

    public long getActions() {
        return mActions;
    }

    public long getDetails() {
        return mDetails;
    }

    public long getDownloads() {
        return mDownloads;
    }

    public long getTeasers() {
        return mTeasers;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @SuppressWarnings("WeakerAccess")
    public final static class Builder {

        private Long mTeasers;
        private Long mDetails;
        private Long mActions;
        private Long mDownloads;

        /**
         * Copying boxes the stored primitives, so a -1 marker becomes an explicit -1 in the
         * builder and is rebuilt unchanged.
         */
        public Builder(final Reaches report) {
            mTeasers = report.mTeasers;
            mDetails = report.mDetails;
            mActions = report.mActions;
            mDownloads = report.mDownloads;
        }

        public Builder() {
        }


        @JsonProperty("actions")
        public Builder actions(final Long actions) {
            mActions = actions;
            return this;
        }

        public Reaches build() {
            return new Reaches(this);
        }

        @JsonProperty("details")
        public Builder details(final Long details) {
            mDetails = details;
            return this;
        }

        @JsonProperty("downloads")
        public Builder downloads(final Long downloads) {
            mDownloads = downloads;
            return this;
        }

        @JsonProperty("teasers")
        public Builder teasers(final Long teasers) {
            mTeasers = teasers;
            return this;
        }
    }
}
