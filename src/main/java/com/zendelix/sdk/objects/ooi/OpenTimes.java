/*
 * Holds opening times as an immutable object: a list of weekday entries, a list of Special entries
 * for particular dates, and a free text. As the class annotations direct, Jackson builds both
 * OpenTimes and each nested Special through their Builders from the matching JSON properties.
 * OpenTimes.newBuilder() copies an instance back into a builder, passing both lists through
 * CollectionUtils.safeCopy, as the constructor also does.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

/**
 * Opening times: per weekday, special dates and a free text.
 */
@JsonDeserialize(builder = OpenTimes.Builder.class)
public class OpenTimes {

    private final List<Weekday> mWeekdays;
    private final List<Special> mSpecials;
    private final String mAdditionalInfo;

    private OpenTimes(Builder builder) {
        mWeekdays = CollectionUtils.safeCopy(builder.mWeekdays);
        mSpecials = CollectionUtils.safeCopy(builder.mSpecials);
        mAdditionalInfo = builder.mAdditionalInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public List<Weekday> getWeekdays() {
        return mWeekdays;
    }

    public List<Special> getSpecials() {
        return mSpecials;
    }

    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    /**
     * Opening times on special dates: a formatted text and the date ranges (yyyy-MM-dd) it holds for.
     */
    @JsonDeserialize(builder = Special.Builder.class)
    public static class Special {

        private final String mFormattedText;
        private final List<Time> mDates;

        /**
         * Special has no builder() or newBuilder(); it is made only by new Special.Builder(),
         * which Jackson also uses, and build() sets both fields from that builder.
         */
        private Special(Builder builder) {
            mFormattedText = builder.mFormattedText;
            mDates = CollectionUtils.safeCopy(builder.mDates);
        }

        public String getFormattedText() {
            return mFormattedText;
        }

        public List<Time> getDates() {
            return mDates;
        }

        /**
         * Has only the implicit public no-argument constructor and no copy constructor, so
         * changing one Special means building a new one with every value set again.
         */
        public static final class Builder {

            private String mFormattedText;
            private List<Time> mDates;

            @JsonProperty("formattedText")
            public Builder formattedText(String formattedText) {
                mFormattedText = formattedText;
                return this;
            }

            /**
             * Keeps the caller's list reference until build() passes it through
             * CollectionUtils.safeCopy.
             */
            @JsonProperty("dates")
            public Builder dates(List<Time> dates) {
                mDates = dates;
                return this;
            }

            public Special build() {
                return new Special(this);
            }
        }
    }

    public static final class Builder {

        private List<Weekday> mWeekdays;
        private List<Special> mSpecials;
        private String mAdditionalInfo;

        public Builder() {
        }

        /**
         * Both lists pass through CollectionUtils.safeCopy here and again in the constructor; the
         * text is copied by reference, which the immutability of String makes equivalent to a
         * copy.
         */
        public Builder(OpenTimes src) {
            mWeekdays = CollectionUtils.safeCopy(src.mWeekdays);
            mSpecials = CollectionUtils.safeCopy(src.mSpecials);
            mAdditionalInfo = src.mAdditionalInfo;
        }

        @JsonProperty("weekdays")
        public Builder weekdays(List<Weekday> weekdays) {
            mWeekdays = weekdays;
            return this;
        }

        @JsonProperty("specials")
        public Builder specials(List<Special> specials) {
            mSpecials = specials;
            return this;
        }

        @JsonProperty("additionalInfo")
        public Builder additionalInfo(String additionalInfo) {
            mAdditionalInfo = additionalInfo;
            return this;
        }

        public OpenTimes build() {
            return new OpenTimes(this);
        }
    }
}
