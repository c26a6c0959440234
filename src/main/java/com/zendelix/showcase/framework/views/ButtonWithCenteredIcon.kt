/*
 * Builds a button from an inflated layout holding an icon and a text label, styled from XML
 * attributes. The constructor runs init, which finds both children, reads the styled attributes,
 * builds a GradientDrawable background and then applies any icon and text through setIcon and the
 * text property, both of which also make their child visible. Click listeners are copied to both
 * children so a tap anywhere triggers the same action.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import de.geomobile.tourinfo.R

class ButtonWithCenteredIcon : ConstraintLayout {

    private var iconImage: ImageView? = null
    private var textLabel: TextView? = null

    /**
     * Gets the resource id of the icon, or 0 if no icon was previously set.
     */
    @get:DrawableRes
    var icon = 0
        private set

    /**
     * Gets the text of the button
     */
    var text: String?
        get() = textLabel?.text?.toString()
        set(value) {
            textLabel?.text = value
            textLabel?.visibility = View.VISIBLE
        }

    var iconView: ImageView?
        get() = iconImage
        set(value) {
            iconImage = value
        }

    var textView: TextView?
        get() = textLabel
        set(value) {
            textLabel = value
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Children can take clicks themselves, so the listener is set on them as well; a child swapped
     * in later through iconView or textView does not receive it.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        super.setOnClickListener(listener)

        textLabel?.setOnClickListener(listener)
        iconImage?.setOnClickListener(listener)
    }

    fun setIcon(@DrawableRes icon: Int) {
        this.icon = icon
        iconImage?.setImageResource(icon)
        iconImage?.visibility = View.VISIBLE
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        ViewGroup.inflate(context, R.layout.view_button_with_centered_icon, this)

        iconImage = findViewById(R.id.button_centered_icon)
        textLabel = findViewById(R.id.button_centered_text)

        // Attributes are read by raw index into the ButtonWithCenteredIcon styleable, so the
        // indices below must follow that styleable's order.
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.ButtonWithCenteredIcon, 0, 0)

        var text: String? = null
        var background: ColorStateList? = null
        var icon = 0
        var cornerRadius = 0
        var borderWidth = 0
        var borderColor = Color.TRANSPARENT

        try {
            text = ta.getString(1)

            cornerRadius = ta.getDimensionPixelSize(6, 0)
            // A color of 0 counts as unset and leaves the shape without a fill.
            background = ta.getColor(4, 0).takeIf { it != 0 }?.let { ColorStateList.valueOf(it) }
            icon = ta.getResourceId(5, 0)
            borderWidth = ta.getDimensionPixelSize(3, 0)
            borderColor = ta.getColor(2, Color.TRANSPARENT)
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            ta.recycle()
        }

        val shape = GradientDrawable()
        if (cornerRadius > 0) {
            shape.cornerRadius = cornerRadius.toFloat()
        }
        if (background != null) {
            shape.color = background
        }

        // A missing border color falls back to the oa_white resource before the stroke check, so
        // the test below then looks at the fallback color and a positive width alone decides the
        // stroke.
        if (borderColor == Color.TRANSPARENT) {
            borderColor = ContextCompat.getColor(context, R.color.oa_white)
        }
        if (borderWidth > 0 && borderColor != Color.TRANSPARENT) {
            shape.setStroke(borderWidth, borderColor)
        }

        setBackground(shape)

        if (icon != 0) {
            setIcon(icon)
        }

        if (text != null) {
            this.text = text
        }
    }
}
