/*
 * Holds an immutable lodging record on top of the shared Ooi base, and is filled only through a
 * LodgingBaseBuilder. Because of the JsonDeserialize annotation, Jackson creates a Builder with
 * its no-argument constructor, feeds each JSON property to the matching JsonProperty setter, then
 * calls build(), which hands the builder to the constructor. newBuilder() goes the other way: it
 * seeds a Builder from an existing instance so a changed copy can be built. The two-parameter base
 * builder lets a subclass reuse every setter while chaining on its own builder type and producing
 * its own snippet type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * A snippet for a lodging.
 */
@JsonDeserialize(builder = LodgingSnippet.Builder.class)
public class LodgingSnippet
        extends Ooi {

    /**
     * Never null, because the constructor replaces a missing open state with OpenState.UNKNOWN.
     */
    private final OpenState mOpenState;
    private final int mBedCount;
    private final StarCategory mStarCategory;
    private final PriceInfo mPriceInfo;
    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    /**
     * Boxed here but filled from the builder's primitive double, so it holds 0.0 rather than null
     * when notificationDistance was never called. For that reason the unboxing in
     * getNotificationDistance() cannot fail for instances made by this constructor.
     */
    private final Double mNotificationDistance;
    private final Set<Label> mLabels;
    private final OpenTimes mOpenTimes;

    /**
     * Accepts any builder in the LodgingBaseBuilder family so subclass builders can reuse this
     * constructor, and the base fields are taken by super(builder) first. Only the open state gets
     * a default; bed count stays 0 and the star category, price and open times stay null when not
     * set.
     */
    public LodgingSnippet(LodgingBaseBuilder<?, ? extends LodgingSnippet> builder) {
        super(builder);
        this.mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        this.mBedCount = builder.mBedCount;
        this.mStarCategory = builder.mStarCategory;
        this.mPriceInfo = builder.mPriceInfo;
        this.mProperties = CollectionUtils.safe(builder.mProperties);
        this.mSeals = CollectionUtils.safe(builder.mSeals);
        this.mNotificationDistance = builder.mNotificationDistance;
        this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
        this.mOpenTimes = builder.mOpenTimes;
    }

    public static LodgingBaseBuilder<?, ? extends LodgingSnippet> builder() {
        return new LodgingSnippet.Builder();
    }

    @Override
    public LodgingBaseBuilder<?, ? extends LodgingSnippet> newBuilder() {
        return new LodgingSnippet.Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes this with its compile-time type LodgingSnippet, so the handle overload of the
        // action is chosen for this class, giving double dispatch without instanceof checks.
        ooiSnippetAction.handle(this);
    }

    /**
     * The number of beds.
     *
     * @return the bed count
     */
    public int getBedCount() {
        return mBedCount;
    }

    /**
     * The flags attached to this lodging.
     *
     * @return the labels (if any)
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * The notification radius.
     *
     * @return the radius
     */
    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    /**
     * The open state, {@link OpenState#UNKNOWN} if none was set.
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * The open times.
     *
     * @return the open times (might be {@code null})
     * @see #getOpenState()
     */
    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    /**
     * The price of the lodging.
     *
     * @return the price (or null)
     */
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * All properties for this lodging.
     *
     * @return a list of tags (can be empty)
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * All seals for this lodging.
     *
     * @return a list of tags (can be empty)
     */
    public List<Tag> getSeals() {
        return mSeals;
    }

    /**
     * Returns the star category for this lodging.
     *
     * @return the star category (or null)
     * @see StarCategory#getStars()
     */
    public StarCategory getStarCategory() {
        return mStarCategory;
    }

    /**
     * Checks if this OOI has a specific flag.
     *
     * @param label the flag to check
     * @return true, if the flag is set
     */
    public boolean hasLabel(Label label) {
        // The null check returns false instead of throwing when no label set is held.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * Concrete builder used by Jackson and by builder(); self() returns this so every inherited
     * setter yields Builder for chaining.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder
            extends LodgingBaseBuilder<Builder, LodgingSnippet> {

        public Builder() {
        }

        public Builder(LodgingSnippet ooi) {
            super(ooi);
        }

        @Override
        public LodgingSnippet build() {
            return new LodgingSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type returned by each setter through self(), and V is the snippet
     * type built. Fields left unset keep Java defaults: 0 for bed count, 0.0 for notification
     * distance and null otherwise.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static abstract class LodgingBaseBuilder<T extends LodgingBaseBuilder<T, V>, V extends LodgingSnippet>
            extends OoiBaseBuilder<T, V> {

        private OpenState mOpenState;
        private int mBedCount;
        private StarCategory mStarCategory;
        private PriceInfo mPriceInfo;
        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private double mNotificationDistance;
        private Set<Label> mLabels;
        private OpenTimes mOpenTimes;

        public LodgingBaseBuilder() {
            // Stamps OoiType.LODGING on every builder made from scratch, including the one Jackson
            // creates for deserialization.
            type(OoiType.LODGING);
        }

        // Seeds every lodging field from an existing snippet after the base fields are handled by
        // super(ooi). The tag lists and labels are passed through CollectionUtils.safeCopy, while
        // the other values are shared references.
        public LodgingBaseBuilder(LodgingSnippet ooi) {
            super(ooi);
            this.mOpenState = ooi.mOpenState;
            this.mBedCount = ooi.mBedCount;
            this.mStarCategory = ooi.mStarCategory;
            this.mPriceInfo = ooi.mPriceInfo;
            this.mProperties = CollectionUtils.safeCopy(ooi.mProperties);
            this.mSeals = CollectionUtils.safeCopy(ooi.mSeals);
            this.mNotificationDistance = ooi.mNotificationDistance;
            this.mLabels = CollectionUtils.safeCopy(ooi.mLabels);
            this.mOpenTimes = ooi.mOpenTimes;
        }

        // Each setter stores its value as given, with no null or range check, and returns self()
        // so calls can be chained, for example builder().bedCount(2).starCategory(c).build().
        @JsonProperty("bedCount")
        public T bedCount(int e) {
            mBedCount = e;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> e) {
            mLabels = e;
            return self();
        }

        @JsonProperty("notificationDistance")
        public T notificationDistance(double e) {
            mNotificationDistance = e;
            return self();
        }

        @JsonProperty("openState")
        public T openState(OpenState e) {
            mOpenState = e;
            return self();
        }

        @JsonProperty("openTimes")
        public T openTimes(OpenTimes e) {
            mOpenTimes = e;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo e) {
            mPriceInfo = e;
            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> e) {
            mProperties = e;
            return self();
        }

        @JsonProperty("seals")
        public T seals(List<Tag> e) {
            mSeals = e;
            return self();
        }

        @JsonProperty("starCategory")
        public T starCategory(StarCategory e) {
            mStarCategory = e;
            return self();
        }
    }
}
