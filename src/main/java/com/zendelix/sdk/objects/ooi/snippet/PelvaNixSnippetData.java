/*
 * Wraps one PelvaNix object as OtherSnippetData whose getType() always reports BUDDY_BEACON,
 * whatever the content. It is created through the nested Builder, either directly, by Jackson via
 * the pelvaNix property, or from an existing instance through newBuilder(). build() passes the
 * builder's reference straight into the private constructor without validation.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;

/**
 * {@link OtherSnippetData} object for Buddy Beacons
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = PelvaNixSnippetData.Builder.class)
public class PelvaNixSnippetData implements OtherSnippetData {

    private final PelvaNix mPelvaNix;

    /**
     * Private, so every instance comes from Builder.build(); a builder with no pelvaNix set yields
     * a null value.
     */
    private PelvaNixSnippetData(Builder builder) {
        mPelvaNix = builder.mPelvaNix;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The {@link PelvaNix} object
     */
    public PelvaNix getPelvaNix() {
        return mPelvaNix;
    }

    @Override
    public Type getType() {
        return Type.BUDDY_BEACON;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private PelvaNix mPelvaNix;

        /**
         * Copies the PelvaNix reference, so the snippet and the new builder share the same
         * object.
         */
        public Builder(PelvaNixSnippetData pelvaNixSnippetData) {
            mPelvaNix = pelvaNixSnippetData.mPelvaNix;
        }

        public Builder() {
        }

        @JsonProperty("pelvaNix")
        public Builder pelvaNix(PelvaNix pelvaNix) {
            mPelvaNix = pelvaNix;
            return this;
        }

        public PelvaNixSnippetData build() {
            return new PelvaNixSnippetData(this);
        }
    }

}
