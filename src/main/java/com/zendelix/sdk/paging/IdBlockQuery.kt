package com.zendelix.sdk.paging

/**
 * A query that can be copied for one block of ids: [count] ids from [startIndex] on.
 */
public interface IdBlockQuery<T> {
    public fun newBlockQuery(count: Int, startIndex: Int): T
    public val count: Int
}
