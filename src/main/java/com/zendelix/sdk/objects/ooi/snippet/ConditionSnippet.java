/*
 * Holds a condition as an immutable snippet made of teaser text, an inspection day, a valid-from
 * string, a today flag and a bounding box. Jackson builds it by filling a Builder through the
 * @JsonProperty setters and calling build(), and newBuilder() seeds a builder from an existing
 * snippet to make modified copies. All values are stored as given, and the date strings are not
 * parsed.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A snippet that represents a {@link OoiType#CONDITION} object.
 */
@JsonDeserialize(builder = ConditionSnippet.Builder.class)
public class ConditionSnippet extends Ooi
{
    private final String mTeaserText;
    private final String mDayOfInspection;
    private final String mValidFrom;
    private final boolean mIsValidToday;
    private final BoundingBox mBbox;

    /**
     * Copies the five condition fields as they are; this class has no list fields, so nothing
     * passes through CollectionUtils.
     */
    public ConditionSnippet(ConditionBaseBuilder<?, ? extends ConditionSnippet> builder)
    {
        super(builder);

        mTeaserText = builder.mTeaserText;
        mDayOfInspection = builder.mDayOfInspection;
        mValidFrom = builder.mValidFrom;
        mIsValidToday = builder.mIsValidToday;
        mBbox = builder.mBbox;
    }

    @Override
    public ConditionBaseBuilder<?, ? extends ConditionSnippet> newBuilder()
    {
        return new Builder(this);
    }

    public static ConditionBaseBuilder<?, ? extends ConditionSnippet> builder()
    {
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action)
    {
        action.handle(this);
    }

    public BoundingBox getBbox()
    {
        return mBbox;
    }

    public String getDayOfInspection()
    {
        return mDayOfInspection;
    }

    public String getTeaserText()
    {
        return mTeaserText;
    }

    public String getValidFrom()
    {
        return mValidFrom;
    }

    /**
     * The JSON key "isValid" maps to this stored flag, not to the isValid() validity check
     * inherited from Ooi, which this class does not override.
     */
    @JsonProperty("isValid")
    public boolean isValidToday()
    {
        return mIsValidToday;
    }

    public static final class Builder extends ConditionBaseBuilder<Builder, ConditionSnippet>
    {
        public Builder()
        {
            super();
        }

        public Builder(ConditionSnippet source)
        {
            super(source);
        }

        @Override
        public ConditionSnippet build()
        {
            return new ConditionSnippet(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }

    /**
     * Self-typed base builder; its setters return T, so chained calls keep the concrete builder
     * type.
     */
    public static abstract class ConditionBaseBuilder<T extends ConditionBaseBuilder<T, V>, V extends ConditionSnippet>
        extends Ooi.OoiBaseBuilder<T, V>
    {
        private String mTeaserText;
        private String mDayOfInspection;
        private String mValidFrom;
        /**
         * Stays false unless the JSON supplies "isValid", because primitive fields start at false.
         */
        private boolean mIsValidToday;
        private BoundingBox mBbox;

        /**
         * Presets the type to CONDITION; the copy constructor leaves the type to super(source).
         */
        public ConditionBaseBuilder()
        {
            super();

            type(OoiType.CONDITION);
        }

        public ConditionBaseBuilder(ConditionSnippet source)
        {
            super(source);

            mTeaserText = source.mTeaserText;
            mDayOfInspection = source.mDayOfInspection;
            mValidFrom = source.mValidFrom;
            mIsValidToday = source.mIsValidToday;
            mBbox = source.mBbox;
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox)
        {
            mBbox = bbox;
            return self();
        }

        @JsonProperty("dayOfInspection")
        public T dayOfInspection(String dayOfInspection)
        {
            mDayOfInspection = dayOfInspection;
            return self();
        }

        /**
         * Named isValidToday in Java but bound to the JSON key "isValid", the same key the getter
         * writes, so a round trip keeps the flag.
         */
        @JsonProperty("isValid")
        public T isValidToday(boolean isValidToday)
        {
            mIsValidToday = isValidToday;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText)
        {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("validFrom")
        public T validFrom(String validFrom)
        {
            mValidFrom = validFrom;
            return self();
        }
    }
}
