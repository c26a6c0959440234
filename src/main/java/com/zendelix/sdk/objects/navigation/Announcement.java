package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * This object contains information contained in an announcement. In addition to the variables described here,
 * optional nested objects can be included (point, relatedObject - depending on the type).
 * <p>
 * This class represents a JSON object:
 * <pre>
 * "Announcement":{
 * Name	 Type	 Requiered	Description
 * outputChannels	 List	 exists	contains a list of output Channels for a announcement (output channels need to be represented as list, otherwise the API validation process will fail). For more details see option OutputChannels
 * point	 Optional	 exists	contains a Point object that describes the location of the announcement (e.g. position of the object in crossings
 * priority	 Number	 exists	signals the priority of the announement. Possible values -1, 0, 10, 100 (example omitted)
 * relatedObject	 Optional	 exists	contains an AoObject that describes an object related to the announcement (for pois and waypoints, see options Poi and Waypoint)
 * restriction	 String	 optional	signals whether this announcement is valid for all/many users or if it's valid only for a specific user group. Possible values are "none", "standard", "premium" (example omitted)
 * roundabout	 Object	 optional	contains information relevant to roundabouts (see tag Roundabout)
 * shape	 String	 optional	contains the OSM name of a fixed geometric figure that can be overlaid on the map (e.g. "circle"). In combination with the Anchor the object on the map can be found by the user (e.g. draw around a tree). For more details on shapes see option Shapes
 * sign	 Object	 optional	contains information relevant to readable for human beings (see Sign)
 * speech	 Object	 optional	contains information relevant for speeded voiced outputs (see Speech)
 * wayattribute	 Object	 optional	describes on which part of the way this announcement should be triggered (e.g. at the start or at the end of the current way). For more details see WayAttribute
 * </pre>
 */
@JsonDeserialize(builder = Announcement.Builder.class)
public class Announcement {

    /**
     * Fields are final and set only from a Builder, so an Announcement does not change after
     * build(). Nested objects are stored by reference.
     */
    private final Sign mSign;
    private final String mShape;
    private final Speech mSpeech;
    private final Roundabout mRoundabout;
    private final ApiLocation mPoint;
    /**
     * This is a primitive, so an absent "priority" reads as 0, the same as an explicit 0. The
     * documented values include -1, so 0 cannot mark a missing priority.
     */
    private final int mPriority;
    private final Set<OutputChannel> mOutputChannels;
    private final IdObject mRelatedObject;
    private final String mRestriction;
    private final Wayattribute mWayattribute;

    /**
     * No validation happens here. Any field, including every nested object, may be null after
     * build().
     */
    private Announcement(Builder builder) {
        mSign = builder.mSign;
        mShape = builder.mShape;
        mSpeech = builder.mSpeech;
        mRoundabout = builder.mRoundabout;
        mPoint = builder.mPoint;
        mPriority = builder.mPriority;
        // Only the output channels pass through CollectionUtils.safeCopy. Every other field is
        // taken from the builder as the same instance.
        mOutputChannels = CollectionUtils.safeCopy(builder.mOutputChannels);
        mRelatedObject = builder.mRelatedObject;
        mRestriction = builder.mRestriction;
        mWayattribute = builder.mWayattribute;
    }

    /**
     * Creates a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A set of output channels where messages of this Annoucement are delivered to.
     * <p>
     * This member can be null.
     *
     * @return Output channels or null
     */
    public Set<OutputChannel> getOutputChannels() {
        return mOutputChannels;
    }

    /**
     * The location of the Annoucement
     *
     * @return Location
     */

    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * The priority of this Annoucement
     *
     * @return 0, 10, 100, others
     */

    public int getPriority() {
        return mPriority;
    }

    /**
     * Object related to the Annoucement
     *
     * @return Object identifier
     */

    public IdObject getRelatedObject() {
        return mRelatedObject;
    }

    /**
     * The restriction if the Annoucement
     * <p>
     * This member can be null.
     *
     * @return Restriction: "none", "standard", "premium".
     */

    public String getRestriction() {
        return mRestriction;
    }

    /**
     * A roundabout Annoucement
     *
     * @return {@link Roundabout}
     */
    public Roundabout getRoundabout() {
        return mRoundabout;
    }

    /**
     * A geometric Shape for the Annoucement
     *
     * @return Shape
     */
    public String getShape() {
        return mShape;
    }

    /**
     * A named object related to the Annouceemnt
     *
     * @return {@link Sign}
     */
    public Sign getSign() {
        return mSign;
    }

    /**
     * A Speech object for voice Annoucements
     *
     * @return {@link Speech}
     */
    public Speech getSpeech() {
        return mSpeech;
    }

    /**
     * Describes on which part of the way this Annoucement should be triggered
     *
     * @return {@link Wayattribute}
     */
    public Wayattribute getWayattribute() {
        return mWayattribute;
    }

    /**
     * Returns a new builder with properties of this instance
     */
    public Builder newBuilder() {
        // The returned builder starts from this instance's values. Changing it leaves this
        // Announcement unchanged, since its fields are final.
        return new Builder(this);
    }


    public static final class Builder {

        private Sign mSign;
        private String mShape;
        private Speech mSpeech;
        private Roundabout mRoundabout;
        private ApiLocation mPoint;
        private int mPriority;
        private Set<OutputChannel> mOutputChannels;
        private IdObject mRelatedObject;
        private String mRestriction;
        private Wayattribute mWayattribute;

        /**
         * Creates an empty builder
         */
        public Builder() {
        }

        /**
         * Creates a builder with the values from the input object
         *
         * @param source Input object
         */
        public Builder(Announcement source) {
            mSign = source.mSign;
            mShape = source.mShape;
            mSpeech = source.mSpeech;
            mRoundabout = source.mRoundabout;
            mPoint = source.mPoint;
            mPriority = source.mPriority;
            // As in the private constructor, the set goes through CollectionUtils.safeCopy, while
            // the other fields are shared with source.
            mOutputChannels = CollectionUtils.safeCopy(source.mOutputChannels);
            mRelatedObject = source.mRelatedObject;
            mRestriction = source.mRestriction;
            mWayattribute = source.mWayattribute;
        }

        /**
         * Creates an instance with the properties of this builder
         */
        public Announcement build() {
            return new Announcement(this);
        }

        /**
         * A null argument clears the channels, and getOutputChannels() may then return null.
         */
        @JsonProperty("outputChannels")
        public Builder outputChannels(Set<OutputChannel> outputChannels) {
            mOutputChannels = outputChannels;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }

        /**
         * Any int is accepted. The documented values (-1, 0, 10, 100) are not enforced.
         */
        @JsonProperty("priority")
        public Builder priority(int priority) {
            mPriority = priority;
            return this;
        }

        @JsonProperty("relatedObject")
        public Builder relatedObject(IdObject relatedObject) {
            mRelatedObject = relatedObject;
            return this;
        }

        @JsonProperty("restriction")
        public Builder restriction(String restriction) {
            mRestriction = restriction;
            return this;
        }

        @JsonProperty("roundabout")
        public Builder roundabout(Roundabout roundabout) {
            mRoundabout = roundabout;
            return this;
        }

        @JsonProperty("shape")
        public Builder shape(String shape) {
            mShape = shape;
            return this;
        }

        @JsonProperty("sign")
        public Builder sign(Sign sign) {
            mSign = sign;
            return this;
        }

        @JsonProperty("speech")
        public Builder speech(Speech speech) {
            mSpeech = speech;
            return this;
        }

        @JsonProperty("wayattribute")
        public Builder wayattribute(Wayattribute wayattribute) {
            mWayattribute = wayattribute;
            return this;
        }
    }
}
