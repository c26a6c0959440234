package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.EnumSet;

/**
 * This object contains information contained on a sign.
 * <p>
 * This class represents a JSON object:
 * <pre>
 * "sign":{
 * Name	 Type	 Requiered	Description
 * alternateCode	 String	 optional	alternative code for customized icons (example omitted). The alternate code may be selected if (1) no default code is set in order to render the sign in some appropriate way or (2) the default code and the alternative code is set. In that case the sign should be rendered in the standard way and the alternative sign is displayed additionally (e.g. next to the standard sign, shaded background etc.) There are the following alternateCodes: "bridge", "ferry", "tunnel" (see SignCodes). If these codes are handed over as default codes, they must always be rendered.
 *  code                        String                 	optional	Code that should be rendered on sign (example omitted). For more information on available codes see SignCodes.
 *  text                        String                	optional	Description in text format (example omitted)
 * </pre>
 */
@JsonDeserialize(builder = Sign.Builder.class)
public class Sign {

    /**
     * Sign codes.
     */
    public enum Code {
        /**
         * Crossing in 135 Degrees to the left
         */
        @JsonProperty("left135")
        LEFT_135("left135"),

        /**
         * Crossing in 90 Degrees to the left
         */
        @JsonProperty("left90")
        LEFT_90("left90"),

        /**
         * Crossing in 45 Degrees to the left
         */
        @JsonProperty("left45")
        LEFT_45("left45"),

        /**
         * Crossing in 45 Degrees to the right
         */
        @JsonProperty("right45")
        RIGHT_45("right45"),

        /**
         * Crossing in 90 Degrees to the right
         */
        @JsonProperty("right90")
        RIGHT_90("right90"),

        /**
         * Crossing in 135 Degrees to the right
         */
        @JsonProperty("right135")
        RIGHT_135("right135"),

        /**
         * Continue
         */
        @JsonProperty("keepRight")
        KEEP_RIGHT("keepRight"),

        /**
         * Continue
         */
        @JsonProperty("keepLeft")
        KEEP_LEFT("keepLeft"),

        /**
         * Continue
         */
        @JsonProperty("follow")
        FOLLOW("follow"),

        /**
         * Keep right
         */
        @JsonProperty("followKeepRight")
        FOLLOW_KEEP_RIGHT("followKeepRight"),

        /**
         * Keep left
         */
        @JsonProperty("followKeepLeft")
        FOLLOW_KEEP_LEFT("followKeepLeft"),

        /**
         * Continue straight ahead
         */
        @JsonProperty("straightAhead")
        STRAIGHT_AHEAD("straightAhead"),

        /**
         * Cross the street
         */
        @JsonProperty("streetCrossing")
        STREET_CROSSING("streetCrossing"),

        /**
         * Turn around
         */
        @JsonProperty("turnaround")
        TURNAROUND("turnaround"),

        /**
         * Start of way
         */
        @JsonProperty("start")
        START("start"),

        /**
         * End of way
         */
        @JsonProperty("finish")
        FINISH("finish"),

        /**
         * Roundabout: Enter
         */
        @JsonProperty("roundaboutEnter")
        ROUNDABOUT_ENTER("roundaboutEnter"),

        /**
         * Roundabout: Exit
         */
        @JsonProperty("roundaboutExit")
        ROUNDABOUT_EXIT("roundaboutExit"),

        /**
         * Roundabout: Inside
         */
        @JsonProperty("roundaboutIn")
        ROUNDABOUT_IN("roundaboutIn"),

        /**
         * Roundabout: Turn right 45 Degrees
         */
        @JsonProperty("roundaboutRight45")
        ROUNDABOUT_RIGHT_45("roundaboutRight45"),

        /**
         * Roundabout: Turn right 90 Degrees
         */
        @JsonProperty("roundaboutRight90")
        ROUNDABOUT_RIGHT_90("roundaboutRight90"),

        /**
         * Roundabout: Turn right 135 Degrees
         */
        @JsonProperty("roundaboutRight135")
        ROUNDABOUT_RIGHT_135("roundaboutRight135"),

        /**
         * Roundabout: Turn right 180 Degrees
         */
        @JsonProperty("roundaboutRight180")
        ROUNDABOUT_RIGHT_180("roundaboutRight180"),

        /**
         * Roundabout: Turn right 225 Degrees
         */
        @JsonProperty("roundaboutRight225")
        ROUNDABOUT_RIGHT_225("roundaboutRight225"),

        /**
         * Roundabout: Turn right 270 Degrees
         */
        @JsonProperty("roundaboutRight270")
        ROUNDABOUT_RIGHT_270("roundaboutRight270"),

        /**
         * Roundabout: Turn right 315 Degrees
         */
        @JsonProperty("roundaboutRight315")
        ROUNDABOUT_RIGHT_315("roundaboutRight315"),

        /**
         * Roundabout: Turn left 45 Degrees
         */
        @JsonProperty("roundaboutLeft45")
        ROUNDABOUT_LEFT_45("roundaboutLeft45"),

        /**
         * Roundabout: Turn left 90 Degrees
         */
        @JsonProperty("roundaboutLeft90")
        ROUNDABOUT_LEFT_90("roundaboutLeft90"),

        /**
         * Roundabout: Turn left 135 Degrees
         */
        @JsonProperty("roundaboutLeft135")
        ROUNDABOUT_LEFT_135("roundaboutLeft135"),

        /**
         * Roundabout: Turn left 180 Degrees
         */
        @JsonProperty("roundaboutLeft180")
        ROUNDABOUT_LEFT_180("roundaboutLeft180"),

        /**
         * Roundabout: Turn left 225 Degrees
         */
        @JsonProperty("roundaboutLeft225")
        ROUNDABOUT_LEFT_225("roundaboutLeft225"),

        /**
         * Roundabout: Turn left 270 Degrees
         */
        @JsonProperty("roundaboutLeft270")
        ROUNDABOUT_LEFT_270("roundaboutLeft270"),

        /**
         * Roundabout: Turn left 315 Degrees
         */
        @JsonProperty("roundaboutLeft315")
        ROUNDABOUT_LEFT_315("roundaboutLeft315"),

        /**
         * Way passes bridge
         */
        @JsonProperty("bridge")
        BRIDGE("bridge"),

        /**
         * Way passes ferry
         */
        @JsonProperty("ferry")
        FERRY("ferry"),

        /**
         * Way passes tunnel
         */
        @JsonProperty("tunnel")
        TUNNEL("tunnel"),

        /**
         * Way passes viaferrata
         */
        @JsonProperty("viaFerrata")
        VIA_FERRATA("viaFerrata"),

        /**
         * Mountain pass: Start of pass drive
         */
        @JsonProperty("mountainPassAheadFirst")
        MOUNTAINPASS_AHEAD_FIRST("mountainPassAheadFirst"),

        /**
         * Mountain pass: During pass drive
         */
        @JsonProperty("mountainPassAhead")
        MOUNTAINPASS_AHEAD("mountainPassAhead"),

        /**
         * Mountain pass: End of pass drive
         */
        @JsonProperty("mountainPass")
        MOUNTAINPASS("mountainPass"),

        /**
         * Way leads in a waypoint
         */
        @JsonProperty("waypointDirLeftComb")
        WAYPOINT_LEFT("waypointDirLeftComb"),

        /**
         * Way leads in a waypoint
         */
        @JsonProperty("waypointDirRightComb")
        WAYPOINT_RIGHT("waypointDirRightComb"),

        /**
         * Way leads in a waypoint
         */
        @JsonProperty("waypointDirUpComb")
        WAYPOINT_UP("waypointDirUpComb"),

        /**
         * Way leads in a waypoint
         */
        @JsonProperty("waypointDirFlagComb")
        WAYPOINT_FLAG("waypointDirFlagComb"),

        /**
         * Way leads in a waypoint
         */
        @JsonProperty("unkown")
        WAYPOINT_UNKOWN("unknown");

        /**
         * Convenience set that includes all the mountainpass related codes
         */
        public static EnumSet<Code> MOUNTAINPASS_CODES = EnumSet.of(Code.MOUNTAINPASS, Code.MOUNTAINPASS_AHEAD, Code.MOUNTAINPASS_AHEAD_FIRST);

        /**
         * The raw value of the code
         */
        public final String mRawValue;

        Code(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Code mCode;
    /**
     * As the class description states, the alternate code is shown either in place of a missing
     * code, or in addition to the code when both are set.
     */
    private final Code mAlternateCode;
    private final String mText;

    /**
     * Sign has no validity check, so code, alternate code and text may all be null at once.
     */
    private Sign(Builder builder) {
        mCode = builder.mCode;
        mAlternateCode = builder.mAlternateCode;
        mText = builder.mText;
    }

    /**
     * Creates a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A sign Code to be displayed as an alternative to the default sign code.
     * <p>
     * This member can be null.
     */
    public Code getAlternateCode() {
        return mAlternateCode;
    }

    /**
     * A sign code to be displayed as a Marker on a Polyline representation.
     * <p>
     * This member can be null.
     */
    public Code getCode() {
        return mCode;
    }

    /**
     * A textual representation of this sign.
     * <p>
     * This member can be null.
     */
    public String getText() {
        return mText;
    }

    /**
     * Returns a new builder with properties of this instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Code mCode;
        private Code mAlternateCode;
        private String mText;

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
        public Builder(Sign source) {
            mCode = source.mCode;
            mAlternateCode = source.mAlternateCode;
            mText = source.mText;
        }

        @JsonProperty("alternateCode")
        public Builder alternateCode(Code alternateCode) {
            // A null here only clears the alternate code. The main code is left as it is.
            mAlternateCode = alternateCode;
            return this;
        }

        /**
         * Creates an instance with the properties of this builder
         */
        public Sign build() {
            return new Sign(this);
        }

        @JsonProperty("code")
        public Builder code(Code code) {
            // A null clears the code. getCode() then returns null and does not fall back to the
            // alternate code.
            mCode = code;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String text) {
            // The text is stored as given. Empty strings are not turned into null.
            mText = text;
            return this;
        }
    }
}
