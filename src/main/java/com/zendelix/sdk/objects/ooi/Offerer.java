/*
 * Offerer is a builder-made IdObject subtype that adds no fields of its own. The private
 * constructor and the copying Builder pass everything on to IdObject and BaseBuilder through
 * super.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Who makes an offer. Its members are kept as read.
 */
@JsonDeserialize(builder = Offerer.Builder.class)
public class Offerer extends IdObject {

    private Offerer(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, Offerer> {

        public Builder() {
        }

        public Builder(Offerer src) {
            super(src);
        }

        /**
         * Returns this builder typed as Builder, the first type argument given to BaseBuilder.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Offerer build() {
            return new Offerer(this);
        }
    }
}
