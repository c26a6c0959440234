/*
 * Adds no state of its own: construction, copying and JSON reading all go through the IdObject
 * base builder, with Builder only fixing the generic types so chained setters return
 * Wayattribute.Builder and build() returns Wayattribute.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The way an announcement refers to. Its members are kept as read.
 */
@JsonDeserialize(builder = Wayattribute.Builder.class)
public class Wayattribute extends IdObject {

    private Wayattribute(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, Wayattribute> {

        public Builder() {
        }

        public Builder(Wayattribute src) {
            super(src);
        }

        /**
         * Returned by the base builder's setters so chained calls keep this concrete builder type.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Wayattribute build() {
            return new Wayattribute(this);
        }
    }
}
