/*
 * Draws a stand-alone date-field look: a ConstraintLayout that inflates an icon and a text view
 * and styles its own background from XML attributes. applyAttributes runs once in the constructor.
 * It inflates the layout, looks up both child views, reads six values from the styleable array and
 * builds a GradientDrawable. It then sets icon and text through the properties, which also make
 * those views visible. setOnClickListener hands one listener to the layout and to both children.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import de.geomobile.tourinfo.R

import app.common.ResourceStyleables

class ViewFakeDatePicker : ConstraintLayout {
    /**
     * Null if the inflated layout lacks this id; every use is null-safe.
     */
    var iconView: ImageView? = null
    var textView: TextView? = null

    /**
     * Reads the shown text; setting it, even to null, makes the text view visible.
     */
    var text: String?
        get() = textView?.text?.toString()
        set(value) {
            textView?.text = value
            textView?.isVisible = true
        }

    /**
     * Stores the resource id and shows the icon view; 0 means unset, which applyAttributes skips.
     */
    var icon: Int = 0
        set(value) {
            field = value
            iconView?.setImageResource(value)
            iconView?.isVisible = true
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    /**
     * Taps landing on the text or icon reach the same listener as taps on the layout itself.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        textView?.setOnClickListener(listener)
        iconView?.setOnClickListener(listener)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        // Inflate layout
        inflate(context, R.layout.view_fake_date_picker, this)
        iconView = findViewById(R.id.date_picker_icon)
        textView = findViewById(R.id.date_picker_text)

        /* Apply attributes */
        // get all attributes
        val array = context.theme.obtainStyledAttributes(
            attrs,
            ResourceStyleables.ViewFakeDatePicker,
            0,
            0
        )
        // Values are read by index into ResourceStyleables.ViewFakeDatePicker, so reordering that
        // array changes what each read gets; absent attributes read as null or 0.
        var fakeDatePickerText: String? = null
        @ColorInt var backgroundColor = 0
        val fakeDatePickerIconId: Int
        val cornerRadius: Int
        @ColorInt var strokeColor = 0
        var strokeWidth = 0
        try {
            fakeDatePickerText = array.getString(0)
            cornerRadius = array.getDimensionPixelSize(
                5,
                0
            )
            backgroundColor = array.getColor(3, 0)
            fakeDatePickerIconId = array.getResourceId(
                4,
                0
            )
            strokeWidth = array.getDimensionPixelSize(
                2,
                0
            )
            strokeColor = array.getColor(1, 0)
        } finally {
            // recycle the array of attributes
            array.recycle()
        }

        /* Apply background drawable */
        val drawable = GradientDrawable()
        // A radius of 0 or less keeps square corners, and a background color of 0 leaves the
        // drawable unfilled.
        if (cornerRadius > 0) {
            drawable.cornerRadius = cornerRadius.toFloat()
        }
        if (backgroundColor != 0) {
            drawable.setColor(ColorStateList.valueOf(backgroundColor))
        }
        // Without a stroke color a white resource is used, so a stroke is drawn whenever the width
        // is positive.
        if (strokeColor == 0) {
            strokeColor = ContextCompat.getColor(context, R.color.oa_white)
        }
        if (strokeWidth > 0 && strokeColor != 0) {
            drawable.setStroke(strokeWidth, strokeColor)
        }
        background = drawable

        /* Apply icon and text */
        if (fakeDatePickerIconId != 0) {
            // Going through the setters also shows the views; without these attributes each view
            // keeps the visibility set in the layout.
            icon = fakeDatePickerIconId
        }
        if (fakeDatePickerText != null) {
            text = fakeDatePickerText
        }
    }
}
