package com.zendelix.sdk.api.community.query.content

/**
 * Used in [ContentQuery.apply] to process a [ContentQuery] using an action object.
 */
public interface ContentQueryAction {

    /**
     * Method to process an [AuthorsContentQuery].
     */
    public fun handle(query: AuthorsContentQuery)

    /**
     * Method to process a [BasketsContentQuery].
     */
    public fun handle(query: BasketsContentQuery)

    /**
     * Method to process a [CommentsContentQuery].
     */
    public fun handle(query: CommentsContentQuery)

    /**
     * Method to process a [ConditionsContentQuery].
     */
    public fun handle(query: ConditionsContentQuery)

    /**
     * Method to process an [EventsContentQuery].
     */
    public fun handle(query: EventsContentQuery)

    /**
     * Method to process a [HutsContentQuery].
     */
    public fun handle(query: HutsContentQuery)

    /**
     * Method to process a [LiteratureContentQuery].
     */
    public fun handle(query: LiteratureContentQuery)

    /**
     * Method to process a [LodgingsContentQuery].
     */
    public fun handle(query: LodgingsContentQuery)

    /**
     * Method to process an [OffersContentQuery].
     */
    public fun handle(query: OffersContentQuery)

    /**
     * Method to process a [PoisContentQuery].
     */
    public fun handle(query: PoisContentQuery)

    /**
     * Method to process a [SkiResortsContentQuery].
     */
    public fun handle(query: SkiResortsContentQuery)

    /**
     * Method to process a [SocialGroupsContentQuery].
     */
    public fun handle(query: SocialGroupsContentQuery)

    /**
     * Method to process a [StoriesContentQuery].
     */
    public fun handle(query: StoriesContentQuery)

    /**
     * Method to process a [ToursContentQuery].
     */
    public fun handle(query: ToursContentQuery)

    /**
     * Method to process a [TracksContentQuery].
     */
    public fun handle(query: TracksContentQuery)

}
