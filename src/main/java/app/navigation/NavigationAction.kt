/*
 * Maps every action offered on the My Page screen to what happens when it is picked: pushing a new
 * fragment through the host, showing a knowledge page or dialog, opening login, or scrolling the
 * page itself. Most own-content lists are built the same way. A SnippetListFragment builder gets
 * an empty-state view, action menus and a repository query that first goes through
 * RepositoryFilterStore.applyStoredFilter. Several branches read persisted flags from
 * DialogSettings or ChallengePreferences so that an intro page appears once before the real
 * screen. openPlans sits in the companion so callers with only a host and a Context can open the
 * plans list too.
 */
package app.navigation

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.core.util.Pair
import app.challenges.ChallengesCompletedListFragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.BasketEditFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.MyChallengesFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.SocialFollowingFragment
import com.zendelix.showcase.modules.SocialGroupsFragment
import com.zendelix.showcase.modules.UserProfileFragment
import com.zendelix.showcase.modules.WebViewModuleFragment
import com.zendelix.showcase.settings.ChallengePreferences
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.settings.MembershipFragment
import com.zendelix.showcase.settings.SettingsFragment
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.pages.EmptyStateBuilder
import foryou.ForYouFragment
import app.action.KnowledgePageFragment
import app.consent.ListsModuleFragment
import app.consent.TeamActivitiesListFragment
import app.livedata.OfflineMapsLiveData
import app.menu.MenuType
import app.menu.OoiNavigation
import app.membership.MembershipGuards
import app.purchase.PurchaseManager
import app.ui.decoration.SnippetListFragment
import app.ui.usergroup.UserGroupChangeFragment

/**
 * Actions a MyPageFragment can trigger; the OPEN_ constants lead to other screens, and the
 * SCROLL_TO_ constants are handed back to the same fragment.
 */
enum class NavigationAction {
    CREATE_BASKET,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_DOWNLOADS,
    OPEN_FACILITY_LOCATIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_FOLLOWERS,
    OPEN_FOLLOWING,
    OPEN_FOR_YOU,
    OPEN_IMAGES,
    OPEN_LOGIN,
    OPEN_MEMBERSHIP_PAGE,
    OPEN_ACCOUNT_OPTIONS_PAGE,
    OPEN_POIS,
    OPEN_PLANS,
    OPEN_PRO_LANDING,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_PRO_BENEFITS,
    OPEN_REGISTER,
    OPEN_ROUTES,
    OPEN_TOUR_PLANNER,
    OPEN_TRACKS,
    OPEN_USER_GROUPS,
    OPEN_CHALLENGES,
    OPEN_SOCIAL_GROUPS,
    OPEN_COMPLETED_CHALLENGES,
    OPEN_TEAM_ACTIVITIES,

    SCROLL_TO_BASKETS,
    SCROLL_TO_MEDIA,
    SCROLL_TO_GROUPS,
    SCROLL_TO_CONTRIBUTIONS,
    SHOW_NAVIGATION_KNOWLEDGE_PAGES;

    /**
     * Runs the branch for this constant against the given fragment. A null user is allowed:
     * branches that need it either skip navigation or pass a null-derived value on. sharedElements
     * is forwarded to startWithTransitions by most branches, but the challenges, social groups,
     * team activities and For You branches pass null.
     */
    fun onNavigate(fragment: MyPageFragment, user: User?, sharedElements: List<Pair<View, String>>?) {

        // Built once per call, even for branches that never use it, so every own-content list
        // below starts with the filter already stored for it.
        val repositoryStore = RepositoryFilterStore.from(fragment.requireContext())

        when (this) {
            /**
             * BASKETS
             */
            CREATE_BASKET -> {
                // Only an explicit true counts; a null user, null membership or non-pro member
                // gets the create-list knowledge page instead of the editor.
                if (user?.membership?.isProUser == true) {
                    fragment.host.startWithTransitions(
                        BasketEditFragment.newInstance(),
                        sharedElements
                    )
                } else {
                    OoiNavigation.showKnowledgePage(
                        fragment,
                        KnowledgePageFragment.Config(OoiNavigation.HelpPage.CREATE_LIST)
                    )
                }
            }
            OPEN_BASKETS -> {
                // Opens the collections list sourced from recently viewed items, titled with the
                // community collections string.
                fragment.host.startWithTransitions(
                    ListsModuleFragment.newBuilder().setRecentlyViewedSource(true)
                        .setTitleId(R.string.community_myCollections).build(),
                    sharedElements
                )
            }
            /**
             * COMMENTS
             */
            OPEN_COMMENTS -> {
                // Unlike the other own-content lists, comments use setRepositoryQuery rather than
                // setRepositorySource, so OWN_CONTENT_CUSTOM_PAGE_SIZE is not applied here.
                fragment.host.startWithTransitions(
                    MapListModuleFragment.getComments(
                        fragment.getString(R.string.comments),
                        true,
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.comments_empty)
                                .title(fragment.getString(R.string.notice_no_comments)).build()
                        ).setRepositoryQuery(
                            repositoryStore.applyStoredFilter(CommentsRepositoryQuery.builder().build())
                        )
                    ),
                    sharedElements
                )
            }
            /**
             * CONDITIONS
             */
            OPEN_CONDITIONS -> {
                // Conditions list with a create menu in the toolbar and delete and bookmark menus
                // on each entry, filtered by the stored conditions filter.
                fragment.host.startWithTransitions(
                    MapSearchFragment.newInstance(
                        fragment.getString(R.string.currentConditions),
                        true,
                        R.menu.create_condition_menu,
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.conditions_empty)
                                .title(fragment.getString(R.string.conditions_no_content)).build()
                        ).setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu).setRepositorySource(
                            repositoryStore.applyStoredFilter(ConditionsRepositoryQuery.builder().build()),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                    ),
                    sharedElements
                )
            }
            OPEN_DOWNLOADS -> {
                // Everything below runs inside the callback, so whether the downloads screen opens
                // is decided only when MembershipGuards delivers the offline-access value.
                MembershipGuards.observeOfflineAccess(fragment) { offlineAccess ->
                    val offlineDownloadsGranted = offlineAccess ||
                            (fragment.resources.getBoolean(R.bool.destination_app__enabled) && fragment.resources.getBoolean(
                                R.bool.offline__enabled
                            ))

                    // Access also counts as granted when both the destination-app and offline
                    // resource flags are on. Example: offlineAccess false, destination true,
                    // offline false means not granted. With no offline maps counted (0) the user
                    // is blocked, but with one or more saved maps the downloads screen still
                    // opens.
                    if (!offlineDownloadsGranted && OfflineMapsLiveData.countOffline(fragment.requireContext(), false) <= 0) {
                        // When pro upgrades are disabled, a blocked user sees nothing at all,
                        // neither the knowledge page nor the screen.
                        if (PurchaseManager.isProUpgradeEnabled(fragment.requireContext())) {
                            OoiNavigation.showKnowledgePage(
                                fragment,
                                KnowledgePageFragment.Config(OoiNavigation.HelpPage.SAVE_OFFLINE)
                            )
                        }
                        // Leaves only the lambda, not onNavigate; the screen below is skipped for
                        // this delivery.
                        return@observeOfflineAccess
                    }

                    // The downloads screen is the settings fragment opened at the app-storage
                    // preference key, titled with the downloads string.
                    fragment.host.startWithTransitions(
                        SettingsFragment.newInstance(
                            fragment.getString(R.string.preference_key_app_storage_screen), fragment.getString(R.string.my_downloads)
                        ),
                        sharedElements
                    )
                }
            }
            OPEN_FACILITY_LOCATIONS -> {
                // Facilities list with its own create menu and only a delete menu per entry.
                fragment.host.startWithTransitions(
                    MapListModuleFragment.getFacilities(
                        fragment.getString(R.string.my_facility),
                        true,
                        R.menu.create_facility_menu,
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.facilities_empty)
                                .title(fragment.getString(R.string.facility_no_content)).build()
                        ).setActionMenus(
                            R.menu.delete_menu
                        ).setRepositorySource(
                            repositoryStore.applyStoredFilter(FacilitiesRepositoryQuery.builder().build()),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                    ),
                    sharedElements
                )
            }
            OPEN_IMAGES -> {
                // Images list with ads disabled and delete and download menus per entry.
                fragment.host.startWithTransitions(
                    MapSearchFragment.newInstance(
                        fragment.getString(R.string.community_myImages),
                        true,
                        R.menu.create_image_menu,
                        SnippetListFragment.newBuilder().setMode(4).setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.images_empty)
                                .title(fragment.getString(R.string.notice_noImages)).build()
                        ).setActionMenus(R.menu.delete_menu, R.menu.download_menu).setEnableAds(false).setRepositorySource(
                            repositoryStore.applyStoredFilter(ImagesRepositoryQuery.builder().build()),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                    ),
                    sharedElements
                )
            }
            // Register and login share one path; both end in the same showLogin call, and nothing
            // here tells them apart.
            OPEN_REGISTER, OPEN_LOGIN -> {
                val dialogSettings = DialogSettings(fragment.requireContext())
                val lowStorage = MemoryHelper.isLowStorage(fragment.requireContext())
                // The low-memory warning is suppressed before it is shown, so the next tap while
                // storage is still low goes straight to login instead of warning again.
                if (lowStorage && dialogSettings.isDialogEnabled("memory_low_dialog")) {
                    //Show alert dialog on memory low
                    dialogSettings.suppressDialog("memory_low_dialog")
                    // Analytics launch tracking is called only on the warning path, not on the
                    // login path.
                    AnalyticsFacade.trackLaunch()
                    fragment.showDialog(
                        AlertDialogFragment.builder().setMessage(fragment.getString(R.string.android_insufficient_space))
                            .setCancelable(true).setCancelableOnTouchOutside(true)
                            .setPositiveButton(fragment.getString(R.string.insufficient_space_confirm)).create(),
                        "memory_low_dialog"
                    )
                } else {
                    // Re-enabling the warning only once storage is no longer low lets it appear
                    // again the next time storage runs low. Trace: first tap low shows the dialog;
                    // second tap low finds it suppressed and opens login; a later tap with enough
                    // space unsuppresses it and opens login.
                    if (!lowStorage) {
                        dialogSettings.unsuppressDialog("memory_low_dialog")
                    }
                    // Login is shown with false and the COMMUNITY menu type for both register and
                    // login.
                    OoiNavigation.showLogin(fragment, false, MenuType.COMMUNITY)
                }
            }
            OPEN_MEMBERSHIP_PAGE -> {
                fragment.host.startWithTransitions(
                    MembershipFragment.newInstance(),
                    sharedElements
                )
            }
            // Account options reuse SettingsFragment, opened at the app-options preference key.
            OPEN_ACCOUNT_OPTIONS_PAGE -> {
                fragment.host.startWithTransitions(
                    SettingsFragment.newInstance(fragment.getString(R.string.preference_key_app_options), fragment.getString(R.string.options)),
                    sharedElements
                )
            }
            /**
             * POIS
             */
            OPEN_POIS -> {
                // POI list with a create menu plus delete and bookmark menus per entry.
                fragment.host.startWithTransitions(
                    MapSearchFragment.newInstance(
                        fragment.getString(R.string.community_myPois),
                        true,
                        R.menu.create_poi_menu,
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.pois_empty)
                                .title(fragment.getString(R.string.notice_noPois)).build()
                        ).setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu).setRepositorySource(
                            repositoryStore.applyStoredFilter(PoisRepositoryQuery.builder().build()),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                    ),
                    sharedElements
                )
            }
            /**
             * PLANS
             */
            OPEN_PLANS -> {

                // Flag that keeps the plans intro page to the first open only.
                val preferences = DialogSettings(fragment.requireContext())
                if (preferences.isDialogEnabled("plans_first_open_dialog")) {
                    // The intro page carries an OPEN_PLANS button action, so the list can be
                    // reached from the page itself.
                    OoiNavigation.showKnowledgePage(
                        fragment,
                        KnowledgePageFragment.Config(OoiNavigation.HelpPage.PLANS, KnowledgePageFragment.ButtonAction.OPEN_PLANS)
                    )
                    // Suppressed right after the page is shown, so the next OPEN_PLANS goes to the
                    // list.
                    preferences.suppressDialog("plans_first_open_dialog")
                    // Returns from onNavigate, not just the branch, so the plans list is not
                    // opened behind the intro page this time.
                    return
                }

                // Shares the plans-list construction with callers that have no fragment, passing
                // the fragment's host and context.
                openPlans(fragment.host, fragment.requireContext(), sharedElements)
            }
            /**
             * PURCHASES
             */
            OPEN_PURCHASES -> {
                // This overload takes no menu resource, and no action menus are set, so purchases
                // have neither a create button nor per-entry menus.
                fragment.host.startWithTransitions(
                    MapSearchFragment.newInstance(
                        fragment.getString(R.string.community_purchases),
                        true,
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.tours_empty)
                                .title(fragment.getString(R.string.list_empty_title))
                                .description(fragment.getString(R.string.clipboard_no_content)).build()
                        ).setRepositorySource(
                            repositoryStore.applyStoredFilter(PurchasesRepositoryQuery.builder().build()),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                    ),
                    sharedElements
                )
            }
            OPEN_PRO_BENEFITS -> {
                val oax = OAX(fragment.requireContext())
                // The base portal URL for the pro-benefits page comes from the project module.
                var url = oax.projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO_BENEFITS)
                val token = oax.communityX().user().activeSession?.token
                // With no active session the portal URL is used unchanged.
                if (token != null) {
                    // Uri.Builder appends the token as an encoded query parameter, keeping any
                    // parameters the portal URL already carries.
                    url = Uri.parse(url).buildUpon().appendQueryParameter("token", token).build().toString()
                }
                // The page opens in an in-app web view with the pro-benefits title.
                fragment.host.startWithTransitions(
                    WebViewModuleFragment.createInstance(
                        url,
                        fragment.getString(R.string.pro_benefits)
                    ),
                    sharedElements
                )
            }
            OPEN_PRO_LANDING -> {
                // The pro landing is the default help page, not a screen pushed with transitions.
                OoiNavigation.showDefaultHelp(fragment)
            }
            /**
             * PROFILE
             */
            OPEN_PROFILE -> {
                // Without a user this branch does nothing and gives no feedback.
                if (user != null) {
                    fragment.host.startWithTransitions(
                        UserProfileFragment.createForUser(fragment.requireContext(), user),
                        sharedElements
                    )
                }
            }
            /**
             * ROUTES
             */
            OPEN_ROUTES -> {

                // A null services object counts as debug off.
                val showRouteJsonDebugButton = OAApplication.getServices(fragment.requireContext())?.isDebugEnabled ?: false

                // The debug menu wins over the route-planner menu. Example: debug off and route
                // planner enabled gives create_route_menu; both off gives 0.
                val actionButtonResId = when {
                    showRouteJsonDebugButton -> R.menu.create_route_menu_debug
                    fragment.resources.getBoolean(R.bool.route_planner__enabled) -> R.menu.create_route_menu
                    else -> 0
                }
                // Excluding the PLAN label keeps plans out of this list; openPlans lists exactly
                // the tours that have that label, so the two lists split tours between them.
                fragment.host.startWithTransitions(
                    MapSearchFragment.newInstance(
                        fragment.getString(R.string.community_myTours),
                        true,
                        actionButtonResId,
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.tours_empty)
                                .title(fragment.getString(R.string.tours_no_content)).build()
                        ).setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu).setRepositorySource(
                            repositoryStore.applyStoredFilter(
                                ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build()
                            ),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                    ),
                    sharedElements
                )
            }
            OPEN_TRACKS -> {

                // A null services object counts as debug off.
                val showTrackJsonDebugButton = OAApplication.getServices(fragment.requireContext())?.isDebugEnabled ?: false

                // Same precedence as routes: debug menu first, then the track-recorder menu when
                // that feature flag is on, else 0.
                val actionButtonResId = when {
                    showTrackJsonDebugButton -> R.menu.create_track_menu_debug
                    fragment.resources.getBoolean(R.bool.track_recorder__enabled) -> R.menu.create_track_menu
                    else -> 0
                }
                // Tracks list with the tracks empty title, filtered by the stored tracks filter.
                fragment.host.startWithTransitions(
                    MapSearchFragment.newInstance(
                        fragment.getString(R.string.community_myTracks),
                        true,
                        actionButtonResId,
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateBuilder.builder()
                                .image(R.drawable.tours_empty)
                                .title(fragment.getString(R.string.myTracks_empty_title)).build()
                        ).setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu).setRepositorySource(
                            repositoryStore.applyStoredFilter(TracksRepositoryQuery.builder().build()),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                    ),
                    sharedElements
                )
            }

            /**
             * Favorite items
             */
            OPEN_FAVORITE_REGIONS -> {
                // The list is driven by the user's region ids rather than a repository query. With
                // a null user, asIdList receives null.
                fragment.host.startWithTransitions(
                    MapListModuleFragment.getRegions(
                        fragment.getString(R.string.regions),
                        SnippetListFragment.newBuilder().setIdList(CollectionUtils.asIdList(user?.regions))
                    ),
                    sharedElements
                )
            }
            // Pushes the user-group change screen with the shared elements.
            OPEN_USER_GROUPS -> fragment.host.startWithTransitions(UserGroupChangeFragment.newInstance(), sharedElements)

            /**
             * Open tour planner
             */
            OPEN_TOUR_PLANNER -> {
                // Hands off to OoiNavigation to open the route planner from this fragment.
                OoiNavigation.showRoutePlannerFromFragment(fragment)
            }

            /**
             * Challenges
             */
            OPEN_CHALLENGES -> {
                // Onboarding state decides whether this tap shows the intro page or the challenges
                // list.
                val preferences = ChallengePreferences(fragment.requireContext())
                if (!preferences.isOnboardingShown()) {
                    // The tag passed here is attached to the knowledge page dialog.
                    OoiNavigation.showKnowledgePageWithTag(
                        fragment,
                        KnowledgePageFragment.Config(OoiNavigation.HelpPage.CHALLENGES, KnowledgePageFragment.ButtonAction.OPEN_LIST),
                        "challenge_knowlegde_page_dialog"
                    )
                    // Marked right after showing, so only the first tap shows the intro page and
                    // every later tap opens the list.
                    preferences.setOnboardingShown(true)
                } else {
                    // Transitions are started with null shared elements even though some were
                    // passed in.
                    fragment.host.startWithTransitions(MyChallengesFragment.newInstance(), null)
                }
            }

            // Opens social groups with null shared elements.
            OPEN_SOCIAL_GROUPS -> fragment.host.startWithTransitions(SocialGroupsFragment.newInstance(), null)

            // The completed-challenges list receives user?.id, which is null when no user is
            // given.
            OPEN_COMPLETED_CHALLENGES -> fragment.host.startWithTransitions(
                ChallengesCompletedListFragment.newInstance(
                    user?.id
                ),
                null
            )

            // Opens team activities with null shared elements.
            OPEN_TEAM_ACTIVITIES -> fragment.host.startWithTransitions(
                TeamActivitiesListFragment.newInstance(),
                null
            )

            /**
             * Scroll to MyPage section
             */
            SCROLL_TO_BASKETS, SCROLL_TO_CONTRIBUTIONS, SCROLL_TO_GROUPS, SCROLL_TO_MEDIA -> {
                // The constant itself is passed back so the fragment can pick which section to
                // scroll to.
                fragment.scrollToSection(this)
            }
            SHOW_NAVIGATION_KNOWLEDGE_PAGES -> {
                // Shows the navigation tutorial knowledge page via OoiNavigation.
                OoiNavigation.showKnowledgePage(
                    fragment,
                    KnowledgePageFragment.Config(OoiNavigation.HelpPage.NAVIGATION_TUTORIAL_PAGE_3)
                )
            }
            OPEN_FOLLOWERS -> {
                // Returns from onNavigate when there is no user, so followers cannot open without
                // one.
                user ?: return
                // Followers and following use the same fragment class, told apart only by the
                // string passed with the user.
                fragment.host.startWithTransitions(
                    SocialFollowingFragment.newInstance(user, "followers_fragment"),
                    sharedElements
                )
            }
            OPEN_FOLLOWING -> {
                // Same early return as followers.
                user ?: return
                fragment.host.startWithTransitions(
                    SocialFollowingFragment.newInstance(user, "following_fragment"),
                    sharedElements
                )
            }
            OPEN_FOR_YOU -> {
                // Opens the For You screen with null shared elements.
                fragment.host.startWithTransitions(
                    ForYouFragment.newInstance(),
                    null
                )
            }
        }
    }

    /**
     * OWN_CONTENT_CUSTOM_PAGE_SIZE (2500) is the second argument of every setRepositorySource call
     * in this file, in both onNavigate and openPlans.
     */
    companion object {
        /**
         * Page size for the own-content lists.
         */
        private const val OWN_CONTENT_CUSTOM_PAGE_SIZE = 2500

        /**
         * Builds and pushes the plans list using only a host and a Context; sharedElements
         * defaults to null for callers without transitions.
         */
        fun openPlans(
            navigationDelegate: BaseFragment.HostActivityApi,
            context: Context,
            sharedElements: List<Pair<View, String>>? = null
        ) {
            val repositoryStore = RepositoryFilterStore.from(context)
            // A null services object counts as debug off.
            val isDebugEnabled = OAApplication.getServices(context)?.isDebugEnabled ?: false
            // Debug plan menu first, then the normal plan menu when the route planner is enabled,
            // else 0.
            val actionButtonResId = when {
                isDebugEnabled -> R.menu.create_plan_menu_debug
                context.resources.getBoolean(R.bool.route_planner__enabled) -> R.menu.create_plan_menu
                else -> 0
            }
            val title = context.getString(R.string.community_myPlans)
            // The plans list uses the plans empty title and delete and bookmark menus per entry.
            val fragment = MapSearchFragment.newInstance(
                title,
                true,
                actionButtonResId,
                SnippetListFragment.newBuilder()
                    .setEmptyViewConfiguration(
                        EmptyStateBuilder.builder()
                            .image(R.drawable.tours_empty)
                            .title(context.getString(R.string.myPlans_empty_title)).build()
                    ).setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                    .setRepositorySource(
                        repositoryStore.applyStoredFilter(
                            ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build()
                        ),
                        OWN_CONTENT_CUSTOM_PAGE_SIZE
                    )
            )
            // Pushed through the given host, not through a fragment, which is what lets it be
            // called from outside My Page.
            navigationDelegate.startWithTransitions(fragment, sharedElements)
        }
    }
}
