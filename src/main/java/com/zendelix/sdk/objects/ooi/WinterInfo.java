/*
 * Immutable holder of cross-country skiing techniques and a last-grooming string, built through
 * its nested Builder, which Jackson also uses to deserialize via the @JsonProperty-mapped setters
 * and build(). newBuilder() seeds a fresh Builder from an existing instance, so a modified copy
 * can be built while the original stays unchanged.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Type-specific object that holds winter specific information, such as cross-country skiing techniques and the
 * last grooming.
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = WinterInfo.Builder.class)
public class WinterInfo {

    private final Set<SkiingTechnique> mCrossCountrySkiingTechniques;

    private final String mLastGrooming;

    /**
     * The only construction path takes the builder's technique set through
     * CollectionUtils.safeCopy and the grooming string as is, with no null checks, so either value
     * can be null if it was never set.
     */
    private WinterInfo(Builder builder) {
        mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(builder.mCrossCountrySkiingTechniques);
        mLastGrooming = builder.mLastGrooming;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<SkiingTechnique> getCrossCountrySkiingTechniques() {
        return mCrossCountrySkiingTechniques;
    }

    public String getLastGrooming() {
        return mLastGrooming;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Set<SkiingTechnique> mCrossCountrySkiingTechniques;

        private String mLastGrooming;

        /**
         * Seeds every field from the given instance, and the technique set again passes through
         * CollectionUtils.safeCopy rather than being assigned directly.
         */
        public Builder(WinterInfo winterInfo) {
            mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(winterInfo.mCrossCountrySkiingTechniques);
            mLastGrooming = winterInfo.mLastGrooming;
        }

        public Builder() {
        }

        @JsonProperty("crossCountrySkiingTechniques")
        public Builder crossCountrySkiingTechniques(Set<SkiingTechnique> crossCountrySkiingTechniques) {
            mCrossCountrySkiingTechniques = crossCountrySkiingTechniques;
            return this;
        }

        @JsonProperty("lastGrooming")
        public Builder lastGrooming(String lastGrooming) {
            mLastGrooming = lastGrooming;
            return this;
        }

        public WinterInfo build() {
            return new WinterInfo(this);
        }
    }
}
