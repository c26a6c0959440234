/*
 * A Glide bitmap transformation that copies the map snapshot into a pooled bitmap and paints the
 * zone radius and the default marker over it. The circle's pixel size comes from the bounds, so
 * these bounds must be the ones the snapshot was rendered for.
 */
package app.cymevan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.Key
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import de.geomobile.tourinfo.R
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool as d_2
import java.security.MessageDigest

/**
 * Draws a translucent radius circle and a marker in the center of a map image
 */
internal class MarkerRadiusTransformation(private val context: Context, private val bounds: LatLngBounds, private val radius: Float) : com.bumptech.glide.load.resource.bitmap.BitmapTransformation() {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID)
        // The cache key includes the bounds centre and the radius, so zones that differ in either
        // one do not share a cached result.
        val data = bounds.center.toString() + "-" + radius
        messageDigest.update(data.toByteArray(Key.CHARSET))
    }

    override fun transform(pool: d_2, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val centerX = outWidth / 2f
        val centerY = outHeight / 2f

        // Midpoint of the north edge, whose distance from the centre is half the height of the
        // bounds in metres.
        val centerLatLng = LatLng(bounds.northEast.latitude,
            bounds.lonWest + bounds.longitudeSpan / 2)

        // Half the image height in pixels stands for that distance, and the radius scales by the
        // same ratio. For a 500 m radius, a 550 m half-height and a 400 px image, this gives 200 ×
        // 500/550 ≈ 182 px.
        val radiusSize = toTransform.height / 2f * (radius / (bounds.center.distanceTo(centerLatLng))).toFloat()

        val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)

        Canvas(result).apply {
            drawBitmap(toTransform, 0f, 0f, null)
            Paint().let {
                it.style = Paint.Style.FILL
                // An alpha of 60 out of 255 keeps the circle translucent over the map.
                it.color = androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.content.ContextCompat.getColor(context, R.color.private_zone_radius), 60)
                drawCircle(centerX, centerY, radiusSize, it)
            }
            val defaultMarker = BitmapFactory.decodeResource(context.resources, R.drawable.mapbox_marker_icon_default, null)
            drawBitmap(defaultMarker, centerX - (defaultMarker.width / 2f), centerY - (defaultMarker.height / 2f), null)
        }

        return result
    }

    companion object {
        private val ID =
            "com.zendelix.showcase.settings.cymevan.EditCymeVanPreferenceModuleFragment.MarkerRadiusTransformation".toByteArray(Key.CHARSET)
    }
}
