package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/** A text field whose hint floats above the text as a label; reads and sets the text as a value. */
class FloatingLabelLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.textInputStyle,
) : TextInputLayout(context, attrs, defStyleAttr) {

    /** The entered text, or null without an edit text. */
    val textValue: String? get() = editText?.text?.toString()

    fun setTextValue(value: CharSequence?) {
        editText?.setText(value)
    }
}
