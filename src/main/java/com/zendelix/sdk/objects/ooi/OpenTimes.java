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
    private final List<Weekday> mSpecials;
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

    public List<Weekday> getSpecials() {
        return mSpecials;
    }

    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    public static final class Builder {

        private List<Weekday> mWeekdays;
        private List<Weekday> mSpecials;
        private String mAdditionalInfo;

        public Builder() {
        }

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
        public Builder specials(List<Weekday> specials) {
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
