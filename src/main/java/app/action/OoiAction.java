/*
 * Defines every action that can be offered on a detailed OOI in the details screen, and carries
 * the logic for each action in three stages. fromMenuId maps popup menu item ids to actions.
 * isActionAvailable decides from content type, workflow state, premium flags, resource feature
 * switches and the currently loaded user profile whether an action may be offered. performAction
 * then carries the action out against an OoiDetailsFragment. Confirmation actions only show a
 * dialog tagged with the enum name, and a sibling constant does the real work. Asynchronous
 * repository results come back through static listener factories and on* callbacks, which use the
 * application context, hold the fragment only weakly where they touch it, and request a repository
 * sync afterwards.
 */
package app.action;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.challenges.ChallengeLeaderboardContainerFragment;
import app.challenges.ChallengeTracksFragment;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.AuthorsContentQuery;
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery;
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery;
import com.zendelix.sdk.api.community.query.content.HutsContentQuery;
import com.zendelix.sdk.api.community.query.content.LodgingsContentQuery;
import com.zendelix.sdk.api.community.query.content.PoisContentQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.StarredBasketsRepository;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.HutInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.UrlUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.modules.ModuleType;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.modules.CommentEditFragment;
import com.zendelix.showcase.modules.CommentsAndTasksModuleFragment;
import com.zendelix.showcase.modules.ConditionEditFragment;
import com.zendelix.showcase.modules.FlightVideoCreationFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import com.zendelix.showcase.modules.RouteTitleFragment;
import com.zendelix.showcase.modules.TaskEditFragment;
import com.zendelix.showcase.modules.TeamActivityEditFragment;
import com.zendelix.showcase.modules.TourEditFragment;
import com.zendelix.showcase.modules.TourPlannerModuleFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.offline.OfflineRegionHelper;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.settings.DialogSettings;
import com.zendelix.showcase.trackrecorder.RecorderTemplates;

import app.common.AppConfig;
import app.common.DocumentViewerDialogFragment;
import app.common.GpxDialogFragment;
import app.common.TokenCache;

import de.geomobile.tourinfo.R;

import app.pages.DescriptionPageFactory;

import ooi.detail.ContactFragment;
import ooi.detail.ContentReachFragment;
import ooi.detail.CurrentInfosFragment;
import ooi.detail.DescriptionFragment;
import ooi.detail.EventDatesFragment;
import ooi.detail.GettingThereFragment;
import ooi.detail.LiteratureFragment;
import ooi.detail.DetailsFragment;
import ooi.detail.OpeningTimesFragment;
import ooi.detail.RiskFragment;
import ooi.detail.RoadbookFragment;
import ooi.detail.SignpostFragment;
import ooi.detail.SkiPassFragment;
import ooi.detail.SkiResortInfoFragment;
import ooi.detail.WeatherFragment;

import app.dialog2.AlertDialogFragment;

import elevationprofile.ElevationProfileFragment;

import app.extensions.LocationExtensionsKt2;
import app.extensions.OoiExtensionsKt;
import app.extensions.SocialGroupsKt;
import app.extensions.TeamActivitiesKt;

import app.format.FormattedText;

import app.image.ImageFullscreenFragment;

import app.geo.bounds.BoundingBoxes;

import java.lang.ref.WeakReference;
import java.util.Collections;
import basket.BasketActions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import app.livedata.OfflineMapsLiveData;
import app.livedata.UserProfileLoader;

import app.location.LocationHelper;

import app.membership.MembershipGuards;

import app.menu.MenuType;
import app.menu.OoiNavigation;
import app.menu.PopupMenuHolder;

import app.pages.ListPageFactory;
import app.consent.SocialGroupMembersFragment;

import app.gardavia.FlightVideoPaywall;

import app.purchase.PurchaseManager;

import app.navigation2.NavigationFeature;

import app.ui.decoration.SnippetListFragment;

import app.teamactivity.participants.TeamActivityParticipantsFragment;

import app.logging.Logger2;
import app.log.OoiMenuKt;

import app.challenges2.ChallengeTracker;

import app.util.DimensionUtils;
import app.network.NetworkUtils;
import app.util.StringUtils2;
import app.format2.TextFormatter;

import app.viewmodel.EditOoiViewModel;
import app.viewmodel.OoiDetailsViewModel;

/**
 * This enum represents possible actions on an OOI.
 */
public enum OoiAction {

    /**
     * Add this {@link OoiDetailed} to the current users bookmarks.
     */
    BOOKMARK,
    /**
     * Opens the call cell phone dialer.
     */
    CALL_CELL_PHONE,
    /**
     * Opens the call phone dialer.
     */
    CALL_PHONE,
    /**
     * Adds the current user to the responsible persons of this {@link Facility}.
     */
    CLAIM_RESPONSIBILITY,
    /**
     * Adds/removes this {@link Basket} to/from the starred baskets.
     */
    STAR_LIST,
    /**
     * Follows this {@link Organization}.
     */
    FOLLOW,
    /**
     * Unfollows this {@link Organization}. This will trigger a confirmation dialog.
     */
    UNFOLLOW,
    /**
     * Starts the process of converting a planned route into a real route.
     * <p>
     * Shows a confirmation dialog before converting.
     */
    REQUEST_CONVERT_PLAN_TO_ROUTE,
    /**
     * Converts a planned route into a real route.
     */
    CONVERT_PLAN_TO_ROUTE,
    /**
     * Starts the process of converting this track into a real route. Shows a confirmation dialog before converting.
     */
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    /**
     * Converts this track into a real route.
     */
    CONVERT_TRACK_TO_ROUTE,
    /**
     * Show a dialog offering to make a video of the newly converted route.
     */
    CONVERTED_TRACK_TO_ROUTE,
    /**
     * Downloads the map/tour data for offline use.
     */
    DOWNLOAD,
    /**
     * Downloads the map/tour data for offline use, except from the data for external images (if applicable).
     */
    DOWNLOAD_WITHOUT_IMAGES,
    /**
     * Opens the email app to send a mail to the organization.
     */
    EMAIL,
    /**
     * Exports the GPX data.
     */
    EXPORT_GPX,
    /**
     * Copies the route to the tour planner module.
     */
    COPY_ROUTE,
    /**
     * Extended Elevation Profile from tour.
     */
    EXTENDED_ELEVATION_PROFILE,
    /**
     * Starts the 3D flight module.
     */
    FLIGHT_3D,
    /**
     * Publishes the track.
     */
    PUBLISH_TRACK,
    /**
     * Makes a flight video of the tour or track.
     */
    FLIGHT_VIDEO_CREATION,
    /**
     * Leaves the social group.
     */
    LEAVE_SOCIAL_GROUP,
    /**
     * Joins the social group.
     */
    JOIN_SOCIAL_GROUP,
    /**
     * Accept social group invitation.
     */
    ACCEPT_SOCIAL_GROUP_INVITATION,
    /**
     * Reject social group invitation.
     */
    REJECT_SOCIAL_GROUP_INVITATION,
    /**
     * Requests a join in the social group.
     */
    REQUEST_SOCIAL_GROUP_JOIN,
    /**
     * Leaves the team activity.
     */
    LEAVE_TEAM_ACTIVITY,
    /**
     * Joins the team activity.
     */
    JOIN_TEAM_ACTIVITY,
    /**
     * Accept team activity invitation.
     */
    ACCEPT_TEAM_ACTIVITY_INVITATION,
    /**
     * Reject team activity invitation.
     */
    REJECT_TEAM_ACTIVITY_INVITATION,
    /**
     * Requests a join in the team activity.
     */
    REQUEST_TEAM_ACTIVITY_JOIN,
    /**
     * Shows a confirmation dialog before cancelling the team activity.
     */
    REQUEST_CANCEL_TEAM_ACTIVITY,
    /**
     * Cancels team activity.
     */
    CANCEL_TEAM_ACTIVITY,
    /**
     * Starts a new review of the current content. A review is a specific contribution from the user to the current content.
     */
    NEW_REVIEW,
    /**
     * Starts a new question about the current content. A question is a specific contribution from the user to the current content.
     */
    NEW_QUESTION,
    /**
     * Starts a new condition about the current content. A condition is a specific contribution from the user to the current content.
     */
    NEW_CONDITION,
    /**
     * Starts a new inspection about the current content.
     */
    NEW_INSPECTION,
    /**
     * Starts a new task about the current content. A task is a specific contribution from the user to the current content.
     */
    NEW_TASK,
    /**
     * Opens access tour facilities list.
     */
    OPEN_ACCESS_TOURS,
    /**
     * Opens AccessibilityReport facilities list.
     */
    OPEN_ACCESSIBILITY_REPORT,
    /**
     * Opens the list of all dates related to an event.
     */
    OPEN_ALL_DATES,
    /**
     * Opens the author content.
     */
    OPEN_AUTHOR,
    /**
     * Opens the related org/user author list.
     */
    OPEN_AUTHORS,
    /**
     * Opens booking url.
     */
    OPEN_BOOKING,
    /**
     * Opens all reviews of a containing community info object.
     */
    OPEN_REVIEWS,
    /**
     * Opens all questions of a containing community info object.
     */
    OPEN_QUESTIONS,
    /**
     * Opens the {@link DescriptionFragment}.
     */
    OPEN_CLASSIFIED_POI_DESCRIPTION,
    /**
     * Opens all conditions of this {@link OoiDetailed}.
     */
    OPEN_CONDITIONS,
    /**
     * Opens the lists of organization's currentConditions.
     */
    OPEN_ORGANIZATION_CONDITIONS,
    /**
     * Opens the {@link ContactFragment}.
     */
    OPEN_CONTACT,
    /**
     * Opens the {@link SkiResortInfoFragment}.
     */
    OPEN_SKI_RESORT_CURRENT_INFORMATION,
    /**
     * Opens the current risks with the linked description.
     */
    OPEN_CURRENT_RISKS,
    /**
     * Opens the current weather info with the linked text.
     */
    OPEN_CURRENT_WEATHER,
    /**
     * Opens the description dialog.
     */
    OPEN_DESCRIPTION,
    /**
     * Opens the submodule with the detail information of the {@link OoiDetailed}.
     */
    OPEN_DETAILS,
    /**
     * Opens documents url.
     */
    OPEN_FACILITY_DOCUMENTS,
    /**
     * Opens gallery with photos.
     */
    OPEN_GALLERY,
    /**
     * Opens the getting there information.
     */
    OPEN_GETTING_THERE_MODULE,
    /**
     * Opens Getting-There dialog.
     */
    OPEN_GETTING_THERE_DIALOG,
    /**
     * Opens homepage url.
     */
    OPEN_HOMEPAGE,
    /**
     * Opens the organization's huts.
     */
    OPEN_HUTS,
    /**
     * Opens master data request url.
     */
    OPEN_INQUIRE,
    /**
     * Opens the list of nearby recommendations.
     */
    OPEN_POI_RECOMMENDATIONS,
    /**
     * Opens the lists of organization's lists.
     */
    OPEN_ORGANIZATION_LISTS,
    /**
     * Opens the opening times.
     */
    OPEN_OPENING_HOURS,
    /**
     * Opens the literature/guide recommendations.
     */
    OPEN_LITERATURE,
    /**
     * Opens the organization's lodgings.
     */
    OPEN_LODGINGS,
    /**
     * Switches to the map to show the current content.
     */
    OPEN_MAP,
    /**
     * Opens the list of related OOIs.
     */
    OPEN_OOIS,
    /**
     * Opens the organization's POIs.
     */
    OPEN_POIS,
    /**
     * Opens the current conditions/information.
     */
    OPEN_CURRENT_INFORMATION,
    /**
     * Opens the list of related rest stops.
     */
    OPEN_REST_STOPS,
    OPEN_RISK_DESCRIPTION,
    /**
     * Opens the roadbook of a tour.
     */
    OPEN_ROADBOOK,
    /**
     * Opens online shop url from literature.
     */
    OPEN_SHOP_URL,
    /**
     * Opens the signpost details.
     */
    OPEN_SIGNPOST_DETAILS,
    /**
     * Opens the list of related lodgings of a ski resort
     */
    OPEN_SKI_LODGINGS,
    /**
     * Opens the list of related rest stops of a ski resort
     */
    OPEN_SKI_RESORT_REST_STOPS,
    /**
     * Opens the skipasses.
     */
    OPEN_SKIPASSES,
    /**
     * Opens facebook profile url.
     */
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    /**
     * Opens google profile url.
     */
    OPEN_SOCIAL_PROFILE_GOOGLE,
    /**
     * Opens instagram profile url.
     */
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    /**
     * Opens linked in profile url.
     */
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    /**
     * Opens twitter profile url.
     */
    OPEN_SOCIAL_PROFILE_TWITTER,
    /**
     * Opens xing profile url.
     */
    OPEN_SOCIAL_PROFILE_XING,
    /**
     * Opens youtube profile url.
     */
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    /**
     * Opens the source content.
     */
    OPEN_SOURCE,
    /**
     * Opens the list of stage OOIs.
     */
    OPEN_STAGES,
    /**
     * Opens the list of parented tour OOIs.
     */
    OPEN_PART_OF_STAGES,
    /**
     * Opens the publication statistics of this {@link OoiDetailed}.
     */
    OPEN_STATISTICS,
    /**
     * Opens all tasks of a containing community info object.
     */
    OPEN_TASKS,
    OPEN_TECHNIQUE_DESCRIPTION,
    OPEN_TOUR_PLANNER,
    /**
     * Opens the list of Tour recommendations.
     */
    OPEN_TOUR_RECOMMENDATIONS,
    /**
     * Opens the list of the organization's tours.
     */
    OPEN_ORGANIZATION_TOURS,
    /**
     * Opens the list of TransitTours
     */
    OPEN_TRANSIT_TOURS,
    /**
     * Opens the website.
     */
    OPEN_WEBSITE,
    /**
     * Opens the ticket url.
     */
    OPEN_TICKET_URL,
    /**
     * Opens the list of responsible persons.
     */
    OPEN_RESPONSIBLES,
    /**
     * Shows the social group participants.
     */
    OPEN_SOCIAL_GROUPS_PARTICIPANTS,
    /**
     * Opens the route planner for the point of the current content.
     */
    PLAN_A_ROUTE,
    PRINT_OR_SEND_PDF,
    /**
     * Removes the downloaded map/tour data.
     */
    REMOVE_DOWNLOAD,
    /**
     * Starts the process of downloading the map/tour data for offline use. Shows a dialog if there are several images or documents.
     */
    REQUEST_DOWNLOAD,
    SEND_QR_CODE,
    /**
     * Publishes the social group or tour so that other users can participate.
     */
    SET_PUBLIC,
    /**
     * Open the knowledge page Explorers Choice.
     */
    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE,
    /**
     * Open the knowledge page Verified Partner.
     */
    SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER,
    /**
     * Open the menu with additional actions
     */
    SHOW_MORE_MENU,
    /**
     * Starts the navigation along the current content.
     */
    START_NAVIGATION,
    /**
     * Adds/removes this {@link OoiDetailed} to/from the my map basket. If the current content is already in the my map basket it will be
     * removed, otherwise it will be added.
     */
    TOGGLE_ON_MY_MAP,
    /**
     * Opens the track recorder with the current content as a template.
     */
    USE_AS_TEMPLATE,
    /**
     * Send Route in connected account.
     */
    CONNECTED_ACCOUNTS_SEND_ROUTE,
    /**
     * Signup to a challenge.
     */
    CHALLENGE_SIGNUP,
    /**
     * Request to signup to a challenge.
     */
    REQUEST_CHALLENGE_SIGNUP,
    /**
     * Leave a challenge.
     */
    CHALLENGE_LEAVE,
    /**
     * Request to leave a challenge.
     */
    REQUEST_CHALLENGE_LEAVE,
    /**
     * Report PoI reached to challenge.
     */
    CHALLENGE_POI_CHECK_IN,
    /**
     * Shows the tracks related to a challenge.
     */
    OPEN_RELATED_TRACKS,
    /**
     * Shows the challenge leaderboard.
     */
    OPEN_CHALLENGES_LEADERBOARD,
    /**
     * Shows the organization sponsoring a challenge.
     */
    OPEN_ORGANIZATION,
    /**
     * Opens the challenge prize url.
     */
    OPEN_CHALLENGES_REWARDS,
    /**
     * Creates a team activity for the tour.
     */
    CREATE_TEAM_ACTIVITY,
    /**
     * Shows the team activity related OOI.
     */
    OPEN_TEAM_ACTIVITY_RELATED_OOI,
    /**
     * Shows the dialog with participants to invite.
     */
    ADD_TEAM_ACTIVITY_PARTICIPANTS;

    /**
     * @see GettingThereFragment#showPlannerChoice
     */
    public static final String TAG_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog";

    /**
     * Runs as the callback of MembershipGuards.observeUser when CLAIM_RESPONSIBILITY is performed.
     * It repeats the availability checks because the user can change between menu display and
     * callback. Only a facility-responsible user who is not yet listed gets appended, and the
     * rebuilt facility is submitted through tryUpdate. It returns null as the Unit result the
     * Kotlin callback type expects.
     */
    public static Unit addResponsiblePerson(OoiDetailed detailed, Context context, OoiDetailsFragment fragment, User user) {
        // Any non-facility content leaves facility null, which makes the following condition false
        // and turns the whole method into a no-op.
        Facility facility = (detailed.getType() == OoiType.FACILITY) ? ((Facility) detailed) : null;
        // All four conditions must hold. A null user, which can happen while the profile is not
        // loaded, a user without the facility-responsible flag, or a user already contained in the
        // responsible persons list each skip the update, so duplicates are never appended by this
        // method.
        if (facility != null && user != null && user.isFacilityResponsible() &&
                !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons())) {
            List<UserSnippet> responsibles = facility.getResponsiblePersons();
            // The user is appended to the list taken from the facility, and the builder below
            // receives that same list as the new responsible persons. The containment check above
            // keeps the user from being added twice.
            responsibles.add(user);
            // tryUpdate returns a request only when the repository accepts the update. A null
            // request means nothing is sent and no sync follows.
            final BaseRequest<Facility> request = RepositoryManager.instance(context)
                    .getFacilities()
                    .tryUpdate(facility.newBuilder().responsiblePersons(responsibles).build());
            if (request != null) {
                // facilityUpdateListener returns null when the fragment has no context. In that
                // case the request still runs but no sync is requested afterwards.
                request.async(facilityUpdateListener(fragment));
            }
        }
        // Kotlin Unit callbacks accept null from Java, so every Unit-returning helper in this enum
        // ends with return null.
        return null;
    }

    /**
     * Opens the url in an external app if possible, otherwise in a web view module.
     */
    public static void openLink(@NonNull MapModuleFragment fragment, @Nullable String url) {
        // createUrlIntent yields null when it cannot build an external intent for the url. In that
        // case the page is opened inside the app by pushing a WebViewModuleFragment onto the host,
        // so a link is shown either way.
        Intent intent = AppNavigation.createUrlIntent(fragment.getContext(), url);
        if (intent != null) {
            fragment.startActivity(intent);
        } else {
            fragment.getHostApi().startWithTransitions(WebViewModuleFragment.newInstance(url), null);
        }
    }

    /**
     * Builds the listener for a challenge hit lookup at the user's last location. It returns null
     * when the fragment is not attached. The Pair carries the validated challenge, or null when
     * none matched, and a flag that picks the failure message.
     */
    public static ResultListener<Pair<Challenge, Boolean>> challengePoiCheckInListener(OoiDetailsFragment fragment, OoiDetailed detailed) {
        if (fragment.getContext() == null) return null;
        // The application context outlives the fragment, so the toast and the sync request still
        // work if the user leaves the screen before the lookup answers.
        final Context context = fragment.getContext().getApplicationContext();

        return (validatedChallenge) -> {
            // A non-null challenge means the check-in counted. The challenges repository is
            // resynced so progress updates, and the toast text gets the OOI title substituted for
            // the {title} placeholder.
            if (validatedChallenge.getFirst() != null) {
                RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);
                Toast.makeText(context,
                        FormattedText.createFromResource(context, R.string.challenges_notification_poi_title)
                                .replace("{title}", detailed.getTitle())
                                .build(),
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                // With no validated challenge, the second value decides the message. True shows
                // the already-achieved text, and false shows the generic nothing-found title.
                Toast.makeText(context,
                        context.getString(
                                validatedChallenge.getSecond() ? R.string.challenges_already_achieved_poi
                                        : R.string.nothing_found_title),
                        Toast.LENGTH_LONG)
                        .show();
            }
        };
    }

    /**
     * Returns the listener for a challenge signup request, or null when the fragment is detached.
     * On success it shows a toast, resyncs challenges and records an analytics group action with
     * the challenge id and title.
     */
    public static ResultListener<Boolean> challengeSignupListener(OoiDetailsFragment fragment, OoiDetailed detailed) {
        if (fragment.getContext() == null) return null;
        final Context context = fragment.getContext().getApplicationContext();
        // Only a weak reference is kept, so the pending request does not keep the fragment alive.
        // A collected fragment makes the callback skip all work, including the sync.
        final WeakReference<OoiDetailsFragment> ref = new WeakReference<>(fragment);

        return (signupSuccess) -> {
            // Both a failed signup and a fragment that is already gone end the callback silently.
            // A null Boolean would fail on unboxing here.
            if (signupSuccess && ref.get() != null) {
                Toast.makeText(context,
                        R.string.challenges_signup_success,
                        Toast.LENGTH_LONG)
                        .show();
                RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);
                AnalyticsFacade.trackGroupAction(detailed.getId(), detailed.getTitle());
            }
        };
    }

    /**
     * Listener for facility updates such as claiming responsibility. It needs no fragment
     * reference at all, only the application context, so it works after the fragment is gone.
     */
    public static ResultListener<Facility> facilityUpdateListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }

        final Context context = fragment.getContext().getApplicationContext();
        // The updated facility is passed along but onFacilityUpdated only requests a facilities
        // sync; the screen is refreshed through that sync.
        return (facility) -> onFacilityUpdated(context, facility);
    }

    /**
     * Listener for both conversions to a tour. When the request answers, the tour editor opens for
     * the returned tour with the given origin if the fragment is still alive, and the tours
     * repository is synced in any case.
     */
    public static ResultListener<Tour> tourConvertListener(OoiDetailsFragment fragment, TourEditFragment.Origin origin) {
        if (fragment.getContext() == null) {
            return null;
        }

        final Context context = fragment.getContext().getApplicationContext();
        final WeakReference<OoiDetailsFragment> ref = new WeakReference<>(fragment);
        return (tour) -> onTourConverted(ref, origin, context, tour);
    }

    /**
     * Listener for social group updates, used when a group is made public. The callback closes two
     * host screens and resyncs social groups.
     */
    public static ResultListener<SocialGroup> socialGroupUpdateListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }

        final Context context = fragment.getContext().getApplicationContext();
        final WeakReference<OoiDetailsFragment> ref = new WeakReference<>(fragment);
        return (socialGroup) -> onSocialGroupUpdated(ref, context, socialGroup);
    }

    /**
     * Listener shared by star and unstar of a basket. The callback only reacts to a true result,
     * refreshing the fragment with the same detailed object and resyncing starred baskets.
     */
    public static ResultListener<Boolean> starredBasketListener(OoiDetailsFragment fragment, OoiDetailed detailed) {
        if (fragment.getContext() == null) {
            return null;
        }

        final Context context = fragment.getContext().getApplicationContext();
        final WeakReference<OoiDetailsFragment> ref = new WeakReference<>(fragment);
        return (stared) -> onStarredBasketChanged(ref, detailed, context, stared);
    }

    /**
     * Listener used when a tour is set public. Like the social group listener it closes two host
     * screens, then resyncs tours.
     */
    public static ResultListener<Tour> tourPublishListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }

        final Context context = fragment.getContext().getApplicationContext();
        final WeakReference<OoiDetailsFragment> ref = new WeakReference<>(fragment);
        return (tour) -> onTourPublished(ref, context, tour);
    }

    /**
     * Returns the {@link OoiAction} that belongs to the given menu id.
     */
    public static OoiAction fromMenuId(@IdRes int menuId) {
        // Unknown menu ids fall to the default and return null, so callers must test for null
        // before using the result, as showOverflowMenu does.
        switch (menuId) {
            case R.id.ooi_create_question:
                return NEW_QUESTION;
            case R.id.ooi_menu_add_to_my_map:
                return TOGGLE_ON_MY_MAP;
            case R.id.ooi_menu_bookmark:
                return BOOKMARK;
            case R.id.ooi_menu_condition:
                return NEW_CONDITION;
            case R.id.ooi_menu_connected_accounts_send_route:
                return CONNECTED_ACCOUNTS_SEND_ROUTE;
            // The menu never maps straight to a converting action. Both convert items go to their
            // REQUEST_ variants so a confirmation dialog is shown first.
            case R.id.ooi_menu_convert_plan_to_route:
                return REQUEST_CONVERT_PLAN_TO_ROUTE;
            case R.id.ooi_menu_convert_track_to_route:
                return REQUEST_CONVERT_TRACK_TO_ROUTE;
            case R.id.ooi_menu_copy_route:
                return COPY_ROUTE;
            // The download item maps to REQUEST_DOWNLOAD, not DOWNLOAD, so offline access, network
            // state, running services and image counts are checked before anything is saved.
            case R.id.ooi_menu_download:
                return REQUEST_DOWNLOAD;
            case R.id.ooi_menu_export_gpx:
                return EXPORT_GPX;
            case R.id.ooi_menu_flight_video_creation:
                return FLIGHT_VIDEO_CREATION;
            // The following item stars or unstars a basket through STAR_LIST. Organizations are
            // followed through FOLLOW, which has no menu id here.
            case R.id.ooi_menu_following:
                return STAR_LIST;
            case R.id.ooi_menu_new_inspection:
                return NEW_INSPECTION;
            case R.id.ooi_menu_new_task:
                return NEW_TASK;
            // The plan-a-route menu item opens the getting-there dialog rather than PLAN_A_ROUTE,
            // so the planner choice is offered before any external route planner starts.
            case R.id.ooi_menu_plan_a_route:
                return OPEN_GETTING_THERE_DIALOG;
            case R.id.ooi_menu_publish:
                return PUBLISH_TRACK;
            case R.id.ooi_menu_rate:
                return NEW_REVIEW;
            case R.id.ooi_menu_start_3D_flight:
                return FLIGHT_3D;
            case R.id.ooi_menu_start_navigation:
                return START_NAVIGATION;
            case R.id.ooi_menu_team_activity:
                return CREATE_TEAM_ACTIVITY;
            case R.id.ooi_menu_use_as_template:
                return USE_AS_TEMPLATE;
            default:
                return null;
        }
    }

    /**
     * Same steps as the listener built by challengeSignupListener, but with the weak reference and
     * context supplied by the caller. Nothing happens on failure or when the fragment has been
     * collected.
     */
    public static void onChallengeSignup(WeakReference<OoiDetailsFragment> ref, Context context, OoiDetailed detailed, Boolean signupSuccess) {
        if (signupSuccess && ref.get() != null) {
            Toast.makeText(context, R.string.challenges_signup_success, Toast.LENGTH_LONG).show();
            RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);
            AnalyticsFacade.trackGroupAction(detailed.getId(), detailed.getTitle());
        }
    }

    /**
     * The editor is only opened when the fragment still exists. The tours sync is requested
     * outside that check so the converted tour reaches local storage even if the screen was left.
     */
    public static void onTourConverted(WeakReference<OoiDetailsFragment> ref, TourEditFragment.Origin origin, Context context, Tour tour) {
        OoiDetailsFragment fragment = ref.get();
        if (fragment != null) {
            // The editor is opened for the id of the tour returned by the request. For a converted
            // track this is the tour produced by the import, not the track id.
            fragment.getHostApi().startWithTransitions(TourEditFragment.newInstance(tour.getId(), origin), null);
        }
        RepositoryManager.instance(context).requestSync(Repository.Type.TOURS);
    }

    /**
     * The updated group is not inspected; success alone triggers the close and the sync.
     */
    public static void onSocialGroupUpdated(WeakReference<OoiDetailsFragment> ref, Context context, SocialGroup socialGroup) {
        OoiDetailsFragment fragment = ref.get();
        if (fragment != null) {
            // closeScreen is called twice, so the host removes two screens from its stack before
            // the social groups sync is requested.
            fragment.getHostApi().closeScreen();
            fragment.getHostApi().closeScreen();
        }
        RepositoryManager.instance(context).requestSync(Repository.Type.SOCIAL_GROUPS);
    }

    /**
     * A false or null-free false result ends here without syncing, so a failed star or unstar
     * leaves the displayed state untouched. A null Boolean would fail on unboxing.
     */
    public static void onStarredBasketChanged(WeakReference<OoiDetailsFragment> ref, OoiDetailed detailed, Context context, Boolean stared) {
        if (stared) {
            OoiDetailsFragment fragment = ref.get();
            if (fragment != null) {
                // onChanged is given the unchanged detailed object, which lets the fragment
                // rebuild its actions against the starred baskets repository that has just
                // changed.
                fragment.onChanged(detailed);
            }
            RepositoryManager.instance(context).requestSync(Repository.Type.STARRED_BASKETS);
        }
    }

    /**
     * Mirrors onSocialGroupUpdated: two host screens are closed while the fragment is still
     * reachable, then the tours repository is synced whether or not it was.
     */
    public static void onTourPublished(WeakReference<OoiDetailsFragment> ref, Context context, Tour tour) {
        OoiDetailsFragment fragment = ref.get();
        if (fragment != null) {
            fragment.getHostApi().closeScreen();
            fragment.getHostApi().closeScreen();
        }
        RepositoryManager.instance(context).requestSync(Repository.Type.TOURS);
    }

    /**
     * Runs after MembershipGuards reports whether a user is present. A logged-in user toggles the
     * basket's star state, and anyone else gets the purchase screen.
     */
    public static Unit onStarListResult(Context context, OoiDetailed detailed, OoiDetailsFragment fragment, Boolean loggedIn) {
        if (loggedIn) {
            StarredBasketsRepository starredBaskets = RepositoryManager.instance(context).getStarredBaskets();
            // The cast is safe only because performAction calls this method from STAR_LIST when
            // detailed is a Basket.
            Basket basket = (Basket) detailed;
            // The current starred state decides the direction. A starred basket is unstarred,
            // otherwise it is starred, and both requests report to the same listener.
            if (starredBaskets.isStarred(basket)) {
                RepositoryManager.instance(context).getStarredBaskets().unstar(basket).async(starredBasketListener(fragment, detailed));
            } else {
                RepositoryManager.instance(context).getStarredBaskets().star(basket).async(starredBasketListener(fragment, detailed));
            }
        } else {
            OoiNavigation.showPurchaseScreen(fragment);
        }
        return null;
    }

    /**
     * This is an instance method because the enum constant itself picks the contribution type.
     * Null and false logins both lead to the purchase screen.
     */
    private Unit onReviewOrQuestionResult(OoiDetailsFragment fragment, OoiDetailed detailed, Boolean loggedIn) {
        if (loggedIn != null && loggedIn) {
            // Example: NEW_QUESTION reaches this line, the type becomes QUESTION, and the
            // analytics tap below is recorded as "question". Any constant other than NEW_REVIEW is
            // treated as a question.
            CommentEditFragment.ContributionType type = (this == NEW_REVIEW) ? CommentEditFragment.ContributionType.REVIEW : CommentEditFragment.ContributionType.QUESTION;
            // The content is passed as a related-OOI reference so the comment editor can attach
            // the new review or question to it.
            fragment.getHostApi().startWithTransitions(CommentEditFragment.newInstance(type, OoiExtensionsKt.toRelatedOoi(detailed)), null);
            AnalyticsFacade.trackButtonTap((type == CommentEditFragment.ContributionType.REVIEW) ? "comment" : "question", detailed.getType());
        } else {
            OoiNavigation.showPurchaseScreen(fragment);
        }
        return null;
    }

    /**
     * Opens a new condition editor for the content id once a user is present; null or false logins
     * get the purchase screen instead.
     */
    public static Unit onConditionResult(OoiDetailsFragment fragment, OoiDetailed detailed, Boolean loggedIn) {
        if (loggedIn != null && loggedIn) {
            fragment.getHostApi().startWithTransitions(ConditionEditFragment.newInstance(null, detailed.getId()), null);
        } else {
            OoiNavigation.showPurchaseScreen(fragment);
        }
        return null;
    }

    /**
     * Decides how an offline download starts once the map interaction is available. Maps that
     * cannot be downloaded only get a toast. Content with several images, or a facility with
     * several documents, gets a confirmation dialog. Anything else downloads with media straight
     * away.
     */
    public static void showDownloadOptions(OoiDetailed detailed, OoiDetailsFragment fragment, Context context, List<androidx.core.util.Pair<View, String>> sharedElements, MapBoxFragment.MapInteraction mapInteract) {
        if (mapInteract.isMapDownloadable()) {
            // Example: a tour with 3 images opens the dialog, with 3 in the checkbox text. A
            // facility with 0 images and 2 documents also opens it, but the checkbox text then
            // reads 0. A POI with one image skips the dialog.
            if (detailed.getImages().size() > 1 || (detailed.getType() == OoiType.FACILITY && ((Facility) detailed).getDocuments().size() > 1)) {
                // Falls back to the generic unknown title when the map config or its title is
                // missing, so the message always has a value.
                String mapTitle = fragment.getString(R.string.unknown);
                if (mapInteract.getMapConfig() != null && mapInteract.getMapConfig().getTitle() != null) {
                    mapTitle = mapInteract.getMapConfig().getTitle();
                }

                // The dialog is tagged REQUEST_DOWNLOAD with the item tag start_download. Its
                // checkbox starts checked and is where the user can opt out of saving images,
                // which separates DOWNLOAD from DOWNLOAD_WITHOUT_IMAGES.
                fragment.showDialog(AlertDialogFragment.builder()
                        .setTitle(fragment.getString(R.string.download))
                        .setMessage(FormattedText.createFromResource(context, R.string.save_offline_popup_add_message_value)
                                .setValue(mapTitle)
                                .build())
                        .setCancelableOnTouchOutside(true)
                        .setCheckboxText(FormattedText.createFromResource(context, R.string.save_offline_popup_checkbox_message)
                                .setValue(String.valueOf(detailed.getImages().size()))
                                .build())
                        .setCheckBox(true).setCheckBoxChecked(true)
                        .setPositiveButton(fragment.getString(R.string.download))
                        .setNegativeButton(fragment.getString(R.string.cancel))
                        .setTags(CollectionUtils.wrap("start_download"))
                        .create(), REQUEST_DOWNLOAD.name());
            } else {
                // DOWNLOAD starts the offline save service with media, so with at most one image
                // nothing is offered to skip.
                DOWNLOAD.performDefaultAction(fragment, detailed, sharedElements);
            }
        } else {
            // Shown when the current map type reports itself as not downloadable.
            Toast.makeText(context, context.getString(R.string.map_download_aerial_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback of MembershipGuards.observeOfflineAccess for REQUEST_DOWNLOAD. It either opens the
     * paywall knowledge page, offers removal of an existing download, or continues towards
     * showDownloadOptions when the network is up and no save is running.
     */
    public static Unit startOfflineDownload(OoiDetailsFragment fragment, Context context, OoiDetailed detailed, List<androidx.core.util.Pair<View, String>> sharedElements, Boolean hasAccess) {
        // The paywall opens only without access and when the destination-app and offline flags are
        // not both enabled. Example: hasAccess false with both flags true skips the paywall and
        // continues to the download checks.
        if (!hasAccess && (!fragment.getResources().getBoolean(R.bool.destination_app__enabled) || !fragment.getResources().getBoolean(R.bool.offline__enabled))) {
            // Open purchase screen
            OoiNavigation.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigation.HelpPage.SAVE_OFFLINE));
        }

        else if (OfflineMapsLiveData.containsOoid(context, detailed.getId())) {
            // Content that is already saved offline gets a removal confirmation. It is tagged
            // REQUEST_DOWNLOAD with item tag remove_download, so one dialog tag serves both adding
            // and removing.
            fragment.showDialog(AlertDialogFragment.builder()
                    .setTitle(fragment.getString(R.string.save_offline_popup_title))
                    .setMessage(fragment.getString(R.string.save_offline_popup_remove_message))
                    .setNegativeButton(fragment.getString(R.string.cancel))
                    .setPositiveButton(fragment.getString(R.string.ok))
                    .setTags(CollectionUtils.wrap("remove_download"))
                    .create(), REQUEST_DOWNLOAD.name());
        } else {
            // Downloading needs a connection. Without one, the user gets a toast, placed 80 dp
            // above the bottom edge and centred horizontally.
            if (ConnectivityUtils.isNetworkAvailable(context)) {
                // Only one offline save may run at a time, so a running SaveOfflineService turns a
                // new request into the in-progress toast.
                if (!SaveOfflineService.isRunning()) {
                    // The download options depend on the map configuration, so they wait until the
                    // fragment can hand over its map interaction.
                    fragment.withMapInteraction((mapInteract) -> showDownloadOptions(detailed, fragment, context, sharedElements,
                            mapInteract));
                } else {
                    Toast.makeText(context, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast toast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPixels(context, 80.0f));
                toast.show();
            }
        }
        return null;
    }

    /**
     * Callback for GPX export in branded community builds. A user must be present; otherwise the
     * purchase screen opens and no export dialog is shown.
     */
    public static Unit onGpxExportResult(OoiDetailsFragment fragment, OoiDetailed detailed, Boolean loggedIn) {
        if (!loggedIn) {
            OoiNavigation.showPurchaseScreen(fragment);
            return null;
        }
        fragment.showDialog(GpxDialogFragment.newExportFrom(detailed), EXPORT_GPX.name());
        return null;
    }

    /**
     * Callback for flight video creation. Users for whom the guard reports true either see the
     * feature knowledge page first or go straight to the creation module; others get the paywall
     * dialog.
     */
    public static Unit onFlightVideoResult(Context context, OoiDetailsFragment fragment, OoiDetailed detailed, Boolean isPro) {
        if (isPro) {
            DialogSettings dialogSettings = new DialogSettings(context);
            // The flight_3d_video_creation dialog setting acts as a show-once switch. While it is
            // enabled the knowledge page is shown with an open-feature button and the dialog tag;
            // once disabled the module opens directly.
            if (dialogSettings.isDialogEnabled("flight_3d_video_creation")) {
                OoiNavigation.showKnowledgePageWithTag(fragment,
                        new KnowledgePageFragment.Config(OoiNavigation.HelpPage.FLIGHT_3D_VIDEOS, KnowledgePageFragment.ButtonAction.OPEN_FEATURE),
                        "dialog_flight_3d_video_creation");
            } else {
                fragment.getHostApi().startWithTransitions(FlightVideoCreationFragment.newInstance(detailed.getId(), detailed.getType()), null);
            }
        } else {
            fragment.showDialog(FlightVideoPaywall.create(), null);
        }
        return null;
    }

    /**
     * Opens the track recorder for navigation or as template once the user is known to be logged in.
     */
    private Unit onNavigationConfirmed(OoiDetailsFragment fragment, OoiDetailed detailed, String token, Boolean loggedIn) {
        // A null loggedIn value would fail on unboxing here; false sends the user to the purchase
        // screen.
        if (loggedIn) {
            // Everything below runs only when the fragment hands over its map interaction, so the
            // recorder starts after the map is ready.
            fragment.withMapInteraction((mapInteract) -> {
                mapInteract.hasOfflineRegion(BoundingBoxes.ofSnippet(detailed));
                // The constant selects the mode. START_NAVIGATION records in NAVIGATION mode, and
                // USE_AS_TEMPLATE, the other caller, in TEMPLATE mode. Analytics below uses
                // "navigate" or "template" to match.
                RecorderTemplates.RecorderMode recorderMode = (this == START_NAVIGATION) ? RecorderTemplates.RecorderMode.NAVIGATION : RecorderTemplates.RecorderMode.TEMPLATE;
                // The token is passed along so shared, unpublished content can still be loaded by
                // the recorder.
                TrackRecorderModuleFragment module = TrackRecorderModuleFragment.newInstanceWithArgs(fragment.requireContext(), recorderMode, detailed.getId(), token, false, true);

                // The module's arguments are copied into a plain intent so the host can route it
                // to its own track recorder entry when it has one.
                Intent intent = new Intent();
                // getArguments can be null, and the intent is then sent without extras rather than
                // failing on putExtras.
                if (module.getArguments() != null) {
                    intent.putExtras(module.getArguments());
                }
                // tryOpenIntent returns false when the host has no track recorder menu entry to
                // open, and the prepared module is then pushed with transitions instead.
                if (!fragment.getHostApi().tryOpenIntent(MenuType.TRACK_RECORDER, intent)) {
                    fragment.getHostApi().startWithTransitions(module, null);
                }

                AnalyticsFacade.trackButtonTap((recorderMode == RecorderTemplates.RecorderMode.NAVIGATION) ? "navigate" : "template", detailed.getType());
            });
        } else {
            OoiNavigation.showPurchaseScreen(fragment);
        }
        return null;
    }

    /**
     * Callback for the 3D flight outside destination-app builds. With a user present the route
     * title screen opens; without one the 3D flight knowledge page is shown.
     */
    public static Unit onFlight3dResult(OoiDetailsFragment fragment, OoiDetailed detailed, Boolean loggedIn) {
        if (loggedIn) {
            fragment.getHostApi().startWithTransitions(RouteTitleFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
        } else {
            OoiNavigation.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigation.HelpPage.FLIGHT_3D));
        }
        return null;
    }

    /**
     * Callback of a challenge leave request. Analytics is recorded only on a true result, but the
     * sync and the content refresh run on failure and null too, so the screen always reloads the
     * challenge state.
     */
    public static void onChallengeLeft(OoiDetailed detailed, Context context, OoiDetailsFragment fragment, Boolean leftSuccessfully) {
        if (leftSuccessfully != null && leftSuccessfully) {
            // Uses the challenge's raw "id" entry through the generic getter, converted to a
            // string, as the analytics content id.
            AnalyticsFacade.trackContent(((Challenge) detailed).get("id").toString(), detailed.getTitle());
        }
        RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);
        fragment.refreshContent();
    }

    /**
     * Follow results need no UI change here. The following repository is synced only when the
     * follow succeeded and the device is online.
     */
    public static void onFollowResult(Context context, RepositoryManager instance, Boolean followSuccess) {
        if (followSuccess != null && followSuccess && ConnectivityUtils.isNetworkAvailable(context)) {
            instance.requestSync(Repository.Type.SOCIAL_FOLLOWING);
        }
    }

    /**
     * Builds the overflow list for the details screen. The menu resource chosen for the content is
     * inflated, and its items are filtered through fromMenuId, isActionAvailable and
     * updateMenuItem. When more than four usable items remain, the items from position three on
     * are offered in a cancellable list dialog.
     */
    public final void showOverflowMenu(@NonNull final OoiDetailsFragment fragment, @NonNull final OoiDetailed detailed) {
        // Create popup menu
        int menuResource = OoiMenuKt.getMenuResource(fragment.requireContext(), detailed);
        // The holder serves only to inflate and read the menu; this method never shows the popup
        // itself.
        PopupMenuHolder popupMenuHolder = new PopupMenuHolder(fragment.getContext());
        popupMenuHolder.setMenuResource(menuResource);

        // Collect the visible and available menu items
        Menu menu = popupMenuHolder.getMenu();
        List<MenuItem> menuItems = new ArrayList<>();
        // Scoped to the fragment, so this returns the OoiDetailsViewModel instance the fragment
        // itself uses, not a fresh one.
        OoiDetailsViewModel viewModel = new ViewModelProvider(fragment).get(OoiDetailsViewModel.class);
        // Each menu item is resolved to its action. Items without a known action, unavailable
        // actions and items hidden by updateMenuItem are all left out of the list.
        for (int itemIndex = 0; itemIndex < menu.size(); itemIndex++) {
            MenuItem item = menu.getItem(itemIndex);
            OoiAction action = fromMenuId(item.getItemId());
            Context context = fragment.requireContext();
            // Sending a route to connected accounts is additionally hidden unless the view model
            // is in the SHOW load state. A null state value also hides it.
            if (action == OoiAction.CONNECTED_ACCOUNTS_SEND_ROUTE && viewModel.getState().getValue() != OoiDetailsViewModel.LoadState.SHOW) {
                continue;
            }
            if (null != action && action.isActionAvailable(context, detailed)) {
                // updateMenuItem may change title or visibility for this content, so visibility is
                // read only after it ran.
                OoiMenuKt.updateMenuItem(context, item, detailed);
                if (item.isVisible()) {
                    menuItems.add(item);
                }
            }
        }

        // Handle popup list (remains menu items when count > 4)
        final int itemCount = menuItems.size();
        // Example: with 6 collected items the loop copies positions 3, 4 and 5, giving a dialog of
        // three entries. With 4 or fewer items nothing is shown by this method.
        if (itemCount > 4) {
            List<String> titles = new ArrayList<>();
            List<String> tags = new ArrayList<>();

            for (int itemIndex = 3; itemIndex < itemCount; itemIndex++) {
                titles.add(menuItems.get(itemIndex).getTitle().toString());
                // Menu ids are stored as decimal strings in the tags, so a chosen entry can be
                // traced back to its menu id and from there to its action.
                tags.add(Integer.toString(menuItems.get(itemIndex).getItemId()));
            }

            // The list dialog dismisses itself on a single choice and is tagged SHOW_MORE_MENU,
            // which identifies where the choice came from.
            AlertDialogFragment.builder()
                    .setItems(titles)
                    .setTags(tags)
                    .setCancelable(true)
                    .setNegativeButton(fragment.getString(R.string.cancel))
                    .setAutoDismissOnSingleChoice(true)
                    .create().show(fragment.getChildFragmentManager(), SHOW_MORE_MENU.name());
        }
    }

    /**
     * Checks if the given action is valid for the current object.
     */
    public boolean isActionAvailable(@NonNull Context context, @NonNull OoiDetailed detailed) {
        // The cached access token is loaded once up front but only read by COPY_ROUTE, where it
        // lets unpublished shared tours be copied.
        String token = TokenCache.loadToken(context, detailed.getId());
        // Each case either returns its own answer, returns false on a failed check, or breaks out
        // to the final return true. An action with no case here is therefore always available.
        switch (this) {
            // Uses the same conditions as addResponsiblePerson, so the action is shown exactly
            // when a claim would be submitted. The profile value is null until it has loaded,
            // which hides the action.
            case CLAIM_RESPONSIBILITY: {
                User responsibleUser = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
                Facility facility = (detailed.getType() == OoiType.FACILITY) ? ((Facility) detailed) : null;
                if (facility == null || responsibleUser == null || !responsibleUser.isFacilityResponsible()
                        || RepositoryManager.instance(context).utils().isContainedIn(responsibleUser, facility.getResponsiblePersons())) {
                    return false;
                }
                break;
            }
            // FOLLOW and UNFOLLOW test the same following state with opposite results, so for an
            // organization exactly one of the two is available.
            case FOLLOW:
                // Wrong content or already following
                if (detailed.getType() != OoiType.ORGANIZATION
                        || RepositoryManager.instance(context).getSocialFollowing().isFollowing(detailed)) {
                    return false;
                }
                break;
            case UNFOLLOW:
                // Wrong content or not following
                if (detailed.getType() != OoiType.ORGANIZATION
                        || !RepositoryManager.instance(context).getSocialFollowing().isFollowing(detailed)) {
                    return false;
                }
                break;
            // Converting a plan needs a tour carrying the PLAN label, and the user must have
            // access to the content.
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
            case CONVERT_PLAN_TO_ROUTE:
                // Wrong content
                if (detailed.getType() != OoiType.TOUR || !((Tour)detailed).hasLabel(Label.PLAN)) {
                    return false;
                } else if (!isPremiumContent(detailed)) {
                    return false;
                }
                break;
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
            case CONVERT_TRACK_TO_ROUTE:
                // Wrong content
                if (detailed.getType() != OoiType.TRACK) {
                    return false;
                }
                break;
            // The offer to make a video after conversion needs a tour and the flight_3d feature
            // switch.
            case CONVERTED_TRACK_TO_ROUTE:
                // Wrong content
                if (detailed.getType() != OoiType.TOUR || !context.getResources().getBoolean(R.bool.flight_3d__enabled)) {
                    return false;
                }
                break;

            case REQUEST_DOWNLOAD:
            case DOWNLOAD:
            case DOWNLOAD_WITHOUT_IMAGES:
            case REMOVE_DOWNLOAD:
                // An existing offline copy keeps all download actions available even if the
                // content is later unpublished, unsynced or premium, so a download can always be
                // removed.
                if (OfflineMapsLiveData.containsOoid(context, detailed.getId())) {
                    // Always show remove: Skip further checks
                    break;
                }
                // Unpublished content passes only with the dms switch on or when the user owns it.
                // Example: a draft tour owned by the user passes, and a draft owned by someone
                // else in a build without dms is rejected.
                if (!isPublished(detailed) && !context.getResources().getBoolean(R.bool.dms__enabled) && !isOwnedContent2(context, detailed)) {
                    return false;
                }
                // Content that exists only locally and has not been synced yet cannot be
                // downloaded.
                if (isUnsyncedContent2(context, detailed)) {
                    return false;
                }
                if (!(detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK ||
                        detailed.getType() == OoiType.POI || detailed.getType() == OoiType.EVENT ||
                        detailed.getType() == OoiType.LODGING || detailed.getType() == OoiType.HUT ||
                        detailed.getType() == OoiType.SKIRESORT || detailed.getType() == OoiType.OFFER ||
                        detailed.getType() == OoiType.FACILITY)) {
                    return false;
                }
                // Builds that do not enable both destination-app and offline switches need either
                // the pro upgrade or a pro user profile. Builds with both switches on skip this
                // check entirely.
                if ((!context.getResources().getBoolean(R.bool.destination_app__enabled) || !context.getResources().getBoolean(R.bool.offline__enabled)) &&
                        !PurchaseManager.isProUpgradeEnabled(context) && !hasPremiumAccess(context)) {
                    return false;
                }
                if (!isPremiumContent(detailed)) {
                    return false;
                }
                break;
            // 3D flights need a tour, ski resort or track, user access to the content, and either
            // a membership plan or an enabled pro upgrade.
            case FLIGHT_3D:
                // Wrong content
                if (!(detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.SKIRESORT ||
                        detailed.getType() == OoiType.TRACK)) {
                    return false;
                }

                if (!isPremiumContent(detailed)) {
                    return false;
                }
                // Example: a membership level of 2 passes hasMembershipPlan. Level 1 with business
                // level 1 fails, and the action then depends on the pro upgrade switch alone.
                if (!hasMembershipPlan(context) && !PurchaseManager.isProUpgradeEnabled(context)) {
                    return false;
                }
                break;
            case FLIGHT_VIDEO_CREATION:
                // The outer test is true when the flight video switch is off, or the content is
                // not a tour without the PLAN label. Only such cases go through the inner checks;
                // a non-plan tour with the switch on is available without any membership check.
                if (!context.getResources().getBoolean(R.bool.flight_video__enabled) || !(detailed.getType() == OoiType.TOUR
                        && !((Tour)detailed).hasLabel(Label.PLAN))) {
                    // Inside the outer branch only an owned track can pass, and then only for a
                    // pro member or with the pro upgrade enabled. Example: a planned tour fails
                    // here, and an owned track of a pro member passes even with the switch off.
                    if (!(detailed.getType() == OoiType.TRACK && isOwnedContent2(context, detailed))) {
                        return false;
                    } else if (isProMember(context) || PurchaseManager.isProUpgradeEnabled(context)) {
                        break;
                    } else {
                        return false;
                    }
                }
                break;
            // Publishing applies only to tracks that are not yet in the published workflow state.
            case PUBLISH_TRACK:
                // Wrong content
                if (detailed.getType() != OoiType.TRACK || detailed.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED) {
                    return false;
                }
                break;
            // Leaving needs the social groups switch, a group in which the user is a visible
            // participant, and a user who is not an admin of the group.
            case LEAVE_SOCIAL_GROUP:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                // Wrong content
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // Already leaved
                if (!SocialGroupsKt.isParticipantVisible((SocialGroup) detailed, context)) {
                    return false;
                }
                // Administrator cant leave group
                if (SocialGroupsKt.isAdmin((SocialGroup) detailed, context)) {
                    return false;
                }
                break;
            // A join request is only offered for private groups, and only when the user is neither
            // a visible participant nor already a requestor.
            case REQUEST_SOCIAL_GROUP_JOIN:
                // Wrong content
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // Already join or request join
                if (SocialGroupsKt.isParticipantVisible((SocialGroup) detailed, context) || SocialGroupsKt.isRequestor((SocialGroup) detailed, context)) {
                    return false;
                }
                // Group must to be private
                if (((SocialGroup) detailed).getGroupState() != GroupState.PRIVATE) {
                    return false;
                }
                break;
            // Direct joining is the public-group counterpart of REQUEST_SOCIAL_GROUP_JOIN and also
            // needs the social groups switch.
            case JOIN_SOCIAL_GROUP:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                // Wrong content
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // Already join
                if (SocialGroupsKt.isParticipantVisible((SocialGroup) detailed, context)) {
                    return false;
                }
                // Group must to be public
                if (((SocialGroup) detailed).getGroupState() != GroupState.PUBLIC) {
                    return false;
                }
                break;
            // Accept and reject share one check: the user must be invited and must not have
            // accepted yet.
            case ACCEPT_SOCIAL_GROUP_INVITATION:
            case REJECT_SOCIAL_GROUP_INVITATION:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                // Wrong content
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // Not invited
                if (!SocialGroupsKt.isInvited((SocialGroup) detailed, context)) {
                    return false;
                }
                // Is joined
                if (SocialGroupsKt.isAccepted((SocialGroup) detailed, context)) {
                    return false;
                }
                break;
            // Team activities mirror social groups: only a visible participant who is not the
            // author may leave.
            case LEAVE_TEAM_ACTIVITY:
                // Wrong content
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                // Already leaved
                if (!TeamActivitiesKt.isParticipantVisible((TeamActivity) detailed, context)) {
                    return false;
                }
                // Creator can't leave
                if (TeamActivitiesKt.isAuthor((TeamActivity) detailed, context)) {
                    return false;
                }
                break;
            // A join request is blocked for participants, pending requestors and the author, and
            // is not offered for private activities.
            case REQUEST_TEAM_ACTIVITY_JOIN:
                // Wrong content
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                // Already join or request join
                if (TeamActivitiesKt.isParticipantVisible((TeamActivity) detailed, context)
                        || TeamActivitiesKt.isRequestor((TeamActivity) detailed, context)
                        || TeamActivitiesKt.isAuthor((TeamActivity) detailed, context)) {
                    return false;
                }

                // Activity must not be private
                if (((TeamActivity) detailed).getVisibility() == TeamActivity.Visibility.PRIVATE) {
                    return false;
                }
                break;
            // Direct joining needs a PUBLIC activity and a user who is not yet a visible
            // participant.
            case JOIN_TEAM_ACTIVITY:
                // Wrong content
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                // Already join
                if (TeamActivitiesKt.isParticipantVisible((TeamActivity) detailed, context)) {
                    return false;
                }
                // Activity must to be public
                if (((TeamActivity) detailed).getVisibility() != TeamActivity.Visibility.PUBLIC) {
                    return false;
                }
                break;
            // Accept and reject are offered while an invitation exists that has not been accepted.
            case ACCEPT_TEAM_ACTIVITY_INVITATION:
            case REJECT_TEAM_ACTIVITY_INVITATION:
                // Wrong content
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                // Not invited
                if (!TeamActivitiesKt.isInvited((TeamActivity) detailed, context)) {
                    return false;
                }
                // Is joined
                if (TeamActivitiesKt.isAccepted((TeamActivity) detailed, context)) {
                    return false;
                }
                break;
            // Both the confirmation and the cancel itself are restricted to the author of the
            // activity.
            case REQUEST_CANCEL_TEAM_ACTIVITY:
            case CANCEL_TEAM_ACTIVITY:
                // Wrong content
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                // Only author can cancel
                if (!TeamActivitiesKt.isAuthor((TeamActivity) detailed, context)) {
                    return false;
                }
                break;
            // Navigation needs the navigation feature, a tour or track, access to the content and
            // a non-null services config.
            case START_NAVIGATION:
                AppConfig config = OAApplication.getServices(context);
                // Navigation disabled
                if (!NavigationFeature.isNavigationEnabled(context)) {
                    return false;
                }
                // Wrong content
                if (detailed.getType() != OoiType.TOUR && detailed.getType() != OoiType.TRACK) {
                    return false;
                }
                if (!isPremiumContent(detailed) || config == null) {
                    return false;
                }
                break;
            case NEW_REVIEW:
            case NEW_QUESTION:
                // Reviews and questions need content access and are excluded for organizations,
                // planned tours, images and guides. The case returns or breaks on both paths, so
                // it never falls into OPEN_INQUIRE.
                if (isPremiumContent(detailed) && !(detailed.getType() == OoiType.ORGANIZATION ||
                        (detailed.getType() == OoiType.TOUR && ((Tour) detailed).hasLabel(Label.PLAN)) || detailed.getType() == OoiType.IMAGE || detailed.getType() == OoiType.GUIDE)) {
                    break;
                } else {
                    return false;
                }
            case OPEN_INQUIRE:
                // An inquiry is offered for classified POIs and for huts flagged as official
                // mountain huts; all other content returns false.
                if (OoiExtensionsKt.isClassifiedPoi(detailed)) {
                    break;
                } else if (detailed.getType() == OoiType.HUT
                        && ((Hut) detailed).hasHutInfo(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT)) {
                    break;
                } else {
                    return false;
                }
            case OPEN_GALLERY:
                // The gallery needs images and at least one image that the gallery extractor
                // keeps; the same extractor feeds the gallery in performAction.
                if (detailed.getImages() == null || OoiDetailedExtractors.galleryImages(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_DESCRIPTION:
                // Either a short or a long text is enough to offer the description.
                if (detailed.getTexts() == null || (!StringUtils2.hasText(detailed.getTexts().getShort()) && !StringUtils2.hasText(detailed.getTexts().getLong()))) {
                    return false;
                }
                break;
            case OPEN_DETAILS:
                return DetailsFragment.isAccessible(detailed);
            case OPEN_ROADBOOK:
                return RoadbookFragment.isApplicable(detailed);
            case OPEN_GETTING_THERE_MODULE:
                // Getting-there information must exist and the user must have access to the
                // content.
                if (!GettingThereFragment.hasGettingThereInfo(detailed) || !isPremiumContent(detailed)) {
                    return false;
                }
                break;
            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                return DescriptionFragment.isApplicable(detailed);
            case OPEN_CURRENT_RISKS:
                return RiskFragment.hasRiskDescription(detailed);
            case OPEN_CURRENT_WEATHER:
                return WeatherFragment.hasWeatherDescription(detailed);
            case OPEN_LITERATURE:
                return LiteratureFragment.hasRecommendations(detailed);
            case OPEN_REVIEWS:
            case OPEN_QUESTIONS:
                // Reviews and questions lists need published content the user can access.
                if (!isPublished(detailed) || !isPremiumContent(detailed)) {
                    return false;
                }
                break;
            case OPEN_STATISTICS:
                return ContentReachFragment.isPremiumTour(detailed);
            case OPEN_SHOP_URL:
                if (detailed.getType() != OoiType.LITERATURE || ((Literature) detailed).getShopUrl() == null) {
                    return false;
                }
                break;
            case OPEN_STAGES:
                if (OoiDetailedExtractors.stageTourIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_PART_OF_STAGES:
                if (OoiDetailedExtractors.partOfIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_OOIS:
                if (OoiDetailedExtractors.ooiIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_RESPONSIBLES:
                // The responsible persons list is offered only for facilities that have at least
                // one responsible person.
                if (detailed.getType() != OoiType.FACILITY || ((Facility) detailed).getResponsiblePersons().size() <= 0) {
                    return false;
                }
                break;
            case OPEN_CURRENT_INFORMATION:
                return CurrentInfosFragment.hasCurrentInfos(detailed);
            case OPEN_SKIPASSES:
                return SkiPassFragment.isApplicable(detailed);
            case OPEN_REST_STOPS:
            case OPEN_SKI_RESORT_REST_STOPS:
                if (OoiDetailedExtractors.restStopIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_SKI_LODGINGS:
                if (OoiDetailedExtractors.lodgingIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_TOUR_RECOMMENDATIONS:
                if (OoiDetailedExtractors.tourRecommendationIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_TRANSIT_TOURS:
                if (OoiDetailedExtractors.transitTourIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_ACCESS_TOURS:
                if (OoiDetailedExtractors.accessTourIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_ACCESSIBILITY_REPORT:
                if (OoiDetailedExtractors.accessibilityReportIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_CONTACT:
                return ContactFragment.isApplicable(detailed);
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                return SkiResortInfoFragment.isApplicable(detailed);
            case OPEN_AUTHOR:
                // Every link of the author chain must exist, the content must be published, and
                // the author itself must be in the published workflow state.
                if (detailed.getMeta() == null
                        || detailed.getMeta().getAuthor() == null
                        || detailed.getMeta().getAuthor().getId() == null
                        || !isPublished(detailed)
                        || detailed.getMeta().getAuthor().getWorkflow() != Meta.WorkflowState.PUBLISHED) {
                    return false;
                }
                break;
            case OPEN_SOURCE:
                // The source link needs a source with an id on published content; unlike
                // OPEN_AUTHOR the source's own workflow is not checked.
                if (detailed.getMeta() == null
                        || detailed.getMeta().getSource() == null
                        || detailed.getMeta().getSource().getId() == null
                        || !isPublished(detailed)) {
                    return false;
                }
                break;
            case OPEN_ALL_DATES:
                return EventDatesFragment.isApplicable(detailed);
            case OPEN_POI_RECOMMENDATIONS:
                if (OoiDetailedExtractors.recommendationIds(detailed).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_ORGANIZATION_TOURS:
            case OPEN_ORGANIZATION_LISTS:
            case OPEN_ORGANIZATION_CONDITIONS:
            case OPEN_AUTHORS:
            case OPEN_LODGINGS:
            case OPEN_HUTS:
            case OPEN_POIS:
                // These organization lists are built from queries filtered by the organization id,
                // so only an organization can offer them.
                if (detailed.getType() != OoiType.ORGANIZATION) {
                    return false;
                }
                break;
            case OPEN_OPENING_HOURS:
                // Opening hours are offered when either the text business hours or the structured
                // opening times are present.
                if ((detailed.getTexts() == null || detailed.getTexts().getBusinessHours() == null) && OoiExtensionsKt.openTimes(detailed) == null) {
                    return false;
                }
                break;
            case OPEN_CONDITIONS:
                // Conditions are listed only when community info reports at least one condition.
                if (detailed.getCommunityInfo() == null || detailed.getCommunityInfo().getConditionCount() <= 0) {
                    return false;
                }
                break;
            case USE_AS_TEMPLATE:
                // Using content as a recorder template needs the track recorder switch, a track or
                // tour, and access to the content.
                if (!context.getResources().getBoolean(R.bool.track_recorder__enabled) || !(detailed.getType() == OoiType.TRACK ||
                        detailed.getType() == OoiType.TOUR) || !isPremiumContent(detailed)) {
                    return false;
                }
                break;
            case CONNECTED_ACCOUNTS_SEND_ROUTE:
                // The send-route action depends on the loaded profile. A missing profile, or a
                // user without connected accounts, hides it.
                User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
                // Wrong content
                if (detailed.getType() != OoiType.TOUR) {
                    return false;
                }
                // User not connected any account
                if (user == null || user.getConnectedAccounts() == null || user.getConnectedAccounts().isEmpty()) {
                    return false;
                }
                break;
            case OPEN_BOOKING:
                boolean isOfficialHut = false;
                // Only huts are checked for the official hut flag; every other type keeps
                // isOfficialHut false.
                if (detailed.getType() == OoiType.HUT) {
                    isOfficialHut = ((Hut) detailed).getHutInfo().contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT);
                }
                // Booking is limited to classified lodgings, official huts and offers.
                if (!((detailed.getType() == OoiType.LODGING && OoiExtensionsKt.isClassifiedPoi(detailed))
                        || isOfficialHut
                        || detailed.getType() == OoiType.OFFER)) {
                    return false;
                }

                androidx.core.util.Pair booking = OoiDetailedExtractors.bookingUrlAndTitle(detailed);
                // The booking url must be a non-empty string. performAction opens it without a
                // null check, so this check is what guards that call.
                if (booking == null || booking.first == null || ((String) booking.first).isEmpty()) {
                    return false;
                }
                break;
            case OPEN_FACILITY_DOCUMENTS:
                if (detailed.getType() != OoiType.FACILITY || ((Facility) detailed).getDocuments().isEmpty()) {
                    return false;
                }
                break;
            case OPEN_SIGNPOST_DETAILS:
                return SignpostFragment.isApplicable(detailed);
            case NEW_CONDITION:
                // Conditions can be reported on non-plan tours, tracks, POIs, huts and ski
                // resorts, by a logged-in user with access to the content.
                if (!((detailed.getType() == OoiType.TOUR && !((Tour)detailed).hasLabel(Label.PLAN)) ||
                        detailed.getType() == OoiType.TRACK || detailed.getType() == OoiType.POI ||
                        detailed.getType() == OoiType.HUT || detailed.getType() == OoiType.SKIRESORT)) {
                    return false;
                }

                if (!isLoggedIn(context) || !isPremiumContent(detailed)) {
                    return false;
                }
                break;
            case NEW_INSPECTION:
            case NEW_TASK:
                // Inspections and tasks need the dms switch and apply only to facilities.
                if (!context.getResources().getBoolean(R.bool.dms__enabled)) {
                    return false;
                }

                if (detailed.getType() != OoiType.FACILITY) {
                    return false;
                }
                break;
            case OPEN_WEBSITE:
                // The homepage extractor is called with false, the same argument performAction
                // uses, so the shown action and the opened url agree.
                String homepage = OoiDetailedExtractors.homepage(detailed, false);
                if (homepage == null || homepage.isEmpty()) {
                    return false;
                }
                break;
            case OPEN_TICKET_URL:
                // The ticket url is read the same way as in performAction: only events with
                // registration info can have one, and an empty url counts as missing.
                String ticketUrl = null;
                if (detailed.getType() == OoiType.EVENT) {
                    EventSnippet events = (Event) detailed;
                    if (events.getRegistrationInfo() != null) {
                        ticketUrl = events.getRegistrationInfo().getTicketUrl();
                    }
                }
                if (ticketUrl == null || ticketUrl.isEmpty()) {
                    return false;
                }
                break;
            case PLAN_A_ROUTE:
            case OPEN_GETTING_THERE_DIALOG:
                // Both route actions need a point to route to and access to the content.
                if (detailed.getPoint() == null || !isPremiumContent(detailed)) {
                    return false;
                }
                break;
            case EXPORT_GPX:
                // Because && binds tighter than ||, this reads: not an accessible tour, track or
                // POI, or unsynced, or both unpublished and not owned. Example: an owned draft
                // track is exportable; a foreign draft is not.
                if (!((detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK || detailed.getType() == OoiType.POI)
                        && isPremiumContent(detailed)) || isUnsyncedContent2(context, detailed) || !isPublished(detailed) && !isOwnedContent2(context, detailed)) {
                    return false;
                }
                break;
            case OPEN_HOMEPAGE:
                if (OoiExtensionsKt.homepage(detailed) == null) {
                    return false;
                }
                break;
            case CALL_PHONE:
                if (OoiExtensionsKt.phoneNumber(detailed) == null) {
                    return false;
                }
                break;
            case COPY_ROUTE:
                // Copying needs a Tour instance of type TOUR with content access.
                if (!(detailed.getType() == OoiType.TOUR && detailed instanceof Tour && isPremiumContent(detailed))) {
                    return false;
                }
                // Unpublished tours can still be copied with a cached access token or by their
                // owner.
                if (!isPublished(detailed) && token == null && !isOwnedContent2(context, detailed)) {
                    return false;
                }
                break;
            case CREATE_TEAM_ACTIVITY:
                // Wrong content
                if (detailed.getType() != OoiType.TOUR) {
                    return false;
                }
                break;
            case SET_PUBLIC:
                if (detailed.getType() != OoiType.TOUR && detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                break;
            case BOOKMARK:
                // Wrong content
                if (detailed.getType() == OoiType.ACCESSIBILITY_REPORT ||
                        detailed.getType() == OoiType.AVALANCHE_REPORT ||
                        detailed.getType() == OoiType.BASKET ||
                        detailed.getType() == OoiType.CHALLENGE ||
                        detailed.getType() == OoiType.CUSTOM_PAGE ||
                        detailed.getType() == OoiType.GUIDE ||
                        detailed.getType() == OoiType.IMAGE ||
                        detailed.getType() == OoiType.KNOWLEDGE_PAGE ||
                        detailed.getType() == OoiType.LANDING_PAGE ||
                        detailed.getType() == OoiType.ORGANIZATION ||
                        detailed.getType() == OoiType.REGION ||
                        detailed.getType() == OoiType.USER ||
                        detailed.getType() == OoiType.OTHER) {
                    return false;
                }
                // Bookmarks require published content, or content the user owns.
                if (!isPublished(detailed) && !isOwnedContent2(context, detailed)) {
                    return false;
                }
                break;
            case STAR_LIST:
                // Wrong content
                if (detailed.getType() != OoiType.BASKET) {
                    return false;
                }
                // Only published baskets that belong to someone else can be starred.
                if (!isPublished(detailed) || isOwnedContent2(context, detailed)) {
                    return false;
                }
                break;
            case TOGGLE_ON_MY_MAP: {
                User myMapUser = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
                // The outer gate needs published or owned content plus the pro upgrade or my-map
                // access. Failing it reaches the return false after this block.
                if ((isPublished(detailed) || isOwnedContent2(context, detailed)) && (PurchaseManager.isProUpgradeEnabled(context) || MembershipGuards.hasMyMapAccess(myMapUser))) {
                    // Wrong content
                    if (detailed.getType() == OoiType.ACCESSIBILITY_REPORT ||
                            detailed.getType() == OoiType.AVALANCHE_REPORT ||
                            detailed.getType() == OoiType.BASKET ||
                            detailed.getType() == OoiType.CHALLENGE ||
                            detailed.getType() == OoiType.CUSTOM_PAGE ||
                            detailed.getType() == OoiType.GUIDE ||
                            detailed.getType() == OoiType.IMAGE ||
                            detailed.getType() == OoiType.KNOWLEDGE_PAGE ||
                            detailed.getType() == OoiType.LANDING_PAGE ||
                            detailed.getType() == OoiType.ORGANIZATION ||
                            detailed.getType() == OoiType.REGION ||
                            detailed.getType() == OoiType.USER ||
                            detailed.getType() == OoiType.OTHER) {
                        return false;
                    }

                    break;
                }
                return false;
            }
            case CHALLENGE_SIGNUP:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                break;
            case REQUEST_CHALLENGE_SIGNUP:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                // Signup through the request dialog needs terms text, which performAction formats
                // into the dialog message.
                if (detailed.getTexts() == null || detailed.getTexts().getTerms() == null) return false;
                break;
            case CHALLENGE_LEAVE:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                break;
            case REQUEST_CHALLENGE_LEAVE:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                break;
            case CHALLENGE_POI_CHECK_IN:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                break;
            case OPEN_RELATED_TRACKS:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                break;
            case OPEN_CHALLENGES_LEADERBOARD:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                break;
            case OPEN_ORGANIZATION:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE) return false;
                break;
            case OPEN_CHALLENGES_REWARDS:
                // Wrong content
                if (detailed.getType() != OoiType.CHALLENGE || ((Challenge) detailed).getPrizeButtonUrl() == null) return false;
                break;
            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                // Wrong content
                if (detailed.getType() != OoiType.SOCIAL_GROUP) return false;
                break;
            case OPEN_TEAM_ACTIVITY_RELATED_OOI:
                // Wrong content
                if (detailed.getType() != OoiType.TEAM_ACTIVITY || ((TeamActivity) detailed).getTargetContent() == null) return false;
                break;
            case ADD_TEAM_ACTIVITY_PARTICIPANTS:
                // Wrong content
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) return false;
                break;
        }
        // Reached by every case that broke out of the switch and by every action without a case.
        return true;
    }

    public void performAction(@NonNull OoiDetailsFragment fragment, @NonNull OoiDetailed detailed, @Nullable List<androidx.core.util.Pair<View, String>> sharedElements, @Nullable final String token) {
        // Fragment transactions after the state is saved throw in the AndroidX fragment manager,
        // so a saved or detached fragment makes the action do nothing.
        if (fragment.isStateSaved() || fragment.isDetached()) {
            return;
        }

        Context context;
        FragmentActivity activity;
        // Context can be null, because fragment maybe not attached yet
        if ((context = fragment.getContext()) == null || (activity = fragment.getActivity()) == null) {
            return;
        }

        // An explicit token wins over the cache. Example: performDefaultAction passes null, so the
        // token cached for the content id is used.
        final String resolvedToken = (token != null) ? token : TokenCache.loadToken(context, detailed.getId());
        switch (this) {
            case CLAIM_RESPONSIBILITY:
                // The claim waits for the user profile, so addResponsiblePerson sees the current
                // user and repeats the checks.
                MembershipGuards.observeUser(fragment, (user) -> addResponsiblePerson(detailed, context, fragment, user));
                break;
            case STAR_LIST:
                // The tap is recorded before the type check, so analytics also counts it for
                // non-basket content that then does nothing.
                AnalyticsFacade.trackButtonTap("follow", detailed.getType());
                if (detailed instanceof Basket) {
                    MembershipGuards.observeUserPresent(fragment, (loggedIn) -> onStarListResult(context, detailed, fragment, loggedIn));
                }
                break;
            case FOLLOW: {
                RepositoryManager manager = RepositoryManager.instance(context);
                // Following gives no direct feedback; only a successful, online follow triggers a
                // following sync.
                manager.getSocialFollowing().follow(detailed).async((followSuccess) -> onFollowResult(context, manager, followSuccess));
                break;
            }
            case SET_PUBLIC: // For tour or social group
                final RepositoryManager instance = RepositoryManager.instance(context);
                // Tours are published by setting their meta workflow to PUBLISHED, social groups
                // by setting the group state to PUBLIC. Other content types leave the inner switch
                // without doing anything.
                switch (detailed.getType()) {
                    case TOUR: {
                        Tour tour = (Tour) detailed;
                        final BaseRequest<Tour> request = instance
                                .getTours()
                                .tryUpdate(tour
                                        .newBuilder()
                                        .meta(tour
                                                .getMeta()
                                                .newBuilder()
                                                .workflow(Meta.WorkflowState.PUBLISHED)
                                                .build())
                                        .build());
                        // A null request means the repository refused the update, and no listener
                        // is attached.
                        if (request != null) {
                            request.async(tourPublishListener(fragment));
                        }
                        break;
                    }
                    case SOCIAL_GROUP: {
                        SocialGroup socialGroup = (SocialGroup) detailed;
                        final BaseRequest<SocialGroup> request = instance
                                .getSocialGroups()
                                .tryUpdate(socialGroup
                                        .newBuilder()
                                        .groupState(GroupState.PUBLIC)
                                        .build());
                        if (request != null) {
                            request.async(socialGroupUpdateListener(fragment));
                        }
                        break;
                    }
                }
                break;
            case CREATE_TEAM_ACTIVITY: {
                AnalyticsFacade.trackButtonTap("jointTrip", detailed.getType());
                // The team activity editor is created for the tour id and shown through
                // showFragment, not startWithTransitions.
                fragment
                        .getHostApi()
                        .showFragment(TeamActivityEditFragment.createInstance(detailed.getId()), null);
                break;
            }
            case UNFOLLOW:
                // The dialog tag carries the content id so the confirmation can be tied back to
                // the organization.
                fragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(FormattedText.createFromResource(context, R.string.unfollow_name)
                                .setValue(detailed.getTitle())
                                .build())
                        .setPositiveButton(context.getString(R.string.unfollow))
                        .setNegativeButton(context.getString(R.string.cancel))
                        .setTags(CollectionUtils.wrap(detailed.getId()))
                        .create(), UNFOLLOW.name());
                break;
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                AnalyticsFacade.trackButtonTap("createRoute", detailed.getType());
                // Shows only the confirmation; CONVERT_PLAN_TO_ROUTE performs the change.
                fragment.showDialog(AlertDialogFragment.builder()
                        .setTitle(fragment.getString(R.string.complete_tour))
                        .setMessage(fragment.getString(R.string.complete_tour_text))
                        .setPositiveButton(fragment.getString(R.string.complete_tour))
                        .setNegativeButton(fragment.getString(R.string.cancel))
                        .create(), REQUEST_CONVERT_PLAN_TO_ROUTE.name());
                break;
            case CONVERT_PLAN_TO_ROUTE: {
                Tour tour = (Tour) detailed;
                // Works on a new set: missing labels become an empty set. Removing PLAN turns the
                // planned tour into a regular one.
                HashSet<Label> labels = tour.getLabels() != null ? new HashSet<>(tour.getLabels()) : new HashSet<>();
                labels.remove(Label.PLAN);
                // Only the labels change in the update. A null request skips the listener, so the
                // editor does not open.
                final BaseRequest<Tour> request = RepositoryManager.instance(context)
                        .getTours()
                        .tryUpdate(tour
                                .newBuilder()
                                .labels(labels)
                                .build());
                if (request != null) {
                    request.async(tourConvertListener(fragment, TourEditFragment.Origin.CONVERT_TRACK));
                }
                break;
            }
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                AnalyticsFacade.trackButtonTap("createRoute", detailed.getType());
                // Only a confirmation is shown here; CONVERT_TRACK_TO_ROUTE does the import.
                fragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(fragment.getString(R.string.createRoute_text))
                        .setPositiveButton(fragment.getString(R.string.createRoute))
                        .setNegativeButton(fragment.getString(R.string.cancel))
                        .create(), REQUEST_CONVERT_TRACK_TO_ROUTE.name());
                break;
            case CONVERT_TRACK_TO_ROUTE: {
                Track track = (Track) detailed;
                // The track is imported by id as a tour, and the listener opens the returned tour
                // in the editor.
                final BaseRequest<Tour> request = RepositoryManager.instance(context.getApplicationContext())
                        .getTours()
                        .importTrack(track.getId());
                if (request != null) {
                    request.async(tourConvertListener(fragment, TourEditFragment.Origin.CONVERT_TRACK));
                }
                break;
            }
            case CONVERTED_TRACK_TO_ROUTE:
                // Offers a flight video for a freshly converted route; the dialog tag lets the
                // choice be routed back to this action.
                fragment.showDialog(AlertDialogFragment.builder()
                        .setTitle(fragment.getString(R.string.dialog_title_save_tour))
                        .setMessage(fragment.getString(R.string.videocreation_askforvideo))
                        .setPositiveButton(fragment.getString(R.string.videocreation_make_video_text))
                        .setNegativeButton(fragment.getString(R.string.videocreation_videooption_reject))
                        .create(), CONVERTED_TRACK_TO_ROUTE.name());
                break;
            case TOGGLE_ON_MY_MAP: {
                AnalyticsFacade.trackButtonTap("myMap", detailed.getType());
                // The guard reports my-map access. Without access the my-map knowledge page opens;
                // with access the content is added or removed depending on its current basket
                // state.
                MembershipGuards.observeUserPresentView(fragment, (hasAccess) -> {
                    if (hasAccess) {
                        final RepositoryManager repositoryManager = RepositoryManager.instance(context);
                        // Membership in the local my-map basket decides the direction: absent
                        // content is added, present content is removed.
                        if (!(repositoryManager.getBaskets().isContainedIn(BasketsRepository.BasketId.MY_MAP.getLocalId(), detailed.getId()))) {
                            // The snackbar appears before the request finishes, so the user gets
                            // immediate feedback.
                            fragment.showMyMapSnackbar(true);
                            repositoryManager.getBaskets().updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.ADD, detailed.getId())
                                    .async((basket -> {
                                        // The fragment is told which id changed, with a
                                        // single-element set built for the add path.
                                        fragment.onAddedToBasket(null, basket, new HashSet<String>() {{
                                            add(detailed.getId());
                                        }});

                                        // Only types supported by the edit view model are also
                                        // added to the my-map repository; the basket update alone
                                        // covers the rest.
                                        if (EditOoiViewModel.Companion.getSupportedTypes().contains(detailed.getType())) {
                                            RepositoryManager.instance(fragment.requireContext()).getMyMap()
                                                    .addOoi(detailed)
                                                    .async(OoiAction::onMyMapAddResult);
                                        }
                                        // Both repositories are synced after the basket update so
                                        // the basket and my map agree.
                                        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
                                    }));
                        } else {
                            fragment.showMyMapSnackbar(false);
                            repositoryManager.getBaskets().updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.REMOVE, detailed.getId())
                                    .async((basket -> {
                                        // Removal reports the same basket change with a single-id
                                        // set.
                                        fragment.onAddedToBasket(null, basket, CollectionUtils.wrapInSet(detailed.getId()));
                                        if (EditOoiViewModel.Companion.getSupportedTypes().contains(detailed.getType())) {
                                            RepositoryManager.instance(fragment.requireContext()).getMyMap()
                                                    .removeOoi(detailed)
                                                    .async(OoiAction::onMyMapRemoveResult);
                                        }
                                        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
                                    }));
                        }
                    } else {
                        // Open purchase screen
                        OoiNavigation.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigation.HelpPage.MY_MAP));
                    }
                    return null;
                });
                break;
            }
            case LEAVE_SOCIAL_GROUP: // For social groups
                // The social group and team activity membership calls below pass no listener, so
                // they neither sync nor refresh the screen.
                RepositoryManager.instance(context).getSocialGroups().leave(detailed.getId()).async(null);
                break;
            case JOIN_SOCIAL_GROUP: // For social groups
                RepositoryManager.instance(context).getSocialGroups().join(detailed.getId()).async(null);
                break;
            case ACCEPT_SOCIAL_GROUP_INVITATION: // For social groups invitation
                RepositoryManager.instance(context).getSocialGroups().accept(detailed.getId()).async(null);
                break;
            case REJECT_SOCIAL_GROUP_INVITATION:
                RepositoryManager.instance(context).getSocialGroups().reject(detailed.getId()).async(null);
                break;
            case REQUEST_SOCIAL_GROUP_JOIN:
                RepositoryManager.instance(context).getSocialGroups().request(detailed.getId()).async(null);
                break;
            case LEAVE_TEAM_ACTIVITY: // For team activity
                RepositoryManager.instance(context).getTeamActivities().leave(detailed.getId()).async(null);
                break;
            case JOIN_TEAM_ACTIVITY: // For team activity
                RepositoryManager.instance(context).getTeamActivities().join(detailed.getId()).async(null);
                break;
            case ACCEPT_TEAM_ACTIVITY_INVITATION:
                RepositoryManager.instance(context).getTeamActivities().accept(detailed.getId()).async(null);
                break;
            case REJECT_TEAM_ACTIVITY_INVITATION:
                RepositoryManager.instance(context).getTeamActivities().reject(detailed.getId()).async(null);
                break;
            case REQUEST_TEAM_ACTIVITY_JOIN:
                RepositoryManager.instance(context).getTeamActivities().request(detailed.getId()).async(null);
                break;
            case REQUEST_CANCEL_TEAM_ACTIVITY:
                // Only confirms; CANCEL_TEAM_ACTIVITY sends the cancel.
                fragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(context.getString(R.string.teamActivityCancelTeamActivityAlertMessage))
                        .setPositiveButton(context.getString(R.string.teamActivity_cancelTour))
                        .setNegativeButton(context.getString(R.string.cancel))
                        .setCancelable(true)
                        .create(), REQUEST_CANCEL_TEAM_ACTIVITY.name());
                break;
            case CANCEL_TEAM_ACTIVITY:
                // onTeamActivityCancelled syncs and refreshes whether the cancel succeeded or not.
                RepositoryManager.instance(context).getTeamActivities().cancel(detailed.getId())
                        .async((result) -> onTeamActivityCancelled(context, fragment, result));
                break;
            case START_NAVIGATION:
            case USE_AS_TEMPLATE: {
                // Both actions wait for the user check and then open the track recorder in the
                // mode chosen by the constant.
                MembershipGuards.observeUserPresent(fragment, (loggedIn) -> onNavigationConfirmed(fragment, detailed, resolvedToken, loggedIn));
                break;
            }
            case NEW_TASK:
                AnalyticsFacade.trackButtonTap("createTask", detailed.getType());
                // Tasks and inspections share one editor; false here marks a task and true in
                // NEW_INSPECTION marks an inspection.
                fragment.getHostApi().startWithTransitions(TaskEditFragment.createForRelatedOoi(null, false, OoiExtensionsKt.toRelatedOoi(detailed)), null);
                break;
            case NEW_REVIEW:
            case NEW_QUESTION:
                // Reviews and questions share one callback, which picks the contribution type from
                // the constant.
                MembershipGuards.observeUserPresent(fragment, (loggedIn) -> onReviewOrQuestionResult(fragment, detailed, loggedIn));
                break;
            case NEW_CONDITION:
                AnalyticsFacade.trackButtonTap("condition", detailed.getType());
                MembershipGuards.observeUserPresent(fragment, (loggedIn) -> onConditionResult(fragment, detailed, loggedIn));
                break;
            case OPEN_FACILITY_DOCUMENTS:
                checkDocumentsExistingForDownload(context, activity, fragment, detailed);
                break;
            case OPEN_WEBSITE: {
                String homepage = OoiDetailedExtractors.homepage(detailed, false);
                if (homepage != null) {
                    // openLink falls back to an in-app web view when no external app takes the
                    // url.
                    openLink(fragment, homepage);
                }
                break;
            }
            case OPEN_TICKET_URL: {
                String ticketUrl = null;
                if (detailed.getType() == OoiType.EVENT) {
                    EventSnippet events = (Event) detailed;
                    if (events.getRegistrationInfo() != null) {
                        ticketUrl = events.getRegistrationInfo().getTicketUrl();
                    }
                }
                if (ticketUrl != null) {
                    openLink(fragment, ticketUrl);
                }
                break;
            }
            case OPEN_BOOKING:
                // isActionAvailable guarantees a non-empty booking url, so first is used without a
                // check.
                openLink(fragment, OoiDetailedExtractors.bookingUrlAndTitle(detailed).first);
                break;
            case OPEN_ORGANIZATION_TOURS:
                // moduleFragment is declared at switch scope here and reused by the huts, lodgings
                // and POI cases below, so this declaration must stay before them.
                MapListModuleFragment moduleFragment = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.tours), SnippetListFragment.newBuilder().setContentSource(ToursContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getHostApi().startWithTransitions(moduleFragment, null);
                break;
            case OPEN_ORGANIZATION_LISTS:
                // Lists and conditions open as submodule pages inside the details screen, while
                // tours, lodgings, huts and POIs open as separate map-list modules.
                fragment.showSubmoduleFragment(ListPageFactory.createPage(R.string.lists, SnippetListFragment.newBuilder().setContentSource(BasketsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;
            case OPEN_ORGANIZATION_CONDITIONS:
                fragment.showSubmoduleFragment(ListPageFactory.createPage(R.string.currentConditions, SnippetListFragment.newBuilder().setContentSource(ConditionsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;
            case OPEN_AUTHORS:
                fragment.showSubmoduleFragment(ListPageFactory.createPage(R.string.authors, SnippetListFragment.newBuilder().setMode(2).setContentSource(AuthorsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;
            case OPEN_LODGINGS:
                moduleFragment = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.lodgings), SnippetListFragment.newBuilder().setContentSource(LodgingsContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getHostApi().startWithTransitions(moduleFragment, null);
                break;
            case OPEN_HUTS:
                moduleFragment = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.huts), SnippetListFragment.newBuilder().setContentSource(HutsContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getHostApi().startWithTransitions(moduleFragment, null);
                break;
            case OPEN_POIS:
                moduleFragment = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.sights), SnippetListFragment.newBuilder().setContentSource(PoisContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getHostApi().startWithTransitions(moduleFragment, null);
                break;
            case BOOKMARK:
                AnalyticsFacade.trackButtonTap("bookmark", detailed.getType());
                MembershipGuards.observeUserPresent(fragment, (loggedIn) -> {
                    if (loggedIn) {
                        // The bookmark dialog is built for a single-id list and tagged BOOKMARK.
                        fragment.showDialog(BasketActions.createBookmarkDialog(Collections.singletonList(detailed.getId())), BOOKMARK.name());
                    } else {
                        OoiNavigation.showPurchaseScreen(fragment);
                    }
                    return null;
                });
                break;
            case NEW_INSPECTION:
                fragment.getHostApi().startWithTransitions(TaskEditFragment.createForRelatedOoi(null, true, OoiExtensionsKt.toRelatedOoi(detailed)), null);
                break;
            case PLAN_A_ROUTE:
                // Hands the content's point to an external route planner activity.
                fragment.startActivity(AppNavigation.createRoutePlannerIntent(context, detailed.getPoint()));
                break;
            case OPEN_GETTING_THERE_DIALOG:
                AnalyticsFacade.trackButtonTap("gettingThere", detailed.getType());
                // showPlannerChoice returns false when no choice dialog is shown, and navigation
                // then opens directly.
                if (!GettingThereFragment.showPlannerChoice(fragment, TAG_GETTING_THERE_DIALOG)) {
                    GettingThereFragment.openNavigation(fragment, detailed);
                }
                break;
            case REQUEST_DOWNLOAD:
                AnalyticsFacade.trackButtonTap("download", detailed.getType());
                // The access check decides, through startOfflineDownload, between paywall, removal
                // and actual download.
                MembershipGuards.observeOfflineAccess(fragment, (hasAccess) -> startOfflineDownload(fragment, context, detailed, sharedElements, hasAccess));
                break;
            case DOWNLOAD:
                // intent is declared here at switch scope and reused by the
                // download-without-images, shop url and email cases.
                Intent intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", detailed.getId());
                // should_save_media true tells the service to store images and other media too.
                intent.putExtra("should_save_media", true);
                activity.startService(intent);

                // The downloads screen opens right after the service starts, so progress is
                // visible.
                fragment.startActivity(AppNavigation.createDownloadsIntent(context));
                break;
            case DOWNLOAD_WITHOUT_IMAGES:
                intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", detailed.getId());
                // Same service start as DOWNLOAD but without media.
                intent.putExtra("should_save_media", false);
                activity.startService(intent);

                fragment.startActivity(AppNavigation.createDownloadsIntent(context));
                break;
            case REMOVE_DOWNLOAD:
                // The offline id is looked up from the content id; without one nothing is deleted.
                String offlineId = OfflineMapsLiveData.findOfflineId(context, detailed.getId());
                if (offlineId != null) {
                    OfflineRegionHelper.deleteRegions(context, CollectionUtils.wrap(offlineId));
                }
                break;
            case EXPORT_GPX:
                AnalyticsFacade.trackButtonTap("exportGPX", detailed.getType());
                // The type is checked again before exporting; other types do nothing.
                if (detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK || detailed.getType() == OoiType.POI) {
                    if (!ConnectivityUtils.isNetworkAvailable(context)) {
                        fragment.showDialog(AlertDialogFragment.builder()
                                .setMessage(context.getString(R.string.alert_gpx_export_failed_offline))
                                .setPositiveButton(context.getString(R.string.ok))
                                .create(), EXPORT_GPX.name());
                    } else {
                        // Non-branded builds export directly; branded community builds require a
                        // logged-in user first.
                        if (!fragment.getResources().getBoolean(R.bool.community__branded_community)) {
                            fragment.showDialog(GpxDialogFragment.newExportFrom(detailed), EXPORT_GPX.name());
                        } else {
                            MembershipGuards.observeUserPresent(fragment, (loggedIn) -> onGpxExportResult(fragment, detailed, loggedIn));
                        }
                    }
                }
                break;
            case CONNECTED_ACCOUNTS_SEND_ROUTE:
                AnalyticsFacade.trackButtonTap("sendToConnectedAccounts", detailed.getType());
                // Sending to connected accounts is delegated entirely to the fragment's owner
                // state update.
                fragment.updateOwnerState();
                break;
            case COPY_ROUTE:
                AnalyticsFacade.trackButtonTap("copyRoute", detailed.getType());
                // The resolved token lets the tour planner load a shared unpublished tour as
                // template.
                fragment.getHostApi().startWithTransitions(TourPlannerModuleFragment.newInstanceForTemplate(detailed.getId(), resolvedToken), null);
                break;
            case FLIGHT_3D:
                AnalyticsFacade.trackButtonTap("flight3D", detailed.getType());

                // 3D flights need a connection, and the method returns here with a toast when
                // offline.
                if (!NetworkUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                    return;
                }

                // Destination-app builds open the flight without a user check; other builds go
                // through observeUserPresentAlt.
                if (fragment.requireContext().getResources().getBoolean(R.bool.destination_app__enabled)) {
                    fragment.getHostApi().startWithTransitions(RouteTitleFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
                } else {
                    MembershipGuards.observeUserPresentAlt(fragment, (loggedIn) -> onFlight3dResult(fragment, detailed, loggedIn));
                }
                break;
            case FLIGHT_VIDEO_CREATION:
                AnalyticsFacade.trackButtonTap("makeVideo", detailed.getType());
                // The guard result is handed to onFlightVideoResult as the pro flag.
                MembershipGuards.observeUserPresentView(fragment, (isPro) -> onFlightVideoResult(context, fragment, detailed, isPro));
                break;
            case PUBLISH_TRACK:
                AnalyticsFacade.trackButtonTap("publish", detailed.getType());
                fragment.showDialog(AlertDialogFragment.builder()
                        .setTitle(fragment.getString(R.string.publish_track_modal_title))
                        .setMessage(fragment.getString(R.string.publish_track_modal_text))
                        .setPositiveButton(fragment.getString(R.string.ok))
                        .setNegativeButton(fragment.getString(R.string.cancel))
                        .create(), PUBLISH_TRACK.name());
                break;
            case OPEN_PART_OF_STAGES:
                List<String> stageIds = OoiDetailedExtractors.partOfIds(detailed);
                // Stage ids are appended to the part-of ids. With more than one id a stage list
                // opens; otherwise the single id opens with the current content's type.
                stageIds.addAll(OoiDetailedExtractors.stageIds(detailed));
                if (stageIds.size() > 1) {
                    MapListModuleFragment module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.stages), SnippetListFragment.newBuilder().setIdListSource(stageIds));
                    fragment.getHostApi().startWithTransitions(module, null);
                } else {
                    // isActionAvailable requires a non-empty part-of list, so get(0) always has an
                    // element when this action was offered.
                    fragment.getHostApi().startWithTransitions(OoiDetailsFragment.newInstanceForId(stageIds.get(0), detailed.getType()), null);
                }
                break;
            case OPEN_TECHNIQUE_DESCRIPTION:
                Logger2.log(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;
            case OPEN_RISK_DESCRIPTION:
                Logger2.log(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;
            case OPEN_ROADBOOK:
                fragment.showSubmoduleFragment(RoadbookFragment.newInstance());
                break;
            case OPEN_CONTACT:
                fragment.showSubmoduleFragment(ContactFragment.newInstance());
                break;
            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                fragment.showSubmoduleFragment(DescriptionFragment.newInstance());
                break;
            case OPEN_ALL_DATES:
                fragment.showSubmoduleFragment(EventDatesFragment.newInstance(context));
                break;
            case OPEN_GETTING_THERE_MODULE:
                fragment.showSubmoduleFragment(GettingThereFragment.create());
                break;
            case OPEN_CURRENT_RISKS:
                fragment.showSubmoduleFragment(RiskFragment.newInstance());
                break;
            case OPEN_CURRENT_INFORMATION:
                fragment.showSubmoduleFragment(CurrentInfosFragment.createInstance());
                break;
            case OPEN_CURRENT_WEATHER:
                fragment.showSubmoduleFragment(WeatherFragment.newInstance());
                break;
            case OPEN_LITERATURE:
                // Literature recommendations are shown with both literature and map ids from the
                // content.
                fragment.showSubmoduleFragment(LiteratureFragment.newInstance(context,
                        OoiDetailedExtractors.literatureIds(detailed), OoiDetailedExtractors.mapIds(detailed)));
                break;
            case OPEN_REVIEWS:
                fragment.showSubmoduleFragment(CommentsAndTasksModuleFragment.createForSnippet(CommentsAndTasksModuleFragment.ModuleType.REVIEWS, detailed));
                break;
            case OPEN_QUESTIONS:
                fragment.showSubmoduleFragment(CommentsAndTasksModuleFragment.createForSnippet(CommentsAndTasksModuleFragment.ModuleType.QUESTIONS, detailed));
                break;
            case OPEN_TASKS:
                fragment.showSubmoduleFragment(CommentsAndTasksModuleFragment.createForSnippet(CommentsAndTasksModuleFragment.ModuleType.TASKS, detailed));
                break;
            case OPEN_SKIPASSES:
                fragment.showSubmoduleFragment(SkiPassFragment.newInstance(context));
                break;
            case OPEN_STATISTICS:
                fragment.showSubmoduleFragment(ContentReachFragment.newInstance(detailed.getId()));
                break;
            case OPEN_SHOP_URL:
                String shopUrl = ((Literature) detailed).getShopUrl();
                String category = detailed.getCategory().getTitle();
                AnalyticsFacade.trackExternalLink(category, shopUrl);
                // Unlike openLink there is no in-app fallback; without an intent nothing opens.
                // The url is normalized to http or https first.
                intent = AppNavigation.createUrlIntent(fragment.requireContext(), UrlUtils.ensureHttpUrl(shopUrl));
                if (intent != null) {
                    fragment.startActivity(intent);
                }
                break;
            case OPEN_STAGES:
                fragment.showSubmoduleFragment(ListPageFactory.createPage(R.string.stages, SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.stageTourIds(detailed))));
                break;
            case OPEN_RESPONSIBLES:
                // Responsible persons open as a list-only map-list module built from their ids.
                Facility facility = (detailed.getType() == OoiType.FACILITY) ? ((Facility) detailed) : null;
                if (facility != null && !facility.getResponsiblePersons().isEmpty()) {
                    MapListModuleFragment module = MapListModuleFragment.Companion.newInstance(fragment.getString(R.string.responsiblePersons),
                            false, new MapListModuleFragment.NavigationItem[]{MapListModuleFragment.NavigationItem.LIST},
                            SnippetListFragment.newBuilder().setIdListSource(CollectionUtils.asIdList(facility.getResponsiblePersons())));
                    fragment.getHostApi().startWithTransitions(module, null);
                }
                break;
            case OPEN_SIGNPOST_DETAILS:
                fragment.showSubmoduleFragment(SignpostFragment.newInstance(detailed));
                break;
            case OPEN_OOIS:
                // module is declared at switch scope here and reused by every id-list case below.
                MapListModuleFragment module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.related_content), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.ooiIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_POI_RECOMMENDATIONS:
                module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.nearby), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.recommendationIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_TOUR_RECOMMENDATIONS:
                module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.poi_tourRecommendations), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.tourRecommendationIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_TRANSIT_TOURS:
                module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.transitionsToFurtherHuts), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.transitTourIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_ACCESS_TOURS:
                module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.access_tours_section_title), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.accessTourIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_REST_STOPS:
                module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.reststops), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.restStopIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_SKI_RESORT_REST_STOPS:
                module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.skiresort_reststops), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.restStopIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_SKI_LODGINGS:
                module = MapListModuleFragment.Companion.newInstanceWithSnippets(fragment.getString(R.string.lodgings), SnippetListFragment.newBuilder().setIdListSource(OoiDetailedExtractors.lodgingIds(detailed)));
                fragment.getHostApi().startWithTransitions(module, null);
                break;
            case OPEN_ACCESSIBILITY_REPORT:
                List<String> accessibilityIds = OoiDetailedExtractors.accessibilityReportIds(detailed);
                // A single accessibility report opens directly; isActionAvailable rules out an
                // empty list, so the else branch handles two or more.
                if (accessibilityIds.size() == 1) {
                    fragment.getHostApi().startWithTransitions(OoiDetailsFragment.newInstanceForId(accessibilityIds.get(0), OoiType.ACCESSIBILITY_REPORT), null);
                } else {
                    fragment.showSubmoduleFragment(ListPageFactory.createPage(R.string.accessibility,
                            SnippetListFragment.newBuilder().setMode(2).setIdListSource(accessibilityIds)));
                }
                break;
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                fragment.showSubmoduleFragment(SkiResortInfoFragment.newInstance());
                break;
            case OPEN_AUTHOR:
                // isActionAvailable checked meta and author, so the author is passed without null
                // checks.
                fragment.getHostApi().startWithTransitions(UserProfileFragment.createForAuthor(detailed.getMeta().getAuthor()), sharedElements);
                break;
            case OPEN_DETAILS:
                fragment.showSubmoduleFragment(DetailsFragment.newInstance());
                break;
            case OPEN_SOURCE: {
                // Source and id are checked again here so a missing source opens nothing.
                Source source = (detailed.getMeta() != null) ? detailed.getMeta().getSource() : null;
                if (source != null && source.getId() != null) {
                    fragment.getHostApi().startWithTransitions(OoiDetailsFragment.newInstanceForSource(source), sharedElements);
                }
                break;
            }
            case OPEN_GALLERY: {
                List images = OoiDetailedExtractors.galleryImages(detailed);
                if (!images.isEmpty()) {
                    MapModuleFragment gallery;
                    // One image opens fullscreen, flagged when the content itself is an image;
                    // several open as a non-clickable gallery page.
                    if (images.size() == 1) {
                        gallery = ImageFullscreenFragment.createFromSnippetsWithFlag(images, detailed.getType() == OoiType.IMAGE);
                    } else {
                        gallery = ListPageFactory.createPage(R.string.gallery, SnippetListFragment.newBuilder().setMode(4).setImageSource(images).setItemsClickable(false).build());
                    }
                    fragment.getHostApi().startWithTransitions(gallery, sharedElements);
                }
                break;
            }
            case OPEN_DESCRIPTION:
                // The description opens as a dialog, flagged for knowledge pages.
                fragment.showDialog(DescriptionPageFactory.createPage(context, detailed, detailed.getType() == OoiType.KNOWLEDGE_PAGE), OPEN_DESCRIPTION.name());
                break;
            case PRINT_OR_SEND_PDF:
                break;
            case OPEN_MAP:
                fragment.switchToMapTab();
                break;
            case SEND_QR_CODE:
                break;
            case OPEN_TOUR_PLANNER:
                break;
            case OPEN_OPENING_HOURS:
                fragment.showSubmoduleFragment(OpeningTimesFragment.create());
                break;
            case OPEN_CONDITIONS:
                fragment.showSubmoduleFragment(ListPageFactory.createPage(R.string.currentConditions,
                        SnippetListFragment.newBuilder().setRelatedSource(RelatedQuery.builder().id(detailed.getId()).type(RelatedQuery.Type.CONDITIONS).build())));
                break;
            case CALL_CELL_PHONE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    // Only organizations have a contact cell phone; other types do nothing.
                    fragment.startActivity(AppNavigation.createCallIntent(((Organization) detailed).getContact().getCellPhone()));
                }
                break;
            case CALL_PHONE:
                // Any content with a phone number can be called.
                String phoneNumber = OoiExtensionsKt.phoneNumber(detailed);
                if (phoneNumber != null) {
                    fragment.startActivity(AppNavigation.createCallIntent(phoneNumber));
                }
                break;
            case EMAIL:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    // The email intent may be null, and nothing opens then.
                    intent = AppNavigation.createEmailIntent(context, ((Organization) detailed).getContact().getEmail());
                    if (intent != null) {
                        fragment.startActivity(intent);
                    }
                }
                break;

            case OPEN_INQUIRE:
                // The inquiry url is always shown in an in-app web view, never an external app.
                fragment.getHostApi().startWithTransitions(WebViewModuleFragment.newInstance(fragment.getOax().projectX().inquireUrl(detailed)), null);
                break;
            case OPEN_HOMEPAGE:
                openLink(fragment, OoiExtensionsKt.homepage(detailed));
                break;

            case OPEN_SOCIAL_PROFILE_YOUTUBE:
                // Social profile links are only read from organizations and go through openLink.
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openLink(fragment, ((Organization) detailed).getWebProfile().getYoutube());
                }
                break;
            case OPEN_SOCIAL_PROFILE_FACEBOOK:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openLink(fragment, ((Organization) detailed).getWebProfile().getFacebook());
                }
                break;
            case OPEN_SOCIAL_PROFILE_INSTAGRAM:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openLink(fragment, ((Organization) detailed).getWebProfile().getInstagram());
                }
                break;
            case OPEN_SOCIAL_PROFILE_TWITTER:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openLink(fragment, ((Organization) detailed).getWebProfile().getTwitter());
                }
                break;
            case OPEN_SOCIAL_PROFILE_GOOGLE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openLink(fragment, ((Organization) detailed).getWebProfile().getGoogle());
                }
                break;
            case OPEN_SOCIAL_PROFILE_LINKED_IN:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openLink(fragment, ((Organization) detailed).getWebProfile().getLinkedIn());
                }
                break;
            case OPEN_SOCIAL_PROFILE_XING:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openLink(fragment, ((Organization) detailed).getWebProfile().getXing());
                }
                break;
            case OPEN_CHALLENGES_REWARDS:
                // isActionAvailable guarantees a prize url.
                openLink(fragment, ((Challenge) detailed).getPrizeButtonUrl());
                break;
            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                // The participants screen is told whether the current user is an admin.
                fragment.getHostApi().startWithTransitions(SocialGroupMembersFragment.newInstance(detailed.getId(), SocialGroupsKt.isAdmin((SocialGroup) detailed, context)), null);
                break;
            case OPEN_TEAM_ACTIVITY_RELATED_OOI:
                RelatedOoi relatedOoi = ((TeamActivity) detailed).getTargetContent();
                // isActionAvailable guarantees a target content.
                fragment.getHostApi().startWithTransitions(OoiDetailsFragment.newInstanceForId(relatedOoi.getId(), relatedOoi.getType()), null);
                break;
            case ADD_TEAM_ACTIVITY_PARTICIPANTS:
                // The author id is passed so the participants screen knows the activity's owner.
                fragment.getHostApi().startWithTransitions(TeamActivityParticipantsFragment.newInstance(detailed.getId(), detailed.getMeta().getAuthor().getId(), true), null);
                break;
            case OPEN_ORGANIZATION:
                if (detailed instanceof Challenge) {
                    ChallengeSnippet challenge = (Challenge) detailed;
                    // Only the first sponsor is opened, with its id, title and primary image id.
                    if (challenge.getSponsoredBy() != null && !challenge.getSponsoredBy().isEmpty()) {
                        String organizationId = challenge.getSponsoredBy().get(0).getId();
                        String organizationTitle = challenge.getSponsoredBy().get(0).getTitle();
                        String organizationImageId = challenge.getSponsoredBy().get(0).getPrimaryImage().getId();
                        OoiDetailsFragment detailsFragment = OoiDetailsFragment.newInstanceWithAction(organizationId, organizationTitle, OoiType.ORGANIZATION, organizationImageId, null, null);

                        fragment.getHostApi().startWithTransitions(detailsFragment, sharedElements);
                    }
                }
                break;

            case CHALLENGE_SIGNUP:
                final RepositoryManager signupRep = RepositoryManager.instance(context);
                // The listener may be null when the fragment is detached; the signup still runs.
                signupRep.getChallenges()
                        .signup((Challenge) detailed)
                        .async(challengeSignupListener(fragment, detailed));
                break;

            case REQUEST_CHALLENGE_SIGNUP:
                // Shows the challenge terms formatted as text; confirming signs up.
                fragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(TextFormatter.format(detailed.getTexts().getTerms()).toString())
                        .setPositiveButton(context.getResources().getString(R.string.challenge_acceptTermsSignUp))
                        .setNegativeButton(fragment.getString(R.string.cancel))
                        .create(), REQUEST_CHALLENGE_SIGNUP.name());
                break;

            case CHALLENGE_LEAVE:
                final RepositoryManager leaveRep = RepositoryManager.instance(context);
                // Leaving reports to onChallengeLeft, which syncs and refreshes in every case.
                leaveRep.getChallenges()
                        .leave((Challenge) detailed)
                        .async((result) -> onChallengeLeft(detailed, context, fragment, result));
                break;
            case REQUEST_CHALLENGE_LEAVE:
                fragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(context.getResources().getString(R.string.challenges_leavechallenge_alert_message))
                        .setPositiveButton(context.getResources().getString(R.string.challenges_leavechallenge))
                        .setNegativeButton(fragment.getString(R.string.cancel))
                        .create(), REQUEST_CHALLENGE_LEAVE.name());
                break;
            case CHALLENGE_POI_CHECK_IN:
                // Check-in needs a last known location; without one nothing happens.
                Location lastLocation = LocationHelper.getLastLocation(context);
                if (lastLocation != null) {
                    // The location is converted to the API type and matched against challenges;
                    // the listener reports the result.
                    ChallengeTracker.TrackerHolder.getInstance(context)
                            .findHitChallenges(LocationExtensionsKt2.toApiLocation(lastLocation))
                            .async(challengePoiCheckInListener(fragment, detailed));
                }
                break;
            case OPEN_RELATED_TRACKS:
                fragment.showSubmoduleFragment(ChallengeTracksFragment.newInstance(detailed.getId()));
                break;
            case OPEN_CHALLENGES_LEADERBOARD:
                fragment.showSubmoduleFragment(ChallengeLeaderboardContainerFragment.newInstance(detailed.getId()));
                break;
            case SHOW_MORE_MENU:
                // Opens the overflow list of remaining actions.
                showOverflowMenu(fragment, detailed);
                break;
            case SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE:
                OoiNavigation.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigation.HelpPage.EXPLORERS_CHOICE));
                break;
            case SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER:
                OoiNavigation.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigation.HelpPage.VERIFIED_PARTNER));
                break;
            case EXTENDED_ELEVATION_PROFILE:
                fragment.showDialog(ElevationProfileFragment.newInstance(detailed), null);
                break;
            default:
                // Every action without a case ends here and only logs its name.
                Logger2.log(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;
        }
    }

    /**
     * Helper to check if the user is a pro user
     */
    public final boolean hasPremiumAccess(@NonNull Context context) {
        // The profile value is null until loaded, which counts as no premium access.
        User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        return user != null && MembershipGuards.isProUser(user);
    }

    public final boolean isPremiumContent(@NonNull OoiDetailed detailed) {
        // True when no premium info exists or the user has access. Example: premium info with user
        // access false gives false.
        return (detailed.getMeta() == null || detailed.getMeta().getPremium() == null || detailed.getMeta().getPremium().isUserAccess());
    }

    /**
     * Helper to check if the user has a membership plan
     */
    public final boolean hasMembershipPlan(@NonNull Context context) {
        User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        // Example: level 2 or business level 2 passes; levels 0 and 1 do not.
        return user != null && user.getMembership() != null && (user.getMembership().getLevel() > 1 || user.getMembership().getBusinessLevel() > 1);
    }

    /**
     * Helper to check if the user has a pro member
     */
    public final boolean isProMember(@NonNull Context context) {
        User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        // Unlike hasPremiumAccess this reads the pro flag from the membership.
        return user != null && user.getMembership() != null
                && user.getMembership().isProUser();
    }

    public static void onMyMapAddResult(Boolean success) {
    }

    public static boolean isPublished(@Nullable OoiDetailed detailed) {
        // Null-safe: missing content or meta counts as unpublished.
        return detailed != null && detailed.getMeta() != null
                && detailed.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED;
    }

    public static boolean isUnsyncedContent2(@NonNull Context context, @Nullable OoiDetailed detailed) {
        // Delegates to the repository utils.
        return RepositoryManager.instance(context).utils().isUnsyncedContent(detailed);
    }

    public static void onFacilityUpdated(Context context, Facility facility) {
        // Only a facilities sync is requested; the facility itself is not read.
        RepositoryManager.instance(context).requestSync(Repository.Type.FACILITIES);
    }

    public static void onMyMapRemoveResult(Boolean success) {
    }

    public static void onTeamActivityCancelled(Context context, OoiDetailsFragment fragment, Boolean result) {
        // Syncs team activities and refreshes the fragment regardless of the result.
        RepositoryManager.instance(context).requestSync(Repository.Type.TEAM_ACTIVITIES);
        fragment.refreshContent();
    }

    /**
     * Performs the current action. This will do everything possible to show the result, like starting a dialog, showing a module, starting a
     * new activity, etc.
     */
    public void performDefaultAction(@NonNull OoiDetailsFragment fragment, @NonNull OoiDetailed detailed, @Nullable List<androidx.core.util.Pair<View, String>> sharedElements) {
        // Passes no token, so performAction falls back to the cached one.
        performAction(fragment, detailed, sharedElements, null);
    }

    public final boolean isOwnedContent2(@NonNull Context context, @Nullable OoiDetailed detailed) {
        // Ownership is decided by the repository utils for the current user.
        return RepositoryManager.instance(context).utils().isOwnedContent(detailed);
    }

    public final boolean isLoggedIn(@NonNull Context context) {
        // Logged in means a loaded profile value exists.
        User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        if (user == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the documents of a facility, as a group when there are several.
     */
    private void checkDocumentsExistingForDownload(Context context, FragmentActivity activity, OoiDetailsFragment fragment, OoiDetailed detailed) {
        // Non-facility content does nothing.
        if (detailed.getType() == OoiType.FACILITY) {
            List<Document> documents = ((Facility) detailed).getDocuments();

            if (!documents.isEmpty()) {
                List<ModuleType.ModuleItem> items = new ArrayList<>();
                for (Document document : documents) {
                    String documentUrl = document.getUrl();

                    // Documents without a url are skipped. Example: 3 documents, one with an empty
                    // url, give 2 items and a group screen.
                    if (documentUrl != null && !documentUrl.isEmpty()) {
                        Bundle arguments = new Bundle();
                        BundleUtils.put(arguments, "argument_document", document);
                        // Untitled documents are labeled with a formatted text containing their
                        // id.
                        items.add(ModuleType.createModuleItem((document.getTitle() != null) ?
                                        document.getTitle() :
                                        FormattedText.createFromResource(context, R.string.document_value)
                                                .setValue(document.getId())
                                                .build(),
                                null, DocumentViewerDialogFragment.class, arguments, false));
                    }
                }

                // Several items open as a group, one opens directly, and none does nothing.
                if (items.size() > 1) {
                    fragment.getHostApi().startWithTransitions(ModuleType.createGroup(fragment.getString(R.string.document), items), null);
                } else if (items.size() == 1) {
                    ModuleType.ModuleItem moduleItem = items.get(0);
                    ModuleType.openItem(activity, fragment.getHostApi(), moduleItem);
                }
            }
        }
    }
}
