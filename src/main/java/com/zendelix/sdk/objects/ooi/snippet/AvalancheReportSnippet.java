/*
 * Snippet for an avalanche report, adding a bounding box, a detailed Report and a teaser text to
 * the base Ooi fields. Data flows from JSON properties or fluent setters on the self-typed
 * AvalancheRegionBaseBuilder into its fields. The constructor copies them into the snippet's final
 * fields, and newBuilder() seeds a Builder back from a snippet for editing. The concrete Builder
 * fixes the type parameters and is the class Jackson uses for deserialization.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Report;

/**
 * Snippet for an avalanche report
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = AvalancheReportSnippet.Builder.class)
public class AvalancheReportSnippet extends Ooi {

    /**
     * The bounding box of this snippet object.
     */
    private final BoundingBox mBbox;

    /**
     * Detailed report.
     *
     * @see Report
     */
    private final Report mReport;

    /**
     * Teaser text.
     */
    private final String mTeaserText;

    /**
     * Creates a snippet from the given {@link AvalancheRegionBaseBuilder}
     */
    public AvalancheReportSnippet(AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> builder) {
        // Inherited Ooi fields are set by super(builder) first; the three avalanche fields are
        // then copied by reference without checks, so a missing report only shows up in isValid().
        super(builder);

        mBbox = builder.mBbox;
        mReport = builder.mReport;
        mTeaserText = builder.mTeaserText;
    }

    @Override
    public AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> newBuilder() {
        return new Builder(this);
    }

    public static AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The argument's static type is AvalancheReportSnippet, so the call resolves to the handle
        // variant for this type.
        action.handle(this);
    }

    /**
     * @return The bounding box
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * @return The detailed report
     */
    public Report getReport() {
        return mReport;
    }

    /**
     * @return The teaser text
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public boolean isValid() {
        // A report is mandatory here: a snippet with id, title, type and point but no Report is
        // invalid, while bbox and teaser text stay optional.
        return getId() != null && getTitle() != null && getType() != null && getPoint() != null && (mReport != null);
    }

    /**
     * Builder for {@link AvalancheReportSnippet}
     */
    public static abstract class AvalancheRegionBaseBuilder<T extends AvalancheRegionBaseBuilder<T, V>, V extends AvalancheReportSnippet>
            extends OoiBaseBuilder<T, V> {

        private BoundingBox mBbox;

        public Report mReport;

        private String mTeaserText;

        /**
         * The constructor sets the default {@link OoiType}
         */
        public AvalancheRegionBaseBuilder() {
            super();

            // Presets AVALANCHE_REPORT so getType() is non-null for isValid(); calling type(...)
            // afterwards replaces it.
            type(OoiType.AVALANCHE_REPORT);
        }

        /**
         * Creates a builder based on an existing snippet object
         */
        public AvalancheRegionBaseBuilder(AvalancheReportSnippet snippet) {
            super(snippet);

            // These are plain reference assignments, so the Report and BoundingBox objects are
            // shared between the snippet and the new builder.
            mBbox = snippet.mBbox;
            mReport = snippet.mReport;
            mTeaserText = snippet.mTeaserText;
        }

        /**
         * @see AvalancheReportSnippet#getBbox
         */
        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            mBbox = bbox;
            return self();
        }

        /**
         * @see AvalancheReportSnippet#getReport
         */
        @JsonProperty("report")
        public T report(Report report) {
            mReport = report;
            return self();
        }

        /**
         * @see AvalancheReportSnippet#getTeaserText
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }
    }

    /**
     * Default builder implementation with full typing
     */
    public static final class Builder extends AvalancheRegionBaseBuilder<Builder, AvalancheReportSnippet> {

        public Builder() {
            super();
        }

        public Builder(AvalancheReportSnippet avalancheRegionSnippet) {
            super(avalancheRegionSnippet);
        }

        @Override
        public AvalancheReportSnippet build() {
            return new AvalancheReportSnippet(this);
        }

        @Override
        public Builder self() {
            // T is Builder here, so returning this satisfies the inherited self() that every
            // fluent setter returns.
            return this;
        }
    }
}
