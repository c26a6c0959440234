package app.util

import android.app.Activity
import android.content.Context
import app.log.ViewHelpers
import kotlin.math.roundToInt

/** Orientation and split-screen checks and dp conversion, for screens sizing themselves. */
object ScreenUtils {
    @JvmStatic fun isLandscape(context: Context): Boolean = ViewHelpers.isLandscape(context)
    @JvmStatic fun isInSplitScreen(activity: Activity): Boolean = ViewHelpers.isInSplitScreen(activity)
    @JvmStatic fun dp(dp: Double, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
