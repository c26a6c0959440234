/*
 * Describes how a filter's value is typed: a parameter kind from Parameter.Type, a data type and
 * an optional difficulties group id. Jackson reads JSON into it through Builder, whose
 * @JsonProperty setters bind the keys "type", "dataType" and "difficultiesGroupId". The builder's
 * build() hands itself to the constructor, which fills in STRING when no data type was given.
 * newBuilder() copies the fields back into a Builder so a caller can change one field and build a
 * new instance.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Defines possible dataTypes and filter type.
 *
 * @oads.omit
 */
@JsonDeserialize(builder = Filter.Builder.class)
public class Filter implements Validatable {

    public enum DataType {
        @JsonProperty("int")
        INT("int"),

        @JsonProperty("long")
        LONG("long"),

        @JsonProperty("double")
        DOUBLE("double"),

        @JsonProperty("string")
        STRING("string"),

        @JsonProperty("localDate")
        LOCAL_DATE("localDate"),

        @JsonProperty("activityScale")
        ACTIVITY_SCALE("activityScale");

        public final String mRawValue;

        DataType(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Parameter.Type mType;
    private final DataType mDataType;

    private final String mDifficultiesGroupId;

    public Filter(final Builder builder) {
        mType = builder.mType;
        // A missing "dataType" key leaves the builder field null, so it becomes STRING here, and
        // getDataType() therefore never returns null.
        mDataType = builder.mDataType != null ? builder.mDataType : DataType.STRING;

        mDifficultiesGroupId = builder.mDifficultiesGroupId;
    }

    public static Builder builder() {return new Builder();}

    public DataType getDataType() {
        return mDataType;
    }

    public String getDifficultiesGroupId() {
        return mDifficultiesGroupId;
    }

    public Parameter.Type getType() {
        return mType;
    }

    @Override
    public boolean isValid() {
        // Only the parameter type is required; the data type always has a value after
        // construction, and the group id may be null.
        return mType != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    static public class Builder {

        private Parameter.Type mType;
        private DataType mDataType;

        private String mDifficultiesGroupId;

        public Builder() {
        }

        /**
         * Because mDataType was defaulted at construction, a builder made from an existing Filter
         * never carries a null data type.
         */
        public Builder(Filter filter) {
            mType = filter.mType;
            mDataType = filter.mDataType;

            mDifficultiesGroupId = filter.mDifficultiesGroupId;
        }

        public Filter build() {
            return new Filter(this);
        }

        @JsonProperty("dataType")
        public Builder dataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        @JsonProperty("difficultiesGroupId")
        public Builder difficultiesGroupId(String difficultiesGroupId) {
            mDifficultiesGroupId = difficultiesGroupId;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Parameter.Type type) {
            mType = type;
            return this;
        }
    }
}
