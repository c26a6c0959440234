/*
 * Lays out one row of round shortcut buttons on the user's page, and each button opens a
 * navigation target through the listener handed over by onItemOpened. Whether an item may show is
 * kept in hiddenItemIds, which is fed by resource flags, by asynchronous comment and image counts
 * and by the for-you result, and each of these changes ends in a call to updateLayout.
 * updateLayout then gives every first-row child one shared width and shows, in child order, only
 * as many non-hidden items as fit across the screen. So for first-row children it, not the
 * individual callbacks, decides the final visibility.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import de.geomobile.tourinfo.R
import app.format2.FormatterFactory
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import app.extensions.childViews
import app.util.DimensionUtils
import kotlin.math.floor

class MyPageCircularButtonsView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), ResultsCallback {

    /**
     * Set by onItemOpened; until then every click handler only tracks the selection and navigates
     * nowhere.
     */
    private var listener: NavigationListener? = null

    private var firstRow: LinearLayout? = null
    private var firstItem: View? = null
    /**
     * IDs of items that must stay GONE whatever space is left; each visibility decision adds or
     * removes its item here before calling updateLayout, which is the only reader.
     */
    private val hiddenItemIds: MutableSet<Int> = mutableSetOf()

    init {
        initView(context)
    }

    fun initView(context: Context) {
        inflate(context, R.layout.view_my_page_circular_buttons, this)
        // Starts from an empty set so eligibility is rebuilt only from the checks that follow.
        hiddenItemIds.clear()

        // Adjust layout for elements that may be hidden
        firstRow = findViewById(R.id.circular_buttons_first_row)

        findViewById<View>(R.id.circular_buttons_first_item).also {
            it.setOnClickListener(this::onForYouClicked)
            firstItem = it
        }
        // The for-you item starts out hidden and only becomes eligible once onForYouLoaded
        // receives a non-null badge.
        val firstItemId = firstItem?.id
        if (firstItemId != null) {
            hiddenItemIds.add(firstItemId)
        }

        findViewById<View>(R.id.circular_buttons_second_item).run {
            when {
                // Flag-driven items are decided once here; nothing later in this view changes
                // their entry in hiddenItemIds.
                resources.getBoolean(R.bool.challenges__enabled) -> {
                    visibility = View.VISIBLE
                    hiddenItemIds.remove(id)
                }
                else -> {
                    visibility = View.GONE
                    hiddenItemIds.add(id)
                }
            }
            setOnClickListener(this@MyPageCircularButtonsView::onChallengesClicked)
        }

        // The third item has no condition and is never put into hiddenItemIds, so it only
        // disappears when the row runs out of space.
        findViewById<View>(R.id.circular_buttons_third_item).also {
            it.setOnClickListener(this::onBasketsClicked)
        }

        findViewById<View>(R.id.circular_buttons_fourth_item).run {
            val repositoryProvider = RepositoryManager.instance(context)
            // The count arrives asynchronously; inside run, this is the fourth item, which
            // onCommentsCountChanged later shows or hides.
            repositoryProvider.comments
                .countRequest
                .async { onCommentsCountChanged(this, it) }
        }

        findViewById<View>(R.id.circular_buttons_fifth_item).run {
            when {
                resources.getBoolean(R.bool.social_groups__enabled) -> {
                    visibility = View.VISIBLE
                    hiddenItemIds.remove(id)
                }
                else -> {
                    visibility = View.GONE
                    hiddenItemIds.add(id)
                }
            }
            setOnClickListener(this@MyPageCircularButtonsView::onGroupsClicked)
        }

        findViewById<View>(R.id.circular_buttons_sixth_item).run {
            val repositoryProvider = RepositoryManager.instance(context)
            repositoryProvider.images
                .countRequest
                .async { onImagesCountChanged(this, it) }
        }

        // Applies the shared width and the limit on visible items once all the initial checks are
        // recorded.
        updateLayout()
    }

    private fun onForYouClicked(view: View) {
        AnalyticsFacade.trackSelection("for_you")
        listener?.onNavigate(NavigationAction.OPEN_FOR_YOU)
    }

    private fun onChallengesClicked(view: View) {
        AnalyticsFacade.trackSelection("challenges")
        listener?.onNavigate(NavigationAction.OPEN_CHALLENGES)
    }

    private fun onBasketsClicked(view: View) {
        AnalyticsFacade.trackSelection("starred_collections")
        listener?.onNavigate(NavigationAction.OPEN_BASKETS)
    }

    private fun onCommentsCountChanged(view: View, count: Int?) {
        // A null or zero count hides the item, and the click listener is attached only when the
        // count is positive.
        if (count != null && count > 0) {
            hiddenItemIds.remove(view.id)
            view.visibility = View.VISIBLE
            view.setOnClickListener(this::onContributionsClicked)
        } else {
            hiddenItemIds.add(view.id)
            view.visibility = View.GONE
        }
        // Needed because updateLayout rewrites the visibility of every first-row child, overriding
        // the assignment above.
        updateLayout()
    }

    private fun onContributionsClicked(view: View) {
        AnalyticsFacade.trackSelection("contributions")
        listener?.onNavigate(NavigationAction.SCROLL_TO_CONTRIBUTIONS)
    }

    private fun onImagesCountChanged(view: View, count: Int?) {
        if (count != null && count > 0) {
            hiddenItemIds.remove(view.id)
            view.visibility = View.VISIBLE
            view.setOnClickListener(this::onImagesClicked)
        } else {
            hiddenItemIds.add(view.id)
            view.visibility = View.GONE
        }
        updateLayout()
    }

    private fun onImagesClicked(view: View) {
        AnalyticsFacade.trackSelection("images")
        listener?.onNavigate(NavigationAction.OPEN_IMAGES)
    }

    private fun onGroupsClicked(view: View) {
        AnalyticsFacade.trackSelection("groups")
        listener?.onNavigate(NavigationAction.OPEN_SOCIAL_GROUPS)
    }

    override fun onItemOpened(navigationListener: NavigationListener?) {
        listener = navigationListener
    }

    override fun onUserLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // no-op
    }

    override fun onForYouLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        forYouBadge: ForYouAnswer?
    ) {
        // A null badge hides the for-you item; the not-null assertion on its id relies on initView
        // having found firstItem.
        when (forYouBadge != null) {
            true -> {
                firstItem?.visibility = View.VISIBLE
                hiddenItemIds.remove(firstItem?.id)
            }

            false -> {
                firstItem?.visibility = View.GONE
                hiddenItemIds.add(firstItem?.id!!)
            }
        }
        updateLayout()
    }

    /**
     * Recomputes the element width and how many elements fit, then applies both to every child of
     * the first row.
     */
    fun updateLayout() {
        // Determine max element width
        val idealWidthPx = DimensionUtils.toPixels(
            context, resources.getDimension(R.dimen.circular_buttons_min_width)
        )
        val displayWidthPx = resources.displayMetrics.widthPixels - 2 *
            DimensionUtils.toPixels(context, resources.getDimension(R.dimen.circular_buttons_margin))
        // The widest child minimum width wins, so all items share one width; idealWidthPx is used
        // only when firstRow was not found.
        var maxElementWidth = firstRow
            ?.childViews()
            ?.maxOf { it.minimumWidth.toFloat() }
            ?: idealWidthPx
        // Drops the fraction so the width used in the division matches the integer width assigned
        // to each child.
        maxElementWidth = maxElementWidth.toInt().toFloat()

        // Determine max number of displayed elements
        val maxElementCount = floor(displayWidthPx.toDouble() / maxElementWidth)

        // Apply widths and visibility
        var visibleCount = 0
        // Example: a 1048 px usable width and 200 px items give floor(5.24) = 5, so at most five
        // items show, and a sixth eligible item in child order stays GONE even though it is not in
        // hiddenItemIds.
        firstRow
            ?.childViews()
            ?.forEach {
                val layoutParams = it.layoutParams
                layoutParams.width = maxElementWidth.toInt()
                it.layoutParams = layoutParams
                // visibleCount only grows for items that are actually shown, so hidden items do
                // not use up one of the available slots.
                it.visibility = if (visibleCount < maxElementCount && it.id !in hiddenItemIds) {
                    visibleCount++
                    View.VISIBLE
                } else View.GONE
            }
    }
}
