/*
 * Describes one stretch of a route, from a start position to an end position with a way type and a
 * title, as an immutable object that Jackson builds through the nested Builder. Positions are
 * stored boxed, so a missing key stays null, and isValid reports whether all four values arrived.
 * The primitive getters getFrom and getTo unbox their field and throw NullPointerException when it
 * is null, so isValid should be checked before they are called.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.WayType;

/**
 * Route elements describe the composition of a route.
 */
@JsonDeserialize(builder = Element.Builder.class)
public class Element implements Validatable {
    /**
     * Boxed so that a missing from or to key is still visible to isValid as null.
     */
    private final Double mFrom;
    private final Double mTo;
    private final WayType mType;
    private final String mTitle;

    private Element(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        mType = builder.mType;
        mTitle = builder.mTitle;
    }

    /**
     * Start position
     *
     * @return The start position
     */
    public double getFrom() {
        // Auto-unboxing: throws NullPointerException if from was never set.
        return mFrom;
    }

    /**
     * End position
     *
     * @return The end position
     */
    public double getTo() {
        // Same unboxing as getFrom: a null end position throws here.
        return mTo;
    }

    /**
     * Type of the element
     *
     * @return The {@link WayType}
     */
    public WayType getType() {
        return mType;
    }

    /**
     * Title of the element
     *
     * @return The title
     */
    public String getTitle() {
        return mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see Element
     * @see #builder()
     */
    public static final class Builder {
        private Double mFrom;
        private Double mTo;
        private WayType mType;
        private String mTitle;

        public Builder(Element element) {
            mFrom = element.mFrom;
            mTo = element.mTo;
            mType = element.mType;
            mTitle = element.mTitle;
        }

        public Builder() {}

        @JsonProperty("from")
        public Builder from(Double from) {
            mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(Double to) {
            mTo = to;
            return this;
        }

        @JsonProperty("type")
        public Builder type(WayType type) {
            mType = type;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Element build() {
            return new Element(this);
        }

    }

    @Override
    public boolean isValid() {
        // True only when every field is non-null; positions are not compared, so from greater than
        // to still counts as valid.
        return mType != null && mTitle != null && mFrom != null && mTo != null;
    }

}
