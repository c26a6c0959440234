/*
 * Builds the signed-in user's personal page. On view creation it walks the layout and registers
 * every ResultsCallback, ad, action and banner view it finds, then feeds them data from a
 * DashboardViewModel and the community sync status. A change of user in onChanged is the main
 * switch: a null user hides the signed-in layout and routes to a filtered list with a login
 * dialog, while a present user adds child fragments for recent items, feed, lists and media, then
 * replays the current sync status. Between onResume and onPause, RepositoryManager drives
 * onStatusChanged, which toggles the refresh controls and a single reused snackbar. Dialog choices
 * return through onButtonClick and are routed by fragment tag.
 */
package com.zendelix.showcase.modules

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.profile.banner.ProfileBannerBinder
import app.profile.banner.UrlClickListener
import com.google.android.material.snackbar.Snackbar
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.content.verbose.views.TitleView
import com.zendelix.showcase.framework.AdMobHelper
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import app.viewmodel.DashboardViewModel
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.feed.FeedPreviewFragment
import feed.OoiFeed
import feed.SocialFeed
import app.format2.FormatterFactory
import app.extensions.FragmentUtils
import app.extensions.ViewUtils
import helpers.descendants
import app.log.ViewHelpers
import app.ui.IconImageProvider
import app.action.KnowledgePageSliderDialogFragment
import app.view.inflate.LayoutHolder
import app.login.LogoutFragment
import app.util.DimensionUtils
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import app.membership.MembershipGuards
import app.ooi.actions.OoiAction
import app.ooi.actions.OoiActionListener
import app.ooi.actions.OoiActionsView
import app.purchase.PurchaseManager
import app.menu.MenuType
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.ui.decoration.UserBasketsGalleryFragment
import app.format.FormattedText
import app.common.TrackSharer
import app.logging.Logger2
import app.log.ResourceHelper
import java.net.URI
import java.net.URISyntaxException

/**
 * The fragment registers itself as listener for its child galleries, dialogs, logout fragment,
 * banner and action views, so all their callbacks arrive in the methods below. Navigation requests
 * from any of them end in onNavigate, which passes along the current user and the collected
 * transition views.
 */
class MyPageFragment : MapModuleFragment(),
    AlertDialogFragment.ButtonClickListener,
    OoiActionListener,
    UrlClickListener,
    LogoutFragment.LogoutListener,
    NavigationListener,
    Observer<User?>,
    SnippetListFragment.SnippetClickListener,
    RepositoryManager.SyncStatusListener,
    IconImageProvider.ImageUrlListener,
    OoiSnippetsGalleryFragment.OnSeeAllClickListener,
    UserBasketsGalleryFragment.Companion.OnSeeAllClickListener,
    KnowledgePageSliderDialogFragment.Callback {

    companion object {
        @JvmStatic
        fun newInstance(): MyPageFragment {
            val fragment = MyPageFragment()
            val bundle = Bundle()

            // The title resource id is stored under "module_title_id", so the page title travels
            // with the arguments and survives recreation.
            bundle.putInt("module_title_id", R.string.myPage)

            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Kept after onCreateView so that scrollToSection can look up section views by id later.
     */
    private var binding: LayoutHolder? = null

    private var toolbar: Toolbar? = null

    private var logoutButton: View? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var loggedInLayout: NestedScrollView? = null
    private var syncButton: View? = null
    private var publicProfileLink: TextView? = null
    private var loginButton: StandardButton? = null
    private var supportButton: View? = null
    private var supportTitle: TitleView? = null
    private var userGroupView: View? = null
    private var contentContainer: ViewGroup? = null
    private var loadingState: LoadingStateView? = null

    private lateinit var viewModel: DashboardViewModel

    /**
     * Both lists are created fresh in onCreateView. Until then they are null, so the forEach loops
     * that use them silently do nothing.
     */
    private var contentViews: MutableList<ResultsCallback>? = null
    private var adViews: MutableList<AdMobView>? = null
    /**
     * If the layout held more than one OoiActionsView or ProfileBannerBinder, the last one found
     * in the walk would win.
     */
    private var detailView: OoiActionsView? = null
    private var bannerView: ProfileBannerBinder? = null

    private var snackbar: Snackbar? = null
    /**
     * Once true, running-sync progress stops raising the snackbar. The snackbar's own action sets
     * it, and triggerManualSync clears it again.
     */
    private var manualSync = false
    /**
     * In-memory guard so that the email-confirmation web page opens at most once per fragment
     * instance, however often the banners reload.
     */
    private var confirmEmailPageShown = false

    /**
     * Mirrors the last user passed to onChanged. onStatusChanged, updateProfileLinks and
     * onNavigate branch on this field, not on a parameter.
     */
    private var user: User? = null
    private lateinit var formatter: FormatterFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so its LiveData sources survive configuration
        // changes together with the fragment.
        viewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        formatter = FormatterFactory.create(requireContext())

        // The impression is tracked only when isConfigurationChanged is false, so a rotation is
        // not counted as a second visit.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.MY_PAGE)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Content stays hidden behind the busy state until the first user emission reaches
        // onChanged, which calls setLoading(false).
        setLoading(true)

        viewModel.run {
            // Passing the fragment itself as Observer routes every user emission to onChanged. All
            // observers here are bound to safeViewLifecycleOwner, so they stop when the view is
            // destroyed.
            loadUser().observe(safeViewLifecycleOwner, this@MyPageFragment)

            loadForYou().observe(safeViewLifecycleOwner) { distributeForYou(it) }
            loadTrackOrTour().observe(safeViewLifecycleOwner) { ooi: OoiDetailed? ->
                // No track or tour yet keeps the teaser hidden.
                if (ooi != null) detailView?.display(oax, OAGlide.with(this@MyPageFragment),
                    FormatterFactory.create(requireContext()), ooi)
            }

            // The banner named by banner_name_needs_confirm_email is matched by its display name.
            // If it carries a button URL, that URL is opened in a closable web view before the
            // whole banner list is bound.
            loadProfileBanners().observe(safeViewLifecycleOwner) { profileBanners ->
                profileBanners.firstOrNull {
                    it.name == getString(R.string.banner_name_needs_confirm_email)
                }?.let { emailBanner ->
                    moduleHost().canOpen(MenuType.SEARCH)

                    // takeIf turns the URL into null once confirmEmailPageShown is set, so later
                    // emissions skip the web view but still show the banners.
                    emailBanner.buttonUrl?.takeIf { !confirmEmailPageShown }?.let { url ->
                        confirmEmailPageShown = true
                        moduleHost().showFragment(WebViewModuleFragment.createInstance(url, emailBanner.title,
                            showCloseButton = true), null)
                    }
                }

                bannerView?.showProfileBanners(oax, OAGlide.with(this@MyPageFragment),
                    FormatterFactory.create(requireContext()), profileBanners)
            }

            // The emitted value itself is ignored. Each emission re-reads the unsynced count from
            // RepositoryManager and swaps which logout dialog the button opens.
            getStatusSource().observe(safeViewLifecycleOwner) {
                // unsynced content gets the stronger logout warning
                if (RepositoryManager.instance(requireContext()).getSyncStatus(SyncAuthority.COMMUNITY).unsyncedObjectIdsCount > 0) {
                    setLogoutAction(false)
                } else {
                    setLogoutAction(true)
                }
            }
        }
    }

    /**
     * Only content views that also implement IconImageProvider.ImageUrlListener contribute. A null
     * result from one of them is skipped, and the list is empty before onCreateView has run.
     */
    override fun getTransitionViews(vararg args: Any): List<Pair<View, String>> {
        return mutableListOf<Pair<View, String>>().also { views ->
            contentViews?.forEach {
                if (it is IconImageProvider.ImageUrlListener) {
                    it.getTransitionViews(*args)?.let { transitionViews ->
                        views += transitionViews
                    }
                }
            }
        }
    }

    /**
     * The URL is opened externally when WebViewModuleFragment.openExternalUrl returns true.
     * Otherwise it falls back to an in-app web view. In both cases the page then scrolls back to
     * the top.
     */
    override fun onUrlSelected(url: String) {
        if (!WebViewModuleFragment.openExternalUrl(this, url)) {
            moduleHost().showFragment(WebViewModuleFragment.createInstance(url, getString(R.string.welcome), showCloseButton = true), null)
        }

        loggedInLayout?.scrollTo(0, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // binding keeps the holder so that views can still be found after this method returns.
        val holder = LayoutHolder.inflate(R.layout.fragment_my_page_module, inflater, container)
        binding = holder

        toolbar = holder.findView(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        loadingState = holder.findView(R.id.loading_state)
        loadingState?.setState(LoadingStateView.State.BUSY)

        loggedInLayout = holder.findView(R.id.layout_logged_in)

        refreshLayout = holder.findView(R.id.swipe_refresh_layout)
        refreshLayout?.setDistanceToTriggerSync(600)
        // Pull-to-refresh stays disabled until onChanged or onStatusChanged sees a signed-in user
        // and no sync running.
        refreshLayout?.isEnabled = false
        // A pull starts the same sync as the sync button and also asks the news feed child to
        // refresh itself, if one is attached.
        refreshLayout?.setOnRefreshListener {
            triggerManualSync()
            (childFragmentManager.findFragmentById(R.id.my_page_news_feed) as? FeedPreviewFragment)?.refreshFeed()
        }

        contentViews = mutableListOf()
        adViews = mutableListOf()

        contentContainer = holder.findView(R.id.content_container)

        // Every descendant is tested against each interface independently, so one view can be
        // registered in several roles at once, for example as both ResultsCallback and
        // ProfileBannerBinder.
        contentContainer?.descendants()?.forEach { view ->
            if (view is ResultsCallback) {
                contentViews?.add(view)
                // onItemOpened receives this fragment, so the content view can call back into the
                // NavigationListener it implements.
                view.onItemOpened(this)
            }
            if (view is AdMobView) {
                adViews?.add(view)
            }
            if (view is OoiActionsView) {
                detailView = view
                view.setActionListener(this)
            }
            if (view is ProfileBannerBinder) {
                bannerView = view
                view.setUrlClickListener(this)
            }
        }

        val contentHeaderContainer: ViewGroup? = holder.findView(R.id.content_header_container)
        // Header views take part only as ResultsCallback. Ads, action views and banners are looked
        // for only inside content_container.
        contentHeaderContainer?.descendants()?.forEach { view ->
            if (view is ResultsCallback) {
                contentViews?.add(view)
                view.onItemOpened(this)
            }
        }

        userGroupView = holder.findView(R.id.view_usergroup)
        // Kept disabled until a non-running sync status with a signed-in user enables it in
        // onStatusChanged.
        userGroupView?.setEnabled(false)

        publicProfileLink = holder.findView(R.id.user_public_profile_link)
        loginButton = holder.findView(R.id.my_page_login_button)

        // user is still null at this point, so this shows the login button only when
        // destination_app__enabled is set and otherwise leaves its visibility as laid out.
        updateProfileLinks()

        syncButton = holder.findView(R.id.button_synchronize)
        syncButton?.setOnClickListener { triggerManualSync() }

        supportButton = holder.findView(R.id.button_support_service)
        supportTitle = holder.findView(R.id.title_support_service)

        // The support URL comes from an optional string resource looked up by name. A zero id or
        // an empty string hides both the button and its title.
        val id = ResourceHelper.getResourceId(requireContext(), "support__general_url", "string")
        if (id != 0 && resources.getString(id).isNotEmpty()) {
            val url = resources.getString(id)
            try {
                // The URI is built only to validate the string. On URISyntaxException no click
                // listener is attached and both support views are hidden.
                URI(url)
                supportButton?.setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        // A device with no activity for the URL shows a toast instead of crashing.
                        Toast.makeText(context, R.string.unknown, Toast.LENGTH_LONG).show()
                    }
                }
                supportTitle?.visibility = View.VISIBLE
            } catch (e: URISyntaxException) {
                supportButton?.visibility = View.GONE
                supportTitle?.visibility = View.GONE
            }
        } else {
            supportTitle?.visibility = View.GONE
            supportButton?.visibility = View.GONE
        }

        val createListButton: StandardButton? = holder.findView(R.id.button_create_list)
        createListButton?.setOnClickListener {
            AnalyticsFacade.trackCustomEvent("create_list")
            onNavigate(NavigationAction.CREATE_BASKET)
        }

        // The create-list button shows when the pro upgrade is enabled or a user is present. For
        // example, with no user and no pro upgrade it is GONE. It is re-evaluated whenever the
        // observed presence changes.
        MembershipGuards.observeUserPresent(this) {
            createListButton?.visibility = when {
                PurchaseManager.isProUpgradeEnabled(requireContext()) || it -> View.VISIBLE
                else -> View.GONE
            }
        }

        // The container starts invisible, which matches the busy state set on loadingState above,
        // until setLoading(false) runs.
        contentContainer?.visibility = View.INVISIBLE

        logoutButton = holder.findView(R.id.my_page_logout)

        updateProfileLinks()

        contentContainer?.let { markInitialized(it) }

        return holder.root
    }

    override fun onDestroyView() {
        hideSnackbar()

        super.onDestroyView()
    }

    /**
     * Both branches use the tag "logout_dialog", so onButtonClick handles them alike. They differ
     * only in wording: true gives the basic text with OK/Cancel, false gives alert_signout with
     * Yes/No.
     */
    private fun setLogoutAction(isAnonymous: Boolean) {
        if (isAnonymous) {
            logoutButton?.setOnClickListener {
                showDialog(AlertDialogFragment.FACTORY.newBuilder()
                    .setTitle(resources.getString(R.string.alert_signout_basic))
                    .setPositiveButton(getString(R.string.ok))
                    .setNeutralButton(getString(R.string.cancel))
                    .build(),
                    "logout_dialog")
            }
        } else {
            logoutButton?.setOnClickListener {
                showDialog(AlertDialogFragment.FACTORY.newBuilder()
                    .setTitle(resources.getString(R.string.alert_signout))
                    .setPositiveButton(getString(R.string.yes))
                    .setNeutralButton(getString(R.string.no))
                    .build(),
                    "logout_dialog")
            }
        }
    }

    /**
     * This acts only when both the container and the loading view exist, so calls made before
     * onCreateView or after the views are cleared do nothing.
     */
    fun setLoading(isLoading: Boolean) {
        contentContainer?.let { container ->
            loadingState?.let { loading ->
                if (isLoading) {
                    container.visibility = View.INVISIBLE
                    loading.setState(LoadingStateView.State.BUSY)
                } else {
                    container.visibility = View.VISIBLE
                    loading.setState(LoadingStateView.State.IDLE)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with the unregister in onPause. Pushing the current status right
        // away lets the UI catch up on anything that changed while paused.
        RepositoryManager.instance(context).registerSyncStatusListener(this)
        val status = RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY)
        onStatusChanged(SyncAuthority.COMMUNITY, status)
    }

    override fun onPause() {
        super.onPause()
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    /**
     * Runs for the sync button, pull-to-refresh and the retry action on error snackbars.
     */
    private fun triggerManualSync() {
        RepositoryManager.instance(requireContext().applicationContext).syncLogger
            .d(this.javaClass.simpleName, "Sync triggered manually by the user")
        // Clearing the flag lets the progress snackbar appear again for this user-started sync.
        manualSync = false

        // The Wi-Fi toast only warns. Execution continues, and the sync request below is still
        // made.
        if (RepositoryManager.instance(requireContext())
                .get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA) == false &&
            !ConnectivityUtils.isWifiAvailable(requireContext())
        ) {
            val toast = Toast.makeText(context, R.string.sync_error_need_wifi, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0,
                DimensionUtils.dpToPx(
                    requireContext(), 120f))
            toast.show()
        }

        val dialogSettings = DialogSettings(requireContext())
        val hasLowMemory = MemoryHelper.isLowStorage(requireContext())
        RepositoryManager.instance(requireContext().applicationContext).syncLogger
            .d(this.javaClass.simpleName, "User has low storage: $hasLowMemory")

        // On low storage the dialog shows once and is then suppressed, so the next manual sync
        // goes straight to requestCommunitySync. The sync for this tap waits for the dialog's
        // positive button in onButtonClick.
        if (hasLowMemory && dialogSettings.isDialogEnabled("memory_sync_dialog")) {
            dialogSettings.suppressDialog("memory_sync_dialog")
            AnalyticsFacade.trackCustomEvent("insufficient_space")
            showDialog(AlertDialogFragment.FACTORY.newBuilder()
                .setTitle(getString(R.string.android_insufficient_space))
                .setCancelable(true)
                .setCancelableOnTouchOutside(true)
                .setPositiveButton(getString(R.string.insufficient_space_confirm))
                .build(),
                "memory_sync_dialog"
            )
        } else {
            // The dialog is re-enabled only once storage is no longer low, so it can warn again
            // after a later shortage. Example: low, then low, then fine, then low shows the dialog
            // on the first and fourth taps.
            if (!hasLowMemory) {
                dialogSettings.unsuppressDialog("memory_sync_dialog")
            }
            RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER)
        }
    }

    /**
     * A present user gets the public profile link and no login button. A null user loses the link,
     * and gets the login button only when destination_app__enabled is true.
     */
    private fun updateProfileLinks() {
        user?.let {
            publicProfileLink?.setOnClickListener {
                onNavigate(NavigationAction.OPEN_PROFILE)
            }
            publicProfileLink?.visibility = View.VISIBLE
            loginButton?.visibility = View.GONE
        } ?: run {
            publicProfileLink?.visibility = View.GONE
            if (resources.getBoolean(R.bool.destination_app__enabled)) {
                loginButton?.visibility = View.VISIBLE
                loginButton?.setOnClickListener {
                    onNavigate(NavigationAction.OPEN_LOGIN)
                }
            }
        }
    }

    /**
     * The same ForYouAnswer, possibly null, is passed to every registered content view, together
     * with one shared image loader and formatter.
     */
    private fun distributeForYou(forYou: ForYouAnswer?) {
        OAGlide.with(this).let { glide ->
            contentViews?.forEach { contentView ->
                contentView.onForYouLoaded(oax, glide, formatter, forYou)
            }
        }
    }

    /**
     * Every content view gets the user and sync status, then the profile links are refreshed so
     * they match the user field.
     */
    private fun bindContents(user: User?, status: SyncStatus) {
        OAGlide.with(this).let { glide ->
            contentViews?.forEach { contentView ->
                contentView.onUserLoaded(oax, glide, formatter, user, status)
            }
        }

        updateProfileLinks()
    }

    override fun onChanged(user: User?) {
        loadingState?.setState(LoadingStateView.State.IDLE)
        val instance = RepositoryManager.instance(context)
        setLoading(false)

        // Ad banners are configured only when a user is present. isPro is false for a user without
        // membership data.
        val isPro = user?.membership?.isProUser == true
        user?.let {
            adViews?.let {
                AdMobHelper.showBanners(context, isPro, it)
            }
        }

        if (user == null) {
            val currentMenuType = moduleHost().currentEntry
            // Identity comparison picks the fallback: if the current entry is COMMUNITY the
            // fallback is SEARCH, otherwise it is the current entry itself.
            val fallbackMenuType = when {
                currentMenuType !== MenuType.COMMUNITY -> currentMenuType
                else -> MenuType.SEARCH
            }
            // The login dialog is shown under "login_dialog_fragment", the same tag that the
            // signed-in branch and a running sync later dismiss.
            OoiNavigation.showFilteredList(this, true, MenuType.COMMUNITY,
                fallbackMenuType, true, "login_dialog_fragment")
            loggedInLayout?.visibility = View.GONE
        } else {
            dismissDialog("login_dialog_fragment")
            loggedInLayout?.visibility = View.VISIBLE
            // Each add method checks for its own existing child first, so repeated user emissions
            // do not stack duplicate sections.
            addRecentlyViewed()
            addNewsFeed(user)
            addListSections()
            addMediaTeaser()
        }

        // The user field must be set before onStatusChanged runs below, because that method
        // branches on the field and would otherwise see the previous user.
        if (user == null) {
            this.user = null
            syncButton?.visibility = View.GONE
            refreshLayout?.isEnabled = false
        } else {
            this.user = user
            syncButton?.visibility = View.VISIBLE
            refreshLayout?.isEnabled = true
        }

        val authority = SyncAuthority.COMMUNITY
        val syncStatus = instance.getSyncStatus(authority)
        onStatusChanged(authority, syncStatus)

        // The status is read a second time rather than reusing syncStatus, so the content views
        // get whatever is current after onStatusChanged ran.
        bindContents(user, instance.getSyncStatus(authority))
    }

    override fun onStatusChanged(authority: SyncAuthority, status: SyncStatus) {
        if (authority == SyncAuthority.COMMUNITY) {
            // Callbacks that arrive off the main thread are dropped entirely. The next main-thread
            // callback, or onResume, brings the UI up to date.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // While a logout is in progress, sync updates are ignored so that they cannot
                // re-enable controls or show snackbars.
                if (childFragmentManager.findFragmentByTag("logout_fragment") != null) {
                    return
                }

                // A sync whose only queried repository is BUDDY_BEACON is treated as idle. With
                // BUDDY_BEACON plus TOURS, for example, the size is 2 and the running branch is
                // taken.
                val isBeaconSyncInProgress = (
                    status.queriedRepositories.size == 1
                        && status.queriedRepositories[0] == Repository.Type.BUDDY_BEACON)

                // While a sync runs, refresh, the sync button and the user group are disabled, the
                // signed-in layout is forced visible and any login dialog is closed.
                if (status.isRunning && !isBeaconSyncInProgress) {
                    loggedInLayout?.visibility = View.VISIBLE
                    dismissDialog("login_dialog_fragment")
                    refreshLayout?.isRefreshing = false
                    refreshLayout?.isEnabled = false
                    syncButton?.isEnabled = false
                    userGroupView?.isEnabled = false

                    if (!manualSync) {
                        // The snackbar action sets manualSync and hides the bar. The running-sync
                        // snackbar then stays hidden until triggerManualSync clears the flag.
                        showSnackbar(syncMessageFor(status.currentRepository), true)?.setAction(
                            R.string.showLess) {
                            manualSync = true
                            hideSnackbar()
                        }.let { bar -> ViewHelpers.setSnackbarMaxLines(bar, 1) }
                    }

                    user?.let {
                        bindContents(user,
                            RepositoryManager.instance(context).getSyncStatus(authority))
                    }
                } else if (user != null) {
                    refreshLayout?.isEnabled = true
                    syncButton?.isEnabled = true
                    userGroupView?.isEnabled = true

                    if (status.syncError == null) {
                        var unsyncedCount = status.unsyncedObjectIdsCount

                        // While the track recorder is active, one unsynced object is left out of
                        // the count. For example, 3 unsynced shows "2 pending", and 1 becomes 0
                        // and hides the snackbar.
                        if (TrackRecorderSettings(
                                requireContext()).isActive()) {
                            unsyncedCount--
                        }

                        if (unsyncedCount > 0 && user != null) {
                            showSnackbar(
                                FormattedText.createFromQuantity(
                                    requireContext(),
                                    R.plurals.sync_pending_element_quantity,
                                    unsyncedCount
                                )
                                    .build(),
                                false
                            )?.setAction(R.string.view) {
                                moduleHost().showFragment(PendingSyncModule.newInstance(), null)
                            }
                        } else {
                            hideSnackbar()
                        }

                        bindContents(user,
                            RepositoryManager.instance(context).getSyncStatus(authority))
                        // After a successful idle status, the track/tour teaser and profile
                        // banners are reloaded so they reflect what the sync brought in.
                        viewModel.run {
                            reloadTrackOrTour()
                            reloadProfileBanners()
                        }
                    } else {
                        // An error without a user message just hides the snackbar. With a message,
                        // up to three lines are shown with a retry action that starts a manual
                        // sync.
                        val syncErrorMessage = status.syncError?.userErrorMessage(requireContext())
                        if (syncErrorMessage != null) {
                            val errorSnackbar = showSnackbar(syncErrorMessage, false)
                            ViewHelpers.setSnackbarMaxLines(errorSnackbar, 3)
                            errorSnackbar?.setAction(R.string.action_try_reload) { triggerManualSync() }

                            bindContents(user,
                                RepositoryManager.instance(context).getSyncStatus(authority))
                        } else {
                            hideSnackbar()
                        }
                    }
                } else {
                    // With no user there is nothing to refresh, so both refresh and the snackbar
                    // are cleared.
                    refreshLayout?.isRefreshing = false
                    refreshLayout?.isEnabled = false

                    hideSnackbar()
                }
            }
        }
    }

    override fun handleIntentData(data: Bundle): Boolean {
        // Only "new_track_saved" is handled here. Every intent, handled or not, is still passed on
        // to the base class.
        when (data.getString("intent_action")) {
            "new_track_saved" -> {
                // Unsynced content returns early without sharing or a dialog and keeps both keys,
                // so the prompt comes only for content that is no longer unsynced.
                data.getString("ooi_id")?.let { oid ->
                    viewModel.loadDetailedOoi(oid).observe(safeViewLifecycleOwner) { ooi ->
                        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(
                                ooi)) {
                            return@observe
                        }

                        (ooi as? Track)?.let { track ->
                            TrackSharer.shareTrack(track, this)
                        }

                        // The track id travels as the dialog's tag so that the details button in
                        // onButtonClick can open it after recreation.
                        AlertDialogFragment.FACTORY.newBuilder()
                            .setTitle(requireContext().getString(R.string.track_saveDialog_title))
                            .setPositiveButton(requireContext().getString(R.string.ok))
                            .setNeutralButton(requireContext().getString(
                                R.string.track_saved_dialogue_button_track_details_option))
                            .setTags(listOf(oid))
                            .build().let { fragment ->
                                data.remove("intent_action")
                                // Removing the keys and clearing the cached OOI keeps a later pass
                                // over the same bundle, or a new observer, from showing the dialog
                                // again.
                                data.remove("ooi_id")
                                viewModel.clearDetailedOoi()
                                showDialog(fragment, "show_track_dialog")
                            }
                    }
                }
            }
        }
        return super.handleIntentData(data)
    }

    override fun onNavigate(action: NavigationAction) {
        // Every navigation action gets the current user field and a fresh set of transition views.
        action.onNavigate(this, user, getTransitionViews())
    }

    override fun onActionSelected(action: OoiAction, detailed: OoiDetailed) {
        action.performAction(this, detailed)
    }

    override fun onLogoutResult(logoutFragment: LogoutFragment, result: LogoutResult?) {
        // The fragment may no longer be usable when the logout completes, and fragment
        // transactions would then not be allowed.
        if (!FragmentUtils.isFragmentUsable(this)) {
            return
        }

        // Removing the news feed lets addNewsFeed, which adds a feed only when the container is
        // empty, build a new one for the next user.
        val pageFragment = childFragmentManager.findFragmentById(R.id.my_page_news_feed)
        if (pageFragment != null) {
            childFragmentManager.beginTransaction().remove(pageFragment).commitNow()
        }

        // commitNow removes the "logout_fragment" right away, which ends the guard at the top of
        // onStatusChanged before any further status callback.
        childFragmentManager.beginTransaction().remove(logoutFragment).commitNow()
    }

    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        if (!FragmentUtils.isFragmentUsable(this)) {
            return
        }

        // Dialogs are told apart by the tag they were shown with. Every handled dialog is
        // dismissed first, whichever button was pressed.
        when (fragment.tag) {
            "logout_dialog" -> {
                fragment.dismiss()
                if (DialogInterface.BUTTON_POSITIVE == button) {
                    hideSnackbar()
                    setLoading(true)
                    // The tag "logout_fragment" is the one onStatusChanged checks for. The loading
                    // state stays on until a later user emission calls setLoading(false).
                    childFragmentManager.beginTransaction()
                        .add(LogoutFragment.newInstance(), "logout_fragment").commitAllowingStateLoss()
                }
            }
            "memory_sync_dialog" -> {
                fragment.dismiss()
                if (DialogInterface.BUTTON_POSITIVE == button) {
                    // This is the deferred sync from triggerManualSync's low-storage path, started
                    // only when the user confirms.
                    RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER)
                }
            }
            "show_track_dialog" -> {
                fragment.dismiss()
                // The neutral button is the track-details option. The first tag is the track id
                // stored by handleIntentData.
                if (button == DialogInterface.BUTTON_NEUTRAL) {
                    fragment.tags?.let {
                        it.firstOrNull()?.let { ooi ->
                            moduleHost().showFragment(
                                OoiDetailsFragment.newInstanceForId(ooi, OoiType.TRACK), null)
                        }
                    }
                }
            }
            "memory_low_dialog" -> {
                fragment.dismiss()
                if (DialogInterface.BUTTON_POSITIVE == button) {
                    onNavigate(NavigationAction.OPEN_LOGIN)
                }
            }
            "memory_register_dialog" -> {
                fragment.dismiss()
                if (DialogInterface.BUTTON_POSITIVE == button) {
                    onNavigate(NavigationAction.OPEN_REGISTER)
                }
            }
        }
    }

    /**
     * A null or unlisted repository type falls back to the generic sync_running text.
     * CONTENT_REACH inserts its raw identifier instead of a resource string.
     */
    private fun syncMessageFor(repositoryType: Repository.Type?): String {
        return repositoryType?.let {
            when (it) {
                Repository.Type.TOURS -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.tours).build()
                Repository.Type.BASKETS -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.lists).build()
                Repository.Type.STARRED_BASKETS -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.starredLists).build()
                Repository.Type.USER_PROFILE -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.profile).build()
                Repository.Type.CONTENT_REACH -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValue(it.mIdentifier).build()
                Repository.Type.COMMENTS -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.comments).build()
                Repository.Type.OFFLINE -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.offline_content).build()
                Repository.Type.IMAGES -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.images).build()
                Repository.Type.CONDITIONS -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.currentConditions).build()
                Repository.Type.PURCHASES -> FormattedText.createFromResource(requireContext(),
                    R.string.syncing).setValueFromResource(R.string.community_purchases).build()
                else -> getString(R.string.sync_running)
            }
        } ?: getString(R.string.sync_running)
    }

    /**
     * The tap is handled against the child list fragment, not this one.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippet(fragment, snippet, null)
    }

    /**
     * Closing needs no handling here. Only open requests are acted on.
     */
    override fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment) {
    }

    override fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment) {
        when (fragment.tag) {
            "challenge_knowlegde_page_dialog" -> {
                moduleHost().showFragment(MyChallengesFragment.newInstance(), null)
            }
        }
    }

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        // This tag must match the one used in addMediaTeaser. Every other gallery opens its full
        // list.
        if (fragment.tag == "media_gallery_teaser") {
            onNavigate(NavigationAction.OPEN_IMAGES)
        } else {
            OoiNavigation.showRepositoryList(this, fragment)
        }
    }

    /**
     * "See all" on the user baskets gallery is handed to OoiNavigation with the gallery itself.
     */
    override fun onSeeAllClicked(fragment: UserBasketsGalleryFragment) {
        OoiNavigation.showRepositoryPair(this, fragment)
    }

    private fun addMediaTeaser() {
        if (!FragmentUtils.isFragmentUsable(this)) {
            return
        }

        val tag = "media_gallery_teaser"

        // The gallery is looked up by the same tag that onSeeAllClick compares against, so it is
        // built only once.
        if (childFragmentManager.findFragmentByTag(tag) == null) {
            // A three-item image preview with a header button that hides itself when there are no
            // images.
            val fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.media))
                .setAutoHideIfEmpty(true)
                .setHeaderShowButton(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMaxVisibleItems(3)
                        .setMode(0)
                        .setItemsClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setRepositorySource(ImagesRepositoryQuery.builder().build())
                )
                .build()

            childFragmentManager
                .beginTransaction()
                .replace(R.id.my_page_media_gallery_teaser, fragment, tag)
                .commitAllowingStateLoss()
        }
    }

    private fun addRecentlyViewed() {
        if (!FragmentUtils.isFragmentUsable(this)) {
            return
        }

        // This section is found by container id, not by tag, since it is committed without one.
        if (childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container) == null) {
            val fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.recentlyViewed))
                .setAutoHideIfEmpty(true)
                .setHeaderShowButton(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMaxVisibleItems(5)
                        .setItemBackgroundColor(R.color.oa_gray_background)
                        .setMode(0)
                        .setIdSource(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId())
                )
                .build()

            childFragmentManager
                .beginTransaction()
                .replace(R.id.my_page_recently_viewed_container, fragment)
                .commitAllowingStateLoss()
        }
    }

    private fun addNewsFeed(user: User?) {
        if (!FragmentUtils.isFragmentUsable(this)) {
            return
        }

        // The feed is built only for a present user whose feed container is still empty. After a
        // logout, onLogoutResult empties it.
        if (childFragmentManager.findFragmentById(R.id.my_page_news_feed) == null && user != null) {
            // When hide_following_feature is set, the feed shows this user's own activity.
            // Otherwise it shows the social feed.
            val feedSource = when {
                resources.getBoolean(R.bool.hide_following_feature) -> OoiFeed(user.id, OoiType.USER)
                else -> SocialFeed()
            }

            val feedFragment = FeedPreviewFragment.create(feedSource,
                titleResId = R.string.profile_feed_title)

            childFragmentManager.beginTransaction()
                .replace(R.id.my_page_news_feed, feedFragment)
                .commitAllowingStateLoss()
        }
    }

    private fun addListSections() {
        if (!FragmentUtils.isFragmentUsable(this)) {
            return
        }

        // Each of the three list sections is keyed by its own tag and built only when missing, so
        // the sections are independent of one another.
        if (childFragmentManager.findFragmentByTag("system_lists") == null) {
            val idSource = (
                listOf(BasketsRepository.BasketId.DEFAULT.getLocalId(),
                    BasketsRepository.BasketId.MY_MAP.getLocalId()))

            val systemLists = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.community_myCollections))
                .setAutoHideIfEmpty(true)
                .setHeaderShowButton(false)
                .setMaxVisibleCount(7)
                .setListBuilder(SnippetListFragment.newBuilder()
                    .setMaxVisibleItems(11)
                    .setItemBackgroundColor(R.color.oa_white)
                    .setMode(1)
                    .setNearbySource(null)
                    .setItemsClickable(true, false)
                    .setSwipeToRefresh(false)
                    .setCarouselItemSnappingEnabled(false)
                    .setIdListSource(idSource))
                .build()

            // commitNowAllowingStateLoss runs synchronously, so the tag checks on the next call
            // already see this fragment.
            childFragmentManager.beginTransaction()
                .add(R.id.my_page_system_lists_container, systemLists, "system_lists")
                .commitNowAllowingStateLoss()
        }

        if (childFragmentManager.findFragmentByTag("own_lists") == null) {
            // DONE and PLANNED form the fixed part of the own-lists gallery. The snippet builder
            // then adds up to 7 further baskets from the repository, excluding every built-in
            // local id.
            val idSource = (
                listOf(BasketsRepository.BasketId.DONE.getLocalId(),
                    BasketsRepository.BasketId.PLANNED.getLocalId()))

            val ownLists = UserBasketsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.community_lists))
                .setAutoHideIfEmpty(true)
                .setHeaderShowButton(true)
                .setMaxVisibleCount(7)
                .setListBuilder(SnippetListFragment.newBuilder()
                    .setMaxVisibleItems(11)
                    .setItemBackgroundColor(R.color.oa_white)
                    .setMode(1)
                    .setNearbySource(null)
                    .setItemsClickable(true, false)
                    .setSwipeToRefresh(false)
                    .setCarouselItemSnappingEnabled(false)
                    .setIdListSource(idSource))
                .setSnippetBuilder(
                    SnippetListFragment.newBuilder()
                        .setMaxVisibleItems(11)
                        .setItemBackgroundColor(R.color.oa_white)
                        .setMode(1)
                        .setNearbySource(null)
                        .setItemsClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setCarouselItemSnappingEnabled(false)
                        .setRepositorySource(BasketsRepositoryQuery.builder()
                            .excludeIds(BasketsRepository.BasketId.allLocalIds())
                            .build(), 7)
                )
                .build()

            childFragmentManager
                .beginTransaction()
                .add(R.id.my_page_own_lists_container, ownLists, "own_lists")
                .commitNowAllowingStateLoss()
        }

        // Starred baskets come from their own repository query with the same limit of 7 as the
        // other list sections.
        if (childFragmentManager.findFragmentByTag("starred_lists") == null) {
            val starredLists = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.starredLists))
                .setHeaderShowButton(true)
                .setMaxVisibleCount(7)
                .setAutoHideIfEmpty(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMaxVisibleItems(11)
                        .setItemBackgroundColor(R.color.oa_white)
                        .setMode(1)
                        .setItemsClickable(true, false)
                        .setNearbySource(null)
                        .setSwipeToRefresh(false)
                        .setCarouselItemSnappingEnabled(false)
                        .setRepositorySource(StarredBasketsRepositoryQuery.builder().build(), 7)
                )
                .build()

            childFragmentManager
                .beginTransaction()
                .add(R.id.my_page_starred_lists_container, starredLists, "starred_lists")
                .commitNowAllowingStateLoss()
        }
    }

    /**
     * One snackbar is reused: when one exists, only its text and weight change. If none exists and
     * the view is gone, the result is null, and callers then skip their action setup through ?.
     */
    private fun showSnackbar(text: String, bold: Boolean): Snackbar? {
        val current = snackbar
        if (current == null) {
            view?.let {
                snackbar = ViewHelpers.makeProgressSnackbar(requireContext(), it, text, bold, DimensionUtils.bottomBarHeight(requireContext()))
            }
        } else {
            ViewHelpers.updateProgressSnackbar(current, text, bold)
        }

        return snackbar
    }

    /**
     * Clearing the field makes the next showSnackbar build a new bar rather than update a
     * dismissed one.
     */
    private fun hideSnackbar() {
        snackbar?.dismiss()
        snackbar = null
    }

    /**
     * Three navigation actions map to section view ids. Any other action maps to the sentinel 0,
     * which is only logged.
     */
    fun scrollToSection(destinationAction: NavigationAction) {
        val scrollToViewId = when (destinationAction) {
            NavigationAction.SCROLL_TO_CONTRIBUTIONS -> R.id.my_page_lower_additional_buttons_view
            NavigationAction.SCROLL_TO_BASKETS -> R.id.my_page_own_lists_container
            NavigationAction.SCROLL_TO_MEDIA -> R.id.my_page_media_gallery_teaser
            else -> 0
        }

        if (scrollToViewId == 0) {
            Logger2.log(
                MyPageFragment::class.java.name,
                "Action is not implemented yet or action is not a scroll action!"
            )
            return
        }

        // The scroll stops DimensionUtils.dpToPx of 20 short of the target's top. If that returns
        // 40, a section at top 800 scrolls to 760. A missing view or binding means no scroll.
        binding?.findView<View>(scrollToViewId)?.let { target ->
            val offset = DimensionUtils.dpToPx(requireContext(), 20f)
            loggedInLayout?.smoothScrollTo(0, target.top - offset)
        }
    }
}
