package com.zendelix.sdk

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/** A request for a list whose elements can also be paged. */
public interface PageableRequest<T : Identifiable?> : BaseRequest<List<T>> {
    public fun pager(pageSize: Int): Pager<T & Any>
}
