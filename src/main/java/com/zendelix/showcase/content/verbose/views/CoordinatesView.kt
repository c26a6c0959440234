/*
 * Fills an inflated layout with one row per coordinate item, plus an optional link-styled
 * show-on-map button. Each row shows the coordinate value in bold with a formatted title below it;
 * tapping the row or its copy icon copies the value to the clipboard. Header text and icon are
 * passed on to the inner HeaderDescriptionView, whose info click opens the coordinates help page
 * from the given fragment. setCoordinates and addShowOnMapButton append to the wrapper rather than
 * replace its contents, so the order of calls decides the order of rows.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.coordinates.CoordinateTitleFormatter
import app.extensions.ViewUtils
import app.extensions.copyToClipboard
import app.menu.OoiNavigation.HelpPage
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import app.util.dpToPx

class CoordinatesView : LinearLayout {

    private lateinit var wrapper: LinearLayout
    private lateinit var headerDescriptionView: HeaderDescriptionView

    /**
     * Both constructors inflate the layout, so the lateinit fields are set before any public
     * method can run.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    private fun initViews(context: Context, attrs: AttributeSet? = null) {
        // Passing this as the root attaches the layout's children directly to this view, so the
        // two findViewById lookups below search inside it.
        inflate(context, R.layout.coordinates_view, this)

        wrapper = findViewById(R.id.coordinates_wrapper)
        headerDescriptionView = findViewById(R.id.header_description_view)
    }

    /**
     * Sets the description first, then the header icon and font.
     */
    fun setHeader(resId: Int, text: String, useTitleFont: Boolean) {
        setDescription(text)
        setHeaderDisplay(resId, useTitleFont)
    }

    fun setDescription(description: String) {
        headerDescriptionView.setDescription(description)
    }

    private fun setHeaderDisplay(resId: Int, useTitleFont: Boolean) {
        headerDescriptionView.setHeaderResource(resId, useTitleFont)
    }

    @Suppress("unused")
    fun setHeaderSpacing(verticalSpacing: Boolean, horizontalSpacing: Boolean = false) {
        headerDescriptionView.configureSeparator(verticalSpacing, horizontalSpacing)
    }

    fun setCoordinates(list: List<CoordinatesItem>?, sourceFragment: BaseFragment?) {
        // The help link is set even when the list is null or empty.
        headerDescriptionView.setInfoClickListener(sourceFragment, HelpPage.COORDINATES)

        // A null list adds no rows; existing rows are kept.
        list?.forEach { item ->
            val selectionButton = createSelectionButton(
                mainText = item.value,
                subText = CoordinateTitleFormatter.format(context, item.type.mRawValue, item.title)
            ) {
                item.value.copyToClipboard(context)
            }

            // Each row fills the wrapper's width.
            wrapper.addView(selectionButton, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    fun addShowOnMapButton(listener: OnClickListener) {
        val padding = context.dpToPx(16f)

        val button = TextView(context).apply {
            setText(R.string.coordinates_showonmap)
            setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
            ViewUtils.applyLinkStyle(this)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(padding, padding, padding, padding)

            setOnClickListener(listener)
        }

        wrapper.addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * buttonClick handles taps on the row, while the action icon always copies mainText on its
     * own, whatever buttonClick does.
     */
    private fun createSelectionButton(mainText: String, subText: String?, buttonClick: OnClickListener): SelectionButton {
        val selectionButton = SelectionButton(context)
        selectionButton.setText(mainText)
        selectionButton.setTextTypeface(Typeface.BOLD)
        selectionButton.setSubText(subText)

        selectionButton.setOnClickListener(buttonClick)
        // A transparent divider hides the separator lines between stacked rows.
        selectionButton.setDividerColor(ColorDrawable(ContextCompat.getColor(selectionButton.context, R.color.oa_transparent)))
        selectionButton.setActionIcon(
            R.drawable.ic_clone_24dp, {
                mainText.copyToClipboard(selectionButton.context)
            }
        )
        return selectionButton
    }
}
