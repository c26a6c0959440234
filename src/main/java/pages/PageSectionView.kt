package pages

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.util.DimensionUtils
import com.zendelix.framework.views.SelectionButton

/** A vertical section of a page: headers and clickable rows appended one after the other. */
open class PageSectionView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /** A section title; a larger one for a block, and no top gap for the first of a section. */
    fun addHeader(@StringRes title: Int, larger: Boolean = false, isFirst: Boolean = false): TextView {
        val pad = DimensionUtils.dpToPx(context, 16f)
        return TextView(context).apply {
            setText(title)
            setTypeface(typeface, Typeface.BOLD)
            textSize = if (larger) 20f else 16f
            setPadding(pad, if (isFirst) pad / 2 else pad * 2, pad, pad / 2)
            this@PageSectionView.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun addTextItem(@StringRes title: Int): SelectionButton = addButton(title, 0)

    fun addIconItem(@StringRes title: Int, @DrawableRes icon: Int): SelectionButton = addButton(title, icon)

    /** A row with an optional start icon (0 for none); its value text can show a count. */
    fun addButton(@StringRes title: Int, @DrawableRes icon: Int): SelectionButton =
        SelectionButton(context).apply {
            setText(title)
            if (icon != 0) setStartImage(icon)
            this@PageSectionView.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
}
