/*
 * Draws map marker bitmaps for the different MapIcon kinds and works out their pixel size and
 * vertical offset. A loaded icon image reaches MarkerTransformation, which hands it to createIcon.
 * createIcon picks a drawing routine by icon type. Each routine asks iconSize for the square edge,
 * takes a bitmap from a pool, paints a colored shape and draws the image inside it.
 * createMarkerIcon uses the same routines without an image, and the dot, badge and ring helpers
 * paint fixed shapes in resource colors.
 */
package app.geo.bounds

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import androidx.core.content.ContextCompat
import app.pelvanix.PositionFreshness
import app.color.parseColor
import app.util.dpToPx
import app.graphics.fitTextSize
import app.graphics.scale
import app.graphics.tint
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.geomobile.tourinfo.R
import java.security.MessageDigest
import kotlin.math.roundToInt

object MarkerFactory {

    /**
     * A [BitmapTransformation] which turns the provided bitmap into the marker of [mapIcon].
     */
    class MarkerTransformation(context: Context, private val mapIcon: MapIcon) :
        BitmapTransformation() {

        /**
         * Holds the application context instead of the given one, so keeping the transformation
         * around does not keep an activity alive.
         */
        private val appContext = context.applicationContext

        /**
         * outWidth and outHeight are ignored because each marker routine sizes itself through
         * iconSize. DrawableIcon and AvalancheReportIcon pass through untouched. Any other type
         * goes through createIcon, which throws NoWhenBranchMatchedException for a type it has no
         * branch for.
         */
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
            return if (mapIcon is DrawableIcon || mapIcon is AvalancheReportIcon) {
                // Those marker don't need to be transformed
                toTransform
            } else {
                // transform the bitmap to the correct marker
                createIcon(appContext, mapIcon, pool, toTransform)
            }
        }

        /**
         * The disk cache key is built from these bytes. The fixed class identifier keeps entries
         * apart from other transformations, and the icon's cache key plus a fixed suffix keeps
         * each icon's marker apart. A drawing change that leaves cacheKey unchanged would still
         * hit the old cached bitmap.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(idBytes)
            val rawKey = "${mapIcon.cacheKey(appContext)}-3322686"
            messageDigest.update(rawKey.toByteArray(Key.CHARSET))
        }

        /**
         * Equality and hash both rest on mapIcon only, matching the disk key, so two
         * transformations for equal icons count as the same for Glide's memory cache.
         */
        override fun hashCode() = mapIcon.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as MarkerTransformation
            return mapIcon == other.mapIcon
        }

        companion object {
            /**
             * Built once and shared by every instance, since it never varies.
             */
            private val idBytes =
                "com.zendelix.showcase.map.content.MarkerFactory.MarkerTransformation".toByteArray(Key.CHARSET)
        }
    }

    // region Transformations

    /**
     * Calculate the size of a square for the given [MapIcon] in pixel with the given context.
     */
    @JvmStatic
    fun iconSize(context: Context, mapIcon: MapIcon): Int {
        // Returns pixels: the density-scaled edge of the square each marker routine draws into,
        // except for DrawableIcon, whose intrinsic height is used as is. Example: at density 2 an
        // OoiMapIcon gives 80 px, or 40 px when isPreview is set. The checks run in order, so an
        // icon matching several types gets the first one's size.
        return when (mapIcon) {
            is DrawableIcon ->
                mapIcon.intrinsicHeight
            is AvalancheReportIcon ->
                context.dpToPx(60f)
            is PelvaNixMapIcon ->
                context.dpToPx(60f)
            is WaypointMapIcon ->
                context.dpToPx(50f)
            is OoiMapIcon ->
                if (mapIcon.isPreview) {
                    context.dpToPx(20f)
                } else {
                    context.dpToPx(40f)
                }
            else -> context.dpToPx(40f)
        }
    }

    /**
     * Works out a pixel offset for the snippet's marker from the anchor and y offset of the first
     * map feature that has both a state icon and a layer.
     */
    @JvmStatic
    fun iconOffset(context: Context, snippet: OoiSnippet): Int {
        val overlays = MapFeatures.snippetOverlays(context, snippet) ?: listOf()
        var iconPlaceholder: MapIcon? = null
        var layer: LayerType? = null
        // Features without states are skipped. A feature with a state but no layer is remembered
        // and the scan goes on, and the first feature with a layer ends it. If the scan runs out,
        // layer holds the last examined feature's null layer.
        for (mapFeature in overlays) {
            val marker = mapFeature.states?.toList()?.firstOrNull() ?: continue
            layer = mapFeature.layer
            if (layer == null) {
                iconPlaceholder = marker
                continue
            } else {
                iconPlaceholder = marker
                break
            }
        }
        // When no feature has both an icon and a layer, a default OoiMapIcon on GEOJSON_MAP_ICONS
        // stands in, so the offset still comes from a real size and anchor.
        if (iconPlaceholder == null || layer == null) {
            iconPlaceholder = OoiMapIcon(null, null)
            layer = LayerType.GEOJSON_MAP_ICONS
        }

        val size = iconSize(context, iconPlaceholder)
        // An Int.MIN_VALUE size is answered with a fixed 20 dp offset instead of being used in the
        // arithmetic below.
        if (size == Int.MIN_VALUE) {
            return context.dpToPx(20f)
        }

        // Index 1 of the layer offset is its vertical part in dp, subtracted after conversion to
        // pixels, and a missing offset counts as 0. Example with a size of 80 px at density 2 and
        // offset [0, 5]: a top anchor gives -10, and an anchor outside the listed ones gives 40 -
        // 10 = 30.
        return when (layer?.anchor) {
            "top-left",
            "top",
            "top-right" -> {
                0 - context.dpToPx(layer?.offset?.get(1) ?: 0f)
            }
            "bottom-left",
            "bottom",
            "bottom-right" -> {
                size * 2 - context.dpToPx(layer?.offset?.get(1) ?: 0f)
            }
            else -> {
                size / 2 - context.dpToPx(layer?.offset?.get(1) ?: 0f)
            }
        }
    }

    /**
     * Create an image with just a dot in the given [color].
     */
    @JvmStatic
    fun createColoredDot(context: Context, color: Int = R.color.oa_gray_3f): Bitmap {
        // At density 2 the 25 dp square is 50 px, so the outer disc has radius 25 and the inner
        // disc 12.5, rounded to 13. The faint outer halo is drawn first, then the opaque inner
        // disc and its white outline on top, so the order of the three draws matters.
        val size = context.dpToPx(25f)
        val pointRadius = (size / 2f).roundToInt().toFloat()
        val pointInnerRadius = (pointRadius / 2f).roundToInt().toFloat()
        val bitmap = OAGlide.get(context).bitmapPool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            // color is a color resource id, not a color value. alpha is set after the color
            // because setting a color also sets its alpha.
            this.color = ContextCompat.getColor(context, color)
            this.style = Paint.Style.FILL
            this.isAntiAlias = true
            this.alpha = 50
        }
        // Draw circle
        canvas.drawCircle(pointRadius, pointRadius, pointRadius, paint)

        // Draw inner circle
        paint.alpha = 255
        canvas.drawCircle(pointRadius, pointRadius, pointInnerRadius, paint)

        // Draw ring
        paint.style = Paint.Style.STROKE
        // Setting white also resets alpha to full, so the ring is opaque.
        paint.color = ContextCompat.getColor(context, R.color.oa_white)
        paint.strokeWidth = context.dpToPx(2f).toFloat()
        canvas.drawCircle(pointRadius, pointRadius, pointInnerRadius, paint)

        return bitmap
    }

    /**
     * Create a start/finish badge either with an 'S' or with a flag sign.
     */
    @JvmStatic
    fun createStartFinishBadge(
        context: Context,
        enlarged: Boolean = false,
        fillColor: Int = R.color.oa_gray_3f,
        contentColor: Int = R.color.oa_white
    ): Bitmap {
        // At density 2 the badge is 40 px with radius 20. The filled disc is drawn first, and the
        // symbol is painted over it in contentColor, which is a color resource id like fillColor.
        val size = context.dpToPx(20f)
        val pointRadius = (size / 2f).roundToInt().toFloat()
        val bitmap = OAGlide.get(context).bitmapPool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            this.color = ContextCompat.getColor(context, fillColor)
            this.style = Paint.Style.FILL
            this.isAntiAlias = true
            this.alpha = 255
        }
        val foregroundColor = ContextCompat.getColor(context, contentColor)

        // Draw circle
        canvas.drawCircle(pointRadius, pointRadius, pointRadius, paint)

        if (enlarged) {
            // Draw text

            val textPaint = Paint().apply {
                this.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                this.color = foregroundColor
                this.textAlign = Paint.Align.CENTER
                this.isAntiAlias = true
            }

            val textBounds = Rect()
            // fitTextSize sizes the 'S' against the radius, and one more unit off leaves a margin.
            // Text is drawn on its baseline, so half the measured glyph height is added to the
            // center to put the glyph's middle on the disc's middle.
            textPaint.fitTextSize("S", pointRadius)
            textPaint.textSize = textPaint.textSize - 1
            // Use the same string to get the text bounds
            val startSymbol = "S"
            textPaint.getTextBounds(startSymbol, 0, 1, textBounds)
            canvas.drawText(startSymbol, pointRadius, pointRadius + (textBounds.height() / 2), textPaint)
        } else {
            // The flag is tinted, scaled to 1.5 times the radius (three quarters of the badge) and
            // centered. At radius 20 it is 30 px and drawn from (5, 5).
            val vectorBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_sign_finish)
                .tint(foregroundColor)
                .scale((pointRadius * 1.5).toInt(), (pointRadius * 1.5).toInt())
            canvas.drawBitmap(vectorBitmap, pointRadius - (vectorBitmap.width / 2), pointRadius - (vectorBitmap.height / 2), null)
        }

        return bitmap
    }

    /**
     * Create a dot marker in the default color.
     */
    @JvmStatic
    fun createDefaultIcon(context: Context): Bitmap {
        return createColoredDot(context)
    }

    /**
     * Create a finish badge in the default colors.
     */
    @JvmStatic
    fun createDefaultBadge(context: Context): Bitmap {
        // enlarged stays false here, so this gives the flag version.
        return createStartFinishBadge(context)
    }

    /**
     * Create a start badge if [enlarged] is set, else a finish badge, in the default colors.
     */
    @JvmStatic
    fun createBadge(context: Context, enlarged: Boolean): Bitmap {
        return createStartFinishBadge(context, enlarged)
    }

    /**
     * Create a Bitmap with a ring in the given [diameter].
     */
    @JvmStatic
    fun createRingBitmap(context: Context, diameter: Float): Bitmap {
        // A white disc fills the circle, then a gray 1 dp ring is drawn on radius minus stroke, so
        // the stroke, which straddles its path, stays inside the bitmap. Example: diameter 40 at
        // density 2 gives radius 20 and a ring path at 18 covering 17 to 19.
        val strokeWidth = context.dpToPx(1f).toFloat()

        val radius = (diameter / 2).roundToInt().toFloat()
        val bitmap = OAGlide.get(context).bitmapPool.get(diameter.toInt(), diameter.toInt(), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            this.color = ContextCompat.getColor(context, R.color.oa_white)
            this.style = Paint.Style.FILL
            this.isAntiAlias = true
        }

        canvas.drawCircle(radius, radius, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.oa_gray_3f)

        paint.strokeWidth = strokeWidth
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint)

        return bitmap
    }

    /**
     * Draw the given [iconText] on top of the given [iconPlaceholder].
     */
    fun createLabelIcon(context: Context, mapIcon: MapIcon, bitmapPool: BitmapPool, iconText: String, iconPlaceholder: Bitmap?): Bitmap? {
        // Without an image there is nothing to label, so null comes back. For that reason
        // createMarkerIcon yields null for waypoints.
        if (iconPlaceholder == null) return null

        // Scale the icon down to the icon size if it is larger, draw it and put the text on top
        val maximumBitmapSize = iconSize(context, mapIcon)

        // An image larger than iconSize in either direction is scaled to exactly that square,
        // which can change its aspect ratio. A smaller one keeps its size, so the result may be
        // smaller than iconSize.
        val scaledIcon = if (iconPlaceholder.width > maximumBitmapSize || iconPlaceholder.height > maximumBitmapSize) {
            Bitmap.createScaledBitmap(iconPlaceholder, maximumBitmapSize, maximumBitmapSize, false)
        } else {
            iconPlaceholder
        }
        // Drawing goes into a new pool bitmap rather than the source, so the loaded image itself
        // is not painted over.
        val correctedIcon = bitmapPool.get(scaledIcon.width, scaledIcon.height, Bitmap.Config.ARGB_8888)

        // Add icon to bitmap
        val paint = Paint().apply {
            isAntiAlias = true
        }
        val canvas = Canvas(correctedIcon)
        canvas.drawBitmap(scaledIcon, 0f, 0f, paint)

        // Draw text
        paint.apply {
            this.color = Color.WHITE
            this.textAlign = Paint.Align.CENTER
            // The text is a fixed 20 sp, not fitted to the icon. It is centered horizontally, with
            // its baseline at height / 1.3, about three quarters of the way down.
            this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, context.resources.displayMetrics)
        }

        canvas.drawText(iconText, (canvas.width / 2f), canvas.height / 1.3f, paint)

        return correctedIcon
    }

    /**
     * Add the given [iconPlaceholder] to the new created marker which is a pin with a path to
     * a point.
     */
    fun createPinIcon(
        context: Context,
        mapIcon: MapIcon,
        bitmapPool: BitmapPool,
        color: String?,
        temperatureColor: String?,
        iconPlaceholder: Bitmap?
    ): Bitmap {
        // The layout is in fractions of the square edge: a disc of 70 % diameter at the top, a
        // small triangle point below it, and a temperature dot in the bottom 25 %. Example for a
        // 100 px edge: disc center (50, 35) radius 35, point from y 70 down to 75 minus half the
        // stroke, dot center (50, 87.5) radius 12.5. colorAccent is passed to parseColor as the
        // fallback for color.
        val size = iconSize(context, mapIcon)
        val parsedColor = color.parseColor(ContextCompat.getColor(context, R.color.colorAccent))
        val innerRingSize = context.dpToPx(3f)
        val bitmap = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // Draw circle
        paint.apply {
            this.color = parsedColor
        }

        val circleDiameter = canvas.height * 0.7f
        val strokeWidth = innerRingSize.toFloat()
        val radius = circleDiameter / 2f
        val origin = canvas.width / 2f
        val innerPlaceholder = circleDiameter - strokeWidth

        // Base circle
        canvas.drawCircle(origin, radius, radius - strokeWidth / 2, paint)

        // Draw placeholder
        if (iconPlaceholder != null) {
            // SRC_IN keeps the image only where the base circle already has pixels, so the picture
            // is clipped to the disc and its own colors replace the fill there. The image is
            // scaled into a square as wide as the disc's diameter less one stroke width.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(iconPlaceholder, null, RectF(origin - innerPlaceholder / 2, radius - innerPlaceholder / 2, origin + innerPlaceholder / 2, radius + innerPlaceholder / 2), paint)
        }

        // Point
        val strokePaint = Paint().apply {
            this.color = parsedColor
            this.isAntiAlias = true
            this.style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }

        // pointHeight is reassigned below as the temperature dot's radius, so the triangle's
        // points must be built before that.
        var pointHeight = canvas.height * 0.05f
        val offset = pointHeight / 2
        val point1 = PointF(origin - offset, circleDiameter)
        val point2 = PointF(origin + offset, circleDiameter)
        val point3 = PointF(origin, circleDiameter + pointHeight - strokeWidth / 2)

        val path = Path().apply {
            this.moveTo(point1.x, point1.y)
            this.lineTo(point2.x, point2.y)
            this.lineTo(point3.x, point3.y)
            this.lineTo(point1.x, point1.y)
            this.close()
        }

        canvas.drawPath(path, strokePaint)
        canvas.drawCircle(origin, radius, radius - strokeWidth / 2, strokePaint)

        // Draw temperature ring
        val temperaturePaint = Paint().apply {
            this.color = temperatureColor.parseColor(ContextCompat.getColor(context, PositionFreshness.OLD.colorRes))
            this.style = Paint.Style.FILL
            this.isAntiAlias = true
        }

        // The dot's radius is an eighth of the height and its center sits one radius above the
        // bottom edge, so the dot touches the bottom. The white 2 dp ring is inset by half its
        // stroke to stay within the dot.
        pointHeight = ((canvas.height * 0.25f) / 2)
        val pointRadius = canvas.height - pointHeight
        canvas.drawCircle(canvas.width / 2f, pointRadius, pointHeight, temperaturePaint)

        temperaturePaint.apply {
            this.style = Paint.Style.STROKE
            this.color = ContextCompat.getColor(context, R.color.oa_white)
            this.strokeWidth = context.dpToPx(2f).toFloat()
        }
        canvas.drawCircle(canvas.width / 2f, pointRadius, pointHeight - (temperaturePaint.strokeWidth / 2f), temperaturePaint)

        // Return final bitmap
        return bitmap
    }

    /**
     * Add the given [iconPlaceholder] to the new created marker which is a square with rounded edges.
     */
    fun createRoundedIcon(context: Context, mapIcon: MapIcon, bitmapPool: BitmapPool, color: String?, iconPlaceholder: Bitmap?): Bitmap {
        // The image is scaled into the middle 90 % of the square, leaving a 5 % colored border on
        // each side of the rounded background. Example: an 80 px edge draws the image from 4 to
        // 76.
        val size = iconSize(context, mapIcon)
        val parsedColor = color.parseColor(ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = context.dpToPx(3f)
        val bitmap = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // Draw background
        paint.apply {
            this.color = parsedColor
        }

        canvas.drawRoundRect(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), cornerRadius.toFloat(), cornerRadius.toFloat(), paint)

        // Draw placeholder
        if (iconPlaceholder != null) {
            canvas.drawBitmap(iconPlaceholder, null, RectF((canvas.width * 0.05f), (canvas.height * 0.05f), (canvas.width * 0.95f), (canvas.height * 0.95f)), paint)
        }

        // Return final bitmap
        return bitmap
    }

    /**
     * Add the given [iconPlaceholder] to the new created marker which is a square with rounded edges.
     */
    fun createHighlightedIcon(context: Context, mapIcon: MapIcon, bitmapPool: BitmapPool, color: String?, iconPlaceholder: Bitmap?): Bitmap {
        // swapColors holds only for an OoiMapIcon with isSwapColors set; any other icon type keeps
        // the normal scheme.
        val swapColors = (mapIcon as? OoiMapIcon)?.isSwapColors == true
        val size = iconSize(context, mapIcon)
        val parsedColor = color.parseColor(ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = context.dpToPx(3f)
        val bitmap = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // Draw background
        paint.apply {
            // In the swapped scheme the background is white and the image is recolored, so both
            // halves of this switch must change together.
            this.color = if (swapColors) {
                Color.WHITE
            } else {
                parsedColor
            }
        }

        canvas.drawRoundRect(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), cornerRadius.toFloat(), cornerRadius.toFloat(), paint)

        // Draw placeholder
        if (iconPlaceholder != null) {
            if (swapColors) {
                // The SRC_IN filter turns every visible pixel of the image into parsedColor while
                // keeping its alpha, giving a colored silhouette on white. Without swapping, the
                // image keeps its own colors on the colored background.
                paint.colorFilter = PorterDuffColorFilter(parsedColor, PorterDuff.Mode.SRC_IN)
            }
            // The image fills the middle 70 %: on an 80 px edge it spans 12 to 68.
            canvas.drawBitmap(iconPlaceholder, null, RectF((canvas.width * 0.15f), (canvas.height * 0.15f), (canvas.width * 0.85f), (canvas.height * 0.85f)), paint)
        }

        // Return final bitmap
        return bitmap
    }

    /**
     * Add the given [iconPlaceholder] to the new created marker which is a square with rounded edges.
     */
    fun createSquareIcon(context: Context, mapIcon: MapIcon, bitmapPool: BitmapPool, color: String?, iconPlaceholder: Bitmap?): Bitmap {
        // Draws the same as createHighlightedIcon without swapped colors: a rounded colored
        // background with the image in the middle 70 %.
        val size = iconSize(context, mapIcon)
        val parsedColor = color.parseColor(ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = context.dpToPx(3f)
        val bitmap = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // Draw background
        paint.apply {
            this.color = parsedColor
        }

        canvas.drawRoundRect(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), cornerRadius.toFloat(), cornerRadius.toFloat(), paint)

        // Draw placeholder
        if (iconPlaceholder != null) {
            canvas.drawBitmap(iconPlaceholder, null, RectF((canvas.width * 0.15f), (canvas.height * 0.15f), (canvas.width * 0.85f), (canvas.height * 0.85f)), paint)
        }

        // Return final bitmap
        return bitmap
    }

    /**
     * Chooses the drawing routine by icon type and passes each one that type's color fields.
     * unscaledMap is the loaded image or null. The first matching branch wins for an icon that is
     * several of these types.
     */
    private fun createIcon(
        context: Context,
        mapIcon: MapIcon,
        bitmapPool: BitmapPool,
        unscaledMap: Bitmap?
    ): Bitmap? {
        return when (mapIcon) {
            is OoiMapIcon ->
                createHighlightedIcon(context, mapIcon, bitmapPool, mapIcon.iconColor, unscaledMap)
            is TourMapIcon ->
                createSquareIcon(context, mapIcon, bitmapPool, mapIcon.iconColor, unscaledMap)
            is PelvaNixMapIcon ->
                createPinIcon(context, mapIcon, bitmapPool, mapIcon.iconColor, mapIcon.dotColor, unscaledMap)
            is ImageMapIcon ->
                createRoundedIcon(context, mapIcon, bitmapPool, mapIcon.iconColor, unscaledMap)
            is WaypointMapIcon ->
                createLabelIcon(context, mapIcon, bitmapPool, mapIcon.text, unscaledMap)
            is DrawableIcon,
            is AvalancheReportIcon ->
                // Those aren't transformed, so no marker bitmap is created
                null
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Draws the marker shape with no inner image, taking bitmaps from the OAGlide pool. Waypoint,
     * drawable and avalanche report icons give null.
     */
    @JvmStatic
    fun createMarkerIcon(
        context: Context,
        mapIcon: MapIcon
    ): Bitmap? {
        return createIcon(
            context,
            mapIcon,
            OAGlide.get(context).bitmapPool,
            null
        )
    }

// endregion
}
