/*
 * Card built entirely in code, with centered text and a borderless button stacked beneath it, both
 * exposed for callers to fill. isEmpty and clearText treat the text and the button as a pair.
 */
package app.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.util.DimensionUtils
import com.google.android.material.button.MaterialButton
import androidx.appcompat.R

class TitleActionCard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    CardView(context, attrs, defStyleAttr) {

    val text: TextView
    val action: Button

    init {
        this.cardElevation = DimensionUtils.dpToPxFloat(context, 4f)
        this.radius = DimensionUtils.dpToPxFloat(context, 6f)

        val layout = RelativeLayout(context)
        val smallMargin = DimensionUtils.dpToPxInt(context, 16f)
        layout.setPadding(smallMargin, smallMargin, smallMargin, smallMargin)

        text = TextView(context)
        text.gravity = Gravity.CENTER_HORIZONTAL
        // A generated id is needed so that the button's BELOW rule can refer to this view.
        text.id = View.generateViewId()
        var params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layout.addView(text, params)

        // This R is the appcompat one, so the button takes appcompat's borderless button style.
        action = MaterialButton(context, null, R.attr.borderlessButtonStyle)
        params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.BELOW, text.id)
        layout.addView(action, params)

        addView(layout)
    }

    fun clearText() {
        text.text = null
        action.text = null
    }

    fun isEmpty(): Boolean {
        // True only when both the text and the button label are null or empty, which is the state
        // clearText leaves them in.
        return text.text.isNullOrEmpty() && action.text.isNullOrEmpty()
    }
}
