package app.coordinates

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * One field of a coordinate (degrees, easting, grid letters, ...). Tells its row about focus and
 * whether it holds text.
 */
class CoordinateEditText(
    context: Context,
    hint: String?,
    maxLength: Int,
    numeric: Boolean,
    private val callback: CoordinateInputCallback,
) : AppCompatEditText(context) {

    interface CoordinateInputCallback {
        fun onFocusChanged(isFocused: Boolean)
        fun onValidationChanged(valid: Boolean)
    }

    init {
        this.hint = hint
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        inputType = if (numeric) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        setSingleLine()
        setOnFocusChangeListener { _, hasFocus -> callback.onFocusChanged(hasFocus) }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = callback.onValidationChanged(!s.isNullOrBlank())
        })
    }

    fun clear() = setText("")

    /** Takes the focus and opens the keyboard. */
    fun focus() {
        requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}
