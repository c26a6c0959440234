/*
 * Suggestion that starts a new search. apply passes the suggestion to the action's handle overload
 * for this class. The Builder's no-argument constructor presets the type to SEARCH.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A suggestion that triggers a new search invocation.
 */
@JsonDeserialize(builder = SearchSuggestion.Builder.class)
public class SearchSuggestion extends Suggestion {

    private SearchSuggestion(Builder builder) {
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
        // Because this is typed as SearchSuggestion, Java picks the handle overload for that class
        // at compile time.
        action.handle(this);
    }

    public static class Builder extends SuggestionBaseBuilder<Builder, SearchSuggestion> {

        public Builder() {
            // Presets SEARCH so code-built suggestions need only a title; a later type() call or a
            // JSON "type" still replaces it.
            type(Type.SEARCH);
        }

        public Builder(SearchSuggestion suggestion) {
            super(suggestion);
        }

        @Override
        public SearchSuggestion build() {
            return new SearchSuggestion(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
