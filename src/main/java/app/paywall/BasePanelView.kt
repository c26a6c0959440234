/*
 * Base for the carousel panel views: subclasses read the toolbar height to push content down,
 * override bind to fill themselves from a page, and may override applyBottomPadding to change how
 * bottom space is applied.
 */
package app.paywall

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import app.util.DimensionUtils

open class BasePanelView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val toolBarPlaceholderHeight: Int
        get() = DimensionUtils.toolBarHeight(context)

    var visible = false

    var bottomPlaceholderHeight: Int = 0
        set(value) {
            // An unchanged value returns early without reapplying the bottom space.
            if (value != field) {
                field = value
                applyBottomPadding()
            }
        }

    open fun applyBottomPadding() {
        setPadding(0, 0, 0, bottomPlaceholderHeight)
    }

    open fun bind(panel: KnowledgePage) {
    }

    open fun setVisibleFlag(visible: Boolean) {
        this.visible = visible
    }
}
