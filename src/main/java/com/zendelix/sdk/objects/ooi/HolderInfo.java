/*
 * Pairs two Source values, one for an alpine club and one for its section, in an immutable object
 * that Jackson builds through the nested Builder from the keys alpineClub and section. Either
 * value may be null when its key is missing; nothing validates them.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Contains information about two associations (alpine club and section).
 */
@JsonDeserialize(builder = HolderInfo.Builder.class)
public class HolderInfo {
    private final Source mAlpineClub;
    private final Source mSection;

    private HolderInfo(Builder builder) {
        mAlpineClub = builder.mAlpineClub;
        mSection = builder.mSection;
    }

    public Source getAlpineClub() {
        return mAlpineClub;
    }

    public Source getSection() {
        return mSection;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see HolderInfo
     * @see #builder()
     */
    public static class Builder {
        private Source mAlpineClub;
        private Source mSection;

        /**
         * Copies references, so the new builder points at the same Source objects as the original
         * instance.
         */
        public Builder(HolderInfo info) {
            mAlpineClub = info.mAlpineClub;
            mSection = info.mSection;
        }

        public Builder() {}

        @JsonProperty("alpineClub")
        public Builder alpineClub(Source alpineClub) {
            mAlpineClub = alpineClub;
            return this;
        }

        @JsonProperty("section")
        public Builder section(Source section) {
            mSection = section;
            return this;
        }

        /**
         * Both fields may be null here.
         */
        public HolderInfo build() {
            return new HolderInfo(this);
        }

    }

}
