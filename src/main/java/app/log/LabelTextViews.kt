/*
 * Fills TextViews from plain or HTML strings, can hide a view whose text ends up without content,
 * and builds spanned text: a RoundedLabelSpan label put in front of the current text, a colored
 * range, and links drawn without underline. The label helpers convert dp sizes to pixels and all
 * end in applyLabelSpan. The HTML setters parse with HtmlCompat legacy mode and then call
 * enableLinks or DescriptionTextView.enableLinks. enableLinks linkifies scheme URLs first and then
 * replaces every URLSpan on the view, so parsed anchors and new links both lose the underline. The
 * *OrHide variants only ever set GONE and never set a view back to VISIBLE.
 */
package app.log

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import app.util.DimensionUtils
import app.util.StringUtils2
import app.format2.TextFormatter
import app.views.RoundedLabelSpan
import com.zendelix.showcase.content.DescriptionTextView
import de.geomobile.tourinfo.R
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Labels for text views.
 */
object LabelTextViews {

	/**
	 * Hides the view when setTrimmedText reports no content. A null view returns false and nothing
	 * changes.
	 */
	@JvmStatic
	fun setTextOrHide(textView: TextView?, text: String?): Boolean {
		if (textView == null) {
			return false
		}
		if (setTrimmedText(textView, text)) {
			return true
		} else {
			textView.visibility = View.GONE
		}
		return false
	}

	/**
	 * The hide decision rests on setHtmlText's result, which is judged on the raw source string
	 * and not on the parsed text.
	 */
	@JvmStatic
	@JvmOverloads
	fun setHtmlTextOrHide(textView: TextView?, sourceHtml: String?, applySpans: Boolean = true): Boolean {
		if (textView == null) {
			return false
		}
		if (setHtmlText(textView, sourceHtml, applySpans)) {
			return true
		} else {
			textView.visibility = View.GONE
		}
		return false
	}

	/**
	 * Sizes for the larger label are 6dp padding on both axes and a 2dp corner radius.
	 * labelTextOffset is taken as dp and converted to pixels before it reaches applyLabelSpan. At
	 * a density of 2, the padding becomes 12px and the default 1dp offset becomes 2px.
	 */
	@JvmStatic
	@JvmOverloads
	fun applyLabel(
		context: Context,
		textView: TextView?,
		label: String,
		labelTextColor: Int,
		labelBackgroundColor: Int,
		markerColor: Int = -1,
		dotSpacing: Int = -1,
		scaleFactor: Float = 1.0f,
		fixPadding: Boolean = true,
		labelTextOffset: Float = 1f
	) {
		val paddingHorizontal = DimensionUtils.dpToPxFloat(context, 6f)
		val paddingVertical = DimensionUtils.dpToPxFloat(context, 6f)
		val borderRadius = DimensionUtils.dpToPxFloat(context, 2f)
		val labelTextOffsetPx = DimensionUtils.dpToPxFloat(context, labelTextOffset)
		applyLabelSpan(
			textView, label,
			labelTextColor,
			labelBackgroundColor, scaleFactor,
			paddingHorizontal,
			paddingVertical,
			borderRadius,
			fixPadding,
			markerColor,
			dotSpacing,
			labelTextOffsetPx
		)
	}

	/**
	 * Smaller label preset: 3dp horizontal and 2dp vertical padding, 2dp radius, and text scaled
	 * to 0.75 by default. dotSpacing and labelTextOffset are not passed, so applyLabelSpan's
	 * defaults of -1 and 1f apply, and that 1f is used as pixels without dp conversion.
	 */
	@JvmStatic
	@JvmOverloads
	fun applyLabelDefaultSpacing(
		context: Context,
		textView: TextView?,
		label: String,
		textColor: Int,
		backgroundColor: Int,
		markerColor: Int = -1,
		scaleFactor: Float = 0.75f,
		fixPadding: Boolean = true
	) {
		val paddingHorizontal = DimensionUtils.dpToPxFloat(context, 3f)
		val paddingVertical = DimensionUtils.dpToPxFloat(context, 2f)
		val borderRadius = DimensionUtils.dpToPxFloat(context, 2f)
		applyLabelSpan(
			textView, label,
			textColor,
			backgroundColor, scaleFactor,
			paddingHorizontal,
			paddingVertical,
			borderRadius,
			fixPadding,
			markerColor
		)
	}

	/**
	 * Puts the label in front of the text of the text view and styles it as a label.
	 */
	@JvmStatic
	@JvmOverloads
	fun applyLabelSpan(
		textView: TextView?,
		label: String,
		labelTextColor: Int,
		labelBackgroundColor: Int,
		scaleFactor: Float,
		paddingHorizontal: Float,
		paddingVertical: Float,
		borderRadius: Float,
		fixPadding: Boolean = true,
		markerColor: Int = -1,
		dotSpacing: Int = -1,
		labelTextOffset: Float = 1f
	) {
		// A null view or empty text yields the bare label; otherwise the current text follows
		// after one space. The string template flattens the current text, so its spans are dropped
		// but its characters stay. A second call on "NEW Item" therefore gives "NEW NEW Item".
		val withLabel: String = if (textView?.text.isNullOrEmpty()) {
			label
		} else {
			"${label} ${textView?.text}"
		}
		val labelSpan = SpannableString(withLabel)
		val span = RoundedLabelSpan(
			labelTextColor,
			labelBackgroundColor,
			scaleFactor,
			paddingHorizontal,
			paddingVertical,
			borderRadius,
			markerColor,
			dotSpacing,
			labelTextOffset
		)

		// Raises each side's padding to at least half the label padding and never lowers it. With
		// 12px padding on both axes, every side becomes at least 6px.
		if (fixPadding && textView != null) {
			textView.setPadding(
					Math.max(textView.paddingLeft, (paddingHorizontal / 2).toInt()),
					Math.max(textView.paddingTop, (paddingVertical / 2).toInt()),
					Math.max(textView.paddingRight, (paddingHorizontal / 2).toInt()),
					Math.max(textView.paddingBottom, (paddingVertical / 2).toInt())
			)
		}

		// The span covers only the label characters. Label "NEW" on text "Item" gives "NEW Item"
		// with the span on [0, 3).
		labelSpan.setSpan(span, 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		// With a null view the span is built and then discarded.
		textView?.setText(labelSpan, TextView.BufferType.SPANNABLE)
	}

	/**
	 *
	 * Colors the range between [start, end[ (from start inclusively to end exclusively)
	 */
	@JvmStatic
	fun colorRange(text: CharSequence, start: Int, end: Int, color: Int): Spannable {
		// This order check runs on the raw arguments, before they are clamped to the text bounds.
		if (start > end) {
			throw IllegalArgumentException("start must not be greater than end")
		}

		// Clamps into the text: on "hello", start -2 and end 10 become 0 and 5.
		val start = maxOf(0, start)
		val end = minOf(end, text.length)

		// The returned builder starts with the input's characters and any spans it already holds.
		val spannable = SpannableStringBuilder(text)
		spannable.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

		return spannable
	}

	/**
	 * Parses with HtmlCompat legacy mode and, when applySpans is set, leaves link handling to
	 * DescriptionTextView.enableLinks. A null source leaves the view untouched. The return value
	 * is StringUtils2.hasContent applied to the raw source, not to the parsed text.
	 */
	@JvmStatic
	fun setDescriptionHtml(textView: DescriptionTextView?, sourceHtml: String?, applySpans: Boolean): Boolean {
		if (textView == null) {
			return false
		}

		sourceHtml?.let {
			textView.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
			if (applySpans) {
				renderDescription(textView)
			}
		}

		return StringUtils2.hasContent(sourceHtml)
	}

	/**
	 * Sets the text after stripping away html, line breaks and surrounding whitespace
	 *
	 * @param textView the textView to set the text to
	 * @param text the text to set
	 */
	@JvmStatic
	fun setTrimmedText(textView: TextView?, text: String?): Boolean {
		if (textView == null) {
			return false
		}

		// Null text leaves both the view and textTrimmed untouched, so the result is hasContent of
		// null.
		var textTrimmed: String? = null
		text?.let {
			// Parsing strips tags and decodes entities. Every newline is then removed, not
			// replaced by a space, and leading and trailing characters at or below U+0020 are
			// trimmed. "a<br>b" ends up as "ab".
			textTrimmed = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace("\n".toRegex(), "").trim { unicodeChar ->
				unicodeChar <= ' '
			}
			textView.text = textTrimmed
		}

		return StringUtils2.hasContent(textTrimmed)
	}

	/**
	 * Linkify adds URLSpans first, and linkifyUrls then swaps every URLSpan on the view, HTML
	 * anchors included, for the underline-free kind. LinkMovementMethod makes the spans respond to
	 * taps.
	 */
	@JvmStatic
	fun enableLinks(textView: TextView) {
		val context = textView.context

		textView.setLinkTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
		textView.movementMethod = LinkMovementMethod.getInstance()

		Linkify.addLinks(
			textView,
			Pattern.compile("[a-z]+://[^ \\n]*"),
			null,
			null,
			Linkify.TransformFilter { m, url -> trimTrailingPunctuation(m, url) }
		)

		linkifyUrls(textView)
	}

	private fun trimTrailingPunctuation(m: Matcher, url: String): String? {
		return m.group()?.replace("[.,:;]$".toRegex(), "")
	}

	@JvmStatic
	fun replaceUrlSpans(sequence: CharSequence): Spannable {
		val spannable = SpannableString(sequence)
		val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)

		for (span in spans) {
			val start = spannable.getSpanStart(span)
			val end = spannable.getSpanEnd(span)
			spannable.removeSpan(span)
			spannable.setSpan(NoUnderlineUrlSpan(span.url), start, end, 0)
		}
		return spannable
	}

	@JvmStatic
	fun linkifyUrls(textView: TextView) {
		// Assigns a new spannable to the view, replacing the text object it held.
		textView.text = replaceUrlSpans(textView.text)
	}

	/**
	 * Keeps URLSpan's link color and click handling but turns underlining off after the parent has
	 * set up the paint. The Parcel constructor and CREATOR let a parcelled span be rebuilt as this
	 * type and not as a plain URLSpan.
	 */
	private class NoUnderlineUrlSpan : URLSpan {
		constructor(url: String) : super(url)
		constructor(src: Parcel) : super(src)

		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			ds.isUnderlineText = false
		}

		companion object {
			@JvmField
			val CREATOR: Parcelable.Creator<NoUnderlineUrlSpan> =
					object : Parcelable.Creator<NoUnderlineUrlSpan> {
						override fun createFromParcel(source: Parcel): NoUnderlineUrlSpan {
							return NoUnderlineUrlSpan(source)
						}

						override fun newArray(size: Int): Array<NoUnderlineUrlSpan?> {
							return arrayOfNulls(size)
						}
					}
		}
	}

	/**
	 * Same flow as setDescriptionHtml for any TextView, but it uses enableLinks for links. The
	 * result again rests on the raw source string.
	 */
	@JvmStatic
	@JvmOverloads
	fun setHtmlText(textView: TextView?, sourceHtml: String?, applySpans: Boolean = true): Boolean {
		if (textView == null) {
			return false
		}

		sourceHtml?.let {
			textView.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
			if (applySpans) {
				enableLinks(textView)
			}
		}

		return StringUtils2.hasContent(sourceHtml)
	}

	/**
	 * Uses applyLabel's defaults: dotSpacing -1, scale 1, padding fix on and a 1dp text offset.
	 */
	@JvmStatic
	fun applyLabelSimple(context: Context,textView: TextView?,label: String,labelTextColor: Int,labelBackgroundColor: Int,markerColor: Int
	) {
		applyLabel(context, textView, label, labelTextColor, labelBackgroundColor, markerColor)
	}

	@JvmStatic
	fun hasText(textView: TextView): Boolean {
		return textView.text != null && textView.text.length > 0
	}

	@JvmStatic
	fun setDescriptionHtmlOrHide(
		textView: DescriptionTextView?, sourceHtml: String?, applySpans: Boolean = true): Boolean {
		if (textView == null) {
			return false
		}
		if (setDescriptionHtml(textView, sourceHtml, applySpans)) {
			return true
		} else {
			textView.visibility = View.GONE
		}
		return false
	}

	@JvmStatic
	fun renderDescription(textView: DescriptionTextView) {
		textView.enableLinks()
	}

	/**
	 * Sets text on a TextView if it is currently unfocused or empty.
	 *
	 * @param textView the textView to set the text to
	 * @param text the text to set
	 */
	@JvmStatic
	fun setTextIfUnfocused(textView: TextView?, text: String?): Boolean {
		// Skips focused views holding text so that text being edited is not overwritten; a field
		// handed focus as its screen shows is still filled. Returns false when skipped or when
		// either argument is null.
		if (text != null && textView != null && (!textView.isFocused || textView.length() == 0)) {
			textView.text = text
			return true
		}
		return false
	}
}
