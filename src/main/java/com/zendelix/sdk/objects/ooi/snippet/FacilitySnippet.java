/*
 * Models an inspected facility item with final fields that are filled only through a builder.
 * Jackson deserializes it by creating Builder, calling the @JsonProperty setters for the keys
 * present, and then calling build(), which passes the builder to the constructor. newBuilder()
 * seeds a builder from an existing snippet so that one value can be changed and a new snippet
 * built. FacilityBaseBuilder keeps the pending values and the setters, and Builder adds only
 * self() and build().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Set;

/**
 * A facility that is inspected and maintained, such as a signpost.
 */
@JsonDeserialize(builder = FacilitySnippet.Builder.class)
public class FacilitySnippet extends Ooi {

    private final String mTeaserText;
    private final Double mNotificationDistance;
    private final Set<Label> mLabels;
    private final String mDayOfInspection;
    private final String mLocationNumber;
    private final boolean mHasOpenTasks;

    /**
     * Copies the builder's values. The label set goes through CollectionUtils.safeCopy and the
     * rest are kept as given, so a distance that was never set stays null.
     */
    public FacilitySnippet(FacilityBaseBuilder<?, ? extends FacilitySnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mNotificationDistance = builder.mNotificationDistance;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mDayOfInspection = builder.mDayOfInspection;
        mLocationNumber = builder.mLocationNumber;
        mHasOpenTasks = builder.mHasOpenTasks;
    }

    public static FacilityBaseBuilder<?, ? extends FacilitySnippet> builder() {
        return new Builder();
    }

    @Override
    public FacilityBaseBuilder<?, ? extends FacilitySnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Dispatches to the handle overload chosen at compile time for FacilitySnippet, since this has
     * that static type here.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public Double getNotificationDistance() {
        return mNotificationDistance;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    public String getLocationNumber() {
        return mLocationNumber;
    }

    /**
     * The method name has no get or is prefix, so without this annotation Jackson would not treat
     * it as a property. With it, the value is written under hasOpenTasks, the same key the builder
     * setter reads.
     */
    @JsonProperty("hasOpenTasks")
    public boolean hasOpenTasks() {
        return mHasOpenTasks;
    }

    /**
     * Membership test on the label set taken at construction.
     */
    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
    }

    public static final class Builder extends FacilityBaseBuilder<Builder, FacilitySnippet> {

        public Builder() {
        }

        public Builder(FacilitySnippet src) {
            super(src);
        }

        @Override
        public FacilitySnippet build() {
            return new FacilitySnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class FacilityBaseBuilder<T extends FacilityBaseBuilder<T, V>, V extends FacilitySnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Double mNotificationDistance;
        private Set<Label> mLabels;
        private String mDayOfInspection;
        private String mLocationNumber;
        /**
         * Primitive, so a builder that never gets hasOpenTasks, or JSON without that key, builds a
         * snippet that reports false.
         */
        private boolean mHasOpenTasks;

        /**
         * Passes OoiType.FACILITY to the inherited type(...) as soon as the builder is created.
         * Both Jackson-built and hand-built facilities start from it.
         */
        public FacilityBaseBuilder() {
            type(OoiType.FACILITY);
        }

        /**
         * Relies on super(src) for the inherited fields and copies the six facility values. Only
         * the labels go through CollectionUtils.safeCopy.
         */
        public FacilityBaseBuilder(FacilitySnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mNotificationDistance = src.mNotificationDistance;
            mLabels = CollectionUtils.safeCopy(src.mLabels);
            mDayOfInspection = src.mDayOfInspection;
            mLocationNumber = src.mLocationNumber;
            mHasOpenTasks = src.mHasOpenTasks;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("notificationDistance")
        public T notificationDistance(Double notificationDistance) {
            mNotificationDistance = notificationDistance;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;
            return self();
        }

        @JsonProperty("dayOfInspection")
        public T dayOfInspection(String dayOfInspection) {
            mDayOfInspection = dayOfInspection;
            return self();
        }

        @JsonProperty("locationNumber")
        public T locationNumber(String locationNumber) {
            mLocationNumber = locationNumber;
            return self();
        }

        @JsonProperty("hasOpenTasks")
        public T hasOpenTasks(boolean hasOpenTasks) {
            mHasOpenTasks = hasOpenTasks;
            return self();
        }
    }
}
