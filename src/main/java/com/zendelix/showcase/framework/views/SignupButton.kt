/*
 * A button whose background is built in code as a GradientDrawable during construction. The fill
 * colour comes from the theme's colorButtonNormal and the corner radius from the SignupButton
 * styleable, each applied only when non-zero. A 7dp transparent stroke is always added, and the
 * drawable then replaces the button's background.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.R
import app.common.ResourceStyleables
import app.util.DimensionUtils

/**
 * A Button with a rounded border
 */
class SignupButton(context: Context, attrs: AttributeSet) : StandardButton(context, attrs) {

    init {
        applyStyle(context, attrs)
    }

    /**
     * Gets the style from the theme and attributes.
     */
    private fun applyStyle(context: Context, attrs: AttributeSet?) {
        // get background color
        val typedValue = TypedValue()
        // Passing true follows attribute references to the final value; if the theme lacks the
        // attribute, data stays 0 and no fill is set.
        context.theme.resolveAttribute(R.attr.colorButtonNormal, typedValue, true)
        val normalColor = typedValue.data

        // get the styled attribute corner radius
        val array = context.theme.obtainStyledAttributes(
            attrs, ResourceStyleables.SignupButton,
            DEFAULT_ATTRS, DEFAULT_STYLES
        )
        // Reads the first styleable entry, defaulting to 0 and therefore square corners; the array
        // is recycled right after the read.
        val cornerRadius = array.getDimensionPixelSize(0, 0)
        array.recycle()

        val layerDrawable = GradientDrawable()

        // set corner radius
        if (cornerRadius > 0) {
            layerDrawable.cornerRadius = cornerRadius.toFloat()
        }

        // set background color
        if (normalColor != 0) {
            layerDrawable.setColor(ColorStateList.valueOf(normalColor))
        }

        // set border
        layerDrawable.setStroke(DimensionUtils.dpToPx(context, 7f), Color.TRANSPARENT)

        background = layerDrawable
    }

    companion object {

        /**
         * Zero means no default style attribute or resource, so only the XML attributes and the
         * theme supply values.
         */
        private val DEFAULT_ATTRS = 0
        private val DEFAULT_STYLES = 0
    }
}
