/*
 * Reports sizes in pixels for a context in two ways. The width and height methods read the
 * resources' display metrics. displayMetrics asks the window manager for the real display size,
 * which can be larger.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowManager

/** Screen (display) and window sizes of a context, in pixels. */
class DisplayMetricsHolder private constructor(private val context: Context) {

    private fun displayMetrics(): DisplayMetrics {
        val metrics = DisplayMetrics()
        // When the context offers no window manager, the resources' metrics are copied instead.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        @Suppress("DEPRECATION")
        if (wm != null) wm.defaultDisplay.getRealMetrics(metrics) else metrics.setTo(context.resources.displayMetrics)
        return metrics
    }

    fun width(): Int = context.resources.displayMetrics.widthPixels
    fun height(): Int = context.resources.displayMetrics.heightPixels
    fun getWidth(): Int = width()
    fun screenWidth(): Int = width()
    fun getDisplayWidth(): Int = displayMetrics().widthPixels
    /**
     * Uses the decor view's width only for an activity whose view has been laid out. Before layout
     * that width is 0, so the resources' width is returned.
     */
    fun getWindowWidth(): Int =
        (context as? Activity)?.window?.decorView?.width?.takeIf { it > 0 } ?: width()

    /** Gives the screen's size as a rectangle. */
    object ScreenSizeProvider {
        // Creates a new holder on each call and returns a rectangle at 0,0 with the real display
        // size.
        fun displayMetricsFor(context: Context): Rect =
            DisplayMetricsHolder(context).displayMetrics().let { Rect(0, 0, it.widthPixels, it.heightPixels) }
    }

    companion object {
        @JvmField val screenSizeProvider = ScreenSizeProvider
        @JvmStatic fun getInstance(context: Context) = DisplayMetricsHolder(context)
        @JvmStatic fun from(context: Context) = DisplayMetricsHolder(context)
        /**
         * Uses the resources' size, not the real display size, so it can differ from
         * ScreenSizeProvider.
         */
        @JvmStatic fun sizeFor(context: Context): Size = from(context).let { Size(it.width(), it.height()) }
    }
}
