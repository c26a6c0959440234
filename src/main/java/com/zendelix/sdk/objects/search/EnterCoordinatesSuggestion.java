/*
 * A suggestion entry with no data of its own beyond the Suggestion base, typed ENTER_COORDINATES,
 * with the same builder and visitor hook as the other suggestion classes.
 */
package com.zendelix.sdk.objects.search;

public class EnterCoordinatesSuggestion extends Suggestion {

    public static class Builder extends SuggestionBaseBuilder<Builder, EnterCoordinatesSuggestion> {

        public Builder() {
            type(Type.ENTER_COORDINATES);
        }

        public Builder(EnterCoordinatesSuggestion suggestion) {
            super(suggestion);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public EnterCoordinatesSuggestion build() {
            return new EnterCoordinatesSuggestion(this);
        }
    }

    private EnterCoordinatesSuggestion(Builder builder) {
        super(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(ISuggestionAction action) {
        // Compiles to the handle overload for EnterCoordinatesSuggestion.
        action.handle(this);
    }

}
