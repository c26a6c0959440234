/*
 * Pairs a duration's name with its display title in an immutable value that, unlike the IdObject
 * types here, has no base identity state. Jackson builds it through the nested Builder from the
 * name and title keys. newBuilder() copies both values back for edits.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The planned duration of a team activity, such as a half or whole day.
 */
@JsonDeserialize(builder = TeamActivityDuration.Builder.class)
public class TeamActivityDuration {

    private final String mName;
    private final String mTitle;

    private TeamActivityDuration(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public static final class Builder {

        private String mName;
        private String mTitle;

        public Builder() {
        }

        public Builder(TeamActivityDuration src) {
            mName = src.mName;
            mTitle = src.mTitle;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Builds without checks, so a missing name or title stays null.
         */
        public TeamActivityDuration build() {
            return new TeamActivityDuration(this);
        }
    }
}
