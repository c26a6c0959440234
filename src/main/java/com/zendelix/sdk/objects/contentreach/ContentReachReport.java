/*
 * Immutable report pairing an ID with a Reaches breakdown. It is built through its Builder, which
 * Jackson uses to deserialize the "reaches" property. newBuilder copies an existing report into a
 * builder so a modified copy can be built. A report is valid only if the superclass checks pass
 * and reaches is present.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A report object with reach information.
 */
@JsonDeserialize(builder = ContentReachReport.Builder.class)
public class ContentReachReport extends IdObject {

    private final Reaches mReaches;

    private ContentReachReport(final Builder builder) {
        super(builder);

        mReaches = builder.mReaches;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Reaches getReaches() {
        return mReaches;
    }

    @Override
    public boolean isValid() {
        // Only the presence of reaches is checked; its individual counters are not inspected, so
        // counters of -1 still pass.
        return super.isValid() && mReaches != null;
    }

    /**
     * A builder for reach reports.
     */
    @SuppressWarnings("WeakerAccess")
    public final static class Builder extends BaseBuilder<Builder, ContentReachReport> {

        private Reaches mReaches;

        public Builder() {
        }

        public Builder(final ContentReachReport report) {
            super(report);

            mReaches = report.mReaches;
        }

        @JsonProperty("reaches")
        public Builder reaches(final Reaches reaches) {
            mReaches = reaches;

            return this;
        }

        @Override
        public ContentReachReport build() {
            return new ContentReachReport(this);
        }

        @Override
        public Builder self() {
            // Returning the concrete builder type lets setters inherited from BaseBuilder chain
            // into reaches() and build().
            return this;
        }
    }
}
