/*
 * Builds a three-column facts strip from a fixed inflated layout, where each column is an outer
 * frame (visibility and weight) wrapping an inner frame that holds exactly one item. Each public
 * add method inflates its item through a private helper, may attach a click listener with
 * clickable feedback, and passes it to setColumnContent, which swaps out the previous item and
 * records a ContentType for that column. The recorded types feed the query side: getCountForColumn
 * only parses a number when the column was last filled as COUNT_AND_TEXT. joinColumns and
 * hideThirdColumn each begin with resetColumns, so only one of those two layouts is ever in
 * effect.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import de.geomobile.tourinfo.R
import app.util.DimensionUtils
import app.extensions.ViewUtils
import app.format.FormattedText
import app.logging.Logger2

/**
 * A view holding three columns of quick facts.
 */
class ThreeColumnQuickFactsView : LinearLayout {
    // convenience type for differentiating between the three columns
    enum class Column {
        FIRST, SECOND, THIRD
    }

    /**
     * Labels what a column currently holds; every column starts as EMPTY until setColumnContent
     * first fills it, and only COUNT_AND_TEXT changes what getCountForColumn does.
     */
    enum class ContentType {
        LOADING_STATE, COUNT_AND_TEXT, TEXT, DOUBLE_LINE_TEXT, BUTTON, RATING, EMPTY
    }

    // keep track of column content types for easy access
    private var firstColumnType: ContentType = ContentType.EMPTY
    private var secondColumnType: ContentType = ContentType.EMPTY
    private var thirdColumnType: ContentType = ContentType.EMPTY

    /**
     * Root of the inflated layout; its height is only overridden in init when the font scale is
     * enlarged.
     */
    private lateinit var contentContainer: ConstraintLayout

    /**
     * Outer frames whose visibility and horizontalWeight are changed by the column methods; their
     * layout params must be ConstraintLayout.LayoutParams or the casts in resetColumns and
     * joinColumns throw ClassCastException.
     */
    private lateinit var firstColumn: FrameLayout
    private lateinit var secondColumn: FrameLayout
    private lateinit var thirdColumn: FrameLayout
    /**
     * Inner frames holding the single item per column, kept apart from the outer frames so that
     * replacing an item never touches visibility or weights.
     */
    private lateinit var firstColumnContent: FrameLayout
    private lateinit var secondColumnContent: FrameLayout
    private lateinit var thirdColumnContent: FrameLayout

    /**
     * resetColumns shows the two column dividers again, while the top and bottom dividers change
     * only through their own setters.
     */
    private lateinit var firstColumnDivider: View
    private lateinit var secondColumnDivider: View
    private lateinit var topDivider: View
    private lateinit var bottomDivider: View

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Assigns every lateinit field, so it must finish before any other member runs; reading a
     * field earlier throws UninitializedPropertyAccessException. Inflating with this as root
     * attaches the layout's views directly to this view.
     */
    private fun init(context: Context, attrs: AttributeSet? = null) {
        LinearLayout.inflate(context, R.layout.view_three_column_quick_facts, this)
        this.contentContainer = this.findViewById(R.id.content_container)

        // With an enlarged system font the container gets a fixed 77dp height converted to pixels;
        // at a scale of 1.0 or below the layout's own height stays.
        if (resources.configuration.fontScale > 1.0f) {
            val params = this.contentContainer.layoutParams
            if (params != null) {
                params.height = DimensionUtils.dpToPx(context, 77f)
                // Params are assigned back so the view requests a new layout with the changed
                // height.
                this.contentContainer.layoutParams = params
            }
        }

        // grab references to views
        this.firstColumn = this.findViewById(R.id.three_column_quick_facts_first)
        this.secondColumn = this.findViewById(R.id.three_column_quick_facts_second)
        this.thirdColumn = this.findViewById(R.id.three_column_quick_facts_third)
        this.firstColumnContent = this.findViewById(R.id.three_column_quick_facts_first_content)
        this.secondColumnContent = this.findViewById(R.id.three_column_quick_facts_second_content)
        this.thirdColumnContent = this.findViewById(R.id.three_column_quick_facts_third_content)

        this.firstColumnDivider = this.findViewById(R.id.three_column_quick_facts_first_divider)
        this.secondColumnDivider = this.findViewById(R.id.three_column_quick_facts_second_divider)
        this.topDivider = this.findViewById(R.id.three_column_quick_facts_divider_top)
        this.bottomDivider = this.findViewById(R.id.three_column_quick_facts_divider_bottom)
    }

    /**
     * Places any view in a column and records the given type without checking that it matches the
     * view. A hidden column only triggers a warning and still receives the item, which shows up
     * once resetColumns makes the column visible again; e.g. after joinColumns,
     * setColumnContent(SECOND, ...) logs and stores the view. The view must not already have a
     * parent, since addView throws IllegalStateException in that case.
     */
    fun setColumnContent(column: Column, view: View, type: ContentType) {
        when (column) {
            Column.FIRST -> {
                if (this.firstColumn.visibility == View.GONE) {
                    Logger2.warn(ThreeColumnQuickFactsView::class.java.name, "The first column was joined before - the inflated view won't be visible therefore.")
                }
                // Clearing first keeps at most one item per column, so repeated calls replace
                // rather than stack.
                this.firstColumnContent.removeAllViews()
                this.firstColumnContent.addView(view)

                this.firstColumnType = type
            }

            Column.SECOND -> {
                if (this.secondColumn.visibility == View.GONE) {
                    Logger2.warn(ThreeColumnQuickFactsView::class.java.name, "The second column was joined before - the inflated view won't be visible therefore.")
                }
                this.secondColumnContent.removeAllViews()
                this.secondColumnContent.addView(view)

                this.secondColumnType = type
            }

            Column.THIRD -> {
                if (this.thirdColumn.visibility == View.GONE) {
                    Logger2.warn(ThreeColumnQuickFactsView::class.java.name, "The third column was joined before - the inflated view won't be visible therefore.")
                }
                this.thirdColumnContent.removeAllViews()
                this.thirdColumnContent.addView(view)

                this.thirdColumnType = type
            }
        }
    }

    ///
    /// API
    ///

    /** Allows to add a text item view to the desired column. */
    fun addText(
        column: Column,
        text: String,
        description: String? = null,
        bold: Boolean = false,
        @DrawableRes
        icon: Int? = null,
        listener: OnClickListener? = null,
    ) {
        // The listener goes on the whole inflated item, not only the label, so the full column
        // area reacts to taps.
        val textView = this.createTextView(text, description, bold, icon)
        if (listener != null) {
            textView.setOnClickListener(listener)
            ViewUtils.setClickableFeedback(textView)
        }
        this.setColumnContent(column, textView, ContentType.TEXT)
    }

    /** Allows to add a two-lines text item view to the desired column. */
    fun addDoubleLineText(
        column: Column,
        firstText: String,
        firstDescription: String?,
        firstBold: Boolean,
        secondText: String,
        secondDescription: String?,
        secondBold: Boolean,
        secondSmall: Boolean = false,
        gravity: Int = Gravity.START,
        listener: OnClickListener? = null,
    ) {
        // Delegates with both icons set to null; unlike the icon variant, this overload has no
        // default for secondBold.
        addDoubleLineTextWithIcons(
            column,
            null,
            firstText,
            firstDescription,
            firstBold,
            null,
            secondText,
            secondDescription,
            secondBold,
            secondSmall,
            gravity,
            listener
        )
    }

    /** Allows to add a two-lines text item view to the desired column with optional icons. */
    fun addDoubleLineTextWithIcons(
        column: Column,
        @DrawableRes
        firstIcon: Int?,
        firstText: String,
        firstDescription: String?,
        firstBold: Boolean,
        @DrawableRes
        secondIcon: Int?,
        secondText: String,
        secondDescription: String?,
        secondBold: Boolean = false,
        secondSmall: Boolean = false,
        gravity: Int = Gravity.START,
        listener: OnClickListener? = null,
    ) {
        val textView = this.createDoubleLineTextView(
            gravity,
            firstIcon,
            firstText,
            firstDescription,
            firstBold,
            secondIcon,
            secondText,
            secondDescription,
            secondBold,
            secondSmall
        )
        // The listener and feedback are applied to the item's root, as in the other add methods.
        if (listener != null) {
            textView.setOnClickListener(listener)
            ViewUtils.setClickableFeedback(textView)
        }
        this.setColumnContent(column, textView, ContentType.DOUBLE_LINE_TEXT)
    }

    /**
     * The listener is handed to the inner button rather than the item, and no extra clickable
     * feedback is applied here.
     */
    fun addButton(column: Column, buttonText: String, listener: OnClickListener?) {
        this.setColumnContent(column, this.createButtonView(buttonText, listener), ContentType.BUTTON)
    }

    /**
     * The rating and count are formatted by createRatingView; a non-null listener makes the whole
     * rating item clickable.
     */
    fun addRating(column: Column, rating: Double, count: Int, listener: OnClickListener?) {
        val ratingView = this.createRatingView(rating, count)
        if (listener != null) {
            ratingView.setOnClickListener(listener)
            ViewUtils.setClickableFeedback(ratingView)
        }
        setColumnContent(column, ratingView, ContentType.RATING)
    }

    /** Allows to add a count text item view to the desired column. */
    fun addCountText(
        column: Column,
        count: String,
        text: String,
        large: Boolean = false,
        listener: OnClickListener? = null,
    ) {
        // The count is stored as display text; getCountForColumn parses it back from that label
        // later.
        val countText = this.createCountTextView(count, text, large)
        if (listener != null) {
            countText.setOnClickListener(listener)
            ViewUtils.setClickableFeedback(countText)
        }
        setColumnContent(column, countText, ContentType.COUNT_AND_TEXT)
    }

    /** Allows to add a loading state view to the desired column. */
    fun addLoadingState(column: Column, text: String, listener: OnClickListener?) {
        // Stored as LOADING_STATE, so getCountForColumn returns -1 for this column until a count
        // item replaces it.
        val loadingStateView = this.createLoadingView(text)
        if (listener != null) {
            loadingStateView.setOnClickListener(listener)
            ViewUtils.setClickableFeedback(loadingStateView)
        }
        setColumnContent(column, loadingStateView, ContentType.LOADING_STATE)
    }

    ///
    /// Column manipulation
    ///

    /** Reset column visibility and weights to the defined defaults. */
    fun resetColumns() {
        // Restores every column and both column dividers to visible, which also overrides an
        // earlier setDividersVisible(false) for those two dividers; the third column's weight is
        // not touched.
        this.firstColumn.visibility = View.VISIBLE
        this.firstColumnDivider.visibility = View.VISIBLE
        this.secondColumn.visibility = View.VISIBLE
        this.secondColumnDivider.visibility = View.VISIBLE
        this.thirdColumn.visibility = View.VISIBLE

        val firstParams = firstColumn.layoutParams as ConstraintLayout.LayoutParams
        firstParams.horizontalWeight = 1f
        // Params are reassigned so ConstraintLayout applies the new weight.
        firstColumn.layoutParams = firstParams

        val secondParams = secondColumn.layoutParams as ConstraintLayout.LayoutParams
        secondParams.horizontalWeight = 1f
        secondColumn.layoutParams = secondParams
    }

    /** Joins the first two columns by hiding the second one and doubling the weight of the first one. */
    fun joinColumns() {
        // Resetting first undoes a prior hideThirdColumn, so calling this after hiding brings the
        // third column back.
        this.resetColumns()

        val params = this.firstColumn.layoutParams as ConstraintLayout.LayoutParams
        // The first column doubles its weight to take up the space the hidden second column gave
        // up.
        params.horizontalWeight = 2f
        firstColumn.layoutParams = params

        secondColumn.visibility = View.GONE
    }

    /** Hides the third column. */
    fun hideThirdColumn() {
        // Resetting first undoes a prior joinColumns, restoring the second column and the first
        // column's weight of 1.
        this.resetColumns()

        // GONE frees the space for the other columns; the second column divider stays visible
        // after the reset.
        this.thirdColumn.visibility = View.GONE
    }

    /** Sets the visibility of all column and content dividers. */
    fun setDividersVisible(visible: Boolean) {
        setTopDividerVisible(visible)
        setBottomDividerVisible(visible)
        // The column dividers use GONE, so hiding them frees their width; a later resetColumns,
        // joinColumns or hideThirdColumn shows them again.
        this.firstColumnDivider.visibility = if (visible) View.VISIBLE else View.GONE
        this.secondColumnDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Sets the visibility of the top divider. */
    fun setTopDividerVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden top divider takes no height.
        this.topDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Sets the visibility of the bottom divider. */
    fun setBottomDividerVisible(visible: Boolean) {
        this.bottomDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    ///
    /// Query
    ///

    /**
     * Returns the contained count in the requested column. If not applicable
     * returns `-1`
     */
    fun getCountForColumn(column: Column): Int {
        // The decision rests only on the recorded type, not on the view actually placed in the
        // column.
        val type: ContentType = getContentType(column)

        if (type !== ContentType.COUNT_AND_TEXT) {
            return -1
        }
        val content: FrameLayout = when (column) {
            Column.FIRST -> {
                this.firstColumnContent
            }

            Column.SECOND -> {
                this.secondColumnContent
            }

            Column.THIRD -> {
                this.thirdColumnContent
            }
        }

        // Reads back the count label's text; non-integer text such as "12+" gives null and so -1,
        // while "42" gives 42.
        val count: Int? = content.findViewById<TextView>(R.id.three_column_count_text_count)
            .text.toString().toIntOrNull()
        return count ?: -1

    }

    /** Returns the content type for the desired column. */
    fun getContentType(column: Column): ContentType = when (column) {
        Column.FIRST -> this.firstColumnType
        Column.SECOND -> this.secondColumnType
        Column.THIRD -> this.thirdColumnType
    }

    ///
    /// Inflation helper
    ///
    private fun createTextView(
        text: String,
        description: String?,
        bold: Boolean,
        @DrawableRes
        icon: Int?,
    ): View {
        // Inflated with a null root, so the item is unattached until setColumnContent adds it and
        // the root's XML layout params are not applied.
        val textItem = LinearLayout.inflate(context, R.layout.view_three_column_text, null)

        val textLabel = textItem.findViewById<TextView>(R.id.three_column_text_view_text)
        // Every label lookup is null-checked, so a layout without the id still yields a returned,
        // unfilled item.
        if (textLabel != null) {
            textLabel.setText(text)
            if (description != null) {
                // contentDescription is only set when provided, leaving the label's default
                // accessibility text otherwise.
                textLabel.contentDescription = description
            }
            if (bold) {
                // Bold means 19sp plus heading styling, not just a heavier font weight.
                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                ViewUtils.applyHeadingStyle(textLabel)
            }
            if (icon != null) {
                // The icon is placed on the start side, so it follows the layout direction.
                textLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        textLabel.context,
                        icon
                    ), null, null, null
                )
            }
        }
        return textItem
    }

    private fun createDoubleLineTextView(
        @GravityInt
        gravity: Int,
        @DrawableRes
        firstIcon: Int?,
        firstText: String,
        firstDescription: String?,
        firstBold: Boolean,
        @DrawableRes
        secondIcon: Int?,
        secondText: String,
        secondDescription: String?,
        secondBold: Boolean,
        secondSmall: Boolean,
    ): View {
        // The root must be a LinearLayout for the cast to succeed, since gravity is set directly
        // on it.
        val textItem = LinearLayout.inflate(context, R.layout.view_three_column_double_line_text, null) as LinearLayout
        textItem.gravity = gravity

        val firstLabel = textItem.findViewById<TextView>(R.id.three_column_double_line_text_first)
        if (firstLabel != null) {
            firstLabel.setText(firstText)
            if (firstDescription != null) {
                firstLabel.contentDescription = firstDescription
            }
            if (firstIcon != null) {
                firstLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        firstLabel.context,
                        firstIcon
                    ), null, null, null
                )
            }
            if (firstBold) {
                ViewUtils.applyEmphasis(firstLabel)
            }
            // The first label may wrap onto several lines; the second keeps whatever its layout
            // defines.
            firstLabel.setSingleLine(false)
        }

        val secondLabel = textItem.findViewById<TextView>(R.id.three_column_double_line_text_second)
        if (secondLabel != null) {
            secondLabel.setText(secondText)
            if (secondDescription != null) {
                secondLabel.contentDescription = secondDescription
            }
            if (secondIcon != null) {
                secondLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        secondLabel.context,
                        secondIcon
                    ), null, null, null
                )
            }
            if (secondBold) {
                ViewUtils.applyEmphasis(secondLabel)
            }
            if (secondSmall) {
                // A small second line uses 12sp, overriding the layout's size.
                secondLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }
        return textItem
    }

    private fun createRatingView(rating: Double, count: Int): View {
        val ratingItem = LinearLayout.inflate(context, R.layout.view_three_column_rating, null)

        val ratingView = ratingItem.findViewById<RatingView>(R.id.three_column_rating_stars)
        if (ratingView != null) {
            // applyRating is called with the raw double; any rounding is left to RatingView.
            ratingView.applyRating(rating, false)
        }

        val ratingCountView = ratingItem.findViewById<TextView>(R.id.three_column_rating_count)
        if (ratingCountView != null) {
            // The count is shown in parentheses through FormattedText, so 15 appears as the
            // parenthesized form of "15".
            ratingCountView.text = FormattedText
                .create(ratingCountView.context)
                .appendParenthesized(count.toString())
                .build()
        }
        return ratingItem
    }

    private fun createCountTextView(count: String, text: String, large: Boolean): View {
        val countItem = LinearLayout.inflate(context, R.layout.view_three_column_count_text, null)

        val countCountLabel = countItem.findViewById<TextView>(R.id.three_column_count_text_count)
        if (countCountLabel != null) {
            countCountLabel.text = count
            if (large) {
                // Large counts use 16sp; otherwise the layout's size is kept.
                countCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }

        val countTextLabel = countItem.findViewById<TextView>(R.id.three_column_count_text_text)
        if (countTextLabel != null) {
            countTextLabel.setText(text)
        }
        return countItem
    }

    private fun createButtonView(text: String, listener: OnClickListener?): View {
        val buttonItem = LinearLayout.inflate(context, R.layout.view_three_column_button, null)
        val button = buttonItem.findViewById<StandardButton>(R.id.three_column_button_view_button)
        if (button != null) {
            button.setText(text)
            // A null listener is passed through as well, leaving the button without a click
            // handler.
            button.setOnClickListener(listener)
        }
        return buttonItem
    }

    /**
     * The text is nullable here even though addLoadingState always passes a non-null String.
     */
    private fun createLoadingView(text: String?): View {
        val loadingStateView = LinearLayout.inflate(context, R.layout.view_three_column_loading_text, null)

        // The loading layout's label is found by the same id as the count item's text label, so
        // that layout must define this id.
        val textLabel = loadingStateView.findViewById<TextView>(R.id.three_column_count_text_text)
        if (textLabel != null) {
            textLabel.setText(text)
        }
        return loadingStateView
    }
}
