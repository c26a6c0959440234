/*
 * Reports whether a dialog's button area shows anything: a null layout counts as empty, otherwise
 * any visible button or a visible checkbox prompt is enough.
 */
package app.dialog

import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout
import androidx.core.view.isVisible

fun DialogActionButtonLayout?.hasVisibleContent(): Boolean {
    if (this == null) {
        return false
    }
    return visibleButtons.isNotEmpty() || checkBoxPrompt.isVisible
}
