package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.TextView

/** The texts of those [views] whose words a user can't read as the device draws their window (a test under @GraphicsMode(NATIVE)):
 *  within a view's seen part no pixel stands out (contrast 3:1) from its most common colour, the background behind the words. */
fun unreadable(views: List<View>): List<String> {
    val root = views.firstOrNull()?.rootView ?: return emptyList()
    val drawn = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    fun luminance(c: Int) = Color.luminance(c or 0xFF000000.toInt()) + 0.05f
    return views.filterNot { v ->
        val r = Rect()
        v.getGlobalVisibleRect(r) && r.intersect(0, 0, drawn.width, drawn.height) && IntArray(r.width() * r.height()).also { drawn.getPixels(it, 0, r.width(), r.left, r.top, r.width(), r.height()) }
            .let { px -> val ground = luminance(px.groupBy { it }.maxBy { it.value.size }.key); px.any { maxOf(luminance(it), ground) / minOf(luminance(it), ground) >= 3 } }
    }.map { (it as? TextView)?.text?.toString() ?: it.toString() }
}
