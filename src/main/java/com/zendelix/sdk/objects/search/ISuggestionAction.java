package com.zendelix.sdk.objects.search;

/**
 * Visitor over the suggestion classes, see {@link Suggestion#apply(ISuggestionAction)}.
 */
public interface ISuggestionAction {

    void handle(SearchSuggestion suggestion);

    void handle(CoordinateSuggestion suggestion);

    void handle(LocationSuggestion suggestion);

    void handle(OoiSuggestion suggestion);

    void handle(EnterCoordinatesSuggestion suggestion);
}
