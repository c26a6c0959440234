/*
 * Flows the visible children into wrapped rows, left to right or right to left depending on
 * gravity and layout direction, with optional centering, row and column spacing, and a line limit.
 * onMeasure fills rowWidths and viewWidth, and onLayout then reads them through getRowStart,
 * getRowEnd and getRowCenterOffset to place each row. Because of this shared state, layout depends
 * on a preceding measure pass with the same children.
 */
package com.zendelix.framework.views

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import de.geomobile.tourinfo.R
import app.util.DimensionUtils
import kotlin.math.max
import kotlin.math.roundToInt

open class TagCloudView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {
    var screenWidth = 0
    var viewWidth = 0
    /**
     * Holds one entry per row: the sum of that row's child widths plus the column padding between
     * them. onMeasure rebuilds it and getRowCenterOffset reads it to center rows.
     */
    lateinit var rowWidths: MutableList<Int>
    var gravity = 0
    /**
     * A value of -1 means unlimited rows. Otherwise, children that would start a row past the
     * limit are neither counted in measurement nor placed in layout.
     */
    var maxLines = 0
    private var rowPaddingPx = 0
    private var columnPaddingPx = 0

    init {
        // readAttributes calls init first, so the defaults are set before the XML attributes
        // override gravity and maxLines.
        this.readAttributes(context, attrs)
    }

    private fun init(context: Context) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        this.screenWidth = size.x
        this.rowWidths = ArrayList()
        this.gravity = 0
        this.maxLines = -1
        this.isFocusable = true
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        this.init(context)
        if (attrs != null) {
            // Indices 0 and 1 of the typed array follow the order of this int array, so gravity is
            // read from index 0 and maxLines from index 1.
            val a = getContext().obtainStyledAttributes(attrs, intArrayOf(android.R.attr.gravity, android.R.attr.maxLines))
            this.gravity = a.getInteger(0, 0)
            this.maxLines = a.getInteger(1, -1)
            a.recycle()
            val styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.TagCloud)
            this.rowPaddingPx = styledAttrs.getDimensionPixelSize(R.styleable.TagCloud_rowPadding, 0)
            this.columnPaddingPx = styledAttrs.getDimensionPixelSize(R.styleable.TagCloud_columnPadding, 0)
            styledAttrs.recycle()
        }
    }

    /**
     * A positive fixed width wins, MATCH_PARENT takes the measure spec size, and WRAP_CONTENT or
     * missing params fall back to the screen width. For example, a width of 300 returns 300.
     */
    fun resolveWidth(givenWidth: Int): Int {
        val params = this.layoutParams
        if (params != null) {
            return if (params.width > 0) {
                params.width
            } else if (params.width == LayoutParams.MATCH_PARENT) {
                givenWidth
            } else {
                this.screenWidth
            }
        }
        return this.screenWidth
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = this.childCount
        val isRtl = this.resources.getBoolean(R.bool.layoutRtl)
        var x: Int
        var y: Int
        // Children are laid out from the right edge for RIGHT gravity or a right-side start/end gravity
        if (this.gravity == Gravity.RIGHT || (isRtl && (this.gravity == Gravity.NO_GRAVITY || this.gravity == Gravity.START)) || (!isRtl && this.gravity == Gravity.END)) {
            // Because r - l is the view's width, x is relative to the view's own left edge. For
            // example, with l=100, r=500 and paddingRight=10, x starts at 390.
            x = r - this.paddingRight - l
            val leftAlignEffectiveMargin = this.paddingLeft
            y = this.paddingTop
            val rightAlign = x
            var row = 1
            for (i in 0 until count) {
                val child = this.getChildAt(i)
                if (child.visibility != View.GONE) {
                    val width = child.measuredWidth + child.paddingRight + child.paddingLeft
                    val height = child.measuredHeight + child.paddingBottom + child.paddingTop
                    // Column padding is inserted only between children, never before the first
                    // child of a row.
                    if (x < rightAlign) {
                        x -= this.columnPaddingPx
                    }
                    // The child that does not fit moves to the new row. The row advance uses this
                    // child's height, not the tallest height in the finished row.
                    if (x - width < leftAlignEffectiveMargin) {
                        x = rightAlign
                        row += 1
                        // Rows are counted from 1 in this branch, so the loop stops once the count
                        // exceeds maxLines.
                        if (this.maxLines > -1 && row > this.maxLines) {
                            break
                        }
                        y += this.rowPaddingPx + height
                    }
                    child.layout(x - width, y, x, y + height)
                    x -= width
                }
            }
        } else {
            x = this.getRowStart(0)
            var effectiveRight = this.getRowEnd(0)
            y = this.paddingTop
            var rowStart = x
            var currentRow = 0
            for (i in 0 until count) {
                val child = this.getChildAt(i)
                if (child.visibility != View.GONE) {
                    val width = child.measuredWidth + child.paddingRight + child.paddingLeft
                    val height = child.measuredHeight + child.paddingTop + child.paddingBottom
                    // For example, with x=50, rowStart=0 and columnPaddingPx=8, the child's left
                    // edge is 58.
                    var left = x + if (x > rowStart) this.columnPaddingPx else 0
                    if (left + width > effectiveRight) {
                        ++currentRow
                        // currentRow is zero-based here, hence >= rather than >.
                        if (this.maxLines > -1 && currentRow >= this.maxLines) {
                            break
                        }
                        rowStart = this.getRowStart(currentRow)
                        effectiveRight = this.getRowEnd(currentRow)
                        y += this.rowPaddingPx + height
                        left = rowStart
                    }
                    x = left + width
                    child.layout(left, y, x, y + height)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxChildWidth = 0
        var maxChildHeight = 0
        val count = this.childCount
        var individualRowHeight = 0
        // A single zero entry is kept so that row 0 always exists before the first child is added.
        this.rowWidths.clear()
        this.rowWidths.add(0)
        var currentRow = 0
        var columnPadding = 0
        this.viewWidth = this.resolveWidth(MeasureSpec.getSize(widthMeasureSpec))
        var doBreak = false
        for (i in 0 until count) {
            val child = this.getChildAt(i)
            if (child.visibility != View.GONE) {
                try {
                    // measureChildWithMargins casts the child's LayoutParams to
                    // MarginLayoutParams, so a child with plain LayoutParams throws and is
                    // measured without margins instead.
                    this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                } catch (e: Exception) {
                    this.measureChild(child, widthMeasureSpec, heightMeasureSpec)
                }
                val childWidth = child.measuredWidth + child.paddingRight + child.paddingLeft
                val childHeight = child.measuredHeight + child.paddingTop + child.paddingBottom
                maxChildWidth = Math.max(maxChildWidth, childWidth)
                // For example, with viewWidth 400 and 10px padding on each side, the limit is 380.
                // A row at 300 plus padding 8 plus a child of 80 makes 388, which starts a new
                // row.
                if (this.rowWidths[currentRow] + columnPadding + childWidth <= this.viewWidth - this.paddingLeft - this.paddingRight) {
                    this.rowWidths[currentRow] = this.rowWidths[currentRow] + columnPadding + childWidth
                    individualRowHeight = Math.max(individualRowHeight, childHeight)
                    columnPadding = this.columnPaddingPx
                } else {
                    ++currentRow
                    if (this.maxLines > -1 && currentRow >= this.maxLines) {
                        doBreak = true
                    } else {
                        // The finished row's height plus row padding is added. The new row starts
                        // with the child's width alone, with no leading column padding.
                        maxChildHeight += this.rowPaddingPx + individualRowHeight
                        this.rowWidths.add(childWidth)
                        individualRowHeight = childHeight
                    }
                }
                if (doBreak) {
                    break
                }
            }
        }
        // Under WRAP_CONTENT the width becomes the widest single child, not the widest row.
        if (this.layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            this.viewWidth = maxChildWidth
        }
        // Adds the last row's height, which the loop never adds itself, plus the vertical padding.
        maxChildHeight += individualRowHeight + this.paddingTop + this.paddingBottom
        this.setMeasuredDimension(this.viewWidth, maxChildHeight)
    }

    fun getRowEnd(row: Int): Int {
        return if (this.gravity == Gravity.CENTER) {
            // Mirrors getRowStart, so a centered row ends the same distance from the right edge as
            // it starts from the left.
            this.viewWidth - this.getRowCenterOffset(row)
        } else {
            this.viewWidth - this.paddingRight
        }
    }

    fun getRowCenterOffset(row: Int): Int {
        return if (row < this.rowWidths.size) {
            // For example, with viewWidth 400 and a row width of 301, the offset is (400 - 301 -
            // 1) / 2 = 49. Rows wider than the view clamp to 0.
            max(((this.viewWidth - this.rowWidths[row] - 1).toFloat() / 2).roundToInt(), 0)
        } else {
            0
        }
    }

    fun getRowStart(row: Int): Int {
        return if (this.gravity == Gravity.CENTER) {
            this.getRowCenterOffset(row)
        } else {
            this.paddingLeft
        }
    }

    /**
     * The value is in dp and is converted to pixels. Since this does not trigger a new layout
     * pass, it takes effect on the next one.
     */
    fun setRowPadding(value: Float) {
        this.rowPaddingPx = DimensionUtils.dpToPx(context, value)
    }

    fun setColumnPadding(value: Float) {
        this.columnPaddingPx = DimensionUtils.dpToPx(this.context, value)
    }
}
