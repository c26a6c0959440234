package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.geomobile.tourinfo.R
import app.util.DimensionUtils

/**
 * Speeddial FAB with mini-FABs.
 */
class SpeedDialFabButton(context: Context, attrs: AttributeSet?) :
	LinearLayout(context, attrs) {

	@JvmField
	val fab: AutoSizeFloatingActionButton = AutoSizeFloatingActionButton(context)

	init {
		orientation = VERTICAL
		gravity = Gravity.BOTTOM

		// Disabled so that children may draw outside this layout's bounds.
		clipChildren = false
		clipToPadding = false

		fab.scaleType = ImageView.ScaleType.CENTER
		setFabBackgroundColorRes(R.color.customer_colors__group_a)
		setFabImageResource(R.drawable.ic_overflow_group_a_24dp)
		setFabForceDarkAllowed(false)
		// A touch on the FAB is this button's: its click listener is set on this layout.
		fab.isClickable = false
		// Added here as the only child; every mini-FAB is inserted before it, so it always stays
		// last.
		addView(fab, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
	}

	/**
	 * Adds a mini-FAB or a mini-FAB with label if [showLabel] is `true`:
	 * - contentDescription is taken from [modeName].
	 */
	fun addMiniFab(
		modeName: CharSequence?,
		modeDrawable: Drawable?,
		showBadge: Boolean,
		showLabel: Boolean = false,
		showProIcon: Boolean = false,
		@ColorInt labelTextColor: Int = ContextCompat.getColor(context, R.color.oa_white),
		onClickListener: View.OnClickListener
	): View {
		val miniFab = AutoSizeFloatingActionButton(context).apply {
			this.setShowBadge(showBadge)
			size = FloatingActionButton.SIZE_MINI
			setImageDrawable(modeDrawable)
			// The label colour doubles as the mini-FAB background; with the default white, the
			// icon keeps its own colours.
			backgroundTintList = ColorStateList.valueOf(labelTextColor)
			setOnClickListener(onClickListener)
			// Tint the icon white if the background color is not white
			if (labelTextColor != ContextCompat.getColor(context, R.color.oa_white)) {
				setColorFilter(ContextCompat.getColor(context, R.color.oa_white))
			}
		}

		val isHorizontal = orientation == HORIZONTAL

		// Labels are only built in vertical mode; in horizontal mode a labeled request falls back
		// to a plain mini-FAB.
		return if (!isHorizontal && modeName != null && showLabel) {
			// Create horizontal encapsulating layout and wrap mini-FAB and label
			val fabLabelLayout = LinearLayout(context).apply {
				orientation = HORIZONTAL
				gravity = Gravity.CENTER_VERTICAL
				clipToPadding = false
				clipChildren = false
				contentDescription = modeName
			}

			// Mini-FAB layout params
			LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT).apply {
				gravity = Gravity.END or Gravity.CENTER_VERTICAL
				marginEnd = DimensionUtils.dpToPx(fabLabelLayout.context, 8f)

			}.let { fabLabelLayout.addView(miniFab, it) }

			// Label layout params
			CardTextView(fabLabelLayout.context)
				.apply {
					if (showProIcon) {
						setImageResource(R.drawable.ic_pro_16dp)
					}
					setText(modeName)
					setRadius(DimensionUtils.dpToPxFloat(fabLabelLayout.context, 8f))
					setCompoundDrawablePadding(DimensionUtils.dpToPx(fabLabelLayout.context, 4f))
					setOnClickListener(onClickListener)
				}
				.let {
					// The label is added at index 0 so it sits to the left of the mini-FAB already
					// in the row.
					LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					).apply {
						gravity = Gravity.END or Gravity.CENTER_VERTICAL
						marginEnd = DimensionUtils.dpToPx(fabLabelLayout.context, 8f)
					}.let { params -> fabLabelLayout.addView(it, 0, params) }
				}

			// Inserting at childCount - 1 places the row just before the main FAB, so the main FAB
			// stays the last child; removeMiniFabs and miniFabCount depend on that.
			val position = childCount - 1

			// Encapsulating layout params
			LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			).apply {
				gravity = Gravity.END
				bottomMargin = DimensionUtils.dpToPx(context, 8f)

			}.let { addView(fabLabelLayout, position, it) }

			// Call this method when modifying fab properties to adjust gravity.
			updateFabGravity()
			fabLabelLayout
		} else {
			miniFab.apply { contentDescription = modeName }

			// Same insertion rule as above: new mini-FABs go directly before the main FAB.
			val position = childCount - 1

			LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			).apply {
				if (isHorizontal) {
					marginEnd = DimensionUtils.dpToPx(context, 12f)
					gravity = Gravity.CENTER_VERTICAL
				} else {
					bottomMargin = DimensionUtils.dpToPx(context, 8f)
					gravity = Gravity.CENTER_HORIZONTAL
				}
			}.let { addView(miniFab, position, it) }

			// Call this method when modifying fab properties to adjust gravity.
			updateFabGravity()
			miniFab
		}
	}

	/**
	 * Remove all mini-FABs.
	 */
	fun removeMiniFabs() {
		// FAB is the last child and must not be removed
		removeViews(0, childCount - 1)
		updateFabGravity()
	}

	/**
	 * Call this method when modifying fab properties to adjust gravity.
	 */
	fun updateFabGravity() {
		// If there are linearlayouts -> right gravity needed
		if (orientation != HORIZONTAL) {
			for (child in children) {
				if (child is LinearLayout) {
					// A labeled row is right-aligned, so the main FAB is aligned to the end to
					// line up with the mini-FABs above it.
					fab.let { fab ->
						(fab.layoutParams as LayoutParams).gravity = Gravity.END
					}
					return
				}
			}
			// center horizontal by default
			fab.let { fab ->
				(fab.layoutParams as LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
			}
		} else {
			fab.let { fab ->
				(fab.layoutParams as LayoutParams).gravity = Gravity.CENTER_VERTICAL
			}
		}
	}

	fun setHorizontalLayout() {
		orientation = HORIZONTAL
		gravity = Gravity.END or Gravity.CENTER_VERTICAL

		// Existing mini-FABs carry vertical-mode margins and gravity, so they are cleared on
		// switching.
		removeMiniFabs()
	}

	/**
	 * Each labeled row counts as one, since the row wraps both the mini-FAB and its label.
	 */
	val miniFabCount: Int get() = childCount - 1

	fun setFabBackgroundColorRes(@ColorRes colorRes: Int) {
		fab.backgroundTintList = ContextCompat.getColorStateList(context, colorRes)
	}

	fun setFabColorFilter(color: Int) {
		fab.setColorFilter(color)
	}

	fun setFabForceDarkAllowed(allowed: Boolean) {
		// isForceDarkAllowed exists only from API 29.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			fab.isForceDarkAllowed = allowed
	}

	fun setFabImageDrawable(drawable: Drawable) {
		fab.setImageDrawable(drawable)
	}

	fun setFabImageResource(@DrawableRes resId: Int) {
		fab.setImageResource(resId)
	}
}
