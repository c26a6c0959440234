/*
 * A bar of chips that filters the recommended content shown for the current tour, backed by
 * RecommendedLiveData from MapContentViewModel. Construction selects all categories (without
 * RECOMMENDATIONS when that flag is off), styles every chip as selected, wires clicks and
 * registers the bar as the live data's listener. onDetailedLoaded sets or clears the ooi id and
 * shows the bar only for tours. onResult hides chips that found nothing and hides the whole bar
 * when the default request is empty. Detaching unregisters the listener and clears the id.
 */
package com.zendelix.showcase.framework.views

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import app.views.Callback
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import de.geomobile.tourinfo.R
import app.extensions.ViewUtils
import app.map.features.RecommendedOois.RecommendedType
import app.livedata.MapContentViewModel
import app.livedata.MapContentViewModel.RecommendedLiveData
import app.log.ViewHelpers

class RecommendedFilterBarView(context: Context, attrs: AttributeSet) : HorizontalScrollView(context, attrs), Callback {

    private var showAllChip: ChipView? = null

    private var waypointsChip: ChipView? = null

    private var restStopsChip: ChipView? = null

    private var tipsChip: ChipView? = null

    private var recommendationsChip: ChipView? = null

    /**
     * Assigned in initViews before any click listener or callback can run.
     */
    private lateinit var recommendedLiveData: RecommendedLiveData

    /**
     * Read once at construction, and false when there are no components. Its declaration comes
     * before the init block, so it already holds its value when initViews reads it; moved below
     * init, initViews would see false.
     */
    private var recommendationsEnabled: Boolean = OAApplication.getComponents(context)?.isRecommendationsEnabled ?: false

    init {
        initViews(context, attrs)
    }

    /**
     * Every chip is styled as selected, including a recommendations chip that may be hidden.
     */
    private fun onShowAllClick(it: View) {
        recommendedLiveData.selectAllCategories()
        if (!recommendationsEnabled) {
            // removeCategory does not reload, and selectAllCategories has already requested it.
            recommendedLiveData.removeCategory(RecommendedType.RECOMMENDATIONS)
            recommendedLiveData.reload()
        }
        updateChipStyle(showAllChip, true)
        updateChipStyle(waypointsChip, true)
        updateChipStyle(restStopsChip, true)
        updateChipStyle(tipsChip, true)
        updateChipStyle(recommendationsChip, true)
    }

    /**
     * Like the next three handlers, this drops the show-all style and styles the chip with the
     * selection state that toggleCategory returns.
     */
    private fun onWaypointsClick(it: View) {
        updateChipStyle(showAllChip, false)
        updateChipStyle(it as? ChipView, recommendedLiveData.toggleCategory(RecommendedType.WAYPOINTS))
    }

    private fun onRestStopsClick(it: View) {
        updateChipStyle(showAllChip, false)
        updateChipStyle(it as? ChipView, recommendedLiveData.toggleCategory(RecommendedType.REST_STOPS))
    }

    private fun onTipsClick(it: View) {
        updateChipStyle(showAllChip, false)
        updateChipStyle(it as? ChipView, recommendedLiveData.toggleCategory(RecommendedType.TIPS))
    }

    private fun onRecommendationsClick(it: View) {
        updateChipStyle(showAllChip, false)
        updateChipStyle(it as? ChipView, recommendedLiveData.toggleCategory(RecommendedType.RECOMMENDATIONS))
    }

    /**
     * MainActivity.update runs only when visibility really changes, so calling setVisible(true)
     * twice triggers it once. It does nothing when the hosting activity is not a MainActivity.
     */
    private fun setVisible(visible: Boolean) {
        val oldVisibility = visibility
        visibility = if (visible) View.VISIBLE else View.GONE
        if (oldVisibility != visibility) {
            (ViewUtils.getActivity(this) as? MainActivity)?.update()
        }
    }

    /**
     * A chip stays visible when its relation key came back or when its type was not requested, so
     * types that were not asked for are never hidden. Example: requested WAYPOINTS and TIPS,
     * relations ["relatedPois"] gives waypoints visible, tips gone and rest stops visible. The
     * recommendations chip also needs the flag.
     */
    override fun onResult(relations: List<String>, requestedRelations: List<RecommendedType>) {
        waypointsChip?.visibility = if (relations.contains("relatedPois") || !requestedRelations.contains(RecommendedType.WAYPOINTS)) View.VISIBLE else View.GONE
        tipsChip?.visibility = if (relations.contains("isRecommendation") || !requestedRelations.contains(RecommendedType.TIPS)) View.VISIBLE else View.GONE
        restStopsChip?.visibility = if (relations.contains("isRestStop") || !requestedRelations.contains(RecommendedType.REST_STOPS)) View.VISIBLE else View.GONE
        recommendationsChip?.visibility = if (recommendationsEnabled && (relations.contains("classifiedPois") || !requestedRelations.contains(RecommendedType.RECOMMENDATIONS))) View.VISIBLE else View.GONE

        // The default set is every RecommendedType, minus RECOMMENDATIONS when that flag is off.
        val defaultSet = RecommendedType.values().toMutableList()

        if (!recommendationsEnabled) {
            defaultSet.remove(RecommendedType.RECOMMENDATIONS)
        }

        // The bar hides only when nothing came back for a request covering the whole default set.
        // With the flag off, asking for every type except RECOMMENDATIONS and getting no relations
        // hides it, while asking only for TIPS and getting nothing keeps it.
        if (relations.isEmpty() && requestedRelations.containsAll(defaultSet)) {
            setVisible(false)
        }
    }

    /**
     * The base pair is white text on gray_27, swapped in dark mode, and an unselected state swaps
     * it again. Light mode selected gives white on gray_27 and unselected gives gray_27 on white;
     * in dark mode the two cases are reversed.
     */
    private fun updateChipStyle(imageView: ChipView?, state: Boolean) {
        imageView ?: return

        val defaultColors = Pair(R.color.oa_white, R.color.oa_gray_27)
        val (textColor, colorBackground) =
                if (ViewHelpers.isDarkMode(context)) Pair(defaultColors.second, defaultColors.first)
                else defaultColors
        val (finalTextColor, finalColorBackground) =
                if (state) Pair(textColor, colorBackground) else Pair(colorBackground, textColor)
        imageView.setTextColorRes(finalTextColor)
        imageView.setColorRes(finalColorBackground)
    }

    /**
     * Any non-tour detail clears the id and hides the bar, and a tour sets the id and shows the
     * bar.
     */
    fun onDetailedLoaded(detailed: OoiDetailed) {
        if (detailed.type != OoiType.TOUR) {
            recommendedLiveData.clearOoiId()
            setVisible(false)
        } else {
            recommendedLiveData.setOoiId(detailed.id)
            setVisible(true)
        }
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.view_recommended_filter_bar, this, true)

        recommendedLiveData =
                MapContentViewModel.get(context.applicationContext as Application).getRecommendedLiveData()

        // Lookups are cast to nullable types, so a chip absent from the layout stays null and
        // every later chip call skips it.
        showAllChip = view.findViewById(R.id.show_all_chip) as ChipView?
        waypointsChip = view.findViewById(R.id.waypoints_chip) as ChipView?
        restStopsChip = view.findViewById(R.id.rest_stops_chip) as ChipView?
        tipsChip = view.findViewById(R.id.tips_chip) as ChipView?
        recommendationsChip = view.findViewById(R.id.recommendations_chip) as ChipView?

        recommendedLiveData.selectAllCategories()

        // This keeps the category set and the chip row in line with the flag from the start.
        if (!recommendationsEnabled) {
            recommendedLiveData.removeCategory(RecommendedType.RECOMMENDATIONS)
            recommendationsChip?.visibility = View.GONE
        }

        updateChipStyle(showAllChip, true)
        updateChipStyle(waypointsChip, true)
        updateChipStyle(restStopsChip, true)
        updateChipStyle(tipsChip, true)
        updateChipStyle(recommendationsChip, true)

        showAllChip?.setOnClickListener { onShowAllClick(it) }
        waypointsChip?.setOnClickListener { onWaypointsClick(it) }
        restStopsChip?.setOnClickListener { onRestStopsClick(it) }
        tipsChip?.setOnClickListener { onTipsClick(it) }
        recommendationsChip?.setOnClickListener { onRecommendationsClick(it) }

        // Registration comes last, so any callback finds every chip field already assigned.
        recommendedLiveData.setRecommendedListener(this)
    }

    /**
     * Unregistering stops the live data from calling back into a detached view, and clearing the
     * id drops the tour filter.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recommendedLiveData.setRecommendedListener(null)
        recommendedLiveData.clearOoiId()
    }

}
