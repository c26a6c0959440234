/*
 * Carries one parameter a filter sets: its name, its value as a string, its kind (range, bool,
 * single or multi value) and an invert flag. Jackson reads "name", "value", "type" and "isInvert"
 * into Builder, and build() calls the private constructor. That constructor falls back to
 * SINGLE_VALUE when no type was given. Parameter.Type is also the kind stored in Filter, and
 * FilterSuggestion holds a list of these objects.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A parameter name with the value and operator which is set in the filter and belonging to the filter definition of this filter in its Ui object.
 *
 * @oads.omit
 */
@JsonDeserialize(builder = Parameter.Builder.class)
public class Parameter implements Validatable {

    public enum Type {
        @JsonProperty("range")
        RANGE("range"),

        @JsonProperty("bool")
        BOOL("bool"),

        @JsonProperty("singleValue")
        SINGLE_VALUE("singleValue"),

        @JsonProperty("multiValue")
        MULTI_VALUE("multiValue");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mName;
    private final String mValue;
    private final Type mType;
    private final boolean mIsInvert;

    private Parameter(final Builder builder) {
        mName = builder.mName;
        mValue = builder.mValue;
        // An absent "type" key leaves the builder field null, so it becomes SINGLE_VALUE, and
        // getType() is therefore never null.
        mType = builder.mType != null ? builder.mType : Type.SINGLE_VALUE;
        mIsInvert = builder.mIsInvert;
    }

    public static Builder builder() {return new Builder();}

    public String getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    @JsonProperty("isInvert")
    public boolean isInvert() {
        return mIsInvert;
    }

    @Override
    public boolean isValid() {
        // Name and value must both be set. The type needs no check because it was defaulted, and
        // the invert flag is false unless given.
        return mName != null && mValue != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    final public static class Builder {

        private String mName;

        private String mValue;

        private Type mType;

        private boolean mIsInvert;

        public Builder(Parameter parameter) {
            mName = parameter.mName;
            mValue = parameter.mValue;
            // Copies the already-defaulted type, so a builder made from an existing Parameter
            // never holds null here.
            mType = parameter.mType;
            mIsInvert = parameter.mIsInvert;
        }

        public Builder() {
        }

        public Parameter build() {
            return new Parameter(this);
        }

        @JsonProperty("isInvert")
        public Builder isInvert(boolean invert) {
            mIsInvert = invert;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }
    }
}
