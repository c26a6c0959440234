/*
 * Defines every action a user profile screen can trigger, and lets each constant both decide
 * whether it applies to a user and carry itself out. isAvailableFor gates a few constants on the
 * user's data and on boolean resource flags. navigate then dispatches per constant. Most cases
 * start a new fragment through the host fragment's fragmentHost with the given shared-element
 * transition views. The rest open a link, show a filtered community list, write to the
 * social-following repository, or show a confirmation dialog. navigateChecked only narrows the
 * fragment type before forwarding to navigate.
 */
package userprofile.actions

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.SocialFollowingFragment
import com.zendelix.showcase.modules.UserProfileFragment
import de.geomobile.tourinfo.R
import app.image.ImageFullscreenFragment
import app.ui.decoration.SnippetListFragment
import app.action.OoiDetailedExtractors
import app.action.OoiAction
import app.pages.EmptyStateBuilder
import app.pages.ListPageFactory
import app.challenges.ChallengesCompletedListFragment
import app.dialog2.AlertDialogFragment
import app.menu.OoiNavigation
import app.menu.MenuType
import app.format.FormattedText
import app.logging.Logger2

enum class UserProfileAction {

    /**
     * The three basket constants have no documentation and no availability condition; in navigate
     * each maps to one BasketsRepository.BasketId.
     */
    OPEN_BASKET_DONE,
    OPEN_BASKET_PLANNED,
    OPEN_BASKET_SAVED,

    /**
     * The list of owned lists/baskets. A list fragment for the lists is started.
     */
    OPEN_BASKETS,

    /**
     * User's comments. A fragment with the user's comment list is started.
     */
    OPEN_COMMENTS,

    /**
     * User's conditions. A fragment with the user's conditions list is started.
     */
    OPEN_CONDITIONS,

    /**
     * The list of regions the user is interested in. A list fragment for the regions is started.
     */
    OPEN_FAVORITE_REGIONS,

    /**
     * A profile image.
     */
    OPEN_GALLERY,

    /**
     * The internal/primary (home)region. A fragment with the details of the region is started.
     */
    OPEN_HOMEBASE_REGION,

    /**
     * The link to the user's homepage (website).
     */
    OPEN_HOMEPAGE,

    /**
     * Our app's login page.
     */
    OPEN_LOGIN,

    /**
     * The user's profile. A fragment with the user's profile is started.
     */
    OPEN_PROFILE,

    /**
     * User's purchases.
     */
    OPEN_PURCHASES,

    /**
     * Our app's register page.
     */
    OPEN_REGISTER,

    /**
     * A link to the user's Facebook profile (page).
     */
    OPEN_SOCIAL_PROFILE_FACEBOOK,

    /**
     * A link to the user's Google profile.
     */
    OPEN_SOCIAL_PROFILE_GOOGLE,

    /**
     * A link to the user's Instagram account.
     */
    OPEN_SOCIAL_PROFILE_INSTAGRAM,

    /**
     * A link to the user's LinkedIn profile.
     */
    OPEN_SOCIAL_PROFILE_LINKED_IN,

    /**
     * A link to the user's Twitter account.
     */
    OPEN_SOCIAL_PROFILE_TWITTER,

    /**
     * A link to the user's Xing profile (page).
     */
    OPEN_SOCIAL_PROFILE_XING,

    /**
     * A link to the user's Youtube channel.
     */
    OPEN_SOCIAL_PROFILE_YOUTUBE,

    /**
     * The source of the user. A fragment with the details of the source is started.
     */
    OPEN_SOURCE,

    /**
     * The list of owned tours. A list fragment for the tours is started.
     */
    OPEN_TOURS,

    /**
     * The list of owned tracks. A list fragment for the tracks is started.
     */
    OPEN_TRACKS,

    /**
     * The list of completed challenges/achievements. A list fragment for the achievements is started.
     */
    OPEN_COMPLETED_CHALLENGES,

    /**
     * The list of followers. A list fragment for the followers is started.
     */
    OPEN_FOLLOWERS,

    /**
     * The list of users in following. A list fragment for the followed users is started.
     */
    OPEN_FOLLOWING,

    /**
     * Follow user functionality
     */
    FOLLOW,

    /**
     * Unfollow user functionality
     */
    UNFOLLOW;


    /**
     * Every constant without its own branch is available. The listed ones test the user's data,
     * and for the region and challenge cases also a resource flag. For every branch except
     * OPEN_GALLERY, a null user makes the safe calls yield null or empty, so the result is false.
     * Example: a user with two regions while travel_guide__enabled is false gives false for
     * OPEN_FAVORITE_REGIONS.
     */
    fun isAvailableFor(context: Context, user: User?): Boolean {
        return when (this) {
            // Available only when the extractor finds at least one profile image; navigate uses
            // the same extractor.
            OPEN_GALLERY -> OoiDetailedExtractors.profileImages(user).isNotEmpty()
            // A source object without an id does not count, matching the id test in navigate.
            OPEN_SOURCE -> user?.meta?.source?.id != null
            OPEN_HOMEBASE_REGION -> user?.primaryRegion != null
                    && context.resources.getBoolean(R.bool.travel_guide__enabled)
            // A null region list and an empty one are both treated as unavailable.
            OPEN_FAVORITE_REGIONS -> !user?.regions.isNullOrEmpty()
                    && context.resources.getBoolean(R.bool.travel_guide__enabled)
            // Hidden when the user has no achievements or when challenges are switched off in
            // resources.
            OPEN_COMPLETED_CHALLENGES -> !user?.achievements.isNullOrEmpty()
                    && context.resources.getBoolean(R.bool.challenges__enabled)

            else -> true
        }
    }

    /**
     * Performs the action for a non-null user. transitionViews pairs each view with its transition
     * name and is passed along only where a fragment is started. The login/register, link, follow
     * and unfollow cases ignore it. Of the availability checks, navigate repeats only those for
     * OPEN_GALLERY and OPEN_SOURCE.
     */
    fun navigate(fragment: MapModuleFragment, user: User, transitionViews: List<Pair<View, String>>) {
        when (this) {
            OPEN_GALLERY -> {
                val snippets = OoiDetailedExtractors.profileImages(user)
                // Nothing is started when there are no images, so a stale button press is a no-op.
                if (snippets.isEmpty()) return
                // Exactly one image opens straight in fullscreen; two or more open a titled
                // gallery list page. Example: 1 snippet → ImageFullscreenFragment, 3 snippets →
                // list page.
                val galleryFragment = if (snippets.size == 1) {
                    ImageFullscreenFragment.createFromSnippets(snippets)
                } else {
                    ListPageFactory.createPage(
                        R.string.gallery,
                        SnippetListFragment.newBuilder().setMode(4)
                            .setImageSource(snippets)
                            .build()
                    )
                }

                // Both gallery variants are started with the same transition views.
                fragment.fragmentHost.startWithTransitions(galleryFragment, transitionViews)
            }

            OPEN_SOURCE -> {
                val source: Source? = user.meta?.source
                // The source can be null here even though the user is not, so the id is tested
                // again before the details fragment is built.
                if (source?.id != null) {
                    fragment.fragmentHost.startWithTransitions(
                        OoiDetailsFragment.newInstanceForSource(source),
                        transitionViews
                    )
                }
            }

            // primaryRegion is passed as it is; only isAvailableFor tests it for null.
            OPEN_HOMEBASE_REGION -> {
                fragment.fragmentHost.startWithTransitions(
                    OoiDetailsFragment.newInstanceForRegion(user.primaryRegion), transitionViews
                )
            }

            // The region objects are turned into an id list, so the snippet list loads regions by
            // id; unlike the query-based lists, no empty state is set.
            OPEN_FAVORITE_REGIONS -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.regions),
                        SnippetListFragment.newBuilder().ids(CollectionUtils.asIdList(user.regions))
                    ), transitionViews
                )
            }

            // The list is keyed by the user's id, not by the user object.
            OPEN_COMPLETED_CHALLENGES -> {
                fragment.fragmentHost.startWithTransitions(
                    ChallengesCompletedListFragment.newInstance(user.id, false), transitionViews
                )
            }

            // Tours are loaded by a content query filtered to this user's id. The empty state
            // shows when the query returns nothing.
            OPEN_TOURS -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.tours),
                        SnippetListFragment.newBuilder().query(ToursContentQuery.builder().userId(user.id).build())
                            .emptyState(
                                EmptyStateBuilder.builder().image(R.drawable.tours_empty)
                                    .message(fragment.getString(R.string.tours_no_content)).build()
                            )
                    ), transitionViews
                )
            }

            // Tracks reuse the tours' empty-state image, with a track-specific message.
            OPEN_TRACKS -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.tracks),
                        SnippetListFragment.newBuilder().emptyState(
                            EmptyStateBuilder.builder().image(R.drawable.tours_empty).message(
                                fragment.getString(
                                    R.string.accessibility_public_tracks_none
                                )
                            ).build()
                        ).query(TracksContentQuery.builder().userId(user.id).build())
                    ), transitionViews
                )
            }

            // Unlike the other lists, baskets are shown as a list only, without the map.
            OPEN_BASKETS -> {
                // The list is queried by this user's id, with its own empty-state image and
                // message.
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.getComments(
                        fragment.getString(R.string.lists), false,
                        SnippetListFragment.newBuilder().query(BasketsContentQuery.builder().userId(user.id).build()).emptyState(
                            EmptyStateBuilder.builder().image(R.drawable.lists_empty)
                                .message(fragment.getString(R.string.empty_list)).build()
                        )
                    ), transitionViews
                )
            }

            // Comments follow the same pattern as tours: a per-user query plus an empty state.
            OPEN_COMMENTS -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.comments),
                        SnippetListFragment.newBuilder().query(CommentsContentQuery.builder().userId(user.id).build())
                            .emptyState(
                                EmptyStateBuilder.builder().image(R.drawable.comments_empty)
                                    .message(fragment.getString(R.string.notice_no_comments)).build()
                            )
                    ), transitionViews
                )
            }

            // Login and register take the same path. The constant's name is passed as origin, and
            // this is the only thing that tells the two apart. No fragment transition is used.
            OPEN_LOGIN, OPEN_REGISTER -> {
                OoiNavigation.showFilteredList(
                    fragment,
                    true,
                    MenuType.COMMUNITY,
                    null,
                    origin = name
                )
            }

            // requireContext throws if the fragment is not attached, so this is valid only while
            // the fragment is attached.
            OPEN_PROFILE -> {
                fragment.fragmentHost.startWithTransitions(
                    UserProfileFragment.createForUser(fragment.requireContext(), user), transitionViews
                )
            }

            // Conditions are queried by user id, like tours and comments.
            OPEN_CONDITIONS -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.currentConditions),
                        SnippetListFragment.newBuilder()
                            .query(ConditionsContentQuery.builder().userId(user.id).build())
                            .emptyState(
                                EmptyStateBuilder.builder().image(R.drawable.conditions_empty)
                                    .message(fragment.getString(R.string.conditions_no_content)).build()
                            )
                    ), transitionViews
                )
            }

            // The basket is chosen by its local id alone. The user argument is not used, so the
            // same basket opens for any profile.
            OPEN_BASKET_DONE -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.basket_done_short),
                        SnippetListFragment.newBuilder()
                            .basketId(BasketsRepository.BasketId.DONE.localId)
                    ), transitionViews
                )
            }

            // Same as the done basket, using the PLANNED local id.
            OPEN_BASKET_PLANNED -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.basket_planned_short),
                        SnippetListFragment.newBuilder()
                            .basketId(BasketsRepository.BasketId.PLANNED.localId)
                    ), transitionViews
                )
            }

            // Same pattern, using the DEFAULT basket id and the default basket title.
            OPEN_BASKET_SAVED -> {
                fragment.fragmentHost.startWithTransitions(
                    MapListModuleFragment.newInstanceWithSnippets(
                        fragment.getString(R.string.basket_defaultTitle),
                        SnippetListFragment.newBuilder()
                            .basketId(BasketsRepository.BasketId.DEFAULT.localId)
                    ), transitionViews
                )
            }

            // user.contact and user.webProfile are dereferenced directly. The chosen field is
            // handed to OoiAction.openLink unchanged, whatever its value.
            OPEN_HOMEPAGE -> OoiAction.openLink(fragment, user.contact.homepage)
            OPEN_SOCIAL_PROFILE_YOUTUBE -> OoiAction.openLink(fragment, user.webProfile.youtube)
            OPEN_SOCIAL_PROFILE_FACEBOOK -> OoiAction.openLink(fragment, user.webProfile.facebook)
            OPEN_SOCIAL_PROFILE_INSTAGRAM -> OoiAction.openLink(fragment, user.webProfile.instagram)
            OPEN_SOCIAL_PROFILE_TWITTER -> OoiAction.openLink(fragment, user.webProfile.twitter)
            OPEN_SOCIAL_PROFILE_GOOGLE -> OoiAction.openLink(fragment, user.webProfile.google)
            OPEN_SOCIAL_PROFILE_LINKED_IN -> OoiAction.openLink(fragment, user.webProfile.linkedIn)
            OPEN_SOCIAL_PROFILE_XING -> OoiAction.openLink(fragment, user.webProfile.xing)

            // Followers and following open the same fragment type and differ only in the tag
            // string passed with the user.
            OPEN_FOLLOWERS -> {
                fragment.fragmentHost.startWithTransitions(
                    SocialFollowingFragment.newInstance(user,
                        "followers_fragment"),
                    transitionViews
                )
            }

            OPEN_FOLLOWING -> {
                fragment.fragmentHost.startWithTransitions(
                    SocialFollowingFragment.newInstance(user,
                        "following_fragment"),
                    transitionViews
                )
            }

            // The callback below uses only the application context and the repository manager, not
            // the fragment itself.
            FOLLOW -> {
                val applicationContext = fragment.requireContext().applicationContext
                val repositoryManager = RepositoryManager.instance(applicationContext)
                // The follow result arrives asynchronously. A sync of the social-following
                // repository is requested only when the result is true and a network is available;
                // otherwise nothing more happens here.
                repositoryManager.socialFollowing.follow(user).async {
                    // Sync 'follow' action with backend
                    if (it == true
                            && ConnectivityUtils.isNetworkAvailable(applicationContext)) {
                        repositoryManager.requestSync(
                            Repository.Type.SOCIAL_FOLLOWING
                        )
                    }
                }
            }

            UNFOLLOW -> {
                // Only a UserProfileFragment can show the dialog. Any other fragment gets a log
                // entry and no action.
                if (fragment !is UserProfileFragment) {
                    Logger2.log(
                        "javaClass",
                        "Expected 'UserProfileModuleFragment' instance for handling of UNFOLLOW action"
                    )
                    return
                }

                val context: Context = fragment.requireContext()
                // The message fills the user's title into the unfollow_name resource, and the
                // user's id is attached as the dialog's tag list. This branch only asks for
                // confirmation and performs no unfollow itself.
                val unfollowDialog = AlertDialogFragment.FACTORY.builder()
                    .setMessage(
                        FormattedText.createFromResource(context, R.string.unfollow_name)
                            .setValue(user.title).build()
                    )
                    .setPositiveButton(context.getString(R.string.unfollow))
                    .setNegativeButton(context.getString(R.string.cancel))
                    .setTagsList(listOf(user.id)).create()
                // The dialog is shown under the fixed tag "unfollow_dialog_tag".
                fragment.showDialog(unfollowDialog, "unfollow_dialog_tag")
            }

            else -> {}
        }
    }

    /**
     * Because the parameter is already a UserProfileFragment, UNFOLLOW's type check always passes
     * on this path.
     */
    fun navigateChecked(fragment: UserProfileFragment, userProfile: User, sharedElements: List<Pair<View, String>>) {
        navigate(fragment, userProfile, sharedElements)
    }
}
