package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Nested object which is used in {@link Way} objects
 * <p>
 * This class represents a JSON object:
 * <pre>
 *  "crossing":{
 *     Name	 Type	 Requiered	Descp
 *     type	 String	 exists	Options: "crossing", "pass" (example omitted)
 *     angle	 Number	 optional	If type = "crossing" : contains the directional angle (example omitted)
 *     announcement	 Object	 exists	If type = "crossing" : contains a announcement object (see Announcement). In complex crossings, more than one announcement can be included (e.g. description in Way 2: "Turn right onto Way3 and afterwards turn left onto Way 4")
 * }
 * </pre>
 */
@JsonDeserialize(builder = Crossing.Builder.class)
public class Crossing implements Validatable {

    /**
     * Crossing type.
     */
    public static final String TYPE = "crossing";

    private final String mType;
    /**
     * The angle is boxed so an absent value stays null inside the class. getAngle() hides that
     * difference from callers.
     */
    private final Integer mAngle;
    private final Announcement mAnnouncement;

    private Crossing(Builder builder) {
        mType = builder.mType;
        mAngle = builder.mAngle;
        mAnnouncement = builder.mAnnouncement;
    }

    /**
     * Creates a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Degrees of the directional angle of this Crossings
     * <p>
     * This member will default to zero.
     *
     * @return Degrees
     */
    public int getAngle() {
        // An unset angle reports 0, which cannot be told apart from an explicit angle of 0.
        return mAngle != null ? mAngle : 0;
    }

    /**
     * An Announcement object giving verbal directions for this Crossings
     *
     * @return {@link Announcement} object
     */
    public Announcement getAnnouncement() {
        return mAnnouncement;
    }

    /**
     * Whether this is a valid Crossing
     *
     * @return true if valid
     */
    @Override
    public boolean isValid() {
        // The type match ignores case, so "Crossing" passes. A "pass" entry, or any other type, is
        // invalid even when it has an announcement.
        return mAnnouncement != null && mType != null && mType.equalsIgnoreCase(TYPE);
    }

    /**
     * Returns a new builder with properties of this instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mType;
        private Integer mAngle;
        private Announcement mAnnouncement;

        /**
         * Creates an empty builder
         */
        public Builder() {
            // The type defaults to TYPE. A JSON object without "type", or a crossing built in code
            // without calling type(), is therefore valid once it has an announcement. An explicit
            // null type overrides this default and makes the crossing invalid.
            mType = TYPE;
        }

        /**
         * Creates a builder with the values from the input object
         *
         * @param source Input object
         */
        public Builder(Crossing source) {
            // The source type is copied as it is, including null, rather than reset to the
            // default.
            mType = source.mType;
            mAngle = source.mAngle;
            mAnnouncement = source.mAnnouncement;
        }

        @JsonProperty("angle")
        public Builder angle(Integer angle) {
            mAngle = angle;
            return this;
        }

        @JsonProperty("announcement")
        public Builder announcement(Announcement announcement) {
            mAnnouncement = announcement;
            return this;
        }

        /**
         * Creates an instance with the properties of this builder
         */
        public Crossing build() {
            // No check happens at build time. Callers filter with isValid().
            return new Crossing(this);
        }

        @JsonProperty("type")
        public Builder type(String type) {
            mType = type;
            return this;
        }
    }
}
