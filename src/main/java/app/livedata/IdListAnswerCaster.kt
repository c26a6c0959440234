/*
 * Narrows an IdListResponse to IdListAnswer, giving null for any other kind of response.
 */
package app.livedata

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse

object IdListAnswerCaster : (IdListResponse) -> IdListAnswer? {

    override fun invoke(it: IdListResponse) = it as? IdListAnswer
}
