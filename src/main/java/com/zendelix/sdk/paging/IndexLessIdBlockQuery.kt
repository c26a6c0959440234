/*
 * Produces block queries keyed by page size and the previous page's last id rather than by an
 * index.
 */
package com.zendelix.sdk.paging

public interface IndexLessIdBlockQuery<T> {
    public fun newBlockQuery(pageSize: Int, lastIdOfPreviousPage: String?): T
    public val count: Int
}
