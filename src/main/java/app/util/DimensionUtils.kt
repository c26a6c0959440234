/*
 * Converts between dp, sp and pixels with the context's display metrics, and gives bar heights in
 * pixels. Most integer helpers forward to dpToPx, which rounds the float result of dpToPxFloat, so
 * they all round the same way. The two extension functions at the end wrap the same object.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

/** Conversions between dp, sp and pixels, and the heights of the app's bars. */
object DimensionUtils {
    @JvmStatic fun dpToPxFloat(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    /**
     * roundToInt rounds to the nearest integer: 10dp at density 2.625 is 26.25 px and becomes 26.
     */
    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = dpToPxFloat(context, dp).roundToInt()
    @JvmStatic fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())
    @JvmStatic fun dpToPxInt(context: Context, dp: Float): Int = dpToPx(context, dp)
    @JvmStatic fun dpToPixels(context: Context, dp: Float): Int = dpToPx(context, dp)
    @JvmStatic fun toPixels(context: Context, dp: Float): Int = dpToPx(context, dp)
    @JvmStatic fun toPixelSize(context: Context, dp: Float): Int = dpToPx(context, dp)
    @JvmStatic fun dp(context: Context, dp: Float): Int = dpToPx(context, dp)
    @JvmStatic fun dpToFloat(context: Context, dp: Float): Float = dpToPxFloat(context, dp)
    /**
     * Divides by the plain density without rounding: at density 2.0, 75 px gives 37.5 dp.
     */
    @JvmStatic fun pxToDp(context: Context, px: Int): Float = px / context.resources.displayMetrics.density
    @JvmStatic fun spToPx(context: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)
    /**
     * Divides by scaledDensity, which carries the user's font scale as well as the screen density.
     */
    @JvmStatic fun pxToSp(context: Context, px: Float): Float = px / context.resources.displayMetrics.scaledDensity
    @JvmStatic fun screenWidthDp(activity: Activity): Int = activity.resources.configuration.screenWidthDp

    @JvmStatic fun getStatusBarHeight(context: Context): Int {
        // Looks up the platform's status bar dimension by name. An id of 0 means it was not found,
        // and 24dp is used instead.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else dpToPx(context, 24f)
    }
    @JvmStatic fun statusBarHeight(context: Context): Int = getStatusBarHeight(context)

    /** Height of the action bar from the theme, 56dp where the theme has none. */
    @JvmStatic fun topBarHeight(context: Context): Int {
        val tv = TypedValue()
        // Passing true resolves references down to the final value, which
        // complexToDimensionPixelSize turns from its packed form into whole pixels.
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
            TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        else dpToPx(context, 56f)
    }
    @JvmStatic fun toolBarHeight(context: Context): Int = topBarHeight(context)

    /** Height of the bottom navigation bar (56dp). */
    @JvmStatic fun getBottomBarHeight(context: Context): Int = dpToPx(context, 56f)
    @JvmStatic fun bottomBarHeight(context: Context): Int = getBottomBarHeight(context)
}

fun Context.dpToPx(dp: Float): Int = DimensionUtils.dpToPx(this, dp)
fun Context.pxFromDp(dp: Float): Float = DimensionUtils.dpToPxFloat(this, dp)
