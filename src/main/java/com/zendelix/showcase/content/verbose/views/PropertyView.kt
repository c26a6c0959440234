/*
 * Every look goes through bind(). It sets the text, colour, size and padding, and gives the label
 * a fresh rounded GradientDrawable. The many setters differ only in the values they pass: either
 * the default background and text colours, or white text on a given colour, in compact or regular
 * size.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import app.util.DimensionUtils

/**
 * A small rounded label (difficulty, open state, "Track", ...): text on a filled background with
 * an outline; compact labels use smaller text and padding.
 */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        maxLines = 1
        // Only a label built in code gets the default look at once; one inflated from XML keeps
        // its attributes until something calls bind().
        if (attrs == null) bind(text.toString(), DEFAULT_BACKGROUND, DEFAULT_TEXT, false, DEFAULT_BACKGROUND)
    }

    /**
     * The outline defaults to the background colour, so unless another colour is given the 1 dp
     * stroke does not stand out from the fill.
     */
    fun bind(text: CharSequence, @ColorInt backgroundColor: Int, @ColorInt textColor: Int, isCompact: Boolean, @ColorInt outlineColor: Int = backgroundColor) {
        this.text = text
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isCompact) 11f else 13f)
        // Horizontal and vertical padding are 6 and 2 dp for compact labels and 10 and 4 dp
        // otherwise, beside text of 11 or 13 sp.
        val h = DimensionUtils.dpToPx(context, if (isCompact) 6f else 10f)
        val v = DimensionUtils.dpToPx(context, if (isCompact) 2f else 4f)
        setPadding(h, v, h, v)
        background = GradientDrawable().apply {
            cornerRadius = DimensionUtils.dpToPxFloat(context, 4f)
            setColor(backgroundColor)
            setStroke(DimensionUtils.dpToPx(context, 1f), outlineColor)
        }
    }

    /** A label without text (one its holder shows before it binds any, or with none to bind) takes no room. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        if (text.isEmpty()) setMeasuredDimension(0, 0) else super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    fun setLabel(@StringRes label: Int) = bind(context.getString(label), DEFAULT_BACKGROUND, DEFAULT_TEXT, false)
    /**
     * A coloured label always gets white text.
     */
    fun setLabel(@StringRes label: Int, @ColorInt color: Int, isCompact: Boolean) = bind(context.getString(label), color, WHITE, isCompact)
    fun setStateLabel(@StringRes label: Int, @ColorInt color: Int, isCompact: Boolean) = setLabel(label, color, isCompact)
    fun showColoredLabel(@StringRes label: Int, @ColorInt color: Int, isCompact: Boolean) = setLabel(label, color, isCompact)
    fun setSingleColorProperty(@StringRes label: Int, @ColorInt color: Int) = setLabel(label, color, false)
    fun showLabel(text: CharSequence, @ColorInt backgroundColor: Int, @ColorInt textColor: Int, isCompact: Boolean) =
        bind(text, backgroundColor, textColor, isCompact)
    fun showLabelResource(@StringRes label: Int, isCompact: Boolean) = showLabelText(context.getString(label), isCompact)
    fun showLabelText(text: CharSequence, isCompact: Boolean) = bind(text, DEFAULT_BACKGROUND, DEFAULT_TEXT, isCompact)

    private companion object {
        // ARGB hex literals above 0x7FFFFFFF are Long in Kotlin, so toInt() turns each into the
        // signed Int colour that Android expects; opaque white becomes -1.
        const val WHITE = 0xFFFFFFFF.toInt()
        const val DEFAULT_BACKGROUND = 0xFFE0E0E0.toInt()
        const val DEFAULT_TEXT = 0xFF000000.toInt()
    }
}
