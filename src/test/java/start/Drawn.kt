package start

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

/** [root]'s window as the device shows it: a window its activity's shows through (a dialog's) lies over that, dimmed as the window asks. */
fun drawn(root: View): Bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { Canvas(it).run {
    val under = generateSequence(root.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()?.window?.decorView
    if (under != null && under !== root) {
        val (ux, uy) = IntArray(2).also(under::getLocationOnScreen); val (rx, ry) = IntArray(2).also(root::getLocationOnScreen)
        save(); translate((ux - rx).toFloat(), (uy - ry).toFloat()); under.draw(this); restore()
        (root.layoutParams as? WindowManager.LayoutParams)?.takeIf { p -> p.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0 }?.let { p -> drawColor(Color.argb((p.dimAmount * 255).toInt(), 0, 0, 0)) }
    }
    root.draw(this) } }

/** The texts of those [views] whose words a user can't read as the device draws their window (a test under @GraphicsMode(NATIVE)):
 *  within a view's seen part no pixel stands out (contrast 3:1) from its most common colour, the background behind the words. */
fun unreadable(views: List<View>): List<String> {
    val root = views.firstOrNull()?.rootView ?: return emptyList()
    val drawn = drawn(root)
    fun luminance(c: Int) = Color.luminance(c or 0xFF000000.toInt()) + 0.05f
    return views.filterNot { v ->
        val r = Rect()
        v.getGlobalVisibleRect(r) && r.intersect(0, 0, drawn.width, drawn.height) && IntArray(r.width() * r.height()).also { drawn.getPixels(it, 0, r.width(), r.left, r.top, r.width(), r.height()) }
            .let { px -> val ground = luminance(px.groupBy { it }.maxBy { it.value.size }.key); px.any { maxOf(luminance(it), ground) / minOf(luminance(it), ground) >= 3 } }
    }.map { (it as? TextView)?.text?.toString() ?: it.toString() }
}

/** The texts of those [views] that a user sees broken (a test under @GraphicsMode(NATIVE)): a line that ends inside a word that fits a line, or a line wider than the view shows. */
fun broken(views: List<View>): List<String> = views.filterIsInstance<TextView>().filter { t -> t.isShown && t.text.isNotBlank() && t.layout != null }.filter { t ->
    val l = t.layout; val s = t.text; val room = t.width - t.totalPaddingLeft - t.totalPaddingRight + 1
    fun word(e: Int) = ((e - 1 downTo 0).firstOrNull { s[it].isWhitespace() } ?: -1) + 1 to ((e until s.length).firstOrNull { s[it].isWhitespace() } ?: s.length)
    (0 until l.lineCount - 1).any { l.getLineEnd(it).let { e -> e in 1 until s.length && !s[e - 1].isWhitespace() && s[e - 1] != '-' && !s[e].isWhitespace() &&
        word(e).let { (a, b) -> t.paint.measureText(s, a, b) <= room } } } ||
        (0 until l.lineCount).any { l.getEllipsisCount(it) == 0 && l.getLineMax(it) > room }
}.map { it.text.toString() }

/** Whether [d] paints something: a see-through colour (a list's picture without a colour) paints nothing. */
private fun paints(d: android.graphics.drawable.Drawable?) = d != null && !(d is android.graphics.drawable.ColorDrawable && d.alpha == 0)

/** How much of [row]'s height none of the words and pictures (a picture, or its colour or its frame's) it shows take: above, between and below them. */
fun blank(row: View): Int {
    fun shown(v: View): List<View> = if (!v.isShown || v.width == 0 || v.height == 0) emptyList() else (if (v is TextView && v.text.isNotBlank() || v is ImageView && (v.drawable != null || paints(v.background) || paints((v.parent as? View)?.background))) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())
    val at = IntArray(2).also(row::getLocationInWindow)[1]
    val spans = shown(row).map { v -> IntArray(2).also(v::getLocationInWindow)[1].let { it.coerceIn(at, at + row.height) to (it + v.height).coerceIn(at, at + row.height) } }.sortedBy { it.first }
    var end = at
    return row.height - spans.sumOf { (top, bottom) -> maxOf(0, bottom - maxOf(top, end)).also { end = maxOf(end, bottom) } }
}
