package app.dialog.text

import android.text.Html
import android.widget.TextView

import dialogs.AppDialog
import dialogs.DialogStyle

import dialogutils.DialogUtils

class DialogMessageView(
    private val dialog: AppDialog,
    private val messageView: TextView
) {

    var htmlEnabled = false

    private var lineSpacingSet = false

    fun setLineSpacing(multiplier: Float): DialogMessageView {
        lineSpacingSet = true
        messageView.setLineSpacing(0f, multiplier)
        return this
    }

    fun setMessage(messageResId: Int?, message: CharSequence?) {
        // A multiplier set earlier through setLineSpacing is kept; the styled value is applied
        // only when none was set.
        if (!lineSpacingSet) {
            setLineSpacing(DialogUtils.resolveFloat(dialog.windowContext, DialogStyle.MESSAGE, 1.1f))
        }

        // An explicit message wins; messageResId is used only when message is null.
        messageView.text = formatText(message, htmlEnabled)
            ?: DialogUtils.resolveText(dialog, messageResId, html = htmlEnabled)
    }

    private fun formatText(text: CharSequence?, isHtml: Boolean): CharSequence? {
        text ?: return null

        return when {
            isHtml -> Html.fromHtml(text.toString())
            else -> text
        }
    }

}
