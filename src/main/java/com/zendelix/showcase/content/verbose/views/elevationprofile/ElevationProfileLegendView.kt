package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import app.log.ColorUtils
import app.util.DimensionUtils
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.objects.ooi.LegendEntry

/**
 * The way-type legend under an elevation profile: its entries flow in rows like tags.
 */
class ElevationProfileLegendView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TagCloudView(context, attrs) {

    companion object {
        /** A bar in the entry's colour, as wide as asked, to draw under a profile label. */
        @JvmStatic
        fun createEntryBitmap(context: Context, entry: LegendEntry, width: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), DimensionUtils.dpToPx(context, 4f).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawColor(ColorUtils.toColorInt(entry.color))
            return bitmap
        }
    }
}
