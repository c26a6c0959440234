/*
 * Builds a horizontal row of tagged text and icon elements inside a rounded card and reports taps
 * on them by tag through ActionListener. Elements live in one LinearLayout, with untagged divider
 * views between them. elementStart counts those dividers to turn an element position into a child
 * index, which addText and addIcon use for inserting; appending adds a divider first instead.
 * After a text is appended, shrinkTextToFit keeps lowering text size and padding until the widest
 * label times the label count fits beside two 56 dp slots. Click wiring follows the card's
 * clickable state, both when an element is created and whenever setClickable changes it.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import de.geomobile.tourinfo.R

import app.extensions.ViewUtils

import app.util.DimensionUtils

/**
 * A card view with a row of text and icon elements sharing the same surface.
 *
 * The text and icons can have a tag set, which is then used to identify which
 * element was clicked.
 *
 * Use the actionListener to set a listener for element clicks.
 */
class ToolsCardView(context: Context, attrs: AttributeSet) :
    CardView(context, attrs) {
    /**
     * Holds every element, caret and divider in display order; it is assigned in init and emptied
     * only by clearViews.
     */
    private lateinit var linearLayoutContainer: LinearLayout

    /**
     * Receives the tag of the tapped element; it is read at tap time, so it can be set or replaced
     * after elements exist.
     */
    var actionListener: ActionListener? = null

    /**
     * Applied to each new TextView and, through setActionTextColor, to existing ones; init sets
     * its starting value from a color resource.
     */
    private var actionTextColor = 0

    init {
        init(context, attrs)
    }

    /**
     * Recolors only TextView children; icons, carets and dividers keep their look.
     */
    fun setActionTextColor(color: Int) {
        actionTextColor = color
        ViewUtils.childViews(linearLayoutContainer).forEach { child -> (child as? TextView)?.setTextColor(actionTextColor) }
    }

    /**
     * Adds a text element to the container.
     *
     * @param text: The text of the element.
     * @param tag: The tag for the element.
     * @param position: The optional position index at which the element should be added.
     */
    fun addText(text: String, tag: String, position: Int? = null) {
        val horizontalPadding = DimensionUtils.dpToPx(context, 10f)
        val verticalPadding = DimensionUtils.dpToPx(context, 8f)
        // A fixed 17 sp single-line label; its click listener is attached only if the card is
        // clickable now, otherwise setClickable adds it later.
        val textView = TextView(context).apply {
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            this.tag = tag
            this.text = text
            this.gravity = Gravity.CENTER
            this.maxLines = 1
            this.setPadding(
                horizontalPadding, verticalPadding, horizontalPadding, verticalPadding
            )
            this.setTextColor(actionTextColor)
            // A spec of 0 is UNSPECIFIED, so measuredWidth is the natural width including the
            // padding set above, and minWidth adds two more horizontal paddings to it.
            this.measure(0, 0)
            this.minWidth = measuredWidth + 2 * horizontalPadding
            ViewUtils.applyItemStyle(this)
            isClickable = this@ToolsCardView.isClickable
            if (this.isClickable) {
                this.setOnClickListener { view -> (view.tag as? String)?.let { actionListener?.onActionSelected(it) } }
            }
        }

        // Width 0 lets the row share its width by weight; icons use weight 2, so an icon gets
        // twice the share of a text.
        val textLayoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ).apply {
            gravity = Gravity.CENTER
        }

        // Read before inserting, so the first element in an empty row gets no divider.
        val shouldAddDivider = linearLayoutContainer.childCount > 0

        // Element position p starts at child index elementStart(p). With five children, position
        // 1 maps to index 2. An index out of range falls through to the append path below.
        position?.let { positionNotNull ->
            val modifiedPosition = elementStart(positionNotNull)

            // Position 0 on an empty row also fails here (0 >= 0) and is appended instead.
            if (modifiedPosition < 0 || modifiedPosition >= linearLayoutContainer.childCount) {
                return@let
            }

            // Inserting X at position 1 into [A, div, B]: elementStart gives 2, X goes to index 2
            // and the divider to 3, giving [A, div, X, div, B]. This path returns without the
            // width check that appends get.
            linearLayoutContainer.addView(textView, modifiedPosition, textLayoutParams)
            if (shouldAddDivider) {
                addDivider(modifiedPosition + 1)
            }
            return
        }

        // Appends place the divider before the new element, so the row reads element, divider,
        // element.
        if (shouldAddDivider) {
            addDivider()
        }
        linearLayoutContainer.addView(textView, textLayoutParams)

        // For text elements, also check if their combined text width fits with the layout size.
        linearLayoutContainer.setPadding(0, 0, 0, 0)

        // Screen width minus two 56 dp slots and four text paddings; if dpToPx gives 112 and 20, a
        // 1080 px screen leaves 1080 - 224 - 80 = 776 px for the labels.
        val screenWidth: Int = context.resources.displayMetrics.widthPixels
        val buttonWithPadding: Int = DimensionUtils.dpToPx(context, 56f) * 2
        val backgroundHorizontalPadding = horizontalPadding * 4
        val horizontalScreenSpaceLeft: Int = screenWidth - buttonWithPadding - backgroundHorizontalPadding
        // Starts as a size in sp; measureTextRow converts it to pixels for measuring and writes an
        // sp size back, and shrinkTextToFit lowers it by 1 per round.
        val paint = Paint().apply {
            this.typeface = Typeface.DEFAULT
            this.textSize = 17F
        }

        // Labels shrunk by earlier calls keep their smaller size, so this check starts from their
        // current sizes.
        shrinkTextToFit(horizontalPadding, horizontalScreenSpaceLeft, paint)
    }

    /**
     * Adds an icon element to the container.
     *
     * @param iconResId: The resource id of the icon to be added to the layout.
     * @param tag: The tag for the element.
     * @param withCaret: Whether a caret icon should be added after the icon element.
     * @param position: The optional position index at which the element should be added.
     */
    fun addIcon(iconResId: Int, tag: String, withCaret: Boolean = false, position: Int? = null) {
        val padding = DimensionUtils.dpToPx(context, 8f)
        val smallPadding = DimensionUtils.dpToPx(context, 4f)
        // Bounded to 44 by 40 dp with the aspect ratio kept; right padding drops to 0 when a caret
        // follows, so the pair sits together.
        val iconView = ImageView(context).apply {
            this.tag = tag
            this.adjustViewBounds = true
            this.maxWidth = DimensionUtils.dpToPx(context, 44F)
            this.maxHeight = DimensionUtils.dpToPx(context, 40F)
            this.setImageResource(iconResId)
            this.scaleType = ImageView.ScaleType.FIT_CENTER
            val leftPadding = padding
            val rightPadding = if (withCaret) 0 else padding
            this.setPadding(leftPadding, smallPadding, rightPadding, smallPadding)
            ViewUtils.applyItemStyle(this)
            isClickable = this@ToolsCardView.isClickable
        }

        // The caret reuses the icon's tag, so elementStart does not count it as a divider and a
        // tap on it reports the same action; SRC_IN tints it with a white color resource.
        val caretIcon = if (withCaret) {
            ImageView(context).apply {
                this.tag = tag
                this.setImageResource(R.drawable.ic_caret_down)
                this.colorFilter = PorterDuffColorFilter(
                    ContextCompat.getColor(this.context, R.color.oa_white),
                    PorterDuff.Mode.SRC_IN
                )
                this.scaleType = ImageView.ScaleType.FIT_CENTER
                this.setPadding(
                    0,
                    smallPadding,
                    padding,
                    smallPadding
                )
            }
        } else {
            null
        }

        // One listener is shared by icon and caret, set after both views exist.
        if (isClickable) {
            val clickListener = View.OnClickListener { view -> (view.tag as? String)?.let { actionListener?.onActionSelected(it) } }
            iconView.setOnClickListener(clickListener)
            caretIcon?.setOnClickListener(clickListener)
        }

        // Weight 2 for the icon and 1 for the caret, so an icon with caret takes weight 3 of the
        // row.
        val iconLayoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            2f
        ).apply {
            gravity = Gravity.CENTER
        }

        val caretLayoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ).apply {
            gravity = Gravity.CENTER
        }

        val shouldAddDivider = linearLayoutContainer.childCount > 0

        // Same position mapping as addText; with a caret the divider goes two slots after the
        // insert point, so [A, div, B] with X at position 1 becomes [A, div, X, caret, div, B].
        position?.let { positionNotNull ->
            val modifiedPosition = elementStart(positionNotNull)

            if (modifiedPosition < 0 || modifiedPosition >= linearLayoutContainer.childCount) {
                return@let
            }

            linearLayoutContainer.addView(iconView, modifiedPosition, iconLayoutParams)
            if (withCaret) {
                linearLayoutContainer.addView(caretIcon, modifiedPosition + 1, caretLayoutParams)
            }
            if (shouldAddDivider) {
                addDivider(modifiedPosition + if (withCaret) 2 else 1)
            }
            return
        }

        // Unlike addText, no width check follows an appended icon.
        if (shouldAddDivider) {
            addDivider()
        }
        linearLayoutContainer.addView(iconView, iconLayoutParams)
        if (withCaret) {
            linearLayoutContainer.addView(caretIcon, caretLayoutParams)
        }
    }

    /**
     * Adds a divider to the container.
     *
     * @param position: The optional position index at which the divider should be added.
     */
    fun addDivider(position: Int? = null) {
        // Having no tag is what elementStart uses to tell dividers from elements; a tagged divider
        // would shift every position mapping.
        val divider = View(context).apply {
            this.setBackgroundResource(R.color.oa_gray_divider)
        }

        // LinearLayout converts these FrameLayout params on add, keeping the 1 dp by MATCH_PARENT
        // size; weight stays 0, so the divider keeps its width.
        if (position != null) {
            linearLayoutContainer.addView(
                divider, position, FrameLayout.LayoutParams(DimensionUtils.dpToPx(context, 1f), FrameLayout.LayoutParams.MATCH_PARENT)
            )
        } else {
            linearLayoutContainer.addView(
                divider, FrameLayout.LayoutParams(DimensionUtils.dpToPx(context, 1f), FrameLayout.LayoutParams.MATCH_PARENT)
            )
        }
    }

    /**
     * Child index where element [position] starts: 0 for the first, else just past the
     * position-th divider (dividers are the only children without a tag; a caret shares its
     * icon's tag). -1 when there is no such element.
     */
    private fun elementStart(position: Int): Int {
        // Children [A, div, B, caret, div, C] have dividers at 1 and 4, so position 2 maps to 5
        // and position 3 to -1.
        if (position == 0) return 0
        val dividers = (0 until linearLayoutContainer.childCount).filter { linearLayoutContainer.getChildAt(it).tag == null }
        return dividers.getOrNull(position - 1)?.plus(1) ?: -1
    }

    fun clearViews() {
        // Dividers go too, so the next add starts without one; actionTextColor and actionListener
        // are kept.
        linearLayoutContainer.removeAllViews()
    }

    fun findViewByTag(tag: String): View? {
        // When a caret shares an icon's tag, the icon comes first in child order and is the one
        // returned.
        return linearLayoutContainer.findViewWithTag(tag)
    }

    fun setColor(color: Int) {
        super.setCardBackgroundColor(color)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Half the height rounds the ends fully: a card 96 px tall gets radius 48.
        this.radius = height / 2F
    }

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)

        linearLayoutContainer.isClickable = clickable
        // Every child returned here, dividers included, gains or loses the listener; a divider has
        // no String tag, so a tap on it reports nothing.
        ViewUtils.childViews(linearLayoutContainer).forEach { child ->
            if (clickable) {
                child.setOnClickListener { view: View -> (view.tag as? String)?.let { actionListener?.onActionSelected(it) } }
            } else {
                child.setOnClickListener(null)
            }

            child.isClickable = clickable
        }
    }

    private fun shrinkTextToFit(horizontalPadding: Int, maxWidth: Int, paint: Paint) {
        // Stops once the row fits or the paint size reaches 12; with every label at 17 sp, at most
        // five shrink rounds run.
        if (measureTextRow(paint) <= maxWidth || paint.textSize <= 12F) {
            return
        }

        // Each round takes 4 px off the label padding and 2 px off each side of the container
        // padding, clamped at 0.
        val shrinkedHorizontalPadding = horizontalPadding - 4
        linearLayoutContainer.setPadding(
            (linearLayoutContainer.paddingLeft - 2).coerceAtLeast(0),
            linearLayoutContainer.paddingTop,
            (linearLayoutContainer.paddingRight - 2).coerceAtLeast(0),
            linearLayoutContainer.paddingBottom
        )

        // Kept in step with the labels, which each drop 1 sp in the loop below.
        paint.textSize = paint.textSize - 1F

        var i = 1
        ViewUtils.childViews(linearLayoutContainer).filterIsInstance<TextView>().forEach { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DimensionUtils.pxToSp(context, textView.textSize) - 1)
            // The first label gets the reduced padding on its right, the label numbered
            // (childCount + 1) / 2 on its left, and other later labels on both sides. childCount
            // counts dividers and icons, so with three labels and two dividers, (5 + 1) / 2 = 3
            // picks the last label.
            if (i == 1) {
                textView.setPadding(
                    textView.paddingLeft, textView.paddingTop, shrinkedHorizontalPadding, textView.paddingBottom
                )
            }
            if (i == ((linearLayoutContainer.childCount + 1) / 2)) {
                textView.setPadding(
                    shrinkedHorizontalPadding,
                    textView.paddingTop,
                    textView.paddingRight,
                    textView.paddingBottom
                )
            } else if (i > 1) {
                textView.setPadding(
                    shrinkedHorizontalPadding,
                    textView.paddingTop,
                    shrinkedHorizontalPadding,
                    textView.paddingBottom
                )
            }
            i++
        }

        shrinkTextToFit(shrinkedHorizontalPadding, maxWidth, paint)
    }

    /**
     * Returns the widest label times the label count, plus 20 per label: three labels with the
     * widest 150 px give 150 * 3 + 20 * 3 = 510.
     */
    private fun measureTextRow(paint: Paint): Int {
        var width: Int
        var childCount = 0
        var maxWidth = 0
        var textSize = 0F

        // Converts the paint's sp size to pixels for getTextBounds; after the loop it writes back
        // the last label's size in sp, or 0 when there is no TextView.
        paint.textSize = DimensionUtils.spToPx(context, paint.textSize)
        val bounds = Rect()
        ViewUtils.childViews(linearLayoutContainer).filterIsInstance<TextView>().forEach { textView ->
            childCount++
            paint.getTextBounds(textView.text.toString(), 0, textView.text.length, bounds)
            width = bounds.width()
            if (width > maxWidth) {
                maxWidth = width
            }
            textSize = DimensionUtils.pxToSp(context, textView.textSize)
        }

        paint.textSize = textSize

        // Padding is fixed at 10F per side.
        return maxWidth * childCount + 20 * childCount
    }

    private fun init(context: Context, attrs: AttributeSet) {
        // Card and container share one gray resource, so the container covers the card with no
        // visible edge; the default text color comes from the divider color resource.
        super.setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        actionTextColor = ContextCompat.getColor(context, R.color.oa_gray_divider)

        linearLayoutContainer = LinearLayout(context).apply {
            // Animates children being added and removed, dividers included.
            this.layoutTransition = LayoutTransition()
            this.orientation = LinearLayout.HORIZONTAL
            this.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        }

        addView(
            linearLayoutContainer,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
    }

    // The calls under the names the screens use.
    fun addAction(text: String, tag: String) = addText(text, tag)
    /**
     * Alias for addIcon without a position, so the icon is always appended.
     */
    fun addAction(iconResId: Int, tag: String, withCaret: Boolean = false) = addIcon(iconResId, tag, withCaret)
    fun findAction(tag: String) = findViewByTag(tag)
    fun clearActions() = clearViews()
    /**
     * The actionListener property already compiles to a JVM setter named setActionListener, so
     * this function takes another JVM name to avoid the clash.
     */
    @JvmName("setListener")
    fun setActionListener(listener: ActionListener?) { actionListener = listener }

    /**
     * Called with the tapped element's tag.
     */
    interface ActionListener {
        fun onActionSelected(action: String)
    }
}
