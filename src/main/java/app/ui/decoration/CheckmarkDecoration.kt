/*
 * Draws a half-transparent overlay and a centred checkmark over every visible list item whose
 * snippet id is in the given array. It runs after the items themselves are drawn. The bitmap and
 * both colours are resolved once when the decoration is built. A single Paint is reused, and its
 * colour and filter are switched for each overlay.
 */
package app.ui.decoration

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.geomobile.tourinfo.R

class CheckmarkDecoration(context: Context, private val snippetIdsWithCheckmarkOverlay: Array<String>) : RecyclerView.ItemDecoration() {
    private val checkmarkBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_checked_round)
    private val overlayColor: Int = ContextCompat.getColor(context, R.color.oa_white_half_transparent)
    private val checkColor: Int = ContextCompat.getColor(context, R.color.progress_button_color_one)
    private val paint: Paint = Paint().apply { isAntiAlias = true }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Any other adapter type makes the decoration draw nothing.
        val adapter = parent.adapter as? OoiSnippetAdapter ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The position comes from the holder rather than the loop index, because the children
            // are only the rows currently on screen.
            val position = parent.getChildViewHolder(child).bindingAdapterPosition
            val snippet = adapter.getItem(position)
            // Membership is a linear scan of the id array for each visible child.
            if (snippet != null && snippet.id in snippetIdsWithCheckmarkOverlay) {
                paint.color = overlayColor
                c.drawRect(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat(), paint)
                paint.color = checkColor
                // A LightingColorFilter with add 0 multiplies every pixel's channels by
                // checkColor, which tints the bitmap in that colour.
                paint.colorFilter = LightingColorFilter(checkColor, 0)
                // For example, with left 0, right 400, top 100, bottom 300 and a 48 px bitmap: x = 200 -
                // 24 = 176 and y = 100 + 100 - 24 = 176, which is centred.
                c.drawBitmap(
                    checkmarkBitmap,
                    (child.left + child.right) / 2f - checkmarkBitmap.width / 2f,
                    ((child.bottom - child.top) / 2 + child.top - checkmarkBitmap.height / 2).toFloat(),
                    paint
                )
                // The filter is cleared because it would otherwise also tint the next overlay
                // rectangle drawn with this paint.
                paint.colorFilter = null
            }
        }
    }
}
