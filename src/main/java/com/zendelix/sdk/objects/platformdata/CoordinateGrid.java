package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * <p>The possible coordinate grid.</p>
 */
@JsonDeserialize(builder = CoordinateGrid.Builder.class)
public class CoordinateGrid implements Validatable {

    /**
     * Set once from the builder. A grid is valid only when this is non-null.
     */
    private final String mName;

    /**
     * Initialize a new instance based on the given {@link Builder}.
     *
     * @param builder the builder
     * @see #newBuilder()
     */
    private CoordinateGrid(Builder builder) {
        mName = builder.mName;
    }

    /**
     * Returns a new {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The name.
     *
     * @return the name or <code>null</code>
     */
    public String getName() {
        return mName;
    }

    @Override
    public boolean isValid() {
        // Only null fails. An empty name still counts as valid.
        return mName != null;
    }

    /**
     * Returns a new {@link Builder} instance based on this instance.
     *
     * @see #builder()
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for {@link CoordinateGrid} instances.
     */
    public static final class Builder {

        private String mName;

        /**
         * Starts the builder from this grid's name. Later changes to the builder do not affect the
         * existing instance.
         */
        private Builder(CoordinateGrid platformDataObject) {
            mName = platformDataObject.mName;
        }

        private Builder() {
        }

        /**
         * Builds and returns the {@link CoordinateGrid} instance.
         */
        public CoordinateGrid build() {
            return new CoordinateGrid(this);
        }

        /**
         * The localised name of the available coordinate grid.
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }
    }
}
