/*
 * Kotlin shortcuts that mostly forward, unchanged, to ViewHelpers, LabelTextViews and
 * SnippetFactory. hasText is the only one that holds a check of its own, so any behaviour change
 * belongs in the target helpers.
 */
package app.log

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.zendelix.sdk.objects.pelvanix.PelvaNix

/** Extension forms of the view helpers. */
val Context.isLandscape: Boolean get() = ViewHelpers.isLandscape(this)
val Context.isDarkMode: Boolean get() = ViewHelpers.isDarkMode(this)
val Activity.isInSplitScreen: Boolean get() = ViewHelpers.isInSplitScreen(this)

/**
 * True only for text containing a non-whitespace character. Null, empty and blank text all give
 * false.
 */
fun hasText(text: CharSequence?): Boolean = !text.isNullOrBlank()

fun TextView.setTextIfUnfocused(text: String?): Boolean = LabelTextViews.setTextIfUnfocused(this, text)
fun TextView.setTextOrHide(text: String?): Boolean = LabelTextViews.setTextOrHide(this, text)
fun TextView.setTrimmedText(text: String?): Boolean = LabelTextViews.setTrimmedText(this, text)
/**
 * This calls setHtmlText without further arguments. The Defaults suffix exists only on this
 * extension's name.
 */
fun TextView.setHtmlTextDefaults(html: String?): Boolean = LabelTextViews.setHtmlText(this, html)
fun TextView.setHtmlTextOrHideDefaults(html: String?): Boolean = LabelTextViews.setHtmlTextOrHide(this, html)

fun PelvaNix.asSnippet() = SnippetFactory.fromPelvaNix(this)

/**
 * showDivider is passed on as topSeparator and defaults to false. The context is a plain
 * parameter, not a receiver.
 */
fun addHeaderDescription(context: android.content.Context, parent: android.view.ViewGroup?, header: String, showDivider: Boolean = false) =
    ViewHelpers.addHeaderText(context, parent, header, topSeparator = showDivider)
