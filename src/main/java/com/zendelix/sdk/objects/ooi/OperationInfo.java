/*
 * OperationInfo carries only what IdObject holds. Construction, newBuilder() and the Builder's
 * copy constructor each delegate to the IdObject and BaseBuilder side, and Jackson builds it
 * through Builder, as the class annotation directs.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Operating data of a mountain lift. Its members are kept as read.
 */
@JsonDeserialize(builder = OperationInfo.Builder.class)
public class OperationInfo extends IdObject {

    private OperationInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, OperationInfo> {

        public Builder() {
        }

        public Builder(OperationInfo src) {
            super(src);
        }

        /**
         * Gives back this builder typed as Builder, matching BaseBuilder's first type argument.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public OperationInfo build() {
            return new OperationInfo(this);
        }
    }
}
