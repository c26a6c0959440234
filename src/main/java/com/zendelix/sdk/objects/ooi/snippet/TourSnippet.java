/*
 * Models a tour snippet with final fields filled from a builder. Jackson deserializes it through
 * Builder using the @JsonProperty setters of TourBaseBuilder, and newBuilder loads a builder back
 * from an existing tour. Besides plain setters, the base builder can add or remove labels one at a
 * time and creates the label set lazily. The snippet constructor replaces a missing open state
 * with OpenState.UNKNOWN, so getOpenState never returns null.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

//@formatter:off
/**
 * {
 *   "bbox": {...},
 *   "difficulties": [...],
 *   "isStagesTour": true,
 *   "labels": [...],
 *   "metrics": {...},
 *   "openState": {...},
 *   "properties": [...],
 *   "ratingInfo": {...},
 *   "seals": [...],
 *   "stageTourInfo": [...],
 *   "teaserText": "t e a s e r t e x t"
 * }
 */
//@formatter:on
@JsonDeserialize(builder = TourSnippet.Builder.class)
public class TourSnippet extends Ooi {

    private final BoundingBox mBbox;
    private final List<Difficulty> mDifficulties;
    private final boolean mIsStagesTour;
    /**
     * A Set, so the same label added twice is kept once, as judged by Label's equality.
     */
    private final Set<Label> mLabels;
    private final Metrics mMetrics;
    private final OpenState mOpenState;
    /**
     * Properties and seals share the Tag type but come from separate JSON keys and are held apart.
     */
    private final List<Tag> mProperties;
    private final RatingInfo mRatingInfo;
    private final List<Tag> mSeals;
    private final List<StageTourInfo> mStageTourInfo;
    private final String mTeaserText;

    /**
     * super(builder) fills the common fields first; then each tour field is read once from the
     * builder.
     */
    public TourSnippet(TourBaseBuilder<?, ? extends TourSnippet> builder) {
        super(builder);

        this.mBbox = builder.mBbox;
        // All five collections pass through CollectionUtils.safeCopy; bbox, rating info, metrics
        // and teaser text keep the builder's references.
        this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
        this.mProperties = CollectionUtils.safeCopy(builder.mProperties);
        this.mSeals = CollectionUtils.safeCopy(builder.mSeals);
        this.mRatingInfo = builder.mRatingInfo;
        this.mMetrics = builder.mMetrics;
        // Example: JSON with no "openState" key leaves the builder field null, and the tour then
        // reports OpenState.UNKNOWN.
        this.mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        this.mIsStagesTour = builder.mIsStagesTour;
        this.mStageTourInfo = CollectionUtils.safeCopy(builder.mStageTourInfo);
        this.mDifficulties = CollectionUtils.safeCopy(builder.mDifficulties);
        this.mTeaserText = builder.mTeaserText;
    }

    /**
     * Returns a plain Builder, so it builds a TourSnippet even when called on a subclass that does
     * not override it.
     */
    @Override
    public TourBaseBuilder<?, ? extends TourSnippet> newBuilder() {
        return new Builder(this);
    }

    public static TourBaseBuilder<?, ? extends TourSnippet> builder() {
        return new Builder();
    }

    /**
     * Resolves to the handle overload that accepts a TourSnippet, so the action can tell this
     * snippet type apart from the others.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * The bounding box of this Tour.
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * A list of difficulties that are summarized in this Tour.
     */
    public List<Difficulty> getDifficulties() {
        return mDifficulties;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * All measure related information about this Tour.
     */
    public Metrics getMetrics() {
        return mMetrics;
    }

    /**
     * The open state of this Tour.
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * The rating informations for this Tour.
     */
    public RatingInfo getRatingInfo() {
        return mRatingInfo;
    }

    /**
     * All seals for this tour.
     */
    public List<Tag> getSeals() {
        return mSeals;
    }

    /**
     * Information about stages of the tour.
     */
    public List<StageTourInfo> getStageTourInfo() {
        return mStageTourInfo;
    }

    /**
     * A teaser or prelude for this Tour.
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Returns {@code true} if this tour contains the specified label.
     *
     * @param label the label to check
     * @return {@code true} if the label exists otherwise {@code false}
     */
    public boolean hasLabel(Label label) {
        // When no label set is stored, returns false instead of throwing.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * A value of {@code true} indicates that this tour consists of different stages.
     */
    @JsonProperty("isStagesTour")
    public boolean isStagesTour() {
        // Primitive, so a tour whose JSON lacks isStagesTour reads as false.
        return mIsStagesTour;
    }

    /**
     * The builder for tour objects. Don't use this builder directly, use {@link TourSnippet#builder()} instead!
     */
    public static final class Builder extends TourBaseBuilder<Builder, TourSnippet> {

        /**
         * Jackson uses this no-argument constructor before it applies JSON properties.
         */
        public Builder() {
        }

        public Builder(TourSnippet tour) {
            super(tour);
        }

        @Override
        public TourSnippet build() {
            return new TourSnippet(this);
        }

        /**
         * Returning this as Builder lets inherited setters return the concrete builder.
         */
        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * The base builder for tour objects.
     */
    public static abstract class TourBaseBuilder<T extends TourBaseBuilder<T, V>, V extends TourSnippet> extends OoiBaseBuilder<T, V> {

        /**
         * Builder fields start at Java defaults until a setter or the copy constructor sets them.
         */
        private BoundingBox mBbox;
        private List<Difficulty> mDifficulties;
        private boolean mIsStagesTour;
        private Set<Label> mLabels;
        private Metrics mMetrics;
        private OpenState mOpenState;
        private List<Tag> mProperties;
        private RatingInfo mRatingInfo;
        private List<Tag> mSeals;
        private List<StageTourInfo> mStageTourInfo;
        private String mTeaserText;

        /**
         * Calls type(...) with TOUR, so builders started from scratch begin with that type.
         */
        public TourBaseBuilder() {
            super();

            type(OoiType.TOUR);
        }

        /**
         * Creates a HashSet on first use, so labels can be added without calling labels(...)
         * first; if labels(...) stored a set earlier, the label goes into that same set object.
         * Example: addLabel(a) twice leaves one entry.
         */
        public T addLabel(Label label) {
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }

            mLabels.add(label);

            return self();
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            mBbox = bbox;

            return self();
        }

        @JsonProperty("difficulties")
        public T difficulties(List<Difficulty> difficulties) {
            mDifficulties = difficulties;

            return self();
        }

        @JsonProperty("isStagesTour")
        public T isStagesTour(boolean isStagesTour) {
            mIsStagesTour = isStagesTour;

            return self();
        }

        /**
         * Stores the given set itself and drops any labels added before; later addLabel or
         * removeLabel calls change this set.
         */
        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;

            return self();
        }

        @JsonProperty("metrics")
        public T metrics(Metrics metrics) {
            mMetrics = metrics;

            return self();
        }

        /**
         * Null is accepted here; the snippet constructor turns it into OpenState.UNKNOWN.
         */
        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;

            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            mProperties = properties;

            return self();
        }

        @JsonProperty("ratingInfo")
        public T ratingInfo(RatingInfo ratingInfo) {
            mRatingInfo = ratingInfo;

            return self();
        }

        /**
         * Does nothing when no label set exists yet, and removing a label that is absent leaves
         * the set unchanged.
         */
        public T removeLabel(Label label) {
            if (mLabels != null) {
                mLabels.remove(label);
            }

            return self();
        }

        @JsonProperty("seals")
        public T seals(List<Tag> seals) {
            mSeals = seals;

            return self();
        }

        @JsonProperty("stageTourInfo")
        public T stageTourInfo(List<StageTourInfo> stageTourInfo) {
            mStageTourInfo = stageTourInfo;

            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;

            return self();
        }

        /**
         * Copy constructor behind newBuilder: super(tour) handles the common fields, then each
         * tour field is loaded, with collections passed through CollectionUtils.safeCopy.
         */
        public TourBaseBuilder(TourSnippet tour) {
            super(tour);

            mBbox = tour.mBbox;
            mLabels = CollectionUtils.safeCopy(tour.mLabels);
            mProperties = CollectionUtils.safeCopy(tour.mProperties);
            mSeals = CollectionUtils.safeCopy(tour.mSeals);
            mRatingInfo = tour.mRatingInfo;
            mMetrics = tour.mMetrics;
            // The tour's open state is never null here, so a rebuilt tour keeps it, including a
            // defaulted UNKNOWN.
            mOpenState = tour.mOpenState;
            mIsStagesTour = tour.mIsStagesTour;
            mStageTourInfo = CollectionUtils.safeCopy(tour.mStageTourInfo);
            mDifficulties = CollectionUtils.safeCopy(tour.mDifficulties);
            mTeaserText = tour.mTeaserText;
        }

    }
}
