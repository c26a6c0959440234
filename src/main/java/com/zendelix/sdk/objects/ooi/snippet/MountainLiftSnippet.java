/*
 * Holds an immutable mountain lift record on the shared Ooi base: open state, length, bottom and
 * top altitude, labels and a bounding box. Jackson builds it through Builder and its JsonProperty
 * setters, ending in build(), which passes the builder to the constructor. newBuilder() seeds a
 * Builder from an existing instance so modified copies can be made. The generic base builder lets
 * subclasses keep the chained setters while building their own type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * A mountain lift snippet
 */
@JsonDeserialize(builder = MountainLiftSnippet.Builder.class)
public class MountainLiftSnippet
        extends Ooi {

    /**
     * Never null, because a missing open state becomes OpenState.UNKNOWN in the constructor.
     */
    private final OpenState mOpenState;
    private final int mLength;
    /**
     * Boxed so that an unknown altitude stays null instead of reading as 0.
     */
    private final Integer mAltitudeBottom;
    private final Integer mAltitudeTop;
    private final Set<Label> mLabels;
    private final BoundingBox mBbox;

    /**
     * Base values are set by super(builder) first. The length falls back to 0, and the altitudes
     * and bounding box fall back to null, when their setters were never called.
     */
    public MountainLiftSnippet(MountainLiftBaseBuilder<?, ? extends MountainLiftSnippet> builder) {
        super(builder);

        this.mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        this.mLength = builder.mLength;
        this.mAltitudeBottom = builder.mAltitudeBottom;
        this.mAltitudeTop = builder.mAltitudeTop;
        this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
        this.mBbox = builder.mBbox;
    }

    public static MountainLiftBaseBuilder<?, ? extends MountainLiftSnippet> builder() {
        return new MountainLiftSnippet.Builder();
    }

    @Override
    public MountainLiftBaseBuilder<?, ? extends MountainLiftSnippet> newBuilder() {
        return new MountainLiftSnippet.Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes this as MountainLiftSnippet so the overload of the action for this class is
        // chosen at compile time.
        ooiSnippetAction.handle(this);
    }

    /**
     * With NON_NULL, Jackson leaves this property out of serialized JSON when the altitude is
     * unknown rather than writing null, and the same holds for the top altitude below.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getAltitudeBottom() {
        return mAltitudeBottom;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getAltitudeTop() {
        return mAltitudeTop;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * The length of the lift.
     *
     * @return the length
     */
    public int getLength() {
        // 0 when the builder never received a length.
        return mLength;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder
            extends MountainLiftBaseBuilder<Builder, MountainLiftSnippet> {

        public Builder() {
        }

        public Builder(MountainLiftSnippet ooi) {
            super(ooi);
        }

        @Override
        public MountainLiftSnippet build() {
            return new MountainLiftSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder returned by every setter through self(), and V is the lift snippet
     * type that build() produces.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static abstract class MountainLiftBaseBuilder<T extends MountainLiftBaseBuilder<T, V>, V extends MountainLiftSnippet>
            extends OoiBaseBuilder<T, V> {

        private OpenState mOpenState;
        private int mLength;
        private Integer mAltitudeBottom;
        private Integer mAltitudeTop;
        private Set<Label> mLabels;
        private BoundingBox mBbox;

        public MountainLiftBaseBuilder() {
            // Sets OoiType.MOUNTAIN_LIFT on every builder created from scratch, including the one
            // Jackson instantiates.
            type(OoiType.MOUNTAIN_LIFT);
        }

        // Copies every lift field from an existing snippet after super(ooi) handles the base
        // values; only the labels pass through CollectionUtils.safeCopy.
        public MountainLiftBaseBuilder(MountainLiftSnippet ooi) {
            super(ooi);
            this.mOpenState = ooi.mOpenState;
            this.mLength = ooi.mLength;
            this.mAltitudeBottom = ooi.mAltitudeBottom;
            this.mAltitudeTop = ooi.mAltitudeTop;
            this.mLabels = CollectionUtils.safeCopy(ooi.mLabels);
            this.mBbox = ooi.mBbox;
        }

        // Accepts null, which keeps the bottom altitude unknown; altitudeTop behaves the same way.
        @JsonProperty("altitudeBottom")
        public T altitudeBottom(Integer e) {
            mAltitudeBottom = e;
            return self();
        }

        @JsonProperty("altitudeTop")
        public T altitudeTop(Integer e) {
            mAltitudeTop = e;
            return self();
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox e) {
            mBbox = e;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> e) {
            mLabels = e;
            return self();
        }

        @JsonProperty("length")
        public T length(int e) {
            mLength = e;
            return self();
        }

        @JsonProperty("openState")
        public T openState(OpenState e) {
            mOpenState = e;
            return self();
        }
    }
}
