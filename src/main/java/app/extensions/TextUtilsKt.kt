/*
 * String helpers for copying to the clipboard, wrapping text in HTML emphasis tags, capitalising
 * and checking for digits.
 */
@file:JvmName("TextUtilsKt")
package app.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.core.content.getSystemService
import app.util.DimensionUtils
import de.geomobile.tourinfo.R
import java.util.Locale

fun String.copyToClipboard(
    context: Context,
    showToast: Boolean = true,
) {
    // Without a clipboard service the call returns silently and no toast is shown.
    val clipboardManager = context.getSystemService<ClipboardManager>() ?: return
    val clip = ClipData.newPlainText("text", this)
    clipboardManager.setPrimaryClip(clip)

    if (showToast) {
        Toast.makeText(context, R.string.action_copied_to_clipboard, Toast.LENGTH_SHORT).apply {
            // The toast sits bottom-centred, lifted by 90 dp converted to pixels for the device.
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPx(context, 90f))
            show()
        }
    }
}

val String.wrapStrong: String
    get() = "<strong>$this</strong>"

val String.wrapEm: String
    get() = "<em>$this</em>"

/**
 * Nests strong inside em, so "x" becomes "<em><strong>x</strong></em>".
 */
val String.wrapStrongEm: String
    get() = wrapStrong.wrapEm

fun String.capitalize(): String {
    return if (this.isNotEmpty()) {
        // Only a lowercase first character is titlecased, in the default locale, so "ab" gives
        // "Ab" and "1a" stays "1a".
        this[0].let { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } + substring(
            1
        )
    } else {
        this
    }
}

/**
 * Needs at least one ASCII digit and nothing else, so "", "-1" and "1.5" are all false.
 */
val String.isNumeric: Boolean
    get() = this.matches(Regex("[0-9]+"))
