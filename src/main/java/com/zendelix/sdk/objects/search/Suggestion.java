/*
 * Abstract base for suggestions that holds a type and a title. Jackson reads the existing "type"
 * property to choose the subclass and keeps the property visible, so the builder's type setter
 * also receives it. The seven place names go to OoiSuggestion, and the other four keys each go to
 * their own class. Each subclass provides a builder extending SuggestionBaseBuilder that collects
 * type and title and passes them to this constructor. apply lets callers handle the concrete
 * subclass through ISuggestionAction.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.Validatable;

/**
 * Base class for all suggestion types, resolved by their "type" property.
 */
@JsonTypeInfo(
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        defaultImpl = NoClass.class,
        visible = true)
@JsonSubTypes({
    // These seven names match the first seven Type raw values, so they all deserialize as
    // OoiSuggestion.
    @JsonSubTypes.Type(value = OoiSuggestion.class, name = "tour"),
    @JsonSubTypes.Type(value = OoiSuggestion.class, name = "poi"),
    @JsonSubTypes.Type(value = OoiSuggestion.class, name = "gastro"),
    @JsonSubTypes.Type(value = OoiSuggestion.class, name = "region"),
    @JsonSubTypes.Type(value = OoiSuggestion.class, name = "lodging"),
    @JsonSubTypes.Type(value = OoiSuggestion.class, name = "skiresort"),
    @JsonSubTypes.Type(value = OoiSuggestion.class, name = "hut"),
    @JsonSubTypes.Type(value = CoordinateSuggestion.class, name = Suggestion.KEY_COORDINATE),
    @JsonSubTypes.Type(value = LocationSuggestion.class, name = Suggestion.KEY_LOCATION),
    @JsonSubTypes.Type(value = SearchSuggestion.class, name = Suggestion.KEY_SEARCH),
    @JsonSubTypes.Type(value = EnterCoordinatesSuggestion.class, name = Suggestion.KEY_ENTER_COORDINATES)
})
public abstract class Suggestion implements Validatable {

    private final Type mType;
    private final String mTitle;

    // T is the concrete builder type and V the suggestion it builds. Setters return T through
    // self(), so chained calls keep access to subclass methods.
    public abstract static class SuggestionBaseBuilder<T extends SuggestionBaseBuilder<T, V>, V> {

        private Type mType;
        private String mTitle;

        public SuggestionBaseBuilder() {
        }

        public SuggestionBaseBuilder(Suggestion suggestion) {
            this.mType = suggestion.mType;
            this.mTitle = suggestion.mTitle;
        }

        public abstract V build();

        /**
         * Needed because `this` inside this class has the base builder type, not T.
         */
        public abstract T self();

        @JsonProperty(Suggestion.KEY_TITLE)
        public T title(String title) {
            this.mTitle = title;
            return self();
        }

        @JsonProperty(Suggestion.KEY_TYPE)
        public T type(Type type) {
            this.mType = type;
            return self();
        }
    }

    // Subclass constructors pass their builder up to this constructor; it copies type and title
    // without checking them, and isValid checks them later.
    public Suggestion(SuggestionBaseBuilder<?, ? extends Suggestion> builder) {
        this.mType = builder.mType;
        this.mTitle = builder.mTitle;
    }

    public abstract void apply(ISuggestionAction action);

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public boolean isValid() {
        // Both title and type must be set; a suggestion built without type() or title() is
        // invalid.
        return mTitle != null && mType != null;
    }

    public abstract SuggestionBaseBuilder<?, ? extends Suggestion> newBuilder();

    public enum Type {
        @JsonProperty("tour") TOUR("tour"),
        @JsonProperty("poi") POI("poi"),
        @JsonProperty("gastro") GASTRONOMY("gastro"),
        @JsonProperty("region") REGION("region"),
        @JsonProperty("lodging") LODGING("lodging"),
        @JsonProperty("skiresort") SKIRESORT("skiresort"),
        @JsonProperty("hut") HUT("hut"),
        /**
         * KEY_COORDINATE is declared further down, but it is a compile-time constant, so it can be
         * used here as both annotation value and constructor argument.
         */
        @JsonProperty(KEY_COORDINATE) COORDINATE(KEY_COORDINATE),
        @JsonProperty(KEY_LOCATION) LOCATION(KEY_LOCATION),
        @JsonProperty(KEY_SEARCH) SEARCH(KEY_SEARCH),
        @JsonProperty(KEY_ENTER_COORDINATES) ENTER_COORDINATES(KEY_ENTER_COORDINATES);

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns null for null or unknown strings, because equals is called on each constant's
         * value.
         */
        public static Type from(String rawValue) {
            for (Type value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";

    // These are package-private so that subclasses and the JsonSubTypes list above use the same
    // strings as the Type constants.
    static final String KEY_COORDINATE = "coordinate";
    static final String KEY_LOCATION = "location";
    static final String KEY_SEARCH = "search";
    static final String KEY_ENTER_COORDINATES = "entercoordinates";
}
