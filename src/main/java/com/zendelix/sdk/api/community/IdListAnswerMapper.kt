/*
 * Wraps id objects in an IdListAnswer built from the list, its size, a zero and two nulls.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.IdObject

internal object IdListAnswerMapper : (List<IdObject>) -> IdListAnswer {
    override fun invoke(ids: List<IdObject>) = IdListAnswer(
        ids,
        null,
        ids.size,
        0,
        null,
    )
}
