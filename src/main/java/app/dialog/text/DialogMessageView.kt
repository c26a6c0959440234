/*
 * Sets a dialog's message from a text or a resource id, optionally parsed as HTML, and applies a
 * themed line spacing unless the caller already set one.
 */
package app.dialog.text

import android.text.Html
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog as AppDialog
import com.afollestad.materialdialogs.R as DialogStyle

import com.afollestad.materialdialogs.utils.MDUtil as DialogUtils

class DialogMessageView(
    private val dialog: AppDialog,
    private val messageView: TextView
) {

    var htmlEnabled = false

    /**
     * Set by setLineSpacing so that setMessage keeps a spacing the caller chose instead of
     * replacing it with the theme default.
     */
    private var lineSpacingSet = false

    fun setLineSpacing(multiplier: Float): DialogMessageView {
        lineSpacingSet = true
        messageView.setLineSpacing(0f, multiplier)
        return this
    }

    fun setMessage(messageResId: Int?, message: CharSequence?) {
        if (!lineSpacingSet) {
            setLineSpacing(DialogUtils.resolveFloat(dialog.windowContext, DialogStyle.attr.md_line_spacing_body, 1.1f))
        }

        // A non-null message wins; only a null message makes the resource id get resolved, with
        // the same HTML setting.
        messageView.text = formatText(message, htmlEnabled)
            ?: DialogUtils.resolveString(dialog, messageResId, html = htmlEnabled)
    }

    private fun formatText(text: CharSequence?, isHtml: Boolean): CharSequence? {
        text ?: return null

        return when {
            isHtml -> Html.fromHtml(text.toString())
            else -> text
        }
    }

}
