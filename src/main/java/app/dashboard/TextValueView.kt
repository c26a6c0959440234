package app.dashboard

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** A dashboard cell: a large value over its label, with an optional icon before the label. */
open class TextValueView(context: Context, @StringRes label: Int, @DrawableRes icon: Int) : LinearLayout(context) {

    val textView = TextView(context).apply { textSize = 22f; text = "–"; gravity = Gravity.CENTER }
    val labelView = TextView(context).apply {
        textSize = 12f; gravity = Gravity.CENTER
        if (label != 0) setText(label)
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(textView)
        addView(labelView)
    }

    fun setValue(value: CharSequence?) {
        textView.text = value
    }
}
