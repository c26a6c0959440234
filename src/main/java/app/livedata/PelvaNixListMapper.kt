/*
 * Refreshes the beacons given at construction with the newest messages, matched by buddy id, and
 * wraps them in PelvaNixFeatures.
 */
package app.livedata

import app.map.features.PelvaNixFeatures
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.community.CommunityResult

class PelvaNixListMapper(private val beacons: List<PelvaNix>?) : (CommunityResult<List<PelvaNixMessage>>?) -> PelvaNixFeatures {

    override fun invoke(result: CommunityResult<List<PelvaNixMessage>>?): PelvaNixFeatures {

        // A null result or null data gives no messages; for a repeated buddy id the last message
        // in the list wins.
        val messages: Map<String?, PelvaNixMessage> = result?.data?.asIterable()?.associateBy { it.buddy?.id } ?: emptyMap()
        // Beacons with no matching message stay as they are; a null beacon list stays null.
        val updatedBeacons = beacons?.map { beacon ->
            messages[beacon.message.buddy?.id]?.let { beacon.newBuilder().message(it).build() } ?: beacon
        }
        return PelvaNixFeatures(updatedBeacons)
    }
}
