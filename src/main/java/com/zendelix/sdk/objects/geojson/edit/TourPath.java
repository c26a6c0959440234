package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A {@link TourPath} represents a whole path. It contains a list of {@link Segment}
 * instances and meta data about the input method, routing parameters etc.
 * <p>
 * The meta data includes a summary with values derived from the segments data
 * (length, duration, ascent etc.). Instances are immutable; use
 * {@link TourPath#newBuilder()} to create modified copies.
 *
 * @see Segment
 */
@JsonDeserialize(builder = TourPath.Builder.class)
public class TourPath
        extends IdObject {
    /**
     * Helper to prepare a list of {@link Segment} from outside data
     */
    private static List<Segment> prepareSegments(List<Segment> segments,
                                                 InputType inputType,
                                                 Routing routing) {
        // The result can hold one segment fewer than the input. A last segment without a point is
        // dropped when the previous segment has no coordinates.
        final List<Segment> preparedSegments = new ArrayList<>();

        for (int si = 0, length = segments.size(); si < length; si++) {
            final Segment originalSegment = segments.get(si);

            // Fill defaults for InputType and Routing
            Segment.Meta segmentMeta;
            // A segment without meta gets an empty one, so the defaults below can still be applied
            // to it.
            if (originalSegment.getMeta() != null) {
                segmentMeta = originalSegment.getMeta();
            } else {
                segmentMeta = Segment.Meta.builder().build();
            }

            // Input type precedence: the segment's own type, then the path's type, then MANUAL.
            InputType segmentInputType = segmentMeta.getInputType();
            if (segmentInputType == null) {
                // Use the TourPath defaults
                if (inputType != null) {
                    segmentInputType = inputType;
                } else {
                    segmentInputType = InputType.MANUAL;
                }
            }

            Routing segmentRouting = segmentMeta.getRouting();
            // Only ROUTING segments keep a router, taken from the segment or else from the path.
            // With neither, the segment becomes MANUAL with no routing.
            if (segmentInputType == InputType.ROUTING) {
                if (segmentRouting == null && routing != null) {
                    // Use router from TourPath instead
                    segmentRouting = routing;
                }
                if (segmentRouting == null) {
                    // Fallback if nothing is set, change InputType
                    segmentInputType = InputType.MANUAL;
                }
            } else {
                // Any other input type always drops its routing, even one set on the segment
                // itself.
                segmentRouting = null;
            }

            // Try to fix end point meta data ...
            if (si > 0) {
                final Segment.Meta originalMeta = segmentMeta;
                if (si == length - 1 && segments.get(si).getPoint() == null) {
                    // The last segment has no point: use the last coordinate of the previous one
                    final List<ApiLocation> lastPrevCoordinates = segments.get(si - 1).getMain().joinedCoordinates();
                    // Skipping drops the segment from the result. For example, 3 input segments
                    // whose second has no coordinates and whose third has no point yield 2
                    // prepared segments.
                    if (lastPrevCoordinates.size() < 1) {
                        // No coordinates to take the point from - skip it completely
                        continue;
                    }
                    // The point is the final coordinate of the previous segment, read from the
                    // input list rather than the prepared one.
                    final ApiLocation nextPoint = lastPrevCoordinates.get(lastPrevCoordinates.size() - 1);
                    segmentMeta = originalMeta.newBuilder()
                            .point(nextPoint)
                            .build();
                }
            }

            // The resolved type and routing are written into a new segment built from the input
            // one, including any point filled in above.
            preparedSegments.add(originalSegment.newBuilder()
                    .meta(segmentMeta.newBuilder()
                            .inputType(segmentInputType)
                            .routing(segmentRouting)
                            .build())
                    .build());
        }

        return preparedSegments;
    }

    private final List<Segment> mSegments;
    private final boolean mIsModified;
    private final OriginalPath mOriginal;
    private final Meta mMeta;

    private TourPath(TourPath.Builder builder) {
        super(builder);

        // Path-level defaults come from the builder's meta. Meta turns a null input type into
        // MANUAL and gives ROUTING a default router, so whenever a meta exists the type is never
        // null and a ROUTING path always has a router.
        InputType inputType = null;
        Routing routing = null;
        if (builder.mMeta != null) {
            inputType = builder.mMeta.mInputType;
            routing = builder.mMeta.mRouting;
        }

        // Segments must be assigned before a summary is derived below, because
        // TourPathSummary.from reads them through this instance.
        mSegments = prepareSegments(CollectionUtils.safeCopy(builder.mSegments),
                inputType,
                routing);
        mIsModified = builder.mIsModified;
        mOriginal = builder.mOriginal;

        // Keep the given summary unless there is none or the path is modified (and the
        // summary is not forced): then derive a new TourPathSummary from the provided one.
        if (builder.mMeta != null && builder.mMeta.mSummary != null && (!mIsModified || builder.mMeta.mForceSummary)) {
            // A forced summary stays with this very Meta object, so copies made by newBuilder()
            // keep it too until a new meta is set.
            mMeta = builder.mMeta;
        } else {
            if (builder.mMeta != null) {
                // Passing the old summary keeps its cut times and extra fields, while all computed
                // values are replaced. The new Meta is built unforced.
                mMeta = builder.mMeta.newBuilder()
                        .summary(TourPathSummary.from(this, builder.mMeta.mSummary))
                        .build();
            } else {
                mMeta = Meta.builder()
                        .summary(TourPathSummary.from(this, null))
                        .build();
            }
        }
    }

    @Override
    public TourPath.Builder newBuilder() {
        // Copies are always marked modified, so their summary is re-derived unless it is forced.
        return new TourPath.Builder(this);
    }

    public static TourPath.Builder builder() {
        // A fresh path starts modified and so gets a derived summary. The no-arg Builder used for
        // JSON starts unmodified and keeps a given summary.
        return new TourPath.Builder().isModified(true);
    }

    /**
     * Returns the segments of this path as a GeoJSON FeatureCollection.
     */
    @JsonIgnore
    public GeoJsonFeatureCollection asGeoJson() {
        return SegmentUtils.asGeoJson(mSegments);
    }

    /**
     * Calculate and return the bounding box.
     *
     * @return the bounding box
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        return SegmentUtils.getBbox(mSegments);
    }

    /**
     * Returns the meta data belonging to this object.
     *
     * @return the meta data
     */
    public Meta getMeta() {
        return mMeta;
    }

    public OriginalPath getOriginal() {
        return mOriginal;
    }

    /**
     * Returns the point derived from the segments.
     *
     * @return the point
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        return SegmentUtils.getPoint(mSegments);
    }

    public List<Segment> getSegments() {
        return mSegments;
    }

    /**
     * Empty if there are no segments.
     *
     * @return true if there are no segments
     */
    @JsonIgnore
    public boolean isEmpty() {
        return mSegments.isEmpty();
    }

    @JsonProperty("isModified")
    public boolean isModified() {
        return mIsModified;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && mMeta != null;
    }

    /**
     * See {@link TourPath}. Contains additional information about calculated/cached data and
     * some user/source defined values.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta {
        private final InputType mInputType;
        private final Routing mRouting;
        private final TourPathSummary mSummary;
        private final ObjectNode mAdditional;
        private final Map<String, Object> mAdditionalFields;
        private final String mOriginalTourId;
        private final boolean mForceSummary;

        private Meta(Builder builder) {
            mOriginalTourId = builder.mOriginalTourId;
            // A missing input type defaults to MANUAL.
            mInputType = builder.mInputType != null
                    ? builder.mInputType
                    : InputType.MANUAL;

            // ROUTING without a router gets a default one. For other types the given router is
            // kept as is.
            mRouting = mInputType == InputType.ROUTING && builder.mRouting == null
                    ? Routing.builder().build()
                    : builder.mRouting;

            mSummary = builder.mSummary;
            // This is a deep copy, so later edits of the builder's node don't reach this instance.
            mAdditional = builder.mAdditional != null ? builder.mAdditional.deepCopy() : null;
            mForceSummary = builder.mForceSummary;

            // An empty map is stored as null.
            Map<String, Object> copy = null;
            if (builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()) {
                copy = new HashMap<>(builder.mAdditionalFields);
            }

            mAdditionalFields = copy;
        }

        /**
         * Returns a new builder with all fields set to the values of this
         * instance.
         *
         * @return a new object builder
         */
        public Builder newBuilder() {
            return new Builder(this);
        }

        public static Meta.Builder builder() {
            return new Meta.Builder();
        }

        /**
         * Returns null for names that are not among the extra fields.
         */
        public Object get(String name) {
            return getAdditionalFields().get(name);
        }

        public InputType getInputType() {
            return mInputType;
        }

        public TourPathSummary getSummary() {
            return mSummary;
        }

        public Routing getRouting() {
            return mRouting;
        }

        public ObjectNode getAdditional() {
            return mAdditional;
        }

        public String getOriginalTourId() {
            return mOriginalTourId;
        }

        /**
         * Extra fields are written as top-level properties of the meta JSON. With none, a new
         * empty map is returned on each call, so changes to it are lost.
         */
        @JsonAnyGetter
        public Map<String, Object> getAdditionalFields() {
            if (mAdditionalFields == null) {
                return new HashMap<>();
            }
            return mAdditionalFields;
        }

        public static final class Builder {
            private InputType mInputType;
            private TourPathSummary mSummary;
            private Routing mRouting;
            private ObjectNode mAdditional;
            private Map<String, Object> mAdditionalFields;
            private String mOriginalTourId;
            private boolean mForceSummary = false;

            public Builder() {
            }

            /**
             * Create a new builder and copy all values from the given instance.
             *
             * @param toCopy the instance to copy the values from
             */
            public Builder(Meta toCopy) {
                this.mOriginalTourId = toCopy.mOriginalTourId;
                this.mInputType = toCopy.mInputType;
                this.mRouting = toCopy.mRouting;
                this.mAdditional = toCopy.mAdditional != null ? toCopy.mAdditional.deepCopy() : null;
                this.mSummary = toCopy.mSummary;
                // Forcing is not copied. A summary is forced only for the build that directly
                // follows summary(summary, true).
                this.mForceSummary = false;

                Map<String, Object> copy = null;
                if (toCopy.mAdditionalFields != null && !toCopy.mAdditionalFields.isEmpty()) {
                    copy = new HashMap<>(toCopy.mAdditionalFields);
                }

                this.mAdditionalFields = copy;
            }

            /**
             * Collects unknown JSON properties. A null value removes the name.
             */
            @JsonAnySetter
            public Builder set(String name, Object value) {
                if (mAdditionalFields == null) {
                    mAdditionalFields = new HashMap<>();
                }

                if (value == null) {
                    mAdditionalFields.remove(name);
                } else {
                    mAdditionalFields.put(name, value);
                }

                return this;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType inputType) {
                this.mInputType = inputType;
                return this;
            }

            @JsonProperty("summary")
            public Builder summary(TourPathSummary summary) {
                // Summaries read from JSON are never forced.
                return summary(summary, false);
            }

            public Builder summary(TourPathSummary summary, boolean forced) {
                this.mSummary = summary;
                this.mForceSummary = forced;
                return this;
            }

            @JsonProperty("routing")
            public Builder routing(Routing routing) {
                this.mRouting = routing;
                return this;
            }

            @JsonProperty("additional")
            public Builder additional(ObjectNode additional) {
                this.mAdditional = additional;
                return this;
            }

            @JsonProperty("originalTourId")
            public Builder originalTourId(String id) {
                this.mOriginalTourId = id;
                return this;
            }

            public Meta build() {
                return new Meta(this);
            }
        }
    }

    /**
     * A builder to construct instances of {@link TourPath}.
     */
    public static final class Builder
            extends IdObject.BaseBuilder<TourPath.Builder, TourPath> {
        private List<Segment> mSegments;
        private boolean mIsModified = false;
        private OriginalPath mOriginal;
        private Meta mMeta;

        public Builder() {
            // Only the no-arg constructor assigns a new random UUID as id.
            mId = UUID.randomUUID().toString();
        }

        /**
         * Create a new builder and copy all values from the given instance.
         *
         * @param toCopy the instance to copy the values from
         */
        public Builder(TourPath toCopy) {
            super(toCopy);

            // The builder gets its own copy, so add, remove and replace do not touch the source
            // path's list.
            this.mSegments = CollectionUtils.safeCopy(toCopy.mSegments);
            this.mIsModified = true;
            this.mOriginal = toCopy.mOriginal;
            this.mMeta = toCopy.mMeta;
        }

        @JsonProperty("isModified")
        public Builder isModified(boolean isModified) {
            this.mIsModified = isModified;
            return this;
        }

        @JsonProperty("segments")
        public Builder segments(List<Segment> segments) {
            // The list is kept by reference. Add, remove and replace change it in place until
            // build() copies it.
            this.mSegments = segments;
            return this;
        }

        @JsonProperty("original")
        public Builder original(OriginalPath original) {
            this.mOriginal = original;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) {
            this.mMeta = meta;
            return this;
        }

        public Builder add(Segment segment) {
            if (mSegments == null) {
                mSegments = new ArrayList<>();
            }
            mSegments.add(segment);
            return this;
        }

        /**
         * Removes the first equal segment, and does nothing when there is no list.
         */
        public Builder remove(Segment segment) {
            if (mSegments != null) {
                mSegments.remove(segment);
            }
            return this;
        }

        /**
         * An index out of range is ignored.
         */
        public Builder remove(int index) {
            if (mSegments != null && index >= 0 && index < mSegments.size()) {
                mSegments.remove(index);
            }
            return this;
        }

        public Builder add(int index, Segment segment) {
            if (mSegments == null) {
                mSegments = new ArrayList<>();
            }
            // An index at or past the end appends. A negative index reaches List.add and throws
            // IndexOutOfBoundsException.
            if (index < mSegments.size()) {
                mSegments.add(index, segment);
            } else {
                mSegments.add(segment);
            }
            return this;
        }

        public Builder replace(int index, Segment segment) {
            // Nothing happens when the index is out of range or there is no list.
            if (mSegments != null && index >= 0 && index < mSegments.size()) {
                mSegments.remove(index);
                mSegments.add(index, segment);
            }
            return this;
        }

        @Override
        public TourPath build() {
            return new TourPath(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
