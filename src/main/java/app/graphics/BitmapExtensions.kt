package app.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect

/** Sets the text size at which the text's height is [size] pixels. */
fun Paint.fitTextSize(text: String, size: Float) {
    textSize = size
    val bounds = Rect()
    getTextBounds(text, 0, text.length, bounds)
    if (bounds.height() > 0) textSize = size * size / bounds.height()
}

/** A copy with every visible pixel in the colour, keeping its alpha. */
fun Bitmap.tint(color: Int): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(result).drawBitmap(this, 0f, 0f, Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
    return result
}

fun Bitmap.scale(width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(this, width, height, true)
