package ui.header

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.DimensionUtils
import com.zendelix.showcase.framework.DividerStyle
import de.geomobile.tourinfo.R

/**
 * Section headers in a vertical list: the text for a position is drawn in a band above that row.
 * The map may be a live one that the adapter refills. Built from a [DividerStyle] instead, it
 * draws that style's dividers and no headers.
 */
class HeaderItemDecoration private constructor(
    context: Context,
    private val headers: Map<Int, String>,
    style: DividerStyle?,
) : RecyclerView.ItemDecoration() {

    constructor(context: Context, headers: Map<Int, String>) : this(context, headers, null)
    constructor(context: Context, style: DividerStyle) : this(context, emptyMap(), style)

    private val dividers = style?.let { DividerDecoration(context, it) }
    private val height = DimensionUtils.dpToPx(context, 40f)
    private val inset = DimensionUtils.dpToPxFloat(context, 16f)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.oa_gray_6f)
        textSize = DimensionUtils.spToPx(context, 13f)
        isFakeBoldText = true
    }

    fun headerAt(position: Int): String? = headers[position]

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        dividers?.getItemOffsets(outRect, view, parent, state)
        if (headerAt(parent.getChildAdapterPosition(view)) != null) outRect.top += height
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        dividers?.onDraw(c, parent, state)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val header = headerAt(parent.getChildAdapterPosition(child)) ?: continue
            val baseline = child.top - (height - textPaint.textSize) / 2f
            c.drawText(header, parent.paddingLeft + inset, baseline, textPaint)
        }
    }
}
