/*
 * Snippet for an accessibility report: an Ooi carrying a certification value and four Impairment
 * ratings for walking, hearing, visual and cognitive needs. Instances are built through a
 * self-typed abstract builder whose type parameters let subclasses chain setters and get their own
 * snippet type back from build(). The concrete Builder closes that recursion and is also the
 * Jackson deserialization builder. Values flow from JSON properties or fluent setters into builder
 * fields, the constructor copies them into final fields, and newBuilder() reverses that to make
 * edited copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Certified;
import com.zendelix.sdk.objects.ooi.Impairment;

/**
 * <code>AccessibilityReport</code> snippet
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = AccessibilityReportSnippet.Builder.class)
public class AccessibilityReportSnippet extends Ooi {

    private final Certified mCertified;

    private final Impairment mWalkingDisability;

    private final Impairment mHearingImpairment;

    private final Impairment mVisualImpairment;

    private final Impairment mCognitiveDisability;

    /**
     * Public so subclass builders can construct subclasses; the base Ooi fields are taken by
     * super(builder) before the five accessibility fields are read from the same builder.
     */
    public AccessibilityReportSnippet(AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder) {
        super(builder);

        mCertified = builder.mCertified;
        mWalkingDisability = builder.mWalkingDisability;
        mHearingImpairment = builder.mHearingImpairment;
        mVisualImpairment = builder.mVisualImpairment;
        mCognitiveDisability = builder.mCognitiveDisability;
    }

    @Override
    public AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> newBuilder() {
        return new Builder(this);
    }

    public static AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder() {
        return new Builder();
    }

    /**
     * The argument's static type is AccessibilityReportSnippet, so the call resolves to the handle
     * variant that accepts this type.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * @see Certified
     */
    public Certified getCertified() {
        return mCertified;
    }

    /**
     * @see Impairment
     */
    public Impairment getCognitiveDisability() {
        return mCognitiveDisability;
    }

    /**
     * @see Impairment
     */
    public Impairment getHearingImpairment() {
        return mHearingImpairment;
    }

    /**
     * @see Impairment
     */
    public Impairment getVisualImpairment() {
        return mVisualImpairment;
    }

    /**
     * @see Impairment
     */
    public Impairment getWalkingDisability() {
        return mWalkingDisability;
    }

    /**
     * Requires only the base id, title, type and point; the certification and all four impairment
     * fields may be null and the snippet still counts as valid.
     */
    @Override
    public boolean isValid() {
        return getId() != null && getTitle() != null && getType() != null && getPoint() != null;
    }

    /**
     * Builder for {@link AccessibilityReportSnippet}
     */
    public static abstract class AccessibilityReportBaseBuilder<T extends AccessibilityReportBaseBuilder<T, V>, V extends AccessibilityReportSnippet>
            extends OoiBaseBuilder<T, V> {

        private Certified mCertified;

        private Impairment mWalkingDisability;

        private Impairment mHearingImpairment;

        private Impairment mVisualImpairment;

        private Impairment mCognitiveDisability;

        /**
         * Presets the type to ACCESSIBILITY_REPORT so a snippet built from scratch has a non-null
         * type, one of the four checks in isValid(); a later type(...) call replaces it.
         */
        public AccessibilityReportBaseBuilder() {
            super();

            type(OoiType.ACCESSIBILITY_REPORT);
        }

        /**
         * Inherited Ooi fields are handled by super(snippet), then the five accessibility fields
         * are copied by reference; unlike the no-argument constructor, no default type is set
         * here.
         */
        public AccessibilityReportBaseBuilder(AccessibilityReportSnippet snippet) {
            super(snippet);

            mCertified = snippet.mCertified;
            mWalkingDisability = snippet.mWalkingDisability;
            mHearingImpairment = snippet.mHearingImpairment;
            mVisualImpairment = snippet.mVisualImpairment;
            mCognitiveDisability = snippet.mCognitiveDisability;
        }

        /**
         * @see AccessibilityReportSnippet#getCertified()
         * @see Certified
         */
        @JsonProperty("certified")
        public T certified(Certified certified) {
            mCertified = certified;
            // self() returns the concrete builder type T, so chained calls keep subclass setters
            // available; every setter below follows the same pattern.
            return self();
        }

        /**
         * @see AccessibilityReportSnippet#getCognitiveDisability()
         * @see Impairment
         */
        @JsonProperty("cognitiveDisability")
        public T cognitiveDisability(Impairment cognitiveDisability) {
            mCognitiveDisability = cognitiveDisability;
            return self();
        }

        /**
         * @see AccessibilityReportSnippet#getHearingImpairment()
         * @see Impairment
         */
        @JsonProperty("hearingImpairment")
        public T hearingImpairment(Impairment hearingImpairment) {
            mHearingImpairment = hearingImpairment;
            return self();
        }

        /**
         * @see AccessibilityReportSnippet#getVisualImpairment()
         * @see Impairment
         */
        @JsonProperty("visualImpairment")
        public T visualImpairment(Impairment visualImpairment) {
            mVisualImpairment = visualImpairment;
            return self();
        }

        /**
         * @see AccessibilityReportSnippet#getWalkingDisability()
         * @see Impairment
         */
        @JsonProperty("walkingDisability")
        public T walkingDisability(Impairment walkingDisability) {
            mWalkingDisability = walkingDisability;
            return self();
        }

    }

    public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReportSnippet> {

        public Builder() {
            super();
        }

        public Builder(AccessibilityReportSnippet snippet) {
            super(snippet);
        }

        @Override
        public AccessibilityReportSnippet build() {
            return new AccessibilityReportSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

}
