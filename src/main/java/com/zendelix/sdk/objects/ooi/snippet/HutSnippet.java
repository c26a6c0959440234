/*
 * Models a mountain-hut item with final fields, built only through a builder that Jackson also
 * drives. Jackson creates Builder, calls the @JsonProperty setters for the keys present, and then
 * calls build(). The hut carries the same open-state, open-times, label and property data as the
 * gastronomy snippet, plus seals, a bed count and price info. The constructor fills in a default
 * for a missing open state. newBuilder() copies a built hut back into a builder so that a changed
 * copy can be made. HutBaseBuilder holds the values and setters, while Builder supplies self() and
 * build().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;
import java.util.Set;

/**
 * A mountain hut.
 */
@JsonDeserialize(builder = HutSnippet.Builder.class)
public class HutSnippet extends Ooi {

    private final String mTeaserText;
    private final OpenState mOpenState;
    private final Double mNotificationDistance;
    private final OpenTimes mOpenTimes;
    private final Set<Label> mLabels;
    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    /**
     * Primitive int, so a hut built without bedCount, or from JSON that lacks the key, reports 0
     * beds. That result cannot be told apart from an explicit 0.
     */
    private final int mBedCount;
    private final PriceInfo mPriceInfo;

    public HutSnippet(HutBaseBuilder<?, ? extends HutSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        // A missing open state reads as UNKNOWN, so getOpenState() never returns null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mNotificationDistance = builder.mNotificationDistance;
        mOpenTimes = builder.mOpenTimes;
        // All three lists pass through CollectionUtils.safeCopy. The open times and price info
        // stay the same references the builder held.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        mSeals = CollectionUtils.safeCopy(builder.mSeals);
        mBedCount = builder.mBedCount;
        mPriceInfo = builder.mPriceInfo;
    }

    public static HutBaseBuilder<?, ? extends HutSnippet> builder() {
        return new Builder();
    }

    @Override
    public HutBaseBuilder<?, ? extends HutSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Hands this to the handle overload for HutSnippet, picked at compile time from the static
     * type.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    public Double getNotificationDistance() {
        return mNotificationDistance;
    }

    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    public List<Tag> getSeals() {
        return mSeals;
    }

    public int getBedCount() {
        return mBedCount;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * Membership test on the label set held since construction.
     */
    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
    }

    public static final class Builder extends HutBaseBuilder<Builder, HutSnippet> {

        public Builder() {
        }

        public Builder(HutSnippet src) {
            super(src);
        }

        @Override
        public HutSnippet build() {
            return new HutSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class HutBaseBuilder<T extends HutBaseBuilder<T, V>, V extends HutSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private OpenState mOpenState;
        private Double mNotificationDistance;
        private OpenTimes mOpenTimes;
        private Set<Label> mLabels;
        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private int mBedCount;
        private PriceInfo mPriceInfo;

        /**
         * Passes OoiType.HUT to the inherited type(...) as soon as the builder is created.
         */
        public HutBaseBuilder() {
            type(OoiType.HUT);
        }

        /**
         * Takes the open state from a built hut, where it is never null, so a rebuilt copy keeps
         * it unless openState() is called again.
         */
        public HutBaseBuilder(HutSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mOpenState = src.mOpenState;
            mNotificationDistance = src.mNotificationDistance;
            mOpenTimes = src.mOpenTimes;
            mLabels = CollectionUtils.safeCopy(src.mLabels);
            mProperties = CollectionUtils.safeCopy(src.mProperties);
            mSeals = CollectionUtils.safeCopy(src.mSeals);
            mBedCount = src.mBedCount;
            mPriceInfo = src.mPriceInfo;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        /**
         * Null passes through here, and the snippet constructor maps it to UNKNOWN.
         */
        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;
            return self();
        }

        @JsonProperty("notificationDistance")
        public T notificationDistance(Double notificationDistance) {
            mNotificationDistance = notificationDistance;
            return self();
        }

        @JsonProperty("openTimes")
        public T openTimes(OpenTimes openTimes) {
            mOpenTimes = openTimes;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;
            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            mProperties = properties;
            return self();
        }

        /**
         * Seals are a Tag list of their own, separate from properties, and the two setters never
         * merge them.
         */
        @JsonProperty("seals")
        public T seals(List<Tag> seals) {
            mSeals = seals;
            return self();
        }

        /**
         * Stores the value without checks, and the built snippet returns exactly this number.
         */
        @JsonProperty("bedCount")
        public T bedCount(int bedCount) {
            mBedCount = bedCount;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo priceInfo) {
            mPriceInfo = priceInfo;
            return self();
        }
    }
}
