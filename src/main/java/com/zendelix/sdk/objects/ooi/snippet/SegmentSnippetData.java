/*
 * Holds the immutable data for a waypoint on a planned route: an index, the segment id and its
 * input type, and the waypoint's title, description and icon name. The private constructor leaves
 * Builder as the only way in. Jackson fills it through the @JsonProperty setters and calls build.
 * newBuilder starts a builder holding this instance's values, so one field can be changed without
 * retyping the others.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

/**
 * Data of a snippet for a waypoint of a planned route: the segment and its waypoint.
 */
@JsonDeserialize(builder = SegmentSnippetData.Builder.class)
public class SegmentSnippetData implements OtherSnippetData {

    /**
     * Defaults to 0 when the builder never sets it, so an unset index cannot be told apart from an
     * explicit 0.
     */
    private final int mIndex;
    private final String mSegmentId;
    private final InputType mSegmentInputType;
    private final String mWaypointTitle;
    private final String mWaypointDescription;
    private final WaypointIcon.Name mWaypointIconName;

    /**
     * Reads each builder field once; setters called on the builder afterwards only affect later
     * build calls.
     */
    private SegmentSnippetData(Builder builder) {
        mIndex = builder.mIndex;
        mSegmentId = builder.mSegmentId;
        mSegmentInputType = builder.mSegmentInputType;
        mWaypointTitle = builder.mWaypointTitle;
        mWaypointDescription = builder.mWaypointDescription;
        mWaypointIconName = builder.mWaypointIconName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * For example, data.newBuilder().waypointTitle(t).build() yields a new instance with the same
     * index, segment and icon, and leaves data as it was.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public int getIndex() {
        return mIndex;
    }

    public String getSegmentId() {
        return mSegmentId;
    }

    public InputType getSegmentInputType() {
        return mSegmentInputType;
    }

    public String getWaypointTitle() {
        return mWaypointTitle;
    }

    public String getWaypointDescription() {
        return mWaypointDescription;
    }

    public WaypointIcon.Name getWaypointIconName() {
        return mWaypointIconName;
    }

    /**
     * Returns SEGMENT for every instance, which separates this class from SegmentPointSnippetData,
     * whose getType returns SEGMENT_POINT.
     */
    @Override
    public Type getType() {
        return Type.SEGMENT;
    }

    public static final class Builder {

        private int mIndex;
        private String mSegmentId;
        private InputType mSegmentInputType;
        private String mWaypointTitle;
        private String mWaypointDescription;
        private WaypointIcon.Name mWaypointIconName;

        public Builder() {
        }

        /**
         * Copies src field by field, so the builder starts as an exact twin of it.
         */
        public Builder(SegmentSnippetData src) {
            mIndex = src.mIndex;
            mSegmentId = src.mSegmentId;
            mSegmentInputType = src.mSegmentInputType;
            mWaypointTitle = src.mWaypointTitle;
            mWaypointDescription = src.mWaypointDescription;
            mWaypointIconName = src.mWaypointIconName;
        }

        @JsonProperty("index")
        public Builder index(int index) {
            mIndex = index;
            return this;
        }

        @JsonProperty("segmentId")
        public Builder segmentId(String segmentId) {
            mSegmentId = segmentId;
            return this;
        }

        @JsonProperty("segmentInputType")
        public Builder segmentInputType(InputType segmentInputType) {
            mSegmentInputType = segmentInputType;
            return this;
        }

        @JsonProperty("waypointTitle")
        public Builder waypointTitle(String waypointTitle) {
            mWaypointTitle = waypointTitle;
            return this;
        }

        @JsonProperty("waypointDescription")
        public Builder waypointDescription(String waypointDescription) {
            mWaypointDescription = waypointDescription;
            return this;
        }

        @JsonProperty("waypointIconName")
        public Builder waypointIconName(WaypointIcon.Name waypointIconName) {
            mWaypointIconName = waypointIconName;
            return this;
        }

        public SegmentSnippetData build() {
            return new SegmentSnippetData(this);
        }
    }
}
