/*
 * Shows three count columns on a user profile and is hidden until one of the bind callbacks
 * decides to show it. bindUser fills them with another user's published tracks, tours and lists
 * from that user's stats, and hides the view when there is no user or either side blocks the
 * other. onUserLoaded fills them with the own tracks, plan tours and non-plan tours by first
 * placing loading placeholders and then requesting counts asynchronously. Each result passes
 * through updateColumn, which uses the sync status to choose between a placeholder, the number or
 * a dash. Clicks are forwarded to whichever of the two listeners was injected; until one is set,
 * clicks do nothing.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.format2.FormatterFactory
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import de.geomobile.tourinfo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView.Column
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView.ContentType
import app.util.DimensionUtils
import java.util.Locale
import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener

/**
 * Quick facts view for the user profile.
 */
class UserProfileQuickFactsView constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), UserProfileActionHost, ResultsCallback {

    /**
     * Created in init and the only child of this frame; every column update goes through it.
     */
    private val quickFactsView: ThreeColumnQuickFactsView

    /**
     * Receives clicks from the columns set up by bindUser.
     */
    private var navigator: UserProfileActionListener? = null
    /**
     * Receives clicks from the columns set up by onUserLoaded.
     */
    private var actionHandler: NavigationListener? = null

    init {
        quickFactsView = ThreeColumnQuickFactsView(context)
        quickFactsView.setDividersVisible(false)

        addView(quickFactsView)
        // Starts hidden so nothing shows before bindUser or onUserLoaded has decided.
        visibility = GONE
        val fontScale = resources.configuration.fontScale
        // Searches this frame's children, so the lookup relies on content_container existing
        // inside quickFactsView's layout.
        val features = findViewById<View>(R.id.content_container) as ConstraintLayout
        val layoutParams = features.layoutParams
        // Only enlarged fonts, e.g. a scale of 1.3, fix the row at 77dp converted to pixels; at
        // 1.0 the layout height stays untouched.
        if (fontScale > 1f && layoutParams != null) {
            layoutParams.height = DimensionUtils.dpToPx(context, 77f)
        }
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        val isBlocked = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // A block in either direction hides the counts, as does a null user.
        val showQuickFacts = user != null && !isBlocked && !isBlocking

        if (showQuickFacts) {
            // Missing stats count as 0.
            val tours = user?.stats?.publishedToursCount ?: 0
            val tracks = user?.stats?.publishedTracksCount ?: 0
            val lists = user?.stats?.publishedListsCount ?: 0

            // A column only gets a click listener when its count is above 0, so a user with 0
            // tracks shows a non-clickable "0".
            quickFactsView.addCountText(
                Column.FIRST,
                String.format(Locale.getDefault(), "%d", tracks),
                resources.getString(R.string.tracks),
                false, if (tracks > 0) View.OnClickListener { onTracksClick(it) } else null
            )
            quickFactsView.addCountText(
                Column.SECOND,
                String.format(Locale.getDefault(), "%d", tours),
                resources.getString(R.string.tours),
                false, if (tours > 0) View.OnClickListener { onToursClick(it) } else null
            )
            quickFactsView.addCountText(
                Column.THIRD,
                String.format(Locale.getDefault(), "%d", lists),
                resources.getString(R.string.lists),
                false, if (lists > 0) View.OnClickListener { onListsClick(it) } else null
            )

            visibility = VISIBLE
        } else {
            visibility = GONE
        }
    }

    override fun onUserLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        self: User?,
        syncStatus: SyncStatus,
    ) {
        // Without a user no query is started and the view stays hidden.
        if (self == null) {
            visibility = GONE
            return
        }
        val myTracksClickListener = View.OnClickListener { onMyTracksClick(it) }
        // The placeholder is only added to an EMPTY column, so on a repeated call the previous
        // number stays visible until the new result arrives.
        if (quickFactsView.getContentType(Column.FIRST) === ThreeColumnQuickFactsView.ContentType.EMPTY) {
            quickFactsView.addLoadingState(
                Column.FIRST,
                resources.getString(R.string.community_myTracks),
                myTracksClickListener
            )
        }

        // The callback may receive null, which updateTracksCount turns into 0.
        RepositoryManager.instance(context).tracks.countRequest.async {
            updateTracksCount(
                Column.FIRST,
                syncStatus,
                R.string.community_myTracks,
                myTracksClickListener,
                it
            )
        }

        val myTrailsClickListener = View.OnClickListener { onPlansClick(it) }
        if (quickFactsView.getContentType(Column.SECOND) === ThreeColumnQuickFactsView.ContentType.EMPTY) {
            quickFactsView.addLoadingState(
                Column.SECOND,
                resources.getString(R.string.myPlans),
                myTrailsClickListener
            )
        }
        // Plans are tours carrying Label.PLAN; the third column counts tours without it, so the
        // two counts never overlap.
        val query = ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build()
        RepositoryManager.instance(context).tours.loadTourCount(query, null).async {
            updatePlansCount(
                Column.SECOND,
                syncStatus,
                R.string.myPlans,
                myTrailsClickListener,
                it
            )
        }

        val myRoutesClickListener = View.OnClickListener { onRoutesClick(it) }
        if (quickFactsView.getContentType(Column.THIRD) === ThreeColumnQuickFactsView.ContentType.EMPTY) {
            quickFactsView.addLoadingState(
                Column.THIRD,
                resources.getString(R.string.tours),
                myRoutesClickListener
            )
        }
        RepositoryManager.instance(context)
            .tours.loadTourCount(
                ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(),
                null
            )
            .async {
                updateToursCount(
                    self,
                    Column.THIRD,
                    syncStatus,
                    R.string.tours,
                    myRoutesClickListener,
                    it
                )
            }
        // Shown immediately, with placeholders or old numbers, before any async count returns.
        visibility = VISIBLE
    }

    override fun onForYouLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        answer: ForYouAnswer?
    ) {

        // ignoring for this view
    }

    private fun updateToursCount(
        self: User,
        routesColumn: Column,
        syncStatus: SyncStatus,
        contentDescription: Int,
        routesClickListener: OnClickListener,
        integer: Int?
    ) {
        // A null result falls back to the user's published tour count and then to 0; e.g. null
        // with stats of 4 shows 4.
        val count: Int = integer ?: self.stats?.publishedToursCount ?: 0
        updateColumn(
            routesColumn,
            listOf(Repository.Type.TOURS),
            syncStatus,
            count,
            contentDescription,
            if (count > 0) routesClickListener else null
        )
    }

    /**
     * Unlike the tours column, plans and tracks stay clickable even at a count of 0.
     */
    private fun updatePlansCount(
        plansColumn: Column,
        syncStatus: SyncStatus,
        contentDescription: Int,
        plansClickListener: OnClickListener,
        integer: Int?
    ) {
        val count = integer ?: 0
        updateColumn(
            plansColumn,
            listOf(Repository.Type.TOURS),
            syncStatus,
            count,
            contentDescription,
            plansClickListener
        )
    }

    private fun updateTracksCount(
        tracksColumn: Column,
        syncStatus: SyncStatus,
        contentDescription: Int,
        tracksClickListener: OnClickListener,
        integer: Int?
    ) {
        val count: Int = integer ?: 0
        updateColumn(
            tracksColumn,
            listOf(Repository.Type.TRACKS),
            syncStatus,
            count,
            contentDescription,
            tracksClickListener
        )
    }

    /**
     * Decides per column whether a sync is still producing this count (placeholder) or the count
     * can be written, with a dash replacing it when the sync failed for these types.
     */
    private fun updateColumn(
        column: Column,
        types: List<Repository.Type>,
        status: SyncStatus,
        count: Int,
        labelRes: Int,
        listener: OnClickListener?
    ) {
        // True when this sync queried at least one of the given repository types.
        val hasAny = types.map { status.queriedRepositories.contains(it) }.any { it }
        // True when at least one of the given types has not finished yet.
        val hasOpenTypes = types.map { status.doneRepositories.contains(it) }.any { !it }

        // A placeholder only while a sync runs without error and one of its queried types is
        // unfinished; an existing placeholder is not re-added.
        if (status.isRunning && status.syncError == null && hasAny && hasOpenTypes) {
            if (quickFactsView.getContentType(column) != ContentType.LOADING_STATE) {
                quickFactsView.addLoadingState(
                    column,
                    resources.getString(labelRes),
                    listener
                )
            }
        } else if (quickFactsView.getCountForColumn(column) != count) {
            var value = String.format(Locale.getDefault(), "%d", count)
            // Traces: an error other than NETWORK_ERROR with a queried, unfinished type gives a
            // dash; NETWORK_ERROR gives a dash only if no complete sync has ever happened,
            // otherwise the real count, e.g. "7", stays.
            if (status.syncError != null && hasAny && hasOpenTypes || status.syncError === SyncError.NETWORK_ERROR) {
                // a network error still shows the count once a complete sync has happened
                if (status.syncError === SyncError.NETWORK_ERROR && status.lastCompleteSyncTimestamp == null || status.syncError !== SyncError.NETWORK_ERROR) {
                    value = resources.getString(R.string.text_dash)
                }
            }
            quickFactsView.addCountText(
                column,
                value,
                resources.getString(labelRes),
                false,
                listener
            )
        }
    }

    /**
     * The tapped view is ignored; only the action is forwarded, and nothing happens while
     * navigator is null.
     */
    private fun onTracksClick(view: View) {
        navigator?.onAction(UserProfileAction.OPEN_TRACKS)
    }

    private fun onToursClick(view: View) {
        navigator?.onAction(UserProfileAction.OPEN_TOURS)
    }

    private fun onListsClick(view: View) {
        navigator?.onAction(UserProfileAction.OPEN_BASKETS)
    }

    private fun onMyTracksClick(view: View) {
        // apply on a null handler skips the call, so taps before onItemOpened are dropped.
        actionHandler?.apply {
            onNavigate(NavigationAction.OPEN_TRACKS)
        }
    }

    private fun onPlansClick(view: View) {
        actionHandler?.apply {
            onNavigate(NavigationAction.OPEN_PLANS)
        }
    }

    private fun onRoutesClick(view: View) {
        actionHandler?.apply {
            onNavigate(NavigationAction.OPEN_ROUTES)
        }
    }

    /**
     * Can be replaced or cleared with null at any time; the click lambdas read the field when
     * tapped.
     */
    override fun setActionListener(navigator: UserProfileActionListener?) {
        this.navigator = navigator
    }

    /**
     * Supplies the handler used by the own-profile columns set up in onUserLoaded.
     */
    override fun onItemOpened(navigationListener: NavigationListener?) {
        this.actionHandler = navigationListener
    }
}
