package ui.header

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.DimensionUtils
import com.zendelix.showcase.framework.DividerStyle

/**
 * Divider lines between the rows of a vertical list, styled by a [DividerStyle]: [DividerStyle.lines]
 * dp thick, in its colour, inset by its start and end margins, with its top margin of space above
 * each line; optionally also above the first and below the last row.
 */
open class DividerDecoration(context: Context, private val style: DividerStyle) : RecyclerView.ItemDecoration() {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint().also { it.color = ContextCompat.getColor(context, style.color) }
    private val thickness = (style.lines * density).toInt().coerceAtLeast(1)
    private val space = (style.marginTop * density).toInt()

    protected fun hasDividerAbove(position: Int) = position > 0 || style.showTop

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        if (hasDividerAbove(position)) outRect.top += thickness + space
        if (style.showBottom && position == state.itemCount - 1) outRect.bottom += thickness + space
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + style.marginStart * density
        val right = parent.width - parent.paddingRight - style.marginEnd * density
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            if (hasDividerAbove(position)) {
                val bottom = child.top - (child.layoutParams as RecyclerView.LayoutParams).topMargin + child.translationY
                c.drawRect(left, bottom - thickness, right, bottom, paint)
            }
            if (style.showBottom && position == state.itemCount - 1) {
                val top = child.bottom + child.translationY + space
                c.drawRect(left, top, right, top + thickness, paint)
            }
        }
    }
}

/** A [DividerDecoration] under the name the screens with headers use. */
class HeaderDecoration(context: Context, style: DividerStyle) : DividerDecoration(context, style)

/** A [DividerDecoration] under the name the styled lists use. */
class StyledDividerDecoration(context: Context, style: DividerStyle) : DividerDecoration(context, style)

/**
 * Separates groups of grid or list items: a line in the divider colour between rows, and a bar in
 * the group colour at the top of the list.
 */
class GroupDividerDecoration(context: Context, @ColorRes groupColor: Int, @ColorRes dividerColor: Int) :
    DividerDecoration(context, DividerStyle.builder().setLines(1).setMarginTop(0).build()) {
    private val groupPaint = Paint().apply { color = ContextCompat.getColor(context, groupColor) }
    private val dividerPaint = Paint().apply { color = ContextCompat.getColor(context, dividerColor) }
    private val bar = DimensionUtils.dpToPx(context, 4f)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == 0) c.drawRect(child.left.toFloat(), (child.top - bar).toFloat(), child.right.toFloat(), child.top.toFloat(), groupPaint)
            else if (position > 0) c.drawRect(child.left.toFloat(), child.top - 1f, child.right.toFloat(), child.top.toFloat(), dividerPaint)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.top = if (position == 0) bar else if (position > 0) 1 else 0
    }
}
