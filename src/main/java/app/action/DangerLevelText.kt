package app.action

import android.content.Context
import com.zendelix.sdk.objects.ooi.DangerLevels
import de.geomobile.tourinfo.R

/**
 * Provides text for danger levels.
 *
 * This is used as content description of ImageViews that display danger levels.
 */
object DangerLevelText {
    /**
     * Only the top level chooses the text, and the bottom level and altitude are ignored. Any
     * value outside 1 to 5 gives the unknown string.
     */
    fun describe(context: Context, dangerLevels: DangerLevels): String {
        return when (dangerLevels.top) {
            1 -> context.getString(R.string.avalanche_dangerLevel_1)
            2 -> context.getString(R.string.avalanche_dangerLevel_2)
            3 -> context.getString(R.string.avalanche_dangerLevel_3)
            4 -> context.getString(R.string.avalanche_dangerLevel_4)
            5 -> context.getString(R.string.avalanche_dangerLevel_5)
            else -> context.getString(R.string.unknown)
        }
    }
}
