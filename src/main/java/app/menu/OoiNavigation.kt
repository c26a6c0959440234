/*
 * Routes user actions on content objects to the screen or dialog that should show them. These
 * actions cover snippets, detailed items, categories and menu items. Each entry point checks what
 * it needs first: the object's OoiType and runtime class, a boolean resource flag, or the
 * fragment's lifecycle state. It then either builds a fragment and passes it to the calling
 * fragment's hostApi.startWithTransitions, or builds a dialog and shows it through the host's own
 * showDialog variant. openSnippet is the central dispatcher: branches that fully handle a snippet
 * return early, and everything else falls through to the generic details page at its end. Many
 * short wrappers exist because Java callers only see Kotlin default arguments where @JvmOverloads
 * is used.
 */
package app.menu

import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.ContentReachRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.ShareOoiStoriesDialog
import com.zendelix.showcase.ShareProgressDialog
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.modules.AvalancheReportModuleFragment
import com.zendelix.showcase.modules.BasketEditFragment
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.ConditionEditFragment
import com.zendelix.showcase.modules.EditTrackModuleFragment
import com.zendelix.showcase.modules.FacilityEditFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.PoiEditFragment
import com.zendelix.showcase.modules.SocialGroupEditFragment
import com.zendelix.showcase.modules.TaskEditFragment
import com.zendelix.showcase.modules.TokenUrlFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.modules.UserProfileFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.settings.LoadingPreferenceFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import de.geomobile.tourinfo.R
import app.consent.CategoryListFragment
import app.pages.ListPageFactory
import app.consent.ListsModuleFragment
import app.consent.OfflineMapDetailsFragment
import app.action.CommentAnswersFragment
import app.action.CoordinatesFragment
import app.action.KnowledgePageFragment
import app.action.KnowledgePageSliderDialogFragment
import app.extensions.formatAddress
import app.extensions.hasReportContent
import app.extensions.isFragmentUsable
import app.extensions.isTrackSyncAllowed
import app.extensions.observeOnce
import app.extensions.toCoordinateItems
import app.extensions.toRelatedOoi
import app.dialog2.AlertDialogFragment
import app.dialog2.BaseDialogFragment
import app.edit.AddImageDialog
import app.pages.EmptyStateBuilder
import app.image.ImageFullscreenFragment
import app.login.ForceLoginDialog
import app.logging.Logger2
import app.ooi.source.OfflineMapsOoiDataSource
import app.ooi.source.OoiDataSource
import app.ooi.source.RepositoryQueryLoader
import app.paywall.PaywallCarouselDialogFragment
import app.cymevan.EditPrivateZoneFragment
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.ui.decoration.UserBasketsGalleryFragment
import app.util.DimensionUtils
import app.viewmodel.UserProfileViewModel

/**
 * Holds no fields. Every function works only from its arguments and from objects it creates or
 * looks up during the call, so the helpers can be called in any order and from any screen that has
 * a host.
 */
object OoiNavigation {

    // Shows the answers or comments of a comment
    @JvmStatic
    fun showCommentAnswers(
            contextFragment: BaseFragment,
            item: OoiDetailed,
            isNaviBack: Boolean) {
        // Only COMMENT items can have answers. Any other type is logged and ignored, and no screen
        // is started.
        if (item.type != OoiType.COMMENT) {
            Logger2.log(OoiNavigation::class.java.name, "Answers can only be shown for object with type COMMENT")
            return
        }
        // The screen title depends on the label. A Comment labelled QUESTION lists its replies as
        // answers. Any other comment, including a COMMENT-typed item that is not a Comment
        // instance, gets the comments title.
        val title = if (item is Comment && item.hasLabel(Label.QUESTION)) {
            contextFragment.getString(R.string.answers)
        } else {
            contextFragment.getString(R.string.comments)
        }

        // isNaviBack is passed unchanged to the answers screen, together with the parent id. No
        // shared-element views are used for this transition.
        contextFragment.hostApi.startWithTransitions(CommentAnswersFragment.newInstance(title, item.id, isNaviBack), null)
    }

    // Creates a map search fragment with the filter applied
    @JvmStatic
    fun createMapFragment(
            mapInteraction: MapBoxFragment.MapInteraction?,
            filterQuery: FilterQueryX,
            navigationItems: Array<MapListModuleFragment.NavigationItem>? = null): MapSearchFragment {

        // isOoiFilter decides two things: the default tabs below, and whether the visible map area
        // may be added to the filter further down.
        val isOoiFilter = MapSearchFragment.isOoiFilter(filterQuery)
        // Caller-supplied tabs take priority, and a null or empty array falls back to defaults.
        // Example: an object filter with no tabs yields [MAP, LIST], while a non-object filter
        // with no tabs yields only [LIST].
        val navigationItemMode = if (navigationItems.isNullOrEmpty()) {
            if (isOoiFilter) {
                arrayOf(MapListModuleFragment.NavigationItem.MAP,
                        MapListModuleFragment.NavigationItem.LIST)
            } else {
                arrayOf(MapListModuleFragment.NavigationItem.LIST)
            }
        } else {
            navigationItems
        }

        // Only the first requested search type is checked. A filter without types gives null here,
        // and null passes both the REGION and the GUIDE comparisons.
        val firstSearchType = filterQuery.types?.firstOrNull()

        // Restrict map searches without a bounding box to the visible map area (not for regions and guides)
        val finalFilter = if (isOoiFilter && firstSearchType != SearchType.REGION && firstSearchType != SearchType.GUIDE &&
                navigationItemMode.contains(MapListModuleFragment.NavigationItem.MAP) &&
                filterQuery.boundingBox == null && mapInteraction != null) {
            // The filter is rebuilt with the visible box only when all conditions hold. Example: a
            // tour filter, a MAP tab, no box yet and a non-null map interaction. A REGION or GUIDE
            // filter, an existing box, a list-only mode or a missing map interaction all keep the
            // filter as it came in.
            filterQuery.newBuilder().boundingBox(mapInteraction.visibleBoundingBox).build()
        } else {
            filterQuery
        }

        // The snippet list is fed by the final filter, not the one passed in, so any bounding box
        // added above applies to the results.
        return MapSearchFragment.newInstance(
                null,
                navigationItemMode,
                SnippetListFragment.newBuilder().setFilterSource(finalFilter))
    }

    /**
     * Two-argument form for Java callers. It always passes null tabs, so the tabs are derived from
     * the filter as in createMapFragment.
     */
    @JvmStatic
    fun createMapFragmentDefault(
            mapInteraction: MapBoxFragment.MapInteraction?,
            filterQuery: FilterQueryX): MapSearchFragment {
        return createMapFragment(mapInteraction, filterQuery)
    }

    // Opens the editor for an answer to a comment
    @JvmStatic
    fun createCommentAnswer(contextFragment: BaseFragment, item: OoiDetailed) {
        // Uses the same guard as showCommentAnswers: answers are only created under COMMENT items,
        // and anything else is logged and dropped.
        if (item.type != OoiType.COMMENT) {
            Logger2.log(OoiNavigation::class.java.name, "Answers can only be created for object with type COMMENT")
            return
        }
        // The answer inherits its parent's label. QUESTION is checked before POST, so a comment
        // with both yields QUESTION. A comment with neither label, a null label list, or a
        // non-Comment item yields null.
        var label: Label? = null
        if (item is Comment) {
            val labels = item.labels
            if (labels != null) {
                if (labels.contains(Label.QUESTION)) {
                    label = Label.QUESTION
                } else if (labels.contains(Label.POST)) {
                    label = Label.POST
                }
            }
        }
        // The parent is passed as a related object, together with its label and its long text.
        // When the item has no texts, null text is passed. The first argument of create is null in
        // this path.
        contextFragment.hostApi.startWithTransitions(
                CommentEditFragment.create(null, CommentEditFragment.ContributionType.ANSWER,
                        item.toRelatedOoi(), relatedCommentLabel = label, relatedCommentText = item.texts?.long),
                null)
    }

    // Shows the user profile of an author
    @JvmStatic
    fun showAuthor(contextFragment: BaseFragment, author: Author) {
        // An author without an id opens nothing and logs nothing.
        if (author.id == null) {
            return
        }
        contextFragment.hostApi.startWithTransitions(
                UserProfileFragment.createForAuthor(author),
                null)
    }

    // Shows the share dialog of a snippet, with its images for tours and tracks
    @JvmStatic
    fun showOoiImages(
            fragment: BaseFragment,
            ooiSnippet: OoiSnippet,
            images: List<Image>) {
        // CHALLENGE snippets are additionally reported as a collection-add analytics event, using
        // their id and title, before the dialog opens.
        if (ooiSnippet.type == OoiType.CHALLENGE) {
            AnalyticsFacade.trackCollectionAdd(ooiSnippet.id, ooiSnippet.title)
        }
        // Tours and tracks get the stories dialog, which receives the snippet and the passed
        // images. Every other type, challenges included, gets the progress dialog with only id and
        // title. Each dialog is shown under its own class name as tag.
        if (ooiSnippet.type == OoiType.TOUR || ooiSnippet.type == OoiType.TRACK) {
            fragment.showDialog(ShareOoiStoriesDialog.newInstance(ooiSnippet, images), ShareOoiStoriesDialog::class.java.name)
        } else {
            fragment.showDialog(ShareProgressDialog.newInstance(ooiSnippet.id, ooiSnippet.title), ShareProgressDialog::class.java.name)
        }
    }

    // Opens the subcategories of a category or the search results for its type
    @JvmStatic
    fun showCategory(moduleFragment: MapModuleFragment, categoryItem: CategoryTree) {
        // Nothing is started while the fragment is not resumed or after its state has been saved,
        // so a category tap during a pause or rotation is dropped.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }
        // A category with children drills down to a sub-list. A leaf category opens search results
        // for its object type, filtered by the category id.
        val hasCategories = categoryItem.categories.isNotEmpty()
        if (hasCategories) {
            moduleFragment.hostApi.startWithTransitions(CategoryListFragment.newInstance(
                    categoryItem.title, categoryItem), null)
        } else {
            // If a leaf has no object type, or SearchType.from returns null for it, the tap does
            // nothing.
            val type = if (categoryItem.ooiType != null) SearchType.from(categoryItem.ooiType) else null
            if (type != null) {
                showSearchResults(moduleFragment, type, categoryItem.id)
            }
        }
    }

    // Opens the UGC report page of an OOI
    @JvmStatic
    fun showUgcReport(contextFragment: BaseFragment, ooiId: String) {
        // isFragmentUsable is checked before requireContext, which throws when the fragment is not
        // attached to a context.
        if (!contextFragment.isFragmentUsable) {
            return
        }
        // The report URL is built in each call from the project settings for this object id. It
        // opens in TokenUrlFragment with a title taken from resources.
        val url = OAX(contextFragment.requireContext()).projectX().ugcReportUrl(ooiId)
        contextFragment.hostApi.startWithTransitions(
                TokenUrlFragment.create(url, contextFragment.getString(R.string.ugcReport_report_title)),
                null)
    }

    // Opens a comment or task for editing
    @JvmStatic
    fun showCommentOrTask(contextFragment: BaseFragment, item: OoiDetailed) {
        // Both the type and the runtime class must match. The two checks are independent, so an
        // item matching neither pair opens nothing.
        if (item.type == OoiType.COMMENT && item is Comment) {
            contextFragment.hostApi.startWithTransitions(CommentEditFragment.newInstanceFor(item), null)
        }
        if (item.type == OoiType.TASK && item is Task) {
            contextFragment.hostApi.startWithTransitions(TaskEditFragment.fromSnippet(item), null)
        }
    }

    // Opens an image gallery for one specific item and the index of the clicked image
    @JvmStatic
    fun showImageGallery(
            contextFragment: BaseFragment,
            item: OoiDetailed,
            imageIndex: Int,
            transitionViews: List<androidx.core.util.Pair<View, String>>?
    ) {
        if (imageIndex < 0 || imageIndex >= item.images.size) {
            Logger2.log(OoiNavigation::class.java.name, "Received invalid image index")
        }
        val fragment: MapModuleFragment
        // Large galleries switch to a list page when a later image is tapped. Example: with 5
        // images, index 3 opens the gallery list in mode 4 without ads. With 5 images and index 1,
        // or 3 images and index 2, the fullscreen viewer opens at that index.
        if (item.images.size > 3 && imageIndex >= 2) {
            fragment = ListPageFactory.createPage(
                    R.string.gallery, SnippetListFragment.newBuilder()
                    .setMode(4)
                    .setImageSource(item.images)
                    .setActionMenus()
                    .setEnableAds(false))
        } else {
            fragment = ImageFullscreenFragment.createFromSnippetsAt(item.images, imageIndex)
        }
        // The same transition views are passed to whichever of the two screens was chosen.
        contextFragment.hostApi.startWithTransitions(fragment, transitionViews)
    }

    // Handles the create and manage menu items, returns whether the item was handled
    @JvmStatic
    fun handleMenuItem(contextFragment: BaseFragment, menuItem: MenuItem): Boolean {
        // Returns true when the id was consumed. Returns false for ids not listed here, and for
        // facility creation while that feature is off, so the caller's own menu handling can still
        // run.
        when (menuItem.itemId) {
            R.id.item_show_3d_flight_kp -> {
                showKnowledgePageWithTag(contextFragment,
                    KnowledgePageFragment.Config(HelpPage.FLIGHT_3D_VIDEOS)
                )
            }
            R.id.item_create_condition -> {
                contextFragment.hostApi.startWithTransitions(
                        ConditionEditFragment.newInstance(),
                        null)
            }
            R.id.item_create_facility -> {
                // Facility creation depends on the dms__enabled flag. When the flag is off, the
                // item is reported as unhandled rather than consumed.
                if (!contextFragment.requireContext().resources.getBoolean(R.bool.dms__enabled)) {
                    return false
                }
                contextFragment.hostApi.startWithTransitions(
                        FacilityEditFragment.newInstance(),
                        null)
            }
            R.id.item_create_image -> {
                contextFragment.showDialog(AddImageDialog.newInstance(false), null)
            }
            R.id.item_create_poi -> {
                contextFragment.hostApi.startWithTransitions(
                        PoiEditFragment.create(),
                        null)
            }
            // Route and plan creation share one path. A disabled planner still returns true, so
            // the tap is consumed without any effect.
            R.id.item_create_route,
            R.id.item_create_plan,
            -> {
                if (!contextFragment.resources.getBoolean(R.bool.route_planner__enabled)) {
                    return true
                }
                showRoutePlannerFromFragment(contextFragment)
            }
            R.id.item_create_social_group -> {
                contextFragment.hostApi.startWithTransitions(
                        SocialGroupEditFragment.newInstance(),
                        null)
            }
            R.id.item_create_basket -> {
                // The user is read once from the profile view model, observed with the view
                // lifecycle owner. Pro members open the list editor. Everyone else, including a
                // null user or a null membership, sees the CREATE_LIST knowledge page.
                val liveData = UserProfileViewModel.userFor(contextFragment)
                liveData.observeOnce(contextFragment.safeViewLifecycleOwner) { user ->
                    val isProUser = user?.membership?.isProUser == true
                    if (isProUser) {
                        contextFragment.hostApi.startWithTransitions(BasketEditFragment.newInstance(), null)
                    } else {
                        showKnowledgePageWithTag(
                            contextFragment,
                            KnowledgePageFragment.Config(HelpPage.CREATE_LIST)
                        )
                    }
                }
            }
            R.id.item_create_track -> {
                // A disabled recorder consumes the tap silently. Otherwise the recorder fragment
                // is started only when canOpen(TRACK_RECORDER) returns false.
                if (!contextFragment.resources.getBoolean(R.bool.track_recorder__enabled)) {
                    return true
                }
                if (!contextFragment.hostApi.canOpen(MenuType.TRACK_RECORDER)) {
                    contextFragment.hostApi.startWithTransitions(TrackRecorderModuleFragment
                            .newInstance(contextFragment.requireContext()), null)
                }
            }
            R.id.item_create_private_zone -> {
                contextFragment.hostApi.startWithTransitions(EditPrivateZoneFragment.newInstance(), null)
            }
            R.id.item_remove_follower -> {
                // Shows a yes/no confirmation under the tag remove_follower_dialog_tag. This
                // method does not react to the answer and removes no follower itself.
                contextFragment.showDialog(AlertDialogFragment.builder()
                        .title(contextFragment.getString(R.string.follower_remove))
                        .positiveButton(contextFragment.getString(R.string.yes))
                        .negativeButton(contextFragment.getString(R.string.no))
                        .cancelable(true)
                        .cancelableOnTouchOutside(true)
                        .build()
                        , "remove_follower_dialog_tag")
            }
            // The three recently-deleted lists differ only in their repository query. Plans are
            // tours labelled PLAN, routes are tours without that label, and tracks come from the
            // tracks repository. All three filter on the DELETED sync state. Items are not
            // clickable but are long-clickable, and they use the recently-deleted action menu.
            R.id.item_recently_deleted_plans -> {
                contextFragment.hostApi.startWithTransitions(
                        MapListModuleFragment.newInstance(contextFragment.getString(R.string.contentState_deleted), true,
                        arrayOf(MapListModuleFragment.NavigationItem.LIST), SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateBuilder.create()
                                .icon(R.drawable.tours_empty)
                                .title(contextFragment.getString(R.string.nothing_found_title))
                                .build())
                        .setActionMenus(R.menu.recently_deleted_items_action_menu)
                        .setItemsClickable(false, true)
                        .setRepositorySource(ToursRepositoryQuery.builder()
                                    .havingLabel(Label.PLAN)
                                    .syncStates(SyncObject.State.DELETED)
                                    .build())), null)
            }
            R.id.item_recently_deleted_routes -> {
                contextFragment.hostApi.startWithTransitions(
                        MapListModuleFragment.newInstance(contextFragment.getString(R.string.contentState_deleted), true,
                        arrayOf(MapListModuleFragment.NavigationItem.LIST), SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateBuilder.create()
                                .icon(R.drawable.tours_empty)
                                .title(contextFragment.getString(R.string.nothing_found_title))
                                .build())
                        .setActionMenus(R.menu.recently_deleted_items_action_menu)
                        .setItemsClickable(false, true)
                        .setRepositorySource(ToursRepositoryQuery.builder()
                                    .notHavingLabel(Label.PLAN)
                                    .syncStates(SyncObject.State.DELETED)
                                    .build())), null)
            }
            R.id.item_recently_deleted_tracks -> {
                contextFragment.hostApi.startWithTransitions(
                        MapListModuleFragment.newInstance(contextFragment.getString(R.string.contentState_deleted), true,
                        arrayOf(MapListModuleFragment.NavigationItem.LIST), SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateBuilder.create()
                                .icon(R.drawable.tours_empty)
                                .title(contextFragment.getString(R.string.nothing_found_title))
                                .build())
                        .setActionMenus(R.menu.recently_deleted_items_action_menu)
                        .setItemsClickable(false, true)
                        .setRepositorySource(TracksRepositoryQuery.builder()
                                    .syncStates(SyncObject.State.DELETED)
                                    .build())), null)
            }
            // The rename dialog accepts text input and dismisses on a single choice. It is shown
            // under TAG_RENAME_MAP. Applying the new name is not done in this method.
            R.id.rename_offline_map_menu -> {
                contextFragment.showDialog(AlertDialogFragment.builder()
                        .title(contextFragment.getString(R.string.settings_title_offline_map))
                        .positiveButton(contextFragment.getString(R.string.ok))
                        .negativeButton(contextFragment.getString(R.string.cancel))
                        .cancelable(true)
                        .cancelableOnTouchOutside(true)
                        .setAutoDismissOnSingleChoice(true).setTextInput(true)
                        .build()
                        , "TAG_RENAME_MAP")
            }
            else -> return false
        }
        // Reached by every listed branch that did not return early. Note that the disabled route,
        // plan and track cases return true before this point.
        return true
    }

    // Opens the matching screen for a snippet, falling back to its details page
    @JvmStatic
    fun openSnippet(
            contextFragment: BaseFragment,
            snippet: OoiSnippet,
            transitionViews: List<androidx.core.util.Pair<View, String>>?
    ) {
        // Deleted objects open only when dms__enabled is on. Otherwise a long toast is shown and
        // nothing opens.
        if (snippet.meta?.workflow == Meta.WorkflowState.DELETED &&
                !contextFragment.requireContext().resources.getBoolean(R.bool.dms__enabled)) {
            Toast.makeText(contextFragment.requireContext(),
                    contextFragment.requireContext().getText(R.string.accessibility_deleted_facility), Toast.LENGTH_LONG).show()
            return
        }
        // Each branch either returns after handling the snippet or leaves the when, which reaches
        // the details page at the end. Non-system baskets fall through, as do image or comment
        // snippets of an unexpected class and tracks that allow sync. USER, AVALANCHE_REPORT and
        // OTHER always return.
        when (snippet.type) {
            OoiType.BASKET -> {
                // System baskets are recognised by their id. For any other basket id asBasketId
                // gives null, which leads to the analytics-only branch below.
                val legitBasketId = BasketsRepository.BasketId.asBasketId(snippet.id)
                if (legitBasketId != null) {
                    AnalyticsFacade.trackAction("system_basket")
                    when (legitBasketId) {
                        // The DEFAULT basket shows the clipboard list backed by that basket's id.
                        // It has a delete menu and an empty state whose button leads to the
                        // discover page.
                        BasketsRepository.BasketId.DEFAULT -> {
                            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.CLIPBOARD)

                            val detailsFragment = MapListModuleFragment.newInstanceWithSnippets(snippet.title,
                                    SnippetListFragment.newBuilder()
                                    .setEmptyViewConfiguration(EmptyStateBuilder.create()
                                            .icon(R.drawable.clipboard_empty)
                                            .title(contextFragment.getString(R.string.clipboard_no_content))
                                            .hint(contextFragment.getString(R.string.clipboard_no_content_hint))
                                            .buttonText(contextFragment.getString(R.string.discover))
                                            .buttonAction(MenuType.DISCOVER_PAGE)
                                            .build())
                                    .setActionMenus(R.menu.delete_menu)
                                    .setIdSource(snippet.id))
                            contextFragment.hostApi.startWithTransitions(detailsFragment, transitionViews)
                        }
                        // The MY_MAP basket shows a map search over the my-map repository, with
                        // select-all and delete menus and a discover button in its empty state.
                        BasketsRepository.BasketId.MY_MAP -> {
                            val detailsFragment = MapSearchFragment.newInstance(snippet.title,
                                    true,
                                    SnippetListFragment.newBuilder()
                                    .setRepositorySource(MyMapRepositoryQuery.builder().build())
                                    .setEmptyViewConfiguration(EmptyStateBuilder.create()
                                            .icon(R.drawable.planned_empty)
                                            .title(contextFragment.getString(R.string.empty_list))
                                            .buttonText(contextFragment.getString(R.string.discover))
                                            .buttonAction(MenuType.DISCOVER_PAGE)
                                            .build())
                                    .setActionMenus(R.menu.select_all_menu, R.menu.delete_menu))
                            contextFragment.hostApi.startWithTransitions(detailsFragment, transitionViews)
                        }
                        else -> {
                            val detailsFragment = OoiDetailsFragment.newInstanceForSnippetDefault(snippet)
                            contextFragment.hostApi.startWithTransitions(detailsFragment, transitionViews)
                        }
                    }
                    return
                } else {
                    // For non-system baskets only the analytics differ. Starred baskets log
                    // starred_basket, baskets in the user's own repository log user_basket, and
                    // all others log nothing. The details page at the end then opens.
                    val starredBaskets =
                            RepositoryManager.instance(contextFragment.requireContext()).starredBaskets
                    if (starredBaskets.isStarred(snippet as BasketSnippet)) {
                        AnalyticsFacade.trackAction("starred_basket")
                    } else {
                        val baskets = RepositoryManager.instance(contextFragment.requireContext()).baskets
                        if (baskets.hasId(snippet.id)) {
                            AnalyticsFacade.trackAction("user_basket")
                        }
                    }
                }
            }
            OoiType.IMAGE -> {
                val imageSnippet = snippet as? ImageSnippet
                if (imageSnippet != null) {
                    // Sibling images come from the list the tap came from. A host that is not a
                    // SnippetListFragment gives an empty list.
                    val snippets = (contextFragment as? SnippetListFragment)
                            ?.currentSnippets()
                            ?: emptyList()
                    val imageSnippets =
                            snippets.mapNotNullTo(ArrayList()) { it as? ImageSnippet }
                    val imageList = imageSnippets.toList()

                    // The fullscreen pager covers the whole list only when every visible snippet
                    // is an image. Example: with 4 image snippets and the third one tapped, it
                    // opens at position 2. If one of the 4 is a tour, or the list is empty, only
                    // the tapped image opens.
                    if (imageList.isNotEmpty() && imageList.size == snippets.size) {
                        // contains and indexOf compare by equals. If the tapped snippet is not in
                        // the list, it opens alone.
                        if (imageList.contains(imageSnippet)) {
                            val position = imageList.indexOf(imageSnippet)
                            contextFragment.hostApi.startWithTransitions(
                                    ImageFullscreenFragment.createFromSnippetsAt(imageList, position),
                                    transitionViews)
                        } else {
                            contextFragment.hostApi.startWithTransitions(
                                    ImageFullscreenFragment.createFromSnippets(listOf(imageSnippet)),
                                    transitionViews)
                        }
                    } else {
                        contextFragment.hostApi.startWithTransitions(
                                ImageFullscreenFragment.createFromSnippets(listOf(imageSnippet)),
                                transitionViews)
                    }
                    return
                }
            }
            OoiType.COMMENT -> {
                val commentSnippet = snippet as? CommentSnippet
                if (commentSnippet != null) {
                    // Comments of the right class open their details page here and return. The
                    // result is the same as the fallback, except that the fallback is never
                    // reached.
                    val detailsFragment = OoiDetailsFragment.newInstanceForSnippetDefault(commentSnippet)
                    contextFragment.hostApi.startWithTransitions(detailsFragment, transitionViews)
                    return
                }
            }
            OoiType.TRACK -> {
                val trackSnippet = snippet as? TrackSnippet
                // Only tracks whose sync is not allowed take this branch. Other tracks, and a
                // snippet that is not a TrackSnippet, fall through to the details page.
                if (trackSnippet != null && !trackSnippet.isTrackSyncAllowed()) {
                    // The track that is being recorded opens in the track recorder instead of the editor
                    val isActiveTrack = trackSnippet.id ==
                            TrackRecorderSettings(contextFragment.requireContext()).getActiveTrackId()
                    if (isActiveTrack) {
                        // For the active recording only canOpen(TRACK_RECORDER) is called, and no
                        // fragment is started in this method.
                        contextFragment.hostApi.canOpen(MenuType.TRACK_RECORDER)
                    } else {
                        // Other tracks in this branch open the track editor with EDIT_TRACK as
                        // origin, without transition views.
                        contextFragment.hostApi.startWithTransitions(
                                EditTrackModuleFragment.createInstance(trackSnippet.id, EditTrackModuleFragment.Origin.EDIT_TRACK),
                                null)
                    }
                    return
                }
            }
            OoiType.USER -> {
                // User snippets open the profile by id, with transitions, and never reach the
                // details page.
                val userFragment = UserProfileFragment.createForUserId(contextFragment.requireContext(), snippet.id)
                contextFragment.hostApi.startWithTransitions(userFragment, transitionViews)
                return
            }
            OoiType.AVALANCHE_REPORT -> {
                val avalancheReport = snippet as? AvalancheReportSnippet
                // A report opens only when hasReportContent is true. A snippet of the wrong class
                // or an empty report shows a short toast instead. The toast is centred
                // horizontally and sits 150 dp above the bottom edge, converted to pixels for the
                // device.
                if (avalancheReport != null && avalancheReport.hasReportContent()) {
                    contextFragment.hostApi.startWithTransitions(AvalancheReportModuleFragment.newInstance(listOf(avalancheReport.id)), null)
                } else {
                    Toast.makeText(
                            contextFragment.context,
                            R.string.no_avalanche_report_for_current_region,
                            Toast.LENGTH_SHORT)
                            .apply {
                                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0,
                                        DimensionUtils.dpToPx(contextFragment.requireContext(), 150f))
                            }
                            .show()
                }
                return
            }
            OoiType.OTHER -> {
                // A snippet of the wrong class ends the call here. Unknown data types also end
                // silently, because this branch always returns.
                val otherSnippet = snippet as? OtherSnippet ?: return
                when (otherSnippet.data?.type) {
                    OtherSnippetData.Type.OFFLINE_MAP -> {
                        val offlineMapSnippet = (otherSnippet.data as? OfflineMapSnippetData)
                        if (offlineMapSnippet == null) {
                            return
                        }
                        // The rename menu is attached only when the opening list's offline-map
                        // source includes global maps but not object maps. A missing source, or a
                        // host that is not a list fragment, gives menu id 0.
                        if ((contextFragment as? SnippetListFragment)
                                        ?.arguments
                                        ?.getParcelable<OfflineMapsOoiDataSource>("ooi_data_source")
                                        ?.run { !includeOoiMaps && includeGlobalMaps } == true) {
                            contextFragment.hostApi.startWithTransitions(OfflineMapDetailsFragment.create(otherSnippet, R.menu.rename_offline_map_menu), null)
                        } else {
                            contextFragment.hostApi.startWithTransitions(OfflineMapDetailsFragment.create(otherSnippet, 0), null)
                        }
                    }
                    OtherSnippetData.Type.BUDDY_BEACON -> {
                        val pelvaNixSnippetData = otherSnippet.data as? PelvaNixSnippetData
                        if (pelvaNixSnippetData == null) {
                            return
                        }

                        val beaconPreferences = PelvaNixPreferences(contextFragment.requireContext())
                        // If watching this beacon is paused in the preferences, the tap does
                        // nothing.
                        if (beaconPreferences.isWatchingPaused(pelvaNixSnippetData.pelvaNix.id)) {
                            return
                        }

                        // The beacon screen opens only once the map host reports an interaction. A
                        // null task builder or map host means nothing happens, and a null
                        // interaction is ignored.
                        contextFragment.hostApi.createTaskBuilder()?.mapHost?.addInteractionListener { interaction ->
                            interaction?.let { openPelvaNix(contextFragment, snippet, it) }
                        }
                    }
                    OtherSnippetData.Type.LOCATION -> {
                        val locationSnippet = otherSnippet.data as? LocationSnippetData
                        if (locationSnippet == null) return

                        // The elvis operator binds tighter than >, so this reads (size ?: 0) > 0,
                        // and a null or empty coordinate list opens nothing. The context check
                        // skips navigation for a detached fragment.
                        if (locationSnippet.coordinateItems?.size ?: 0 > 0 && contextFragment.context != null) {
                            contextFragment.hostApi.startWithTransitions(
                                    CoordinatesFragment.newInstance(otherSnippet.point,
                                            locationSnippet.address?.formatAddress(", ", true, true),
                                            null,
                                            locationSnippet.coordinateItems),
                                    null)
                        }
                    }
                    OtherSnippetData.Type.SEGMENT -> {
                        val segmentSnippet = otherSnippet.data as? SegmentSnippetData
                        if (segmentSnippet == null) {
                            return
                        }
                        if (contextFragment.context != null) {
                            // Segments use the snippet's own point, derive the coordinate items
                            // from it, and take their title and description from the segment's
                            // waypoint fields.
                            contextFragment.hostApi.startWithTransitions(
                                    CoordinatesFragment.newInstance(otherSnippet.point, segmentSnippet.waypointTitle,
                                            segmentSnippet.waypointDescription,
                                            otherSnippet.point.toCoordinateItems(contextFragment.requireContext())),
                                    null)
                        }
                    }
                    OtherSnippetData.Type.WAYPOINT -> {
                        val waypointSnippet = otherSnippet.data as? WaypointSnippetData
                        if (waypointSnippet == null) {
                            return
                        }
                        if (contextFragment.context != null) {
                            // Waypoints use the embedded waypoint's point, title and description
                            // rather than the snippet's point.
                            contextFragment.hostApi.startWithTransitions(
                                    CoordinatesFragment.newInstance(waypointSnippet.waypoint.point, waypointSnippet.waypoint.title,
                                            waypointSnippet.waypoint.description,
                                            waypointSnippet.waypoint.point.toCoordinateItems(contextFragment.requireContext())),
                                    null)
                        }
                    }
                    else -> {
                    }
                }
                return
            }
            else -> {
            }
        }
        // Fallback for every type without a special screen, and for special cases whose conditions
        // did not apply.
        val detailsFragment = OoiDetailsFragment.newInstanceForSnippetDefault(snippet)
        contextFragment.hostApi.startWithTransitions(detailsFragment, transitionViews)
    }

    // Opens a snippet of a list and tracks the click if the list shows an ads campaign
    @JvmStatic
    fun openSnippetWithTracking(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // The arguments are read into a builder only to learn the data source type. A fragment
        // without arguments skips tracking but still opens the snippet.
        fragment.arguments?.let {
            val builder = SnippetListFragment.SnippetListBuilder(it)
            // Only lists backed by an ads-campaign query record a content-reach click, using the
            // snippet's type and id.
            if (builder.dataSource?.type == OoiDataSource.OoiDataSourceType.ADS_CAMPAIGN_QUERY) {
                RepositoryManager.instance(fragment.requireContext())
                        .contentReach
                        .track(ContentReachRepository.InternalAspect.ADS_CAMPAIGN_CLICK, snippet.type, snippet.id)
            }
        }
        // Transition views are looked up by snippet id in the list before opening.
        openSnippet(fragment, snippet, fragment.getTransitionViews(snippet.id))
    }

    // Closes the current screen, enables the buddy beacon map overlay and opens the buddy beacon screen
    private fun openPelvaNix(contextFragment: BaseFragment, snippet: OoiSnippet, mapInteraction: MapBoxFragment.MapInteraction) {
        // Runs inside the map interaction callback registered in openSnippet. The current screen
        // is closed first, then the buddy beacon overlay is enabled on the given map interaction,
        // then the activity is started for the snippet.
        contextFragment.hostApi.closeScreen()

        mapInteraction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)

        contextFragment.startActivity(AppNavigation.pelvaNixIntent(contextFragment.requireContext(), snippet))
    }

    // Opens the route planner through the navigation delegate
    @JvmStatic
    fun showRoutePlanner(navigationDelegate: BaseFragment.HostActivityApi): Boolean = if (navigationDelegate.canOpen(MenuType.ROUTE_PLANNER)) {
        true
    } else {
        navigationDelegate.startWithTransitions(TourPlannerModuleFragment.newInstance(), null)
        false
    }

    // Opens the route planner with the given points through the navigation delegate
    @JvmStatic
    fun showRoutePlannerRoute(
            navigationDelegate: BaseFragment.HostActivityApi,
            startPoint: ApiLocation?,
            endPoint: ApiLocation?): Boolean {
        val fragment = TourPlannerModuleFragment.newInstanceWithLocations(startPoint, endPoint)
        // The fragment's arguments are copied into the extras of a new Intent for the host. If the
        // fragment has no arguments, the intent passed on is null.
        val intent = fragment.arguments?.let { Intent().apply { putExtras(it) } }
        // If openIntent returns false, the fragment built above is started instead, and false is
        // returned as in showRoutePlanner.
        return if (navigationDelegate.openIntent(MenuType.ROUTE_PLANNER, intent)) {
            true
        } else {
            navigationDelegate.startWithTransitions(fragment, null)
            false
        }
    }

    // Opens search results based on [SearchType] and optionally with a category
    @JvmStatic
    fun showSearchResults(
            moduleFragment: MapModuleFragment,
            searchType: SearchType,
            category: String? = null,
            isWhat3WordsInput: Boolean = true
    ) {
        // Uses the same lifecycle guard as showCategory: nothing starts while paused or after the
        // state was saved.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }

        // The map interaction supplied to this callback is passed to createMapFragment, which may
        // restrict the search to the visible map area.
        moduleFragment.withMapInteraction { mapInteraction ->
            val filterQuery = FilterQueryX.builder().type(searchType).category(category).build()
            val searchFragment = createMapFragment(mapInteraction, filterQuery)

            // With the flag set, which is the default, handleBack runs on the current screen
            // before the results screen is started.
            if (isWhat3WordsInput) {
                moduleFragment.handleBack()
            }

            moduleFragment.hostApi.startWithTransitions(searchFragment, null)
        }
    }

    // Opens the full list for the data source of a snippets gallery
    @JvmStatic
    fun showRepositoryListDefault(contextFragment: BaseFragment, fragment: OoiSnippetsGalleryFragment) {
        showRepositoryList(contextFragment, fragment)
    }

    // Opens the full list for the data source of a snippets gallery
    @JvmStatic
    fun showRepositoryList(
            contextFragment: BaseFragment,
            fragment: OoiSnippetsGalleryFragment,
            navigationItems: Array<MapListModuleFragment.NavigationItem>? = null,
            mode: Int = 2,
            title: String? = null
    ) {
        // Without arguments or a data source there is nothing to list, and the method returns
        // silently.
        val args = fragment.arguments ?: return
        val builder = SnippetListFragment.builderFrom(args)
        val headerTitle = args.getString("header_title")

        val dataSource = builder.dataSource
        if (dataSource == null) {
            return
        } else {
            // The gallery's own data source object is handed to the full list below, and its count
            // is reset before that reuse.
            dataSource.resetCount()
        }

        // A missing action-menu array becomes empty so it can be spread into setActionMenus.
        val actionMenus = (builder.actionMenus ?: IntArray(0))
        // Basket repositories open the lists screen instead. Starred baskets get the given title
        // or the default starred title, plus an analytics event. Plain baskets are shown as the
        // recently viewed source.
        if (builder.dataSource?.type == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            val repositoryDataSourceType = (dataSource as? RepositoryQueryLoader)?.query?.type
            if (repositoryDataSourceType == Repository.Type.BASKETS ||
                    repositoryDataSourceType == Repository.Type.STARRED_BASKETS) {
                val listsFragment = ListsModuleFragment.newBuilder()
                if (dataSource.query?.type == Repository.Type.STARRED_BASKETS) {
                    listsFragment.setTitle(title ?: contextFragment.getString(R.string.starredLists))
                            .setStarredSource(true)
                    AnalyticsFacade.trackAction("starred_collections")
                } else {
                    listsFragment.setRecentlyViewedSource(true)
                }
                contextFragment.hostApi.startWithTransitions(listsFragment.build(), null)
                return
            }
        }
        // The full list keeps the gallery's source, click settings, menus and checkmarks. The
        // title falls back to the gallery header, and mode defaults to 2.
        val repositoryListFragment = MapListModuleFragment.newInstance(title
                ?: headerTitle, false, navigationItems,
                SnippetListFragment.newBuilder()
                .setDataSource(dataSource)
                .setMode(mode)
                .setItemsClickable(builder.itemsClickable, builder.itemsLongClickable)
                .setActionMenus(*actionMenus)
                .setCheckmarkSnippetIds(builder.checkmarkSnippetIds))
        contextFragment.hostApi.startWithTransitions(repositoryListFragment, null)
    }

    // Opens the full list for the second data source of a user baskets gallery
    @JvmStatic
    fun showRepositoryPair(contextFragment: BaseFragment, fragment: UserBasketsGalleryFragment) {
        // The user baskets gallery carries two builders. The outer arguments describe the
        // collections, and a nested bundle describes the second list. Without that bundle, both
        // builders read the same arguments.
        val args = fragment.arguments ?: return
        val collectionsBuilder = SnippetListFragment.builderFrom(args)
        val builder = SnippetListFragment.builderFrom(args.getBundle("ARG_SECOND_SNIPPET_BUILDER") ?: args)
        val autoHideIfEmpty = args.getBoolean("auto_hide_if_empty", false)
        val headerTitle = args.getString("header_title")

        // Both sources must exist, and both counts are reset before reuse. A missing source ends
        // the call without navigating.
        val collectionDataSource = collectionsBuilder.dataSource
        if (collectionDataSource == null) {
            return
        } else {
            collectionDataSource.resetCount()
        }
        val dataSource = builder.dataSource
        if (dataSource == null) {
            return
        } else {
            dataSource.resetCount()
        }

        val actionMenus = (builder.actionMenus ?: IntArray(0))
        // A basket repository as the second source opens the lists screen with both sources, the
        // header title and the auto-hide flag from the arguments.
        if (dataSource.type == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            val repositoryDataSourceType = (dataSource as? RepositoryQueryLoader)?.query?.type
            if (repositoryDataSourceType == Repository.Type.BASKETS) {
                val listsFragment = ListsModuleFragment.newBuilder()
                        .setFirstSource(collectionDataSource)
                        .setDataSource(dataSource)
                        .setAutoHideIfEmpty(autoHideIfEmpty)
                        .setTitle(headerTitle)
                        .build()
                contextFragment.hostApi.startWithTransitions(listsFragment, null)
                return
            }
        }

        // Any other second source opens a plain list of that source only. The collections source,
        // the checkmarks and the mode are not carried over.
        val doubleColumnFragment = MapListModuleFragment.newInstanceWithSnippets(headerTitle,
                SnippetListFragment.newBuilder()
                .setDataSource(dataSource)
                .setItemsClickable(
                        builder.itemsClickable,
                        builder.itemsLongClickable)
                .setActionMenus(*actionMenus))
        contextFragment.hostApi.startWithTransitions(doubleColumnFragment, null)
    }

    // ##################### FRAGMENT OVERLOADS ####################

    // Opens the route planner through the navigation delegate of a fragment
    @JvmStatic
    fun showRoutePlannerFromFragment(fragment: BaseFragment): Boolean {
        return showRoutePlanner(fragment.hostApi)
    }

    // Opens the route planner with the given points through the navigation delegate of a fragment
    @JvmStatic
    fun showRoutePlannerFromFragmentRoute(fragment: BaseFragment, startPoint: ApiLocation?, endPoint: ApiLocation?): Boolean {
        return showRoutePlannerRoute(fragment.hostApi, startPoint, endPoint)
    }

    /**
     * Knowledge pages come in three families, chosen by host type: BaseFragment uses showDialog,
     * LoadingPreferenceFragment uses showDialogOnce, and BaseDialogFragment uses showDialogSafely.
     * Single-page variants wrap their config in a one-element list, and a null host shows nothing.
     */
    @JvmStatic
    fun showKnowledgePage(
        fragment: BaseFragment?,
        config: KnowledgePageFragment.Config
    ) {
        showKnowledgePageWithTag(fragment, config)
    }

    @JvmStatic
    fun showKnowledgePageWithTag(
        fragment: BaseFragment?,
        config: KnowledgePageFragment.Config,
        tag: String? = null
    ) {
        showKnowledgePagesWithTag(fragment, listOf(config), tag)
    }

    /**
     * Settings variant. The tag is passed on to showDialogOnce.
     */
    @JvmStatic
    fun showSettingsKnowledgePage(
        fragment: LoadingPreferenceFragment?,
        config: KnowledgePageFragment.Config,
        tag: String? = null
    ) {
        showSettingsKnowledgePages(fragment, listOf(config), tag)
    }

    @JvmStatic
    fun showMenuKnowledgePage(
        fragment: BaseDialogFragment?,
        config: KnowledgePageFragment.Config
    ) {
        showMenuKnowledgePageWithTag(fragment, config)
    }

    @JvmStatic
    fun showMenuKnowledgePageWithTag(
        fragment: BaseDialogFragment?,
        config: KnowledgePageFragment.Config,
        tag: String? = null
    ) {
        showMenuKnowledgePages(fragment, listOf(config), tag)
    }

    @JvmStatic
    fun showKnowledgePages(
        fragment: BaseFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>
    ) {
        showKnowledgePagesWithTag(fragment, knowledgePageConfig)
    }

    @JvmStatic
    fun showKnowledgePagesWithTag(
        fragment: BaseFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String? = null
    ) {
        // All configs go into one slider dialog, shown under the given tag, which is null by
        // default.
        fragment?.showDialog(
            KnowledgePageSliderDialogFragment.newInstance(knowledgePageConfig),
            tag
        )
    }

    @JvmStatic
    fun showSettingsKnowledgePages(
        fragment: LoadingPreferenceFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String?
    ) {
        fragment?.showDialogOnce(
            KnowledgePageSliderDialogFragment.newInstance(knowledgePageConfig),
            tag
        )
    }

    @JvmStatic
    fun showMenuKnowledgePages(
        fragment: BaseDialogFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String?
    ) {
        fragment?.showDialogSafely(
            KnowledgePageSliderDialogFragment.newInstance(knowledgePageConfig),
            tag
        )
    }

    /**
     * The purchase screen is the login dialog. isFakePayWall only sets its onboarding flag, which
     * is true by default.
     */
    @JvmStatic
    fun showPurchaseScreen(fragment: BaseFragment?) {
        showPurchaseScreenWithTag(fragment)
    }

    @JvmStatic
    fun showPurchaseScreenWithTag(fragment: BaseFragment?, isFakePayWall: Boolean = true, tag: String? = null) {
        fragment?.showDialog(
            ForceLoginDialog.newInstance(showOnboarding = isFakePayWall),
            tag
        )
    }

    @JvmStatic
    fun showMenuPurchaseScreen(fragment: BaseDialogFragment?) {
        showMenuPurchaseScreenWithTag(fragment)
    }

    @JvmStatic
    fun showMenuPurchaseScreenWithTag(fragment: BaseDialogFragment?, isFakePayWall: Boolean = true, tag: String? = null) {
        fragment?.showDialogSafely(
            ForceLoginDialog.newInstance(showOnboarding = isFakePayWall),
            tag
        )
    }

    /**
     * Filtered-list helpers also show the login dialog, with the menu type as the target opened
     * after a successful login.
     */
    @JvmStatic
    fun showFilteredListForType(
        fragment: BaseFragment?,
        isFilteredList: Boolean,
        menuType: MenuType?
    ) {
        showFilteredList(fragment, isFilteredList, menuType)
    }

    @JvmStatic
    fun showMenuFilteredListForType(
        fragment: BaseDialogFragment?,
        menuType: MenuType?
    ) {
        showMenuFilteredList(fragment, menuType = menuType)
    }

    @JvmStatic
    fun showMenuFilteredList(
        fragment: BaseDialogFragment?,
        isFilteredList: Boolean = true,
        menuType: MenuType?,
        tag: String? = null
    ) {
        // This variant sets no failure target and no close-when-navigating-away flag.
        fragment?.showDialogSafely(
            ForceLoginDialog.newInstance(showOnboarding = isFilteredList, successTargetMenuItemType = menuType),
            tag
        )
    }

    @JvmStatic
    fun showFilteredList(
        fragment: BaseFragment?,
        isFilteredList: Boolean = true,
        menuType: MenuType? = null,
        secondaryMenuType: MenuType? = null,
        showKP: Boolean = true,
        origin: String? = null
    ) {
        // showKP is passed as closeWhenNavigatingAway, secondaryMenuType as the failure target,
        // and origin becomes the dialog tag.
        fragment?.showDialog(
            ForceLoginDialog.newInstance(
                showOnboarding = isFilteredList,
                closeWhenNavigatingAway = showKP,
                successTargetMenuItemType = menuType,
                failureTargetMenuItemType = secondaryMenuType
            ),
            origin
        )
    }

    /** Shows the login and registration dialog, which opens [successTarget] after a login. */
    @JvmStatic
    @JvmOverloads
    fun showLogin(fragment: Fragment?, showOnboarding: Boolean = false, successTarget: MenuType? = null) {
        val dialog = ForceLoginDialog.newInstance(showOnboarding = showOnboarding, successTargetMenuItemType = successTarget)
        // Only the two known host types show the dialog. Any other Fragment subclass, or null,
        // shows nothing. Both known types use ForceLoginDialog.TAG as the tag.
        when (fragment) {
            is BaseFragment -> fragment.showDialog(dialog, ForceLoginDialog.TAG)
            is BaseDialogFragment -> fragment.showDialogSafely(dialog, ForceLoginDialog.TAG)
        }
    }

    @JvmStatic
    fun showDefaultHelp(fragment: BaseFragment?) {
        showHelpPage(fragment)
    }

    @JvmStatic
    fun showHelpPage(fragment: BaseFragment?, tag: String? = null, forceRemoteHelpPageKey: String? = null) {
        // forceRemoteHelpPageKey is passed to the paywall carousel as its offer ids, and is null
        // by default.
        fragment?.showDialog(
            PaywallCarouselDialogFragment.newInstance(offerIds = forceRemoteHelpPageKey),
            tag
        )
    }

    @JvmStatic
    fun showMenuDefaultHelp(fragment: BaseDialogFragment?) {
        showMenuHelpPage(fragment)
    }

    @JvmStatic
    fun showMenuHelpPage(fragment: BaseDialogFragment?, tag: String? = null) {
        // The dialog-host variant never passes offer ids to the carousel.
        fragment?.showDialogSafely(
            PaywallCarouselDialogFragment.newInstance(),
            tag
        )
    }

    /**
     * Each constant pairs a help page with its string key in value, and no two keys repeat.
     * WIZARD_PAGE5 uses a help key, unlike the other wizard pages, which use app.wizard keys.
     */
    enum class HelpPage(val value: String) {
        SAVE_OFFLINE("help.saveoffline"),
        MY_MAP("help.mymap"),
        CREATE_LIST("help.createlist"),
        HUAWEI_SETTINGS("help.huawei.settings"),
        EXPLORERS_CHOICE("help.badge.explorersChoice"),
        VERIFIED_PARTNER("help.verifiedPartner"),
        MANUAL("manual"),
        NAVIGATION_TUTORIAL_PAGE_1("help.navigation.tutorial1"),
        NAVIGATION_TUTORIAL_PAGE_2("help.navigation.tutorial2"),
        NAVIGATION_TUTORIAL_PAGE_3("help.navigation.tutorial3"),
        FLIGHT_3D("help.3danimation"),
        WIZARD_PAGE1("app.wizard.page1"),
        WIZARD_PAGE2("app.wizard.page2"),
        WIZARD_PAGE3("app.wizard.page3"),
        WIZARD_PAGE4("app.wizard.page4"),
        WIZARD_PAGE5("help.mapBtnPro"),
        WIZARD_MAPS("app.wizard.maps"),
        SKYLINE("help.skyline"),
        SKYLINE_OFFLINE("help.skyline.offline"),
        PELVANIX_SEND("help.pelvanix.send"),
        PELVANIX_VIEW("help.pelvanix.view"),
        PLANS("help.plansRoutes"),
        ROUTE_PLANNER("help.tourplanner"),
        WAYPOINT("help.waypoint"),
        WHAT3WORDS("help.w3w"),
        CHALLENGES("help.challenges"),
        CHALLENGES_DISQUALIFIED_TRACKS("help.challenges.disqualifiedtracks"),
        DRADEZO("help.dradezo.zendelix"),
        FLIGHT_3D_VIDEOS("help.3dflight"),
        CONTENT_IMAGE_RIGHTS("help.content.imagerights"),
        COORDINATES("help.coord"),
        MAP_LOCK_CYCLING("help.lockmode.cycling"),
        HEALTH_CONNECT("help.health.connect")
    }
}
