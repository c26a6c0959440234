/*
 * A horizontally scrolling row of round icon buttons, one per map content option, that toggles
 * which options are selected in the nearby live data from MapContentViewModel. Init builds a
 * single horizontal LinearLayout, and setMapContentOptions later fills it with buttons and 1dp
 * dividers. Each button starts with a star drawable and loads its category icon through OAGlide.
 * Its selected look comes from updateIconState, fed first by isSelected and then by the value
 * toggleSelection returns on each click.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.app.Application
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.MapContentOption
import de.geomobile.tourinfo.R
import app.livedata.MapContentViewModel
import app.log.ViewHelpers
import app.util.DimensionUtils

class NearbyFilterBarView(context: Context, attrs: AttributeSet) : HorizontalScrollView(context, attrs) {

    /**
     * linearLayoutContainer is lateinit with no initializer, so assigning it here, before its
     * declaration, is kept; giving it an initializer would overwrite the container built by
     * initLayout.
     */
    init {
        initLayout(context, attrs)
    }

    private lateinit var linearLayoutContainer: LinearLayout

    /**
     * Toggles the option in the shared nearby live data and repaints the clicked view with the new
     * state that toggleSelection returns; a view that is not an ImageView becomes null and is left
     * unchanged.
     */
    private fun onOptionClick(mapContentOption: MapContentOption, view: View) {
        updateIconState(
                view as? ImageView,
                MapContentViewModel.get(context.applicationContext as Application).getNearbyLiveData()
                        .toggleSelection(mapContentOption)
        )
    }

    /**
     * Selected icons get a white tint on a dark gray background (gray_9f in dark mode, gray_27
     * otherwise); unselected icons get a black tint on white. SRC_ATOP recolours only the drawn
     * pixels, so the icon's shape and alpha stay.
     */
    fun updateIconState(imageView: ImageView?, state: Boolean) {
        imageView ?: return

        if (state) {
            imageView.clearColorFilter()
            imageView.setColorFilter(
                    ContextCompat.getColor(context, R.color.oa_white),
                    PorterDuff.Mode.SRC_ATOP
            )
            val resId =
                    if (ViewHelpers.isDarkMode(context)) R.color.oa_gray_9f else R.color.oa_gray_27
            imageView.setBackgroundColor(ContextCompat.getColor(context, resId))
        } else {
            imageView.clearColorFilter()
            imageView.setColorFilter(
                    ContextCompat.getColor(context, R.color.oa_black),
                    PorterDuff.Mode.SRC_ATOP
            )
            imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
        }
    }

    /**
     * The container wraps its width so the scroll view can scroll once the buttons outgrow it, and
     * the LayoutTransition animates buttons as they are added or removed.
     */
    private fun initLayout(context: Context, attrs: AttributeSet) {
        linearLayoutContainer = LinearLayout(context).apply {
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
        }

        addView(
                linearLayoutContainer,
                FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        )
    }

    /**
     * Rebuilds the whole row on each call, and an empty list leaves it empty. Because a divider is
     * added only when children already exist, three options give button, divider, button, divider,
     * button, which is five children.
     */
    fun setMapContentOptions(mapContentOptions: List<MapContentOption>) {
        linearLayoutContainer.removeAllViews()

        for (mapContentOption in mapContentOptions) {
            // divider between consecutive items
            if (linearLayoutContainer.childCount > 0) {
                View(context).apply {
                    val dividerWidth = DimensionUtils.dpToPx(context, 1f)
                    layoutParams =
                            ViewGroup.LayoutParams(dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(
                            ContextCompat.getColor(this.context, R.color.oa_gray_27)
                    )
                }.let { linearLayoutContainer.addView(it) }
            }

            // The star stays when the category has no icon URL; otherwise Glide swaps in its
            // placeholder, then the circle-cropped icon or the badge on error.
            ImageView(context).apply {
                setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.ic_star_full_40dp)
                )
                mapContentOption.category?.icon?.url?.let { iconUrl ->
                    OAGlide.with(context)
                            .load(iconUrl)
                            .placeholder(R.drawable.ic_badge_default)
                            .error(R.drawable.ic_badge_default)
                            .circleCrop()
                            .priority(Priority.LOW)
                            .into(this)
                }

                // Width and height both use nearby_filter_button_size, so every button is square.
                layoutParams =
                        LinearLayout.LayoutParams(
                                resources.getDimensionPixelSize(R.dimen.nearby_filter_button_size),
                                resources.getDimensionPixelSize(R.dimen.nearby_filter_button_size)
                        )
                updateIconState(
                        this,
                        MapContentViewModel.get(context.applicationContext as Application)
                                .getNearbyLiveData()
                                .isSelected(mapContentOption)
                )
                // The lambda captures this option, so each button toggles only its own option.
                setOnClickListener { onOptionClick(mapContentOption, it) }
            }.let { linearLayoutContainer.addView(it) }
        }
    }

}
