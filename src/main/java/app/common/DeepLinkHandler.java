/*
 * Routes incoming Android intents to app screens through the navigator: custom-scheme and https
 * deep links, content or file URIs, and a set of app-specific actions. handleIntent is the entry
 * point, and handleClickAction feeds it a synthetic VIEW intent. handleIntent first clears the
 * action on the activity's intent, then dispatches by action, and for VIEW intents by scheme, host
 * and path. Some targets open inline; others are posted to a Handler so they read
 * navigator.createTaskBuilder() only when they run. Static helpers read coordinates and camera
 * settings from URL fragments, and the typeFrom* and extractNumericId methods turn https paths
 * into OoiType values and IDs.
 */
package app.common;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.pelvanix.PelvaNixHelper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.modules.ChallengesRecommendedModuleFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MapSearchFragment;
import com.zendelix.showcase.modules.MyChallengesFragment;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.OfflineDownloadFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import com.zendelix.showcase.modules.ResetPasswordFragment;
import com.zendelix.showcase.modules.TokenUrlFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileFragment;
import com.zendelix.showcase.modules.ViewrangerLoginFragment;
import com.zendelix.showcase.modules.WebLoginFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.offline.OfflineDownloadTask;
import com.zendelix.showcase.settings.MembershipFragment;
import com.zendelix.showcase.settings.SettingsFragment;

import de.geomobile.tourinfo.R;

import app.consent.DiscoverPageFragment;
import app.action.KnowledgePageFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.log.ResourceHelper;
import app.log.SnippetFactory;

import app.membership.MembershipGuards;

import app.livedata.MapContentViewModel;

import app.menu.MenuType;

import app.buddy.PelvaNixFragment;

import app.geo.bounds.BoundingBoxes;

import app.geo.ElevationCalculator;

import app.menu.OoiNavigation;

import foryou.ForYouFragment;

import app.ui.decoration.SnippetListFragment;


import offline.OfflineDialogFragment;

/**
 * Handles intents.
 */
public class DeepLinkHandler {

    /**
     * Used in one place only: when a type-filtered search map is built, it collects map
     * interactions so the first one can be handed to the new fragment.
     */
    public final MapModuleFragment.MapHost interactionSource;
    /**
     * Performs every screen change. createTaskBuilder supplies the current MapModuleFragment or
     * null. canOpen and openIntent return whether an existing menu entry took the request. The
     * startWithTransitions variants push a new fragment when they did not.
     */
    public final BaseFragment.HostActivityApi navigator;

    /**
     * Stores both collaborators as given, with no checks; every dispatch path reads them on each
     * call.
     */
    public DeepLinkHandler(BaseFragment.HostActivityApi navigator, MapModuleFragment.MapHost interactionSource) {
        this.navigator = navigator;
        this.interactionSource = interactionSource;
    }

    /**
     * Posted from the login-host branch after a web view screen may have been closed. It reads the
     * current fragment when it runs and shows the purchase screen on it. With no fragment it does
     * nothing.
     */
    private void openMainMenu() {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            OoiNavigation.showPurchaseScreen(fragment);
        }
    }

    /**
     * Opens MyChallenges for a present user. Otherwise it shows the challenges knowledge page with
     * a login button, so the link still lands on a screen that explains the login requirement.
     */
    private void openMyChallenges() {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            // The callback receives a boolean for user presence and picks one of the two screens
            // from it; the fragment captured here is the host for the knowledge page.
            MembershipGuards.observeUserPresent(fragment, result -> {
                if (result) {
                    navigator.startWithTransitions(MyChallengesFragment.newInstance(), null);
                } else {
                    OoiNavigation.showKnowledgePage(fragment,
                            new KnowledgePageFragment.Config(OoiNavigation.HelpPage.CHALLENGES,
                                    KnowledgePageFragment.ButtonAction.LOGIN));
                }

                // The callback hands back null; no value is passed back to observeUserPresent.
                return null;
            });
        }
    }

    /**
     * Handles two link forms. With a buddyId query parameter it jumps to that buddy's last
     * reported position on the map. Without one it opens the general view, behind the same
     * user-presence check used for challenges.
     */
    private void openPelvaNix(Uri data, AppCompatActivity context) {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            // getQueryParameter gives null when the parameter is absent, and that selects the
            // login-guarded branch below.
            String buddyId = data.getQueryParameter("buddyId");
            if (buddyId != null) {
                OAX oax = fragment.getOax();
                // The lookup is asynchronous, so the fragment and context captured at post time
                // are used again inside the callback once the data arrives.
                oax.pelvaNix().fetchLastLocations(Collections.singletonList(buddyId))
                        .async((CommunityResult<List<PelvaNixMessage>> result) -> {
                            // A null or empty message list ends the flow with no visible change.
                            // Only the first message is turned into a snippet, tagged with the
                            // requested buddyId.
                            if (result.getData() != null && !result.getData().isEmpty()) {
                                OoiSnippet snippet = SnippetFactory.fromPelvaNix(PelvaNix.builder()
                                        .message(result.getData().get(0))
                                        .id(buddyId)
                                        .build());

                                // The map's buddy layer flag is switched on before the region
                                // check. It therefore stays enabled even when only the
                                // out-of-region toast is shown.
                                MapContentViewModel mapContentViewModel = MapContentViewModel.Companion.getInstance(context.getApplication());
                                mapContentViewModel.updatePelvaNixEnabled(true);

                                BoundingBox pelvaNixBounds = BoundingBoxes.ofSnippet(snippet);
                                // The snippet's bounding box is tested against the project region;
                                // outside it, the user gets a long toast and no map navigation
                                // happens.
                                if (ElevationCalculator.isOutsideRegion(fragment.getContext(), pelvaNixBounds)) {
                                    Toast.makeText(fragment.getContext(), R.string.pelvanix_alert_buddy_outside_project_region, Toast.LENGTH_LONG).show();
                                } else {
                                    // When canOpen returns false, a MapSearchFragment is started
                                    // first so the snippet has a map screen to open into.
                                    if (!navigator.canOpen(MenuType.SEARCH)) {
                                        navigator.startWithTransitions(new MapSearchFragment(), null);
                                    }

                                    OoiNavigation.openSnippet(fragment, snippet, null);
                                }
                            }
                        });
            } else {
                // No buddyId: requires a present user before pushing the buddy fragment with a
                // null argument; otherwise the buddy knowledge page with a login button is shown.
                MembershipGuards.observeUserPresent(fragment, result -> {
                    if (result) {
                        navigator.startWithTransitions(PelvaNixFragment.create(null), null);
                    } else {
                        OoiNavigation.showKnowledgePage(fragment,
                                new KnowledgePageFragment.Config(OoiNavigation.HelpPage.PELVANIX_VIEW,
                                        KnowledgePageFragment.ButtonAction.LOGIN));
                    }

                    return null;
                });
            }
        }
    }

    /**
     * Passes the whole https link string to PelvaNixHelper, which decides what to follow. Without
     * a current fragment nothing happens.
     */
    private void followPelvaNix(Uri data) {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            PelvaNixHelper.handleBeaconLink(fragment, data.toString());
        }
    }

    /**
     * Reads a point from the "wt=" part of a URL fragment. Parentheses are stripped and the text
     * is split on commas, with latitude first. Example: "wt=(47.5,11.3)" with no '#' and no "zc="
     * gives latitude 47.5 and longitude 11.3. It returns null for null input, for input without
     * "wt=", or when the coordinates cannot be cut out as described below.
     */
    public static ApiLocation parseLocation(String fragment) {
        final ApiLocation location;
        if (fragment != null && fragment.contains("wt=")) {
            // Only the first '#' is found; it marks where the coordinate text ends when more
            // follows.
            int indexOfWmCm = fragment.indexOf("#");
            String[] values = null;
            // The '#' must lie after the start of the value. Example: in "wt=47.5,11.3#zc=…" the
            // value starts at index 3 and '#' is at 12, so "47.5,11.3" is taken. A '#' before
            // "wt=" leaves values null.
            if (indexOfWmCm > fragment.indexOf("wt=") + 3) {
                values = fragment.substring(fragment.indexOf("wt=") + 3, fragment.indexOf("#"))
                        .replaceAll("\\(|\\)", "")
                        .split(",");
            } else if (indexOfWmCm == -1 && !fragment.contains("zc=")) {
                values = fragment.substring(fragment.indexOf("wt=") + 3)
                        .replaceAll("\\(|\\)", "")
                        .split(",");
            }

            // Parts beyond the second are ignored. A non-numeric part throws
            // NumberFormatException, and a single part throws ArrayIndexOutOfBoundsException;
            // neither is caught here.
            if (values != null) {
                double latitude = Double.parseDouble(values[0]);
                double longitude = Double.parseDouble(values[1]);
                location = new ApiLocation.Builder().latitude(latitude).longitude(longitude).build();
            } else {
                location = null;
            }
        } else {
            location = null;
        }

        return location;
    }

    /**
     * Reads a camera position from the "zc=" part in the order zoom, east, north. Example:
     * "zc=(12,11.3,47.5)" gives zoom 12 and target LatLng(47.5, 11.3). Everything after the first
     * "zc=" up to the end of the string is parsed. A part with text attached, or fewer than three
     * parts, throws instead of returning null.
     */
    public static CameraPosition parseCameraPosition(String fragment) {
        final CameraPosition cameraPosition;
        if (fragment != null && fragment.contains("zc=")) {
            String[] values = fragment.substring(fragment.indexOf("zc=") + 3)
                    .replaceAll("\\(|\\)", "")
                    .split(",");
            double zoom = Double.parseDouble(values[0]);
            // The third value is latitude and the second is longitude, so they swap order when
            // passed to LatLng, which takes latitude first.
            double nord = Double.parseDouble(values[2]);
            double east = Double.parseDouble(values[1]);

            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(nord, east))
                    .zoom(zoom)
                    .build();
        } else {
            cameraPosition = null;
        }

        return cameraPosition;
    }

    /**
     * Yields a non-null bundle: the intent's extras when present, or a fresh empty bundle. It adds
     * the action and the data string under two fixed keys, replacing any extras already stored
     * under those keys. openSettings and openSearch pass the result to handleIntentData.
     */
    public static Bundle copyIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString("intent_action", intent.getAction());
        extras.putString("intent_action_data_string", intent.getDataString());

        return extras;
    }

    /**
     * Tries three receivers in order. First the current fragment via handleIntentData, then an
     * existing settings menu entry via openIntent, and last a new SettingsFragment.
     */
    private void openSettings(Intent intent) {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        // Short-circuit evaluation calls handleIntentData only on a fragment that exists, has not
        // saved its state and is attached. A true result ends the method there.
        if (fragment == null || fragment.isStateSaved() || fragment.isDetached() || !fragment.handleIntentData(copyIntentExtras(intent))) {
            // The root key and title are read from the copy's extras. Either may be null when the
            // sender did not set it, and SettingsFragment.newInstance receives them as they are.
            if (!navigator.openIntent(MenuType.SETTINGS_STATIC, intent)) {
                String rootKey = intent.getStringExtra("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
                String titleHint = intent.getStringExtra("module_title");
                navigator.startIntentWithTransitions(SettingsFragment.newInstance(rootKey, titleHint), intent, null);
            }
        }
    }

    /**
     * Same three-step fallback as openSettings, but aimed at the search menu entry and a
     * MapSearchFragment created with a null argument.
     */
    private void openSearch(Intent intent) {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment == null || fragment.isStateSaved() || fragment.isDetached() || !fragment.handleIntentData(copyIntentExtras(intent))) {
            if (!navigator.openIntent(MenuType.SEARCH, intent)) {
                navigator.startIntentWithTransitions(MapSearchFragment.newInstance(null), intent, null);
            }
        }
    }

    /**
     * Runs for the app-scheme pro host. The "offer" query parameter is passed on and may be null
     * when the link has none.
     */
    private void openProPage(Uri data) {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            OoiNavigation.showHelpPage(fragment, null, data.getQueryParameter("offer"));
        }
    }

    /**
     * Runs for https links ending in "/pro.html" and passes the "offer" query parameter through
     * the same way.
     */
    private void openProOffer(Uri data) {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            OoiNavigation.showHelpPage(fragment, null, data.getQueryParameter("offer"));
        }
    }

    /**
     * Posted from the community/mypage branch for the login path, after MyPage may have been
     * started. It shows the purchase screen on whatever fragment is current at that point.
     */
    private void openLogin() {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            OoiNavigation.showPurchaseScreen(fragment);
        }
    }

    /**
     * The id is the deep link's last path segment; the page is configured with that id alone.
     */
    private void openKnowledgePage(String knowledgePageId) {
        MapModuleFragment fragment = navigator.createTaskBuilder();
        if (fragment != null) {
            OoiNavigation.showKnowledgePage(fragment, new KnowledgePageFragment.Config(knowledgePageId));
        }
    }

    /**
     * True only when every bit of flag is set. Example: flag 0x3 against flags 0x1 gives 0x1,
     * which is not 0x3, so false. A flag of 0 always yields true.
     */
    public static boolean hasFlag(Intent intent, int flag) {
        return (intent.getFlags() & flag) == flag;
    }

    /**
     * Claims merge links whose path contains "/merge" and that carry a "token" query parameter. It
     * requests a merge URL in the background and pushes a login fragment once the URL arrives.
     */
    public static boolean handleViewrangerMerge(AppCompatActivity context, Uri data, BaseFragment.HostActivityApi navigator) {
        // "/merge" can sit anywhere in the path, so "/a/merge/b" qualifies; a missing token makes
        // the method return false.
        if (data.getPath() != null && data.getPath().contains("/merge") && data.getQueryParameter("token") != null) {
            String token = data.getQueryParameter("token");
            if (token != null) {
                // A new OAX is built from the activity for this one request. Whether single
                // sign-on is offered comes from a boolean resource.
                OAX oax = new OAX(context);
                oax.communityX().getViewrangerMergeUrl(false, token, context.getResources().getBoolean(R.bool.community__single_sign_on__enabled), Collections.singleton(SingleSignOnProvider.GOOGLE))
                        .async(new ResultListener<String>() {
                            @Override
                            public void onResult(String viewrangerMergeUrl) {
                                // Runs when the result arrives. The same token, a localized title
                                // and the received URL go into the new fragment.
                                navigator.startWithTransitions(ViewrangerLoginFragment.newInstance(token,
                                        context.getString(R.string.viewranger_merge_profile),
                                        viewrangerMergeUrl), null);
                            }
                        });

                // True means the link was claimed and the request issued, not that the screen is
                // already shown.
                return true;
            }
        }

        // handleIntent returns this value directly, so false there means the link was not handled.
        return false;
    }

    /**
     * Returns true when the intent was claimed and false when the caller should treat it as
     * unhandled. The false cases are a null action, an action not listed, or a VIEW link that no
     * branch accepts.
     */
    public boolean handleIntent(AppCompatActivity context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Most openers are posted to the main looper rather than run inline. They re-read
            // navigator.createTaskBuilder() when they run, so they see the entry left after the
            // current call has finished.
            Handler handler = new Handler(Looper.getMainLooper());
            // The copy keeps the original action and data, which the deferred openers and the
            // openIntent calls below need once the action on the original has been cleared.
            Intent intentCopy = new Intent(intent);

            // Flag the intent as 'handled' (and prevent endless loops)
            intent.setAction(null);
            // The activity now holds an intent with no action. If the activity's intent is passed
            // here again, the null-action check makes handleIntent return false at once.
            context.setIntent(intent);

            switch (action) {
                // VIEW links split by scheme into four groups: the two app schemes, https, content
                // or file URIs, and the app scheme with "vr" appended. Any other scheme, or null
                // data, reaches the break and returns false.
                case Intent.ACTION_VIEW: {
                    Uri data = intentCopy.getData();
                    if (data != null) {
                        if (context.getString(R.string.app__url_scheme).equals(data.getScheme()) ||
                                context.getString(R.string.app_uri_scheme_generic).equals(data.getScheme())) {
                            // The host either names an OoiType directly or equals the generic ooi
                            // host; in the latter case type stays null and the detail screen gets
                            // a null type.
                            OoiType type = OoiType.from(data.getHost());
                            if (context.getString(R.string.app_uri_host_ooi).equals(data.getHost()) || type != null) {
                                // When challenges are switched off, a challenge link breaks out of
                                // the switch and handleIntent returns false.
                                if (type == OoiType.CHALLENGE && !context.getResources().getBoolean(R.bool.challenges__enabled)) {
                                    break;
                                }

                                String title = data.getQueryParameter("title");
                                String shareUri = data.getQueryParameter("share");

                                // The ID is the last path segment. If the link has no path,
                                // nothing opens and control falls through to the break, returning
                                // false.
                                String id = data.getLastPathSegment();
                                if (id != null) {
                                    if (type == OoiType.USER) {
                                        navigator.startWithTransitions(UserProfileFragment.createForUserId(context, id), null);
                                    } else if (type == OoiType.KNOWLEDGE_PAGE) {
                                        // Posted, so openKnowledgePage reads the current fragment
                                        // only after this call has returned.
                                        handler.post(() -> openKnowledgePage(id));
                                    } else {
                                        navigator.startWithTransitions(OoiDetailsFragment.newInstanceWithAction(id, title, type, null, shareUri, null), null);
                                    }

                                    return true;
                                }
                            } else {
                                // A host listing several objects carries their IDs comma-separated
                                // in the last segment.
                                if (context.getString(R.string.app_uri_host_oois).equals(data.getHost())) {
                                    String listTitle = data.getQueryParameter("title");

                                    String serializedIds = data.getLastPathSegment();
                                    // Example: last segment "12,34,56" becomes the list ["12",
                                    // "34", "56"]. A missing or empty segment falls through to the
                                    // break and returns false.
                                    if (serializedIds != null && !serializedIds.isEmpty()) {
                                        navigator.startWithTransitions(MapListModuleFragment.Companion.newInstanceWithSnippets(listTitle,
                                                SnippetListFragment.newBuilder()
                                                        .setIdListSource(Arrays.asList(serializedIds.split(",")))), null);
                                        return true;
                                    }
                                } else if (
                                        context.getString(R.string.app_uri_host_community).equals(data.getHost()) ||
                                                context.getString(R.string.app_uri_host_mypage).equals(data.getHost())
                                ) {
                                    String showcaseName = data.getQueryParameter("title");
                                    String lastPathSegment = data.getLastPathSegment();
                                    // MyPage is started only when canOpen returns false. The
                                    // registration and login paths then add their own screen, and
                                    // any other last segment still returns true.
                                    if (!navigator.canOpen(MenuType.COMMUNITY)) {
                                        navigator.startWithTransitions(MyPageFragment.newInstance(), null);
                                    }

                                    if (context.getString(R.string.app_uri_path_registration).equals(lastPathSegment)) {
                                        navigator.startWithTransitions(WebLoginFragment.createForEmail(new OAX(context), showcaseName), null);
                                    } else if (context.getString(R.string.app_uri_path_login).equals(lastPathSegment)) {
                                        // Posted so openLogin runs after MyPage may have been
                                        // pushed and works on the fragment current at that time.
                                        handler.post(() -> openLogin());
                                    }

                                    return true;
                                } else if (context.getString(R.string.app_uri_host_activated_user).equals(data.getHost())) {
                                    // The current screen is closed and MyPage started only when
                                    // canOpen returns false; otherwise the link is claimed with no
                                    // further step.
                                    if (!navigator.canOpen(MenuType.COMMUNITY)) {
                                        navigator.closeScreen();
                                        navigator.startWithTransitions(MyPageFragment.newInstance(), null);
                                    }
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_reset_password).equals(data.getHost())) {
                                    String token = data.getQueryParameter("token");
                                    // Without a token, control falls through to the break and
                                    // handleIntent returns false.
                                    if (token != null) {
                                        navigator.startWithTransitions(ResetPasswordFragment.newInstance(new OAX(context), token), null);
                                        return true;
                                    }
                                } else if (context.getString(R.string.app_uri_host_tourplanner).equals(data.getHost()) ||
                                        context.getString(R.string.app_uri_host_tourplanner_de).equals(data.getHost())) {
                                    // Two host names lead to the same route planner.
                                    OoiNavigation.showRoutePlanner(navigator);
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_trackrecorder).equals(data.getHost())) {
                                    // A new TrackRecorderModuleFragment is started only when
                                    // canOpen returns false.
                                    if (!navigator.canOpen(MenuType.TRACK_RECORDER)) {
                                        navigator.startWithTransitions(TrackRecorderModuleFragment.newInstance(context), null);
                                    }
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_pro).equals(data.getHost())) {
                                    // Deferred like the other posted openers so openProPage sees
                                    // the fragment current when it runs.
                                    handler.post(() -> openProPage(data));
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_manage_subscription).equals(data.getHost())) {
                                    navigator.startWithTransitions(MembershipFragment.newInstance(), null);
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_login).equals(data.getHost())) {
                                    MapModuleFragment fragment = navigator.createTaskBuilder();
                                    // A web view screen is closed first, except a
                                    // TokenUrlFragment. The posted openMainMenu then works on the
                                    // fragment left after the close.
                                    if (fragment instanceof WebViewModuleFragment && !(fragment instanceof TokenUrlFragment)) {
                                        navigator.closeScreen();
                                    }
                                    handler.post(() -> openMainMenu());
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_map).equals(data.getHost())
                                        || context.getString(R.string.app_uri_host_map_de).equals(data.getHost())) {
                                    // Two map host names; a new MapSearchFragment is started only
                                    // when canOpen returns false.
                                    if (!navigator.canOpen(MenuType.SEARCH)) {
                                        navigator.startWithTransitions(new MapSearchFragment(), null);
                                    }
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_discover).equals(data.getHost())) {
                                    if (!navigator.canOpen(MenuType.DISCOVER_PAGE)) {
                                        navigator.startWithTransitions(new DiscoverPageFragment(), null);
                                    }
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_places_to_visit).equals(data.getHost())
                                        || context.getString(R.string.app_uri_host_places_to_visit_with_divider).equals(data.getHost())) {
                                    // Two host spellings open the search screen with a filter
                                    // limited to SearchType.POI.
                                    navigator.startWithTransitions(MapSearchFragment.newInstance(null,
                                            SnippetListFragment.newBuilder()
                                                    .setFilterSource(FilterQueryX.builder()
                                                            .type(SearchType.POI)
                                                            .build())), null);
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_viewranger).equals(data.getHost()) &&
                                        context.getResources().getBoolean(R.bool.viewranger_merge__enabled)) {
                                    // Reached only when the merge feature flag is on. With the
                                    // flag off, the later host checks are tried and, with no
                                    // match, handleIntent returns false.
                                    return handleViewrangerMerge(context, data, navigator);
                                } else if (context.getString(R.string.app_uri_host_challenges).equals(data.getHost()) &&
                                        context.getResources().getBoolean(R.bool.challenges__enabled)) {
                                    // With challenges disabled this host matches no branch, so the
                                    // link falls through to the break and returns false.
                                    navigator.startWithTransitions(ChallengesRecommendedModuleFragment.newInstance(), null);
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_mychallenges).equals(data.getHost()) &&
                                        context.getResources().getBoolean(R.bool.challenges__enabled)) {
                                    handler.post(() -> openMyChallenges());
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_pelvanix).equals(data.getHost()) &&
                                        context.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                                    // Posted with the link and activity; openPelvaNix reads the
                                    // buddyId from the data when it runs.
                                    handler.post(() -> openPelvaNix(data, context));
                                    return true;
                                } else if (context.getString(R.string.app_uri_host_for_you).equals(data.getHost())) {
                                    ForYouFragment fragment = ForYouFragment.newInstance();
                                    navigator.startWithTransitions(fragment, null);
                                    return true;
                                }
                            }
                        } else if ("https".equals(data.getScheme())) {
                            // The domain list is looked up by resource name. An id of 0 means the
                            // resource does not exist, and the buddy-link loop is skipped.
                            int associatedDomainsArrayId = ResourceHelper.getResourceId(context, "app__associated_domains", "array");
                            if (associatedDomainsArrayId != 0) {
                                for (String domain : context.getResources().getStringArray(associatedDomainsArrayId)) {
                                    // A buddy link needs a host from the list, a path segment
                                    // exactly equal to "bb" and the buddy feature on. "/en/bb/x"
                                    // matches; "/en/bbx/" does not.
                                    if (domain.equals(data.getHost()) &&
                                            data.getPath() != null && data.getPathSegments().contains("bb") &&
                                            context.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                                        CrashlyticsAccess.recordError("start following using deeplink");
                                        handler.post(() -> followPelvaNix(data));
                                        return true;
                                    }
                                }
                            }

                            // Site paths are tested in order and the first match wins. "/mypage/"
                            // and "/mypage/for-you.html" do not collide because both are endsWith
                            // checks.
                            int associatedWebsiteStringId = ResourceHelper.getResourceId(context, "app__associated_site", "string");
                            if (associatedWebsiteStringId != 0 && context.getString(associatedWebsiteStringId).equals(data.getHost())) {
                                String path = data.getPath();
                                if (path != null && data.getPath().endsWith("/pro.html")) {
                                    handler.post(() -> openProOffer(data));
                                    return true;
                                } else if (path != null && data.getPath().endsWith("/routeplanner/")) {
                                    OoiNavigation.showRoutePlanner(navigator);
                                    return true;
                                } else if (path != null && data.getPath().endsWith("/map/")) {
                                    // The original intent copy is forwarded so the search menu
                                    // entry or new fragment receives the link's data.
                                    if (!navigator.openIntent(MenuType.SEARCH, intentCopy)) {
                                        navigator.startIntentWithTransitions(MapSearchFragment.newInstance(null), intentCopy, null);
                                    }

                                    return true;
                                } else if (path != null && data.getPath().endsWith("/mypage/")) {
                                    if (!navigator.canOpen(MenuType.COMMUNITY)) {
                                        navigator.startWithTransitions(MyPageFragment.newInstance(), null);
                                    }

                                    return true;
                                } else if (path != null && data.getPath().endsWith("/mypage/for-you.html")) {
                                    ForYouFragment fragment = ForYouFragment.newInstance();
                                    navigator.startWithTransitions(fragment, null);
                                    return true;
                                } else if (path != null && data.getPath().contains("/contribution/")) {
                                    // A contribution opens only when the last segment is all
                                    // digits. The type comes from typeFromPathSegments, which
                                    // gives COMMENT for this path unless segment 1 or 2 resolves
                                    // first. The link is claimed even without an ID.
                                    String id = extractNumericId(data);
                                    if (id != null && !id.isEmpty()) {
                                        navigator.startWithTransitions(OoiDetailsFragment.newInstanceForId(id, typeFromPathSegments(data)), null);
                                    }
                                    return true;
                                } else if (path != null && typeFromPathSuffix(data) != null) {
                                    // Listing paths such as "/routes/" resolve here; the type
                                    // decides which list or map screen opens.
                                    OoiType type = typeFromPathSuffix(data);
                                    // The challenge link is claimed even when challenges are
                                    // disabled, in which case nothing opens.
                                    if (type == OoiType.CHALLENGE) {
                                        if (context.getResources().getBoolean(R.bool.challenges__enabled)) {
                                            navigator.startWithTransitions(ChallengesRecommendedModuleFragment.newInstance(), null);
                                        }

                                        return true;
                                    } else if (type == OoiType.BASKET) {
                                        // When openIntent returns false, a list-only screen of
                                        // recommended baskets is built with a localized title.
                                        if (!navigator.openIntent(MenuType.PROJECT_BASKETS, intentCopy)) {
                                            MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstance(
                                                    context.getString(R.string.lists_recommendations),
                                                    false,
                                                    new MapListModuleFragment.NavigationItem[]{
                                                            MapListModuleFragment.NavigationItem.LIST
                                                    },
                                                    SnippetListFragment.newBuilder()
                                                            .setBasketsSource(ProjectBasketsQuery.builder()
                                                                    .selection(ProjectBasketsQuery.Selection.RECOMMENDED)
                                                                    .build()));

                                            navigator.startWithTransitions(mapListModuleFragment, null);
                                        }

                                        return true;
                                    } else if (type == OoiType.AVALANCHE_REPORT) {
                                        // When openIntent returns false, a map-and-list screen of
                                        // avalanche reports is built with a localized title.
                                        if (!navigator.openIntent(MenuType.AVALANCHE_REPORTS, intentCopy)) {
                                            MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstance(
                                                    context.getString(R.string.avalanche_allReports),
                                                    false,
                                                    new MapListModuleFragment.NavigationItem[]{
                                                            MapListModuleFragment.NavigationItem.MAP,
                                                            MapListModuleFragment.NavigationItem.LIST
                                                    },
                                                    SnippetListFragment.newBuilder()
                                                            .setAvalancheReportSource(AvalancheReportQuery.builder().build(), 2500));
                                            navigator.startWithTransitions(mapListModuleFragment, null);
                                        }

                                        return true;
                                    }

                                    // Other listing types are turned into a search type. When none
                                    // exists, nothing opens, but the link is still claimed.
                                    SearchType searchType = SearchType.from(type);
                                    if (searchType != null) {
                                        FilterQueryX filterQuery = FilterQueryX.builder()
                                                .type(searchType)
                                                .build();

                                        // Listener calls append to the list. Whatever has been
                                        // collected when the next line runs decides the argument:
                                        // the first entry, or null when the list is empty.
                                        List<MapBoxFragment.MapInteraction> interactions = new ArrayList<>();
                                        interactionSource.addInteractionListener(mapInteraction -> interactions.add(mapInteraction));

                                        MapSearchFragment mapModuleFragment = OoiNavigation.createMapFragmentDefault(
                                                !interactions.isEmpty() ? interactions.get(0) : null, filterQuery);

                                        // Forward the search arguments with the intent
                                        Intent innerIntent = null;
                                        // The new fragment's arguments travel in an intent with a
                                        // fixed forwarding action. Without arguments, openIntent
                                        // receives null.
                                        Bundle searchArguments = mapModuleFragment.getArguments();
                                        if (searchArguments != null) {
                                            innerIntent = new Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM");
                                            innerIntent.putExtras(searchArguments);
                                        }

                                        // When openIntent returns false, the prepared fragment
                                        // itself is started.
                                        if (!navigator.openIntent(MenuType.SEARCH, innerIntent)) {
                                            navigator.startWithTransitions(mapModuleFragment, null);
                                        }
                                    }

                                    return true;
                                } else if (path != null && typeFromPathSegments(data) != null) {
                                    // Detail links use the last segment as the ID; a USER type
                                    // opens a profile, any other type the detail screen with the
                                    // optional title and share parameters.
                                    String id = data.getLastPathSegment();
                                    if (id != null) {
                                        String title = data.getQueryParameter("title");
                                        String shareUri = data.getQueryParameter("share");
                                        OoiType type = typeFromPathSegments(data);
                                        if (type == OoiType.USER) {
                                            navigator.startWithTransitions(UserProfileFragment.createForUserId(context, id), null);
                                        } else {
                                            navigator.startWithTransitions(OoiDetailsFragment.newInstanceWithAction(id, title, type, null, shareUri, null), null);
                                        }
                                    }

                                    return true;
                                }
                            }

                            // Reached by https links that no branch above claimed, whether or not
                            // the host is one of the app's. The link is offered to another app.
                            PackageManager packageManager = context.getPackageManager();
                            ComponentName resolvedActivity = null;
                            // createIntent may give null, leaving resolvedActivity null so nothing
                            // starts.
                            Intent externalIntent = AppNavigation.createIntent(context, data);
                            if (externalIntent != null) {
                                resolvedActivity = externalIntent.resolveActivity(packageManager);
                            }

                            // Starts only when the target resolves to a different package. A link
                            // resolving back to this app falls to the break and returns false.
                            if (resolvedActivity != null && context.getPackageName() != null && !context.getPackageName().equals(resolvedActivity.getPackageName())) {
                                // Do not enter endless loops...
                                context.startActivity(externalIntent);
                                return true;
                            }
                        } else if ("content".equals(data.getScheme()) || "file".equals(data.getScheme())) {
                            // Opens the GPX import dialog unless one is already showing under its
                            // class-name tag. If one is, the break returns false.
                            if (context.getSupportFragmentManager().findFragmentByTag(GpxDialogFragment.class.getName()) == null) {
                                GpxDialogFragment.newImport(data).show(context.getSupportFragmentManager(), GpxDialogFragment.class.getName());
                                return true;
                            }
                        } else if ((context.getString(R.string.app__url_scheme) + "vr").equals(data.getScheme())) {
                            // For the app scheme with "vr" appended, only the merge host with the
                            // feature on is handled. Any other host falls to the break.
                            if (
                                    (context.getString(R.string.app_uri_host_viewranger).equals(data.getHost())) &&
                                            context.getResources().getBoolean(R.bool.viewranger_merge__enabled)
                            ) {
                                return handleViewrangerMerge(context, data, navigator);
                            }
                        }
                    }
                    break;
                }

                // Open the settings ...
                case Intent.ACTION_APPLICATION_PREFERENCES: {
                    // The result of canOpen is not used; this action is reported as handled either
                    // way.
                    navigator.canOpen(MenuType.SETTINGS_STATIC);

                    return true;
                }

                case "com.zendelix.showcase.MENU_ITEM_INTENT_ACTION": {
                    // The original intent still carries its extras; only its action was cleared.
                    // The raw menu type string is resolved and handed to canOpen as found.
                    if (intent.hasExtra("success_target_menu_item_type")) {
                        MenuType menuType = MenuType.findByRawValue(intent.getStringExtra("success_target_menu_item_type"));
                        navigator.canOpen(menuType);
                        return true;
                    }
                    break;
                }

                case "com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION": {
                    // Shown only when no dialog with this tag exists; a repeat intent while it is
                    // open falls to the break and returns false.
                    if (context.getSupportFragmentManager().findFragmentByTag(OfflineDialogFragment.class.getName()) == null) {
                        OfflineDialogFragment offlineDialogFragment = OfflineDialogFragment.newInstance();
                        offlineDialogFragment.show(context.getSupportFragmentManager(), OfflineDialogFragment.class.getName());
                        return true;
                    }
                    break;
                }

                case "com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION":
                case "com.google.android.gms.actions.SEARCH_ACTION":
                case "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION":
                case "com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION":
                case "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION": {
                    // These five actions all go to openSearch with the intact copy. There
                    // handleIntentData, the search menu entry or a new MapSearchFragment receives
                    // it.
                    handler.post(() -> openSearch(intentCopy));
                    return true;
                }

                case "com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION": {
                    // Unlike the other deferred openers, this Handler is bound to the calling
                    // thread's looper rather than the main looper.
                    new Handler().post(() -> openSettings(intentCopy));
                    return true;
                }

                case "com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION": {
                    // Offline map downloads open directly in a new fragment set up for maps.
                    navigator.startWithTransitions(OfflineDownloadFragment.newInstance(
                            context, OfflineDownloadTask.OfflineType.MAP), null);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Treats the "click_action" string extra as a URI and runs it through handleIntent as a VIEW
     * intent. handleIntent also sets this synthetic intent, with its action cleared, as the
     * activity's intent.
     */
    public boolean handleClickAction(AppCompatActivity context, Intent originalIntent) {
        if (!originalIntent.hasExtra("click_action")) {
            return false;
        } else {
            String clickAction = originalIntent.getStringExtra("click_action");
            Intent alternativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickAction));

            // Returns false when the extra is absent; otherwise whatever handleIntent decides for
            // the built link.
            return handleIntent(context, alternativeIntent);
        }
    }

    /**
     * Maps a listing path to a type by its ending, and the trailing slash is part of every match.
     * "/en/routes/" gives TOUR, while "/en/routes" gives null. Null data or a null path also gives
     * null.
     */
    public final OoiType typeFromPathSuffix(Uri data) {
        OoiType type = null;
        if (data != null && data.getPath() != null) {
            String path = data.getPath();
            if (path.endsWith("/routes/")) {
                type = OoiType.TOUR;
            } else if (path.endsWith("/places-to-visit/")) {
                type = OoiType.POI;
            } else if (path.endsWith("/eat-and-drink/")) {
                type = OoiType.GASTRONOMY;
            } else if (path.endsWith("/huts/")) {
                type = OoiType.HUT;
            } else if (path.endsWith("/accommodations/")) {
                type = OoiType.LODGING;
            } else if (path.endsWith("/skiresorts/")) {
                type = OoiType.SKIRESORT;
            } else if (path.endsWith("/conditions/")) {
                type = OoiType.CONDITION;
            } else if (path.endsWith("/webcams/")) {
                type = OoiType.WEBCAM;
            } else if (path.endsWith("/events/")) {
                type = OoiType.EVENT;
            } else if (path.endsWith("/offers/")) {
                type = OoiType.OFFER;
            } else if (path.endsWith("/stories/")) {
                type = OoiType.STORY;
            } else if (path.endsWith("/literatures/")) {
                type = OoiType.LITERATURE;
            } else if (path.endsWith("/lists/")) {
                type = OoiType.BASKET;
            } else if (path.endsWith("/avalanches/")) {
                type = OoiType.AVALANCHE_REPORT;
            } else if (path.endsWith("/challenges/")) {
                type = OoiType.CHALLENGE;
            } else if (path.endsWith("/joint-trips/")) {
                type = OoiType.TEAM_ACTIVITY;
            } else if (path.endsWith("/groups/")) {
                type = OoiType.SOCIAL_GROUP;
            }
        }

        return type;
    }

    /**
     * Returns the last path segment of a deep link if it consists of digits only.
     *
     * @param data Original deep link Uri
     *
     * @return Extracted numeric ID or null if not found
     */
    public final String extractNumericId(Uri data) {
        // At least two segments are required, so "/123" gives null and "/contribution/123" gives
        // "123". "/a/12b" gives null because the digit check covers the whole segment.
        String id = null;
        if (data != null && data.getPath() != null) {
            final List<String> pathSegments = data.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 1) {
                final String potentialId = pathSegments.get(pathSegments.size() - 1);
                if (!potentialId.isEmpty() && potentialId.matches("\\d+")) {
                    id = potentialId;
                }
            }
        }

        return id;
    }

    /**
     * Resolves a detail link's type. First segments 1 and 2 are tried with OoiType.from; if
     * neither resolves, fixed substrings anywhere in the path are checked. The first substring in
     * the order below wins, so a path holding both "/list/" and "/group/" gives BASKET.
     */
    public final OoiType typeFromPathSegments(Uri data) {
        OoiType type = null;
        if (data != null && data.getPath() != null) {
            List<String> pathSegments = data.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 1) {
                // Not all segments represent OOI types, so try the second and then the third one
                type = OoiType.from(pathSegments.get(1));
                // A third segment is tried only when it exists; paths with fewer than two segments
                // skip straight to the substring checks.
                if (type == null && pathSegments.size() > 2) {
                    type = OoiType.from(pathSegments.get(2));
                }

                if (type != null) {
                    return type;
                }
            }

            // We can determine the type from the path.
            if (data.getPath().contains("/author/")) {
                type = OoiType.USER;
            } else if (data.getPath().contains("/route/")) {
                type = OoiType.TOUR;
            } else if (data.getPath().contains("/joint-trip/")) {
                type = OoiType.TEAM_ACTIVITY;
            } else if (data.getPath().contains("/media/")) {
                type = OoiType.IMAGE;
            } else if (data.getPath().contains("/accommodation/")) {
                type = OoiType.LODGING;
            } else if (data.getPath().contains("/list/")) {
                type = OoiType.BASKET;
            } else if (data.getPath().contains("/group/")) {
                type = OoiType.SOCIAL_GROUP;
            } else if (data.getPath().contains("/contribution/")) {
                type = OoiType.COMMENT;
            }
        }

        // Null when data or its path is null, or when neither the segments nor any substring
        // matched.
        return type;
    }
}
