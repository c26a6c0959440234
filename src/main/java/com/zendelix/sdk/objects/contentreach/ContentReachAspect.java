/*
 * Immutable statistics for one aspect: a name, a count, and an optional ID, OOI type and ISO-8601
 * timestamp, built through a Builder that Jackson also uses for deserialization. The timestamp is
 * never written to JSON. getSecondsAgo instead turns it into an age measured against the current
 * clock. The Builder's secondsAgo turns such an age back into an absolute timestamp, so a
 * serialize and deserialize round trip shifts the timestamp by the elapsed time and the rounding.
 * An aspect is valid only with a name and a positive count.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * Content statistics for an OOI aspect.
 */
@JsonDeserialize(builder = ContentReachAspect.Builder.class)
public class ContentReachAspect implements Validatable {

    private final String mName;
    private final int mCount;
    private final OoiType mType;
    private final String mId;
    private final String mTimestamp;

    public ContentReachAspect(final Builder builder) {
        mName = builder.mName;
        mCount = builder.mCount;
        mType = builder.mType;
        mId = builder.mId;
        mTimestamp = builder.mTimestamp;
    }

    /**
     * When this aspect was last updated.
     *
     * @return {@code null} or the number of elapsed seconds since last update of this aspect.
     * @see #getTimestamp()
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("secondsAgo")
    public Integer getSecondsAgo() {
        // With no timestamp the result is null, and NON_NULL then omits "secondsAgo" from the
        // JSON.
        if (mTimestamp == null) {
            return null;
        }

        // A timestamp later than the current clock gives a negative difference, which is clamped
        // to zero so the age is never negative.
        final long diff = Math.max(0, System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(mTimestamp));

        // Adding 500 ms before truncating to whole seconds rounds to the nearest second: 1499 ms
        // becomes 1999 ms and yields 1 s, while 1500 ms becomes 2000 ms and yields 2 s.
        return (int) TimeUnit.MILLISECONDS.toSeconds(diff + 500 /* Millis Rounding */);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The basic count of an aspect */
    @JsonProperty("count")
    public int getCount() {
        return mCount;
    }

    /** The ID */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    /** The name of the aspect (required) */
    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    /** When this aspect was last updated (ISO date).
     * @see #getSecondsAgo() */
    @JsonIgnore
    public String getTimestamp() {
        return mTimestamp;
    }

    /** The type */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("type")
    public OoiType getType() {
        return mType;
    }

    @Override
    public boolean isValid() {
        // A count left at its default of 0, or any negative count, makes the aspect invalid. Type,
        // ID and timestamp are optional.
        return mName != null && mCount > 0;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @SuppressWarnings("WeakerAccess")
    public final static class Builder {

        private String mName;
        private int mCount;
        private OoiType mType;
        private String mId;
        private String mTimestamp;

        public Builder() {
        }

        public Builder(ContentReachAspect aspect) {
            mName = aspect.mName;
            mCount = aspect.mCount;
            mType = aspect.mType;
            mId = aspect.mId;
            mTimestamp = aspect.mTimestamp;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        /**
         * @see #name(String)
         */
        public Builder name(Aspect value) {
            // Uses the aspect's raw value as the name; passing null throws NullPointerException
            // when the field is read.
            return name(value.mRawValue);
        }

        /**
         * @param seconds number of seconds before now
         */
        @JsonProperty("secondsAgo")
        public Builder secondsAgo(final int seconds) {
            // The age is fixed against the clock at the moment this setter runs. For example, 60
            // at time T stores T minus 60000 ms, formatted as ISO-8601.
            final long millis = TimeUnit.SECONDS.toMillis(seconds);
            mTimestamp = TimestampUtils.iso8601Timestamp(System.currentTimeMillis() - millis);
            return this;
        }

        public ContentReachAspect build() {
            return new ContentReachAspect(this);
        }

        /**
         * @see #getCount()
         */
        @JsonProperty("count")
        public Builder count(int count) {
            mCount = count;
            return this;
        }

        /**
         * @see #getId()
         */
        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        /**
         * @see #getTimestamp()
         * @see #secondsAgo(int)
         */
        @JsonProperty("timestamp")
        public Builder timestamp(String timestamp) {
            // Shares mTimestamp with secondsAgo, so whichever of the two setters runs last decides
            // the stored value.
            mTimestamp = timestamp;
            return this;
        }

        /**
         * @see #getType()
         */
        @JsonProperty("type")
        public Builder type(OoiType type) {
            mType = type;
            return this;
        }
    }
}
