package com.zendelix.sdk

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse

/**
 * An extension to ObjectCache that is able to gather timestamp information from an [IdListResponse].
 */
public abstract class TimestampObjectCache : ObjectCache {

    /**
     * Entries are overwritten per id and never removed here, so the mapping only grows.
     */
    private val mutableTimestampMapping = mutableMapOf<String, String?>()

    /**
     * The current timestamp mapping that maps a content id to its lastModifiedAt timestamp.
     */
    public val timestampMapping: Map<String, String?>
        get() = mutableTimestampMapping

    /**
     * Provide the result of a contents query to TimestampObjectCache to extract timestamp information.
     * Responses that aren't an [IdListAnswer] are ignored.
     *
     * @param idListResponse A contents response.
     */
    public fun provideIdListResponse(idListResponse: IdListResponse) {
        val commonIdsResult = idListResponse as? IdListAnswer ?: return

        // A missing or non-string lastModifiedAt stores null for that id, replacing any earlier
        // timestamp.
        mutableTimestampMapping.putAll(commonIdsResult.contents.map { contentId ->
            (contentId.id to contentId["lastModifiedAt"] as? String)
        })
    }

}
