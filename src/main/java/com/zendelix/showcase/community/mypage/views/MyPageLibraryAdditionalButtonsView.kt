/*
 * Builds a "my contents" section of selection buttons, and each button opens one navigation target
 * and shows an entry count loaded asynchronously from the matching repository. A header and six
 * buttons are added at construction, and onUserLoaded may append up to two more, for facilities
 * and downloads, depending on flags, the user's permissions and purchase or membership state.
 * addedButtonCount records how many of those extra buttons sit at the end of the section, so a
 * repeated load does not append them twice and a null user removes exactly those trailing views.
 * Clicks are tracked and then forwarded to the listener given by onItemOpened.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import de.geomobile.tourinfo.R
import app.format.FormattedText
import app.format2.FormatterFactory
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import pages.PageSectionView
import app.extensions.getPermissionsOfType
import app.membership.MembershipGuards
import app.purchase.PurchaseManager
import app.livedata.OfflineMapsLiveData

class MyPageLibraryAdditionalButtonsView(context: Context?, attrs: AttributeSet?) :
    PageSectionView(context, attrs), ResultsCallback {

    private var listener: NavigationListener? = null
    /**
     * Number of user-dependent buttons currently appended after the fixed ones, between 0 and 2;
     * removals in onUserLoaded take exactly this many views from the end of the child list.
     */
    private var addedButtonCount = 0

    init {
        addButtons()
    }

    fun addButtons() {
        val repositoryProvider = RepositoryManager.instance(context)

        this.visibility = View.VISIBLE

        addHeader(R.string.community_myContents, false, true)

        // Inside apply, this is the new button, so both the click listener and the count callback
        // target that button, and its count label is filled in whenever the repository answers.
        addButton(R.string.community_myTracks, R.drawable.ic_menu_record_selected_24dp).apply {
            setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onTracksClicked)
            repositoryProvider.tracks
                .countRequest
                .async { onTracksCountChanged(this, it) }
        }

        addButton(R.string.myPlans, R.drawable.ic_tourplanner_24dp).apply {
            setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onPlansClicked)
            // Plans are tours carrying the PLAN label, while the next button counts tours without
            // it, so the two counts split the same repository without overlap.
            repositoryProvider.tours
                .loadTourCount(
                    ToursRepositoryQuery.builder()
                        .havingLabel(Label.PLAN)
                        .build(),
                    null
                )
                .async { onPlansCountChanged(this, it) }
        }

        addButton(R.string.myTours, R.drawable.ic_tour_uni_24dp).apply {
            setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onToursClicked)
            repositoryProvider.tours.loadTourCount(
                ToursRepositoryQuery.builder()
                    .notHavingLabel(Label.PLAN)
                    .build(),
                null
            ).async { onToursCountChanged(this, it) }
        }

        addButton(R.string.community_myPois, R.drawable.ic_marker_alt_24dp).apply {
            setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onPoisClicked)
            repositoryProvider.pois
                .countRequest
                .async { onPoisCountChanged(this, it) }
        }

        addButton(R.string.community_myImages, R.drawable.ic_image_24dp).apply {
            setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onImagesClicked)
            repositoryProvider.images
                .countRequest
                .async { onImagesCountChanged(this, it) }
        }

        addButton(R.string.currentConditions, R.drawable.ic_current_condition_24dp).apply {
            setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onConditionsClicked)
            repositoryProvider.conditions
                .countRequest
                .async { onConditionsCountChanged(this, it) }
        }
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
        // A non-null user may add the extra buttons, while a null user removes any that were
        // added.
        if (user != null) {
            // Prevents duplicate buttons on repeated loads; if neither condition held earlier, the
            // count is still 0 and both checks run again on the next load.
            if (addedButtonCount == 0) {
                // The facility button needs both the dms__enabled flag and the user's CREATE_OF
                // permission for the FACILITY type.
                if (resources.getBoolean(R.bool.dms__enabled)
                    && user.getPermissionsOfType(OoiType.FACILITY)
                        .contains(Permission.CREATE_OF)
                ) {
                    addButton(R.string.my_facility, R.drawable.ic_guidepost_24dp).apply {
                        setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onFacilitiesClicked)
                        val repositoryProvider = RepositoryManager.instance(context)
                        repositoryProvider.facilities
                            .countRequest
                            .async { onFacilitiesCountChanged(this, it) }
                    }
                    addedButtonCount++
                }

                // The downloads button appears when any one of these holds: the pro upgrade is
                // enabled, the membership grants offline access, or the destination-app and
                // offline flags are both set.
                if (PurchaseManager.isProUpgradeEnabled(context)
                    || MembershipGuards.hasOfflineAccess(user)
                    || (resources.getBoolean(R.bool.destination_app__enabled)
                        && resources.getBoolean(R.bool.offline__enabled))
                ) {
                    addButton(R.string.my_downloads, R.drawable.ic_download_24dp).apply {
                        setOnClickListener(this@MyPageLibraryAdditionalButtonsView::onDownloadsClicked)
                        // The download count is read once from OfflineMapsLiveData rather than
                        // through a repository callback, so this view does not update it
                        // afterwards.
                        setButtonCount(this, OfflineMapsLiveData.countOffline(this.context))
                    }
                    addedButtonCount++
                }
            }
        } else {
            // Removes from the end because the extra buttons were the last children added, and the
            // childCount check stops the loop once the layout is empty.
            while (addedButtonCount > 0 && childCount > 0) {
                this.removeViewAt(childCount - 1)
                addedButtonCount--
            }
            // Resets the count even when the loop stopped early because no children were left.
            addedButtonCount = 0
        }
    }

    override fun onForYouLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        forYouBadge: ForYouAnswer?
    ) { // noop
    }

    /**
     * All the per-type count callbacks pass their result on unchanged to setButtonCount.
     */
    private fun onPoisCountChanged(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }

    private fun onImagesCountChanged(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }

    private fun onConditionsCountChanged(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }

    private fun onTracksCountChanged(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }

    private fun onPlansCountChanged(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }

    private fun onToursCountChanged(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }

    private fun onFacilitiesCountChanged(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }

    /**
     * A null count is shown as 0: count 3 yields the text "3" and the entry_quantity plural for
     * quantity 3, while null yields "0" with the plural for quantity 0.
     */
    fun setButtonCount(button: SelectionButton, count: Int?) {
        button.setValueWithDescription(
            count?.toString() ?: "0",
            FormattedText.createFromQuantity(
                button.context, R.plurals.entry_quantity, count ?: 0
            )
                .build()
        )
    }

    /**
     * Each click handler logs an action through AnalyticsFacade and then navigates only if
     * onItemOpened has supplied a listener.
     */
    private fun onPoisClicked(view: View) {
        AnalyticsFacade.trackAction("pois")
        listener?.onNavigate(NavigationAction.OPEN_POIS)
    }

    private fun onTracksClicked(view: View) {
        AnalyticsFacade.trackAction("tracks")
        listener?.onNavigate(NavigationAction.OPEN_TRACKS)
    }

    private fun onPlansClicked(view: View) {
        AnalyticsFacade.trackAction("plans")
        listener?.onNavigate(NavigationAction.OPEN_PLANS)
    }

    private fun onToursClicked(view: View) {
        AnalyticsFacade.trackAction("routes")
        listener?.onNavigate(NavigationAction.OPEN_ROUTES)
    }

    private fun onImagesClicked(view: View) {
        AnalyticsFacade.trackAction("images")
        listener?.onNavigate(NavigationAction.OPEN_IMAGES)
    }

    private fun onDownloadsClicked(view: View) {
        AnalyticsFacade.trackAction("offline_content")
        listener?.onNavigate(NavigationAction.OPEN_DOWNLOADS)
    }

    private fun onConditionsClicked(view: View) {
        AnalyticsFacade.trackAction("conditions")
        listener?.onNavigate(NavigationAction.OPEN_CONDITIONS)
    }

    private fun onFacilitiesClicked(view: View) {
        AnalyticsFacade.trackAction("facilities")
        listener?.onNavigate(NavigationAction.OPEN_FACILITY_LOCATIONS)
    }
}
