/*
 * Shows the detail page for one content item, with a details tab and a map tab, or both side by
 * side in split-screen mode, and routes the user's actions on that item. The factory methods pack
 * the item id and other hints into arguments. onCreate validates them, onViewCreated draws a
 * provisional header from them, and onActivityCreated subscribes to the view model so that each
 * loaded item arrives in onChanged. onChanged stores it in currentOoi, binds the header views,
 * sets the map bounds and calls apply(this), which dispatches to one type-specific handle method
 * that adds child fragments under fixed tags and wires the bottom and edit buttons. The toolbar
 * menu, snackbars, receivers registered in onStart and map events all read the shared currentOoi,
 * mapBounds and fragmentMode fields.
 */
package com.zendelix.showcase.modules;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentKt;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.zendelix.framework.views.TagCloudView;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.ChallengesRepository;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.content.verbose.views.ActionFooterView;
import com.zendelix.showcase.content.verbose.views.CategoryInfoView;
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView;
import sensor.CompassSensor;
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.AdMobHelper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerFragment;
import com.zendelix.showcase.framework.DividerStyle;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.ChipView;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.LockableNestedScrollView;
import com.zendelix.showcase.framework.views.NearbyFilterBarView;
import com.zendelix.showcase.framework.views.RecommendedFilterBarView;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.SpeedDialOptions;
import com.zendelix.showcase.offline.DownloadState;
import com.zendelix.showcase.settings.DialogSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import de.geomobile.tourinfo.R;

import app.membership.AccessChecks;
import app.action.AvalancheReportFragment;
import basket.BasketActions;
import app.action.ImagePreviewFragment;
import app.action.KnowledgePageSliderDialogFragment;
import app.action.OoiAction;
import app.action.QuestionsPreviewFragment;
import app.action.RatingsPreviewFragment;
import app.action.RelatedPostsFragment;
import app.action.TopPartnerFragment;
import app.action.VerboseActionListener;
import app.action.WeatherFragment;
import dradezo.DradeZoExtKt;
import app.dradezo.DradeZoContent;
import app.challenges.ChallengeBadgesFragment;
import app.challenges.ChallengeFormatter;
import app.challenges.ChallengeLeaderboardFragment;
import app.challenges.ChallengeParticipantCallback;
import app.common.BillingViewModel;
import app.common.AppConfig;
import app.common.GpxDialogFragment;
import app.detail.DetailHeaderView;
import app.detail.OoiDetailView;
import app.dialog2.AlertDialogFragment;
import com.zendelix.showcase.offline.DownloadStateReceiver;
import app.extensions.FragmentUtilsKt;
import app.extensions.OoiExtensionsKt;
import app.extensions.SocialGroupsKt;
import app.extensions.TeamActivitiesKt;
import app.feed.FeedPreviewFragment;
import feed.OoiFeed;
import app.format2.FormatterFactory;
import app.geo.ElevationCalculator;
import dradezo.BoundsAreaKt;
import app.image.ImageFullscreenFragment;
import app.image.ImageGalleryFragment;
import app.view.inflate.LayoutHolder;
import app.livedata.MapContentViewModel;
import app.geo.bounds.BoundingBoxes;
import app.geo.bounds.LayerType;
import app.geo.bounds.MapFeatures;
import app.menu.OoiNavigation;
import ooi.detail.GettingThereFragment;
import ooi.detail.OoiDetailFragment;
import app.pages.ContentModule;
import app.pages.EmptyStateBuilder;
import app.pages.PageHelper;
import app.pages.PageWidgetFragments;
import app.map.features.PagerData;
import com.zendelix.showcase.content.dradezo.player.DradeZoManager;
import app.purchase.PurchaseLauncher;
import app.purchase.PurchaseManager;
import inappreview.ReviewDialogs;
import app.ui.decoration.OoiSnippetsGalleryFragment;
import app.ui.decoration.SnippetListFragment;
import app.teamactivity.participants.TeamActivityParticipantsFragment2;
import app.format.FormattedText;
import app.log.ColorUtils;
import app.logging.Logger2;
import app.log.OoiMenuKt;
import app.log.SnippetFactory;
import app.extensions.ViewUtils;
import app.util.DimensionUtils;
import app.network.NetworkUtils;
import app.util.StringUtils2;
import app.viewmodel.OoiDetailsViewModel;
import app.ui.IconImageProvider;
import insets.ViewInsets;

/**
 * Implements many callback interfaces so that child views, child fragments, dialogs, the audio
 * player and the compass sensor all report back to this one instance, which holds the loaded item.
 */
public class OoiDetailsFragment extends MapNavigationFragment implements BasketActions.BasketListener,
        GpxDialogFragment.ExportCallback, ImageGalleryFragment.OnImageClickListener,
        OoiSnippetsGalleryFragment.OnSeeAllClickListener, OoiDetailFragment.ActionListener, OoiDetailedAction, SnippetListFragment.SnippetsLoadedListener, SnippetListFragment.SnippetClickListener,
        IconImageProvider.ImageUrlListener, Observer<OoiDetailed>, VerboseActionListener, ChallengeParticipantCallback, DradeZoManager.DradeZoListener, KnowledgePageSliderDialogFragment.Callback, CompassSensor.Listener {

    /**
     * Bundle keys written by the static factory methods. ARG_OOI_ID is mandatory: onCreate throws
     * without it, and the other keys are optional hints read before and after loading.
     */
    private static final String ARG_OOI_ID = "ooi_id";
    private static final String ARG_OOI_TITLE = "ooi_title";
    private static final String ARG_OOI_TYPE = "ooi_type";
    private static final String ARG_OOI_SHARE_TOKEN = "ooi_share_token";
    /**
     * Read in onCreate to set fragmentMode. When the key is absent the mode stays DEFAULT.
     */
    public static final String ARG_OOI_FRAGMENT_MODE = "ooi_fragment_mode";
    /**
     * Holds a serialized snippet, so that loadInitialHeader can fill the header and title before
     * the full item has loaded.
     */
    private static final String ARG_OOI_SNIPPET = "ooi_snippet";
    /**
     * Primary image id, passed to the header views as their image in loadInitialHeader when no
     * snippet argument is present.
     */
    private static final String ARG_COMMUNITY_IMAGE_ID = "image_id";
    /**
     * String resource id for the first tab's title. setTabTitle uses it only when it is greater
     * than zero.
     */
    private static final String ARG_DETAILS_TAB_RES_ID = "details_tab_res_id";

    /**
     * Action to run once the item has loaded. onChanged removes it from the arguments after
     * reading it, so later deliveries do not run it again.
     */
    public static final String ARG_VERBOSE_ACTION = "start_verbose_action";

    /**
     * Set by newInstance2 when enterFullscreen is true. onActivityCreated reads it as the view
     * model's forceRefresh flag, and the question, review, image and comment previews read it as
     * their refresh flag.
     */
    public static final String ARG_ACTION_AFTER_INIT = "force_refresh_on_initial_load";

    /**
     * Keys in the saved instance state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String FLIGHT_VIDEO_DOWNLOAD_ID = "state_flight_video_download_id";
    private static final String KEY_DID_INITIAL_ZOOM = "state_did_initial_zoom";

    /**
     * Tags of the two navigation items created in createNavController. Most visibility decisions
     * compare the selected item against these tags.
     */
    private static final String NAVIGATION_ITEM_DETAILS = "item_details";
    private static final String NAVIGATION_ITEM_MAP = "navigation_item_map";

    /**
     * Serves as both the fragment tag and the back stack name for screens opened with
     * showSubmoduleFragment.
     */
    public static final String SUBMODULE_FRAGMENT_BACKSTACK = "submodule_fragment";

    private static final String TAG_CONTENT_GALLERY_FRAGMENT = "related_content_all_contents_fragment";

    /**
     * Optional argument naming the starting tab. onChanged switches to the map tab when the value
     * equals TAB_KEY_MAP and otherwise stays on details.
     */
    public static final String TAB_KEY = "start_tab";
    public static final String TAB_KEY_MAP = "map";
    public static final String TAB_KEY_DETAILS = "details";

    /**
     * Fragment-scoped view model. It supplies the item LiveData, the send-state LiveData and the
     * refresh calls.
     */
    private OoiDetailsViewModel viewModel;

    /**
     * The single snackbar currently on screen, or null. Every path that shows a new one first
     * calls dismissSnackbar, so only one exists at a time.
     */
    private Snackbar snackbar;

    private TabLayout tabLayout;
    private AppBarLayout appBarStart;
    private Toolbar primaryToolbar;
    private Toolbar secondaryToolbar;
    private LoadingStateView loadingStateView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LockableNestedScrollView scrollView;
    private ActionFooterView actionFooter;
    private ViewGroup bottomButtonLayout;
    private NearbyFilterBarView nearbyFilterBar;
    private RelativeLayout nearbyFilterBarContainer;
    private View contentModuleContainer;
    private View editFab;
    private OoiPrimaryImageView primaryImageView;
    private CategoryInfoView categoryInfoView;
    private TextView hashtagText;
    private TextView participantsText;
    private ConstraintLayout dradeZoContent;
    private View dradeZoDivider;
    private TagCloudView tagCloudView;

    private StandardButton leftButton;
    private StandardButton rightButton;

    /**
     * These four lists are filled in onCreateView by testing each direct child of the content
     * container against an interface. A view that implements several interfaces lands in several
     * lists.
     */
    private List<DetailHeaderView> detailHeaders;
    private List<ContentModule> widgetViews;
    /**
     * Besides the matching children, this list also receives the action footer and the elevation
     * profile. updateHeaderWidgets binds every entry to the loaded item.
     */
    private List<OoiDetailView> contentObservers;
    private List<AdMobView> adMobViews;

    /**
     * Stays null until the first non-null delivery reaches onChanged. Click handlers that
     * dereference it are only reachable after that delivery.
     */
    private OoiDetailed currentOoi;

    /**
     * Area the map zooms to. onChanged sets it from the item itself, and onDataLoaded replaces it
     * with the bounds of a basket's loaded snippets.
     */
    private BoundingBox mapBounds;
    /**
     * Set on the first zoom and saved with the instance state, so a recreated fragment does not
     * jump back to the content's bounds.
     */
    private boolean didInitialZoom;

    private OoiElevationProfileView elevationProfileView2;
    private ElevationProfileView tourElevationProfileView;

    private RecommendedFilterBarView recommendedFilterBar;
    private BillingViewModel sharedViewModel;

    private DownloadStateReceiver offlineListener;

    private FormatterFactory imageConfig;

    /**
     * Id returned by DownloadManager.enqueue for the latest image download. It is zero until the
     * first download, is saved across recreation, and is matched in downloadReceiver and queried
     * in handle(Image).
     */
    private long flightVideoDownloadId;

    private DradeZoContent dradeZoPlayerView;

    /**
     * Created lazily in showDradeZo. This fragment is added as its listener there and in onStart,
     * and removed in onStop.
     */
    private DradeZoManager dradeZoManager;

    private CardView recenterButton;

    /**
     * PREVIEW suppresses the edit button, most footer and bottom button actions and the full
     * toolbar menu. DEFAULT shows the complete page.
     */
    private FragmentMode fragmentMode = FragmentMode.DEFAULT;

    public enum FragmentMode {
        DEFAULT,
        PREVIEW
    }

    @Override
    public String getDefaultTag() {
        return NAVIGATION_ITEM_DETAILS;
    }

    /**
     * The app bar is expanded without animation before the parent handles the press. If the parent
     * does not consume it and the map tab is showing in tabbed mode, the press switches back to
     * the details tab and is consumed instead of closing the screen.
     */
    @Override
    public boolean handleBackPress() {
        // expand the app bar again
        appBarStart.setExpanded(true, false);

        boolean didHandle = super.handleBackPress();

        // In split-screen mode both panes are visible, so there is no map tab to leave and the
        // press falls through.
        if (!didHandle && !isSplitScreenActive() && getNavController().isSelected(NAVIGATION_ITEM_MAP)) {
            getNavController().selectAndNotify(NAVIGATION_ITEM_DETAILS, true);
            updateMapFragment();
            return true;
        }

        return didHandle;
    }

    /**
     * Organizations are always shown on a single page. The type is checked both from the
     * arguments, which works before loading, and from the loaded item, which covers
     * suggestion-based launches that pass no type.
     */
    @Override
    public boolean isSplitScreenActive() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }

        // organization is always single page module
        OoiType argType = (OoiType) getArguments().getSerializable(ARG_OOI_TYPE);
        if (argType == OoiType.ORGANIZATION) {
            return false;
        }

        OoiSnippet snippet = currentOoi;
        if (snippet != null && snippet.getType() == OoiType.ORGANIZATION) {
            return false;
        }

        return super.isSplitScreenActive();
    }

    /**
     * Gathers shared-element pairs from every observer view that can supply them. The result is
     * passed to actions and navigation calls as their transition elements.
     */
    @NonNull
    @Override
    public List<Pair<View, String>> getTransitionElements(Object... args) {
        List<Pair<View, String>> transitionElements = new ArrayList<>();

        for (OoiDetailView contentObserver : contentObservers) {
            if (contentObserver instanceof IconImageProvider.ImageUrlListener) {
                List<Pair<View, String>> imageUrlViews = ((IconImageProvider.ImageUrlListener) contentObserver).getTransitionElements(args);
                if (imageUrlViews != null) {
                    transitionElements.addAll(imageUrlViews);
                }
            }
        }

        // do not use duplicate transition names
        ListIterator<Pair<View, String>> iterator = transitionElements.listIterator();
        Set<String> set = new HashSet<>();
        while (iterator.hasNext()) {
            if (!set.add(iterator.next().second)) {
                iterator.remove();
            }
        }

        return transitionElements;
    }

    /**
     * Builds the map's speed-dial options: the detail-page menu when a 3D flight is available for
     * the item, a sticky top once an item is loaded, and initially open when the map tab is
     * selected. As a side effect it moves and fades the recenter button to match the current
     * layout.
     */
    @Override
    public SpeedDialOptions createMapConfig() {
        @MenuRes final int menuResId;

        if (currentOoi != null && OoiAction.FLIGHT_3D.isActionAvailable(requireContext(), currentOoi)) {
            menuResId = R.menu.map_additional_options_detail_page_speed_dial_menu;
        } else {
            menuResId = R.menu.map_additional_options_speed_dial_menu;
        }

        final SpeedDialOptions.Builder builder = super.createMapConfig().toBuilder();

        builder.setStickyTop(currentOoi != null)
            .setInitiallyOpen(getNavController() != null && getNavController().isSelected(NAVIGATION_ITEM_MAP))
            .setMenuResId(menuResId);

        if (recenterButton != null) {
            final MapModuleFragment.MapHost host = getMapHost();
            final boolean hasProfileFragment = elevationProfileView2 != null && elevationProfileView2.isDrawerOpen();
            final boolean hasActiveRoute = (host != null && host.hasActiveRoute());
            final boolean mapActive = getNavController() != null && getNavController().isSelected(NAVIGATION_ITEM_MAP);
            // Animation is used only while the map is actually visible and the elevation drawer is
            // closed, so hidden layouts snap into place.
            final boolean animate = !hasProfileFragment && (mapActive || isSplitScreenActive());
            float y;
            float x;
            float alpha = 0f;

            // The button is visible only with no elevation drawer and no active route while the
            // map is showing, and stays transparent while the camera is locked. Example: height
            // 48, width 120 and offsetTop 100 give a translation of y = 148 and x = 60.
            if (!hasProfileFragment && !hasActiveRoute && (mapActive || isSplitScreenActive())) {
                if (!isMapCameraLocked()) {
                    alpha = 1f;
                }

                y = recenterButton.getHeight() + builder.getOffsetTop();
                x = recenterButton.getWidth() / 2f;

            } else {
                // Hidden position: the button rests at the top offset with no horizontal shift,
                // and alpha stays 0.
                y = builder.getOffsetTop();
                x = 0f;
            }

            // Clicks are accepted only while the button is at least partly visible, so an
            // invisible button cannot trigger a recenter.
            recenterButton.setClickable(alpha > 0f);

            // A running animation is cancelled first so that its target values cannot overwrite
            // the ones set below.
            recenterButton.animate().cancel();

            if (animate) {
                recenterButton.animate()
                    .alpha(alpha)
                    .translationX(x)
                    .translationY(y)
                    .start();
            } else {
                recenterButton.setAlpha(alpha);
                recenterButton.setTranslationX(x);
                recenterButton.setTranslationY(y);
            }
        }

        return builder.build();
    }

    /**
     * Listener registered with setNavigationItemListener in onCreateView. It adjusts content
     * visibility, toolbar scrolling, the edit button, pull-to-refresh and the menu for the chosen
     * tab.
     */
    private void onNavigationItemSelected(String tag, String origin, boolean animate) {
        // do not update visibility if navigation items are not used, e.g. tabLayout is hidden
        if (isSplitScreenActive()) {
            setContentVisibility(true, animate);
            ViewUtils.setScrollFlags(primaryToolbar, 0);
            updateMenuVisibility();
            return;
        }

        final boolean isMapVisible = NAVIGATION_ITEM_MAP.equals(tag);

        if (isMapVisible) {
            // if item is not in current project region, navigate back to details
            if (currentOoi != null && ElevationCalculator.isOutsideProjectRegion(getContext(), currentOoi.getPoint())) {
                getNavController().selectAndNotify(NAVIGATION_ITEM_DETAILS, animate);
                Toast.makeText(getContext(), R.string.alert_content_not_in_project_region, Toast.LENGTH_LONG).show();
                return;
            }

            // A scroll flag of zero pins the toolbar while the map fills the screen.
            ViewUtils.setScrollFlags(primaryToolbar, 0);

            setContentVisibility(false, animate);

            // requestMapZoomDefault zooms only on the first request, so returning to the map tab
            // later keeps the user's camera.
            if (!isMapCameraLocked()) {
                requestMapZoomDefault();
            }

            // The button is set INVISIBLE rather than GONE: the details branch restores it only
            // from INVISIBLE, which tells a button hidden for the map apart from one that was
            // never shown.
            if (editFab != null && editFab.getVisibility() == View.VISIBLE) {
                editFab.setVisibility(View.INVISIBLE);
            }

            // Pull-to-refresh is turned off on the map so that vertical map gestures do not
            // trigger a reload.
            swipeRefreshLayout.setEnabled(false);
            updateMenuVisibility();

            final MapModuleFragment.MapHost host = getMapHost();
            if (host != null) {
                host.onMapTabSelected();
            }

        } else {
            // On the details tab the toolbar scrolls away with the content, re-enters on any
            // upward scroll, and snaps fully open or closed.
            ViewUtils.setScrollFlags(primaryToolbar, AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            setContentVisibility(true, animate);

            releaseMap();

            // In PREVIEW mode the edit button stays hidden even when it was hidden by the map tab.
            if (editFab != null && editFab.getVisibility() == View.INVISIBLE && fragmentMode != FragmentMode.PREVIEW) {
                editFab.setVisibility(View.VISIBLE);
            }

            swipeRefreshLayout.setEnabled(true);

            // The elevation drawer belongs to the map view, so it is closed when the details tab
            // is shown.
            if (elevationProfileView2.isDrawerOpen()) {
                elevationProfileView2.setDrawerOpen(false);
            }

            updateMenuVisibility();
        }

        // Both branches end by refreshing the insets, because the visible panes have changed.
        updateMapFragment();
    }

    /**
     * Shows or hides the scroll content, the footer, the bottom buttons and the submodule
     * container together. With animate they fade, and without it their alpha and visibility change
     * at once.
     */
    public final void setContentVisibility(boolean showContent, boolean animate) {
        final View[] views = new View[]{
            scrollView,
            actionFooter,
            bottomButtonLayout,
            contentModuleContainer,
        };

        for (final View g : views) {
            // Cancelling first and clearing the listener in the show branch stops an end listener
            // left from an earlier fade-out from setting the view GONE during or after a fade-in.
            // VISIBLE is set after the cancel for the same reason.
            g.animate().cancel();

            if (showContent) {
                g.setVisibility(View.VISIBLE);

                if (animate) {
                    g.animate().alpha(1f).setListener(null).start();
                } else {
                    g.setAlpha(1f);
                }

            } else {
                if (animate) {
                    g.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The view becomes GONE only after the fade reaches zero, so the
                            // fade-out stays visible and the view stops taking layout space
                            // afterwards.
                            g.setVisibility(View.GONE);
                        }
                    }).start();
                } else {
                    g.setAlpha(0f);
                    g.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks the insets provider to recompute. Tab switches and child back stack changes call this.
     */
    private void updateMapFragment() {
        getInsetsProvider().update();
    }

    /**
     * Edit entry for the tour's owner. It passes the current title along, which onUpdateTourClick,
     * the path for users with update permission, does not.
     */
    private void onEditTourClick(Tour tour, View view) {
        AnalyticsFacade.trackButtonTap("edit", tour.getType());
        getHostApi().startWithTransitions(
            TourEditFragment.newInstanceWithTitle(
                currentOoi.getId(),
                TourEditFragment.Origin.EDIT_TOUR,
                currentOoi.getTitle()),
            null);
    }

    private void onUpdateTourClick(Tour tour, View view) {
        AnalyticsFacade.trackButtonTap("edit", tour.getType());
        getHostApi().startWithTransitions(
            TourEditFragment.newInstance(
                currentOoi.getId(),
                TourEditFragment.Origin.EDIT_TOUR),
            null);
    }

    /**
     * Owner and permission paths for tracks open the same edit screen with the same origin.
     */
    private void onEditTrackClick(Track track, View view) {
        AnalyticsFacade.trackButtonTap("edit", track.getType());
        getHostApi().startWithTransitions(
            EditTrackModuleFragment.createInstance(
                currentOoi.getId(),
                EditTrackModuleFragment.Origin.EDIT_TRACK),
            null);
    }

    private void onUpdateTrackClick(Track track, View view) {
        AnalyticsFacade.trackButtonTap("edit", track.getType());
        getHostApi().startWithTransitions(
            EditTrackModuleFragment.createInstance(
                currentOoi.getId(),
                EditTrackModuleFragment.Origin.EDIT_TRACK),
            null);
    }

    /**
     * Wired to the edit button by handle(Poi), for owners or for users with update permission.
     */
    private void onEditPoiClick(Poi poi, View view) {
        AnalyticsFacade.trackButtonTap("edit", poi.getType());
        getHostApi().startWithTransitions(PoiEditFragment.createForOoi(poi.getId()), null);
    }

    /**
     * Unlike the other edit handlers, this one records no analytics tap.
     */
    private void onEditGastronomyClick(Gastronomy gastronomy, View view) {
        getHostApi().startWithTransitions(GastronomyEditModule.newInstance(gastronomy.getId()), null);
    }

    private void onEditConditionClick(Condition condition, View view) {
        AnalyticsFacade.trackButtonTap("edit", condition.getType());
        getHostApi().startWithTransitions(ConditionEditFragment.newInstance(condition.getId(), null), null);
    }

    /**
     * The owner and update paths for baskets open the same edit screen for the current item.
     */
    private void onEditBasketClick(Basket basket, View view) {
        AnalyticsFacade.trackButtonTap("edit", basket.getType());
        getHostApi().startWithTransitions(BasketEditFragment.newInstance(currentOoi.getId()), null);
    }

    private void onUpdateBasketClick(Basket basket, View view) {
        AnalyticsFacade.trackButtonTap("edit", basket.getType());
        getHostApi().startWithTransitions(BasketEditFragment.newInstance(currentOoi.getId()), null);
    }

    /**
     * Both facility paths open the same edit screen. handle(Facility) wires them only while the
     * dms flag is on.
     */
    private void onEditFacilityClick(Facility facility, View view) {
        AnalyticsFacade.trackButtonTap("edit", facility.getType());
        getHostApi().startWithTransitions(FacilityEditFragment.newInstance(currentOoi.getId()), null);
    }

    private void onUpdateFacilityClick(Facility facility, View view) {
        AnalyticsFacade.trackButtonTap("edit", facility.getType());
        getHostApi().startWithTransitions(FacilityEditFragment.newInstance(currentOoi.getId()), null);
    }

    /**
     * Queues the image's download URL with the system DownloadManager and disables the download
     * button until a completed broadcast reruns onChanged. The file name is the last path part of
     * the title, so "trips/view.jpg" becomes "view.jpg". A null or empty title, ".", or ".." fall
     * back to the package name followed by the current milliseconds.
     */
    private void startImageDownload(Image image, DownloadManager manager, View view) {
        if (ConnectivityUtils.isNetworkAvailable(requireContext())) {
            rightButton.setEnabled(false);

            Uri uri = Uri.parse(image.getDownloadUrl());
            DownloadManager.Request request = new DownloadManager.Request(uri);
            String defaultName = requireContext().getPackageName() + System.currentTimeMillis();
            String title = (image.getTitle() != null) ? new File(image.getTitle()).getName() : null;
            String fileName = (title != null && !title.isEmpty() && !title.equals(".") && !title.equals("..")) ? title : defaultName;
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setTitle(image.getTitle())
                .setDescription(getString(R.string.preparing_download));

            // The queued id is stored so that the receiver and handle(Image) can tell this
            // download apart from others.
            flightVideoDownloadId = manager.enqueue(request);
            Toast.makeText(requireContext(), getString(R.string.download_in_progress), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), R.string.no_internet_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the system broadcast for every finished download. Only the id stored by
     * startImageDownload triggers the toast and a rerun of onChanged, which lets handle(Image)
     * re-enable the button from the download's final status. It is registered in onStart and
     * unregistered in onStop.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra reads as -1.
            if (intent != null && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == flightVideoDownloadId) {
                Toast.makeText(requireContext(), getString(R.string.download_finished), Toast.LENGTH_SHORT).show();
                if (currentOoi != null) {
                    onChanged(currentOoi);
                }
            }
        }
    };

    /**
     * Opens the social group edit screen. handle(SocialGroup) wires it to the edit button when the
     * user may edit the group.
     */
    private void onJoinSocialGroupClick(SocialGroup socialGroup, View view) {
        AnalyticsFacade.trackButtonTap("edit", socialGroup.getType());
        getHostApi().startWithTransitions(SocialGroupEditFragment.newInstance(currentOoi.getId()), null);
    }

    /**
     * Accepting or joining hides the bottom buttons at once, while rejecting closes the screen. A
     * join request keeps the buttons in place.
     */
    private void onAcceptSocialGroupInvitation(View view) {
        this.performAction(OoiAction.ACCEPT_SOCIAL_GROUP_INVITATION);
        bottomButtonLayout.setVisibility(View.GONE);
    }

    private void onRejectSocialGroupInvitation(View view) {
        this.performAction(OoiAction.REJECT_SOCIAL_GROUP_INVITATION);
        getHostApi().closeScreen();
    }

    private void onJoinSocialGroupButton(View view) {
        this.performAction(OoiAction.JOIN_SOCIAL_GROUP);
        bottomButtonLayout.setVisibility(View.GONE);
    }

    private void onRequestSocialGroupJoin(View view) {
        this.performAction(OoiAction.REQUEST_SOCIAL_GROUP_JOIN);
    }

    /**
     * Team activities follow the same pattern: accept and join hide the buttons, reject closes the
     * screen, and a request leaves them.
     */
    private void onAcceptTeamActivityInvitation(View view) {
        this.performAction(OoiAction.ACCEPT_TEAM_ACTIVITY_INVITATION);
        bottomButtonLayout.setVisibility(View.GONE);
    }

    private void onRejectTeamActivityInvitation(View view) {
        this.performAction(OoiAction.REJECT_TEAM_ACTIVITY_INVITATION);
        getHostApi().closeScreen();
    }

    private void onJoinTeamActivityClick(View view) {
        this.performAction(OoiAction.JOIN_TEAM_ACTIVITY);
        bottomButtonLayout.setVisibility(View.GONE);
    }

    private void onRequestTeamActivityJoin(View view) {
        this.performAction(OoiAction.REQUEST_TEAM_ACTIVITY_JOIN);
    }

    /**
     * Stores the whole snippet and its details-tab title resource besides the plain fields, so the
     * header, title and tab can be drawn before loading finishes.
     */
    public static OoiDetailsFragment newInstanceForSnippet(OoiSnippet snippet, FragmentMode fragmentMode) {
        Bundle args = new Bundle();

        args.putString(ARG_OOI_ID, snippet.getId());
        args.putString(ARG_OOI_TITLE, snippet.getTitle());
        args.putSerializable(ARG_OOI_TYPE, snippet.getType());
        // The primary image id is kept separately for the header placeholder. It is null when the
        // snippet has no primary image.
        args.putString(ARG_COMMUNITY_IMAGE_ID, (snippet.getPrimaryImage() != null) ? snippet.getPrimaryImage().getId() : null);
        BundleUtils.put(args, ARG_OOI_SNIPPET, snippet);
        args.putInt(ARG_DETAILS_TAB_RES_ID, PageHelper.getDetailsTabTitleRes(snippet));
        args.putSerializable(ARG_OOI_FRAGMENT_MODE, fragmentMode);

        OoiDetailsFragment fragment = new OoiDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared builder for the id-based factories. Title, type, token and action are stored only
     * when non-null, so readers see absent keys. The thumbnail id is always written, possibly as
     * null, and enterFullscreen only sets ARG_ACTION_AFTER_INIT.
     */
    public static OoiDetailsFragment newInstance2(
        String id, String title, OoiType ooiType, String thumbImageId, String sharingToken, OoiAction action, boolean enterFullscreen) {
        Bundle args = new Bundle();
        args.putString(ARG_OOI_ID, id);
        if (title != null) {
            args.putString(ARG_OOI_TITLE, title);
        }
        if (ooiType != null) {
            args.putSerializable(ARG_OOI_TYPE, ooiType);
        }
        if (sharingToken != null) {
            args.putString(ARG_OOI_SHARE_TOKEN, sharingToken);
        }
        if (action != null) {
            args.putSerializable(ARG_VERBOSE_ACTION, action);
        }
        if (enterFullscreen) {
            args.putBoolean(ARG_ACTION_AFTER_INIT, true);
        }
        args.putString(ARG_COMMUNITY_IMAGE_ID, thumbImageId);

        OoiDetailsFragment fragment = new OoiDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static OoiDetailsFragment newInstanceForId(String id, OoiType ooiType) {
        return newInstance2(id, null, ooiType, null, null, null, false);
    }

    /**
     * Regions are opened by id with their title and the REGION type. No image, token or action is
     * passed.
     */
    public static OoiDetailsFragment newInstanceForRegion(RelatedRegion region) {
        return newInstance2(region.getId(), region.getTitle(), OoiType.REGION, null, null, null, false);
    }

    public static OoiDetailsFragment newInstanceForSnippetDefault(OoiSnippet snippet) {
        return newInstanceForSnippet(snippet, FragmentMode.DEFAULT);
    }

    /**
     * Sources open as ORGANIZATION pages, using the logo id as the header image when a logo
     * exists.
     */
    public static OoiDetailsFragment newInstanceForSource(Source source) {
        String image_id = (source.getLogo() != null) ? source.getLogo().getId() : null;
        return newInstance2(source.getId(), source.getName(), OoiType.ORGANIZATION, image_id, null, null, false);
    }

    /**
     * Search suggestions carry no type, so the type is known only once the item has loaded.
     */
    public static OoiDetailsFragment newInstanceForSuggestion(OoiSuggestion suggestion) {
        return newInstance2(suggestion.getId(), suggestion.getTitle(), null, null, null, null, false);
    }

    public static OoiDetailsFragment newInstanceWithAction(
        String id, String title, OoiType ooiType, String thumbImageId, String sharingToken, OoiAction action) {
        return newInstance2(
            id,
            title,
            ooiType,
            thumbImageId,
            sharingToken,
            action,
            false);
    }

    /**
     * Returns null when the fragment has no context. Otherwise the listener captures only the
     * application context, so it does not hold on to the fragment. The listener ignores the
     * response content and just triggers a track sync.
     */
    public static ResultListener<Track> createTrackListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }
        final Context applicationContext = fragment.getContext().getApplicationContext();
        return response -> syncTracks(applicationContext, response);
    }

    /**
     * The track argument is unused. The call only asks the repository manager to sync all tracks.
     */
    public static void syncTracks(Context context, Track track) {
        RepositoryManager.instance(context).requestSync(Repository.Type.TRACKS);
    }

    /**
     * Dispatches dialog button presses by the dialog's tag, which is usually the name of the
     * action that opened it. Tags not listed here go to the parent.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onButtonClick(AlertDialogFragment dialog, int which) {
        if (OoiAction.SHOW_MORE_MENU.name().equals(dialog.getTag())) {
            // For the more-menu dialog, the tags hold menu item ids as decimal strings in button
            // order, and which selects one of them. For example, which = 1 parses the second tag
            // and maps it through fromMenuId.
            final String[] rawValues = dialog.getTags();

            if (rawValues != null && which >= 0 && which < rawValues.length) {
                try {
                    final int actionRes = Integer.parseInt(rawValues[which]);
                    final OoiAction action = OoiAction.fromMenuId(actionRes);

                    if (action != null) {
                        OoiDetailsFragment.this.performAction(action);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            dialog.dismiss();

        } else if (OoiAction.REQUEST_DOWNLOAD.name().equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The offline access check answers asynchronously. The dialog object is handed to
                // the callback so that it can still read the dialog's tags and checkbox.
                AccessChecks.checkOfflineAccess(
                    this, canDownload -> handleDownloadDialogResult(dialog, canDownload));
            }

            dialog.dismiss();
        } else if (OoiAction.REQUEST_CONVERT_PLAN_TO_ROUTE.name().equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.performAction(OoiAction.CONVERT_PLAN_TO_ROUTE);
            }

            dialog.dismiss();
        } else if (OoiAction.REQUEST_CONVERT_TRACK_TO_ROUTE.name().equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.performAction(OoiAction.CONVERT_TRACK_TO_ROUTE);
            }

            dialog.dismiss();

        } else if ("verbose_action_getting_there_dialog".equals(dialog.getTag())) {
            // The getting-there dialog's chosen index is passed on as an option index together
            // with the current item.
            GettingThereFragment.handleOption(this, currentOoi, which);

            dialog.dismiss();

        } else if (OoiAction.REQUEST_CHALLENGE_LEAVE.name().equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.performAction(OoiAction.CHALLENGE_LEAVE);
            }

        } else if (OoiAction.REQUEST_CHALLENGE_SIGNUP.name().equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.performAction(OoiAction.CHALLENGE_SIGNUP);
            }

            dialog.dismiss();
        } else if (OoiAction.PUBLISH_TRACK.name().equals(dialog.getTag())) {
            // A confirmed publish builds a copy of the track whose meta workflow is PUBLISHED.
            // tryUpdate returns null when no request is made, and in that case nothing is sent.
            Track track = (Track) currentOoi;

            if (which == DialogInterface.BUTTON_POSITIVE) {
                Track updatedTrack = track
                    .newBuilder()
                    .meta(track.getMeta()
                        .newBuilder()
                        .workflow(Meta.WorkflowState.PUBLISHED)
                        .build())
                    .build();

                final BaseRequest<Track> request = RepositoryManager.instance(getContext())
                    .getTracks()
                    .tryUpdate(updatedTrack);
                if (request != null) {
                    request.async(createTrackListener(OoiDetailsFragment.this));
                }
            }

        } else if (OoiAction.REQUEST_CANCEL_TEAM_ACTIVITY.name().equals(dialog.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.performAction(OoiAction.CANCEL_TEAM_ACTIVITY);
            }

            dialog.dismiss();
        } else if ("3d_flight_creating".equals(dialog.getTag())) {
            dialog.dismiss();

        } else if (OoiAction.CONVERTED_TRACK_TO_ROUTE.name().equals(dialog.getTag())) {
            // After a track is converted to a route, confirming offers the flight video creation.
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.performAction(OoiAction.FLIGHT_VIDEO_CREATION);
            }

        } else if (OoiAction.UNFOLLOW.name().equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE) {
            String[] idToUnfollow = dialog.getTags();
            String id = null;

            if (idToUnfollow != null && idToUnfollow.length > 0) {
                id = idToUnfollow[0];
            }

            if (id == null || id.isEmpty() || (currentOoi == null || !id.equals(currentOoi.getId()))) {
                return;
            }

            RepositoryManager.instance(requireContext())
                .getSocialFollowing()
                .unfollow(currentOoi)
                .async(this::requestFollowingSync);

        } else {
            super.onButtonClick(dialog, which);
        }
    }

    /**
     * Runs after the unfollow request. It syncs the followings only when the fragment is still
     * usable, the result is true and the network is available, and a null result counts as
     * failure.
     */
    private void requestFollowingSync(Boolean success) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (success != null && success && ConnectivityUtils.isNetworkAvailable(requireContext())) {
            RepositoryManager.instance(requireContext()).requestSync(Repository.Type.SOCIAL_FOLLOWING);
        }
    }

    /**
     * Continues the download dialog after the access check and returns null to satisfy the Kotlin
     * callback type. Without access, and with the destination app flag off, it opens the purchase
     * screen, or only logs when purchases are disabled. Otherwise a "start_download" tag
     * downloads, with or without images depending on the checkbox, and any other tag starts a
     * removal that can be undone.
     */
    private Unit handleDownloadDialogResult(AlertDialogFragment dialog, Boolean canDownload) {
        if (getActivity() == null) {
            return null;
        }

        if (!canDownload && !getResources().getBoolean(R.bool.destination_app__enabled)) {
            if (!PurchaseManager.isPurchasesEnabled(requireContext())) {
                Logger2.warn(getClass().getName(), "Users should not have the UI option to download items, please check this!");
                return null;
            }

            AnalyticsFacade.ImpressionType impressionType = AnalyticsFacade.ImpressionType.OFFLINE_DOWNLOAD;
            AnalyticsFacade.trackImpressionType(impressionType);
            AnalyticsFacade.trackImpressionTypeView(impressionType);
            OoiNavigation.showPurchaseScreen(this);
        } else {
            // The checkbox state decides whether images are included in the download.
            if (dialog.getTags() != null && dialog.getTags()[0].equals("start_download")) {
                this.performAction(dialog.isCheckboxChecked() ? OoiAction.DOWNLOAD : OoiAction.DOWNLOAD_WITHOUT_IMAGES);
            } else {
                dismissSnackbar();

                snackbar = Snackbar
                    .make(scrollView, R.string.deleted, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, OoiDetailsFragment::onUndoClick)
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // Tapping undo dismisses with DISMISS_EVENT_ACTION and skips the
                            // removal. Any other dismissal, including timeout, swipe or
                            // dismissSnackbar, performs REMOVE_DOWNLOAD.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                OoiDetailsFragment.this.performAction(OoiAction.REMOVE_DOWNLOAD);
                            }
                        }
                    });
                ViewUtils.styleSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
                snackbar.show();

                // Touching the page dismisses the snackbar and so commits the removal right away.
                scrollView.setOnTouchListener(this::onDownloadTouch);
            }
        }

        return null;
    }

    /**
     * Both the owner path and the update-permission path open the same image edit screen.
     */
    private void onViewImageClick(Image image, View view) {
        getHostApi().startWithTransitions(EditImageFragment.newInstanceForImage(image), null);
    }

    private void onEditImageClick(Image image, View view) {
        getHostApi().startWithTransitions(EditImageFragment.newInstanceForImage(image), null);
    }

    @Override
    public void onActionRequested(final OoiAction action) {
        this.performAction(action);
    }

    /**
     * Requires a login first. The result goes to onChallengeSignupConfirmed.
     */
    public final void requestChallengeSignup() {
        AccessChecks.checkLogin(this, this::onChallengeSignupConfirmed);
    }

    private void onChallengeSignupClick(final View view) {
        requestChallengeSignup();
    }

    /**
     * Assumes currentOoi is a Challenge, as only handle(Challenge) wires this button. When terms
     * must be accepted, the confirmation action is requested; otherwise the user signs up
     * directly. Each action runs only if it is available, and a false result opens the login
     * screen.
     */
    private Unit onChallengeSignupConfirmed(final Boolean positive) {
        if (positive) {
            if (((Challenge) currentOoi).acceptTermsRequired()) {
                if (OoiAction.REQUEST_CHALLENGE_SIGNUP.isActionAvailable(getContext(), currentOoi)) {
                    onActionRequested(OoiAction.REQUEST_CHALLENGE_SIGNUP);
                }
            } else {
                if (OoiAction.CHALLENGE_SIGNUP.isActionAvailable(getContext(), currentOoi)) {
                    onActionRequested(OoiAction.CHALLENGE_SIGNUP);
                }
            }
        } else {
            OoiNavigation.showLogin(this);
        }
        return null;
    }

    private void onHashtagClick(Challenge challenge, View view) {
        // The hashtag is lowercased, stripped of every '#', and suffixed with '/'. For example,
        // "#SummerHike" becomes "summerhike/".
        Intent intent = AppNavigation.createHashtagIntent(challenge.getHashtag().toLowerCase().replace("#", "").concat("/"));
        startActivity(intent);
    }

    /**
     * Shows the busy state and reloads everything after a failed load.
     */
    private void onReloadClick(View view) {
        loadingStateView.setState(LoadingStateView.State.BUSY);
        viewModel.refreshAll();
    }

    /**
     * All four touch listeners close the current snackbar and return false, so the touch still
     * reaches the scroll view and scrolling continues.
     */
    private boolean onMapTouch(View view, MotionEvent motionEvent) {
        dismissSnackbar();
        return false;
    }

    private boolean onDownloadTouch(View view, MotionEvent motionEvent) {
        dismissSnackbar();
        return false;
    }

    private boolean onCommentTouch(View view, MotionEvent motionEvent) {
        dismissSnackbar();
        return false;
    }

    private boolean onMyMapTouch(View view, MotionEvent motionEvent) {
        dismissSnackbar();
        return false;
    }

    private void onListViewClick(BasketSnippet basket, View view) {
        OoiNavigation.openSnippet(this, basket, null);
    }

    // the snackbar callback handles the undo action
    public static void onUndoClick(View undoView) {
    }

    /**
     * The field is copied to a local before dismissing. Dismissal runs the snackbar callbacks,
     * such as the deferred download removal in handleDownloadDialogResult.
     */
    public final void dismissSnackbar() {
        Snackbar currentSnackbar = snackbar;
        if (currentSnackbar != null) {
            currentSnackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Reports a basket change. It checks the repository again to word the snackbar as added or
     * removed, offers to open the basket, and rebinds the footer so its basket state updates. It
     * expects currentOoi to be loaded, because its id is read.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onAddedToBasket(BasketActions dialog, BasketSnippet basket, Set<String> basketIds) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (scrollView != null && basket != null) {
            dismissSnackbar();

            boolean isContained = RepositoryManager.instance(requireContext()).getBaskets()
                .isContainedIn(basket.getId(), currentOoi.getId());
            String text = FormattedText.createFromResource(requireContext(), isContained ? R.string.hint_added_to : R.string.hint_removed_from)
                .setValue(basket.getTitle())
                .build();

            snackbar = Snackbar.make(scrollView, text, Snackbar.LENGTH_LONG)
                .setAction(R.string.list_view, view -> onListViewClick(basket, view));
            ViewUtils.styleSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();

            scrollView.setOnTouchListener(this::onCommentTouch);
            actionFooter.bind(getOax(), OAGlide.with(this), imageConfig, currentOoi);
        }
    }

    /**
     * Shows a progress-style snackbar for adding to or removing from the personal map, then
     * rebinds the footer to reflect the change.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showMyMapSnackbar(boolean added) {
        Context context = getContext();
        if (scrollView != null && context != null) {
            dismissSnackbar();

            String removedText = context.getResources().getString(R.string.removed_mymap);
            String text = added ? context.getResources().getString(R.string.added_mymap) : removedText;

            snackbar = ViewUtils.makeProgressSnackbar(context, scrollView, text, true, Snackbar.LENGTH_LONG);
            ViewUtils.styleSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();

            scrollView.setOnTouchListener(this::onMyMapTouch);
            actionFooter.bind(getOax(), OAGlide.with(this), imageConfig, currentOoi);
        }
    }

    /**
     * A forced zoom, so it works even after the initial zoom has happened.
     */
    private void onRecenterClick(View view) {
        requestMapZoom(true);
    }

    /**
     * Copied from the map fragment on every map event in onMapEvent. While locked, automatic zooms
     * and the recenter button's opacity are suppressed.
     */
    private boolean mapCameraLocked;

    /** User content (with an author) can be reported. */
    private static boolean isReportable(OoiDetailed ooi) {
        return ooi.getMeta() != null && ooi.getMeta().getAuthor() != null;
    }

    private boolean isMapCameraLocked() {
        return mapCameraLocked;
    }

    public final void requestMapZoomDefault() {
        requestMapZoom(false);
    }

    /**
     * Does nothing while detached, after the state is saved, or before bounds exist. Without
     * forceUpdate it zooms only once per fragment, counting restored state: the first call sets
     * didInitialZoom and later default calls do nothing.
     */
    public final void requestMapZoom(boolean forceUpdate) {
        if (isDetached() || isStateSaved() || mapBounds == null) {
            return;
        }

        if (!didInitialZoom || forceUpdate) {
            // The flag is set before the map interaction runs, so a request made while that
            // interaction is pending does not zoom a second time.
            didInitialZoom = true;
            withMapInteraction(this::applyMapZoom);
        }
    }

    private void applyMapZoom(MapBoxFragment.MapInteraction mapInteraction) {
        mapInteraction.zoomToBoxCurrent(mapBounds, true);
    }

    /**
     * Runs when the camera becomes idle. It shows the recenter button when the zoom differs from
     * the bounds' default camera by 2 or more, or when the content is mostly out of view. Example:
     * default zoom 12 and current zoom 13.5 differ by 1.5, so the button appears only if at most
     * 10 percent of the bounds' area is visible.
     */
    private void updateRecenterButtonVisibility(MapBoxFragment.MapInteraction mapInteraction) {
        if (recenterButton == null || mapBounds == null) {
            return;
        }

        CameraPosition position = mapInteraction.computeDefaultCameraPosition(mapBounds);
        if (position == null) {
            return;
        }

        BoundingBox visibleBounds = mapInteraction.getVisibleBoundingBox();
        if (visibleBounds == null) {
            return;
        }

        BoundingBox intersection = mapBounds.intersect(visibleBounds);
        // Bounds that do not overlap the visible area count as zero visible area.
        double visibleArea = intersection != null ? BoundsAreaKt.area(BoundsAreaKt.toGeometry(intersection)) : 0.0;
        double totalArea = BoundsAreaKt.area(BoundsAreaKt.toGeometry(mapBounds));
        double zoomDifference = Math.abs(position.zoom - mapInteraction.getZoom());

        // the content counts as out of view if at most 10 percent of its bounds are visible
        boolean outOfView = mapBounds.isEmptySpan() ? !visibleBounds.contains(mapBounds) : visibleArea / totalArea <= 0.1;

        if (zoomDifference >= 2.0 || (zoomDifference < 2.0 && outOfView)) {
            recenterButton.setVisibility(View.VISIBLE);
        } else {
            recenterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the busy state and clears the map before the first data arrives. This fragment itself
     * observes the item LiveData, so every delivery runs onChanged, and the send-state LiveData
     * drives showViewModelState.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadingStateView.setState(LoadingStateView.State.BUSY);
        withMapInteraction(MapBoxFragment.MapInteraction::clear);

        if (getArguments() != null) {
            // A missing id reads as the empty string. onCreate has already ensured the key is
            // present.
            String id = getArguments().getString(ARG_OOI_ID, "");
            OoiType type = (OoiType) getArguments().getSerializable(ARG_OOI_TYPE);
            String sharingToken = getArguments().getString(ARG_OOI_SHARE_TOKEN);
            boolean forceRefresh = getArguments().getBoolean(ARG_ACTION_AFTER_INIT, false);
            viewModel.getDetails(id, type, sharingToken, forceRefresh).observe(getLifecycleOwner(), this);
            viewModel.getState().observe(getLifecycleOwner(), this::showViewModelState);
        }
    }

    /**
     * Shows snackbars for the connected-accounts send flow only after an item has loaded, and
     * ignores SHOW and HIDE. After a success or failure message the state is reset to HIDE, so a
     * repeated delivery does not show it again.
     */
    private void showViewModelState(OoiDetailsViewModel.LoadState loadState) {
        if (currentOoi == null || loadState == OoiDetailsViewModel.LoadState.SHOW || loadState == OoiDetailsViewModel.LoadState.HIDE) {
            return;
        }

        dismissSnackbar();

        if (loadState == OoiDetailsViewModel.LoadState.BUSY) {
            snackbar = ViewUtils.makeProgressSnackbar(requireContext(), scrollView, getString(R.string.pleaseWait), true, Snackbar.LENGTH_LONG);
        } else if (loadState == OoiDetailsViewModel.LoadState.SUCCESS) {
            snackbar = Snackbar.make(scrollView, getString(R.string.connectedAccounts_sentToGarminSuccess), Snackbar.LENGTH_LONG);
            viewModel.getState().setValue(OoiDetailsViewModel.LoadState.HIDE);
        } else if (loadState == OoiDetailsViewModel.LoadState.FAIL) {
            snackbar = Snackbar.make(scrollView, getString(R.string.error_unknown), Snackbar.LENGTH_LONG);
            viewModel.getState().setValue(OoiDetailsViewModel.LoadState.HIDE);
        }

        ViewUtils.styleSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
        snackbar.show();
        scrollView.setOnTouchListener(this::onMapTouch);
        // The menu is rebuilt because updateMenu keeps the connected-accounts send item only while
        // the state is SHOW.
        updateMenu(currentOoi);
    }

    /**
     * Registers the 3D flight result listener, creates the fragment-scoped and activity-scoped
     * view models, and restores the saved download id and zoom flag. The activity-scoped billing
     * model is shared with the purchase launchers found in onCreateView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentKt.setFragmentResultListener(this, "show_dialog_3d_flight_generated",
            (requestKey, result) -> showFlightCreatingDialogResult(requestKey, result));

        // Every later load path needs the id, so a fragment created without it fails immediately.
        if (getArguments() == null || !getArguments().containsKey(ARG_OOI_ID)) {
            throw new RuntimeException("Cant be started without id argument");
        }

        viewModel = new ViewModelProvider(this).get(OoiDetailsViewModel.class);
        sharedViewModel = new ViewModelProvider(requireActivity()).get(BillingViewModel.class);

        // The item is added to the recently viewed basket only on first creation, so recreating
        // the fragment, for example after rotation, does not add it again.
        if (savedInstanceState == null) {
            RepositoryManager.instance(getContext()).getBaskets()
                .updateItems(
                    BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId(),
                    BasketsRepository.Utils.BasketOp.ADD,
                    getArguments().getString(ARG_OOI_ID))
                .async(null);
        }

        // Created once per fragment instance. The same receiver is registered in every onStart and
        // unregistered in every onStop.
        offlineListener = createOfflineListener();

        if (getArguments().containsKey(ARG_OOI_FRAGMENT_MODE)) {
            fragmentMode = (FragmentMode) getArguments().getSerializable(ARG_OOI_FRAGMENT_MODE);
        }
        if (savedInstanceState != null) {
            flightVideoDownloadId = savedInstanceState.getLong(FLIGHT_VIDEO_DOWNLOAD_ID);
        }
        // A new instance starts with didInitialZoom false, so the first map display zooms to the
        // content.
        didInitialZoom = savedInstanceState != null && savedInstanceState.getBoolean(KEY_DID_INITIAL_ZOOM, false);
    }

    /**
     * -1 means the value is absent. A dialog is shown when the result carries a title, a message
     * or both, under the tag that onButtonClick only dismisses. It returns Unit.INSTANCE for the
     * Kotlin listener.
     */
    private Unit showFlightCreatingDialogResult(String requestKey, Bundle result) {
        int message = result.getInt("dialog_message", -1);
        int title = result.getInt("dialog_title", -1);

        if (message > -1 || title > -1) {
            AlertDialogFragment.Builder builder = AlertDialogFragment.builder()
                .positiveButton(requireContext().getString(R.string.ok));
            if (title > -1) {
                builder.title(requireContext().getString(title));
            }
            if (message > -1) {
                builder.message(requireContext().getString(message));
            }
            showDialog(builder.build(), "3d_flight_creating");
        }
        return Unit.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Also creates the formatter factory used by every bind call in this class.
        LayoutHolder holder = LayoutHolder.inflate(R.layout.ooi_details_module, inflater, container);
        imageConfig = FormatterFactory.fromContext(requireContext());

        appBarStart = (AppBarLayout) holder.find(R.id.app_bar_start);
        primaryToolbar = appBarStart.findViewById(R.id.toolbar);
        setupToolbar(primaryToolbar);

        secondaryToolbar = holder.find(R.id.app_bar_end).findViewById(R.id.toolbar);
        // Items from the second toolbar go through the same menu handler as the primary toolbar.
        secondaryToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        recenterButton = (CardView) holder.find(R.id.card_text_view_re_center);
        // Starts GONE. updateRecenterButtonVisibility shows it after the camera settles.
        recenterButton.setVisibility(View.GONE);
        recenterButton.setOnClickListener(this::onRecenterClick);

        nearbyFilterBar = (NearbyFilterBarView) holder.find(R.id.nearby_filter_bar);
        nearbyFilterBarContainer = (RelativeLayout) holder.find(R.id.nearby_filter_bar_container);
        tabLayout = (TabLayout) holder.find(R.id.tab_layout);
        setNavigationItemListener(this::onNavigationItemSelected);
        contentModuleContainer = holder.find(R.id.fragment_container_content_module);
        swipeRefreshLayout = (SwipeRefreshLayout) holder.find(R.id.swipe_refresh_layout);
        // A pull of 180 dp is needed before a refresh starts.
        swipeRefreshLayout.setDistanceToTriggerSync(DimensionUtils.dpToPx(requireContext(), 180f));
        swipeRefreshLayout.setOnRefreshListener(this::refreshContent);
        scrollView = (LockableNestedScrollView) holder.find(R.id.scroll_container);
        actionFooter = (ActionFooterView) holder.find(R.id.scrolling_footer);
        bottomButtonLayout = (ViewGroup) holder.find(R.id.button_layout_bottom);
        // Hidden until a handle method or the preview logic in onChanged decides to show buttons.
        bottomButtonLayout.setVisibility(View.GONE);
        leftButton = bottomButtonLayout.findViewById(R.id.btn_left);
        rightButton = bottomButtonLayout.findViewById(R.id.btn_right);
        // By default the right button requests SET_PUBLIC through onPrimaryButtonClick. The team
        // activity, social group, challenge and image handlers replace this listener.
        rightButton.setOnClickListener(this::onPrimaryButtonClick);

        ViewGroup contentContainer = (ViewGroup) holder.find(R.id.content_container);
        detailHeaders = new ArrayList<>();
        widgetViews = new ArrayList<>();
        contentObservers = new ArrayList<>();
        adMobViews = new ArrayList<>();
        // Only direct children of the content container are scanned, so nested views implementing
        // these interfaces are not collected.
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View view = contentContainer.getChildAt(i);

            if (view instanceof PurchaseLauncher) {
                ((PurchaseLauncher) view).launchPurchase(this, sharedViewModel);
            }

            if (view instanceof AdMobView) {
                adMobViews.add((AdMobView) view);
            }

            if (view instanceof DetailHeaderView) {
                detailHeaders.add((DetailHeaderView) view);
            }
            if (view instanceof ContentModule) {
                widgetViews.add((ContentModule) view);
            }
            if (view instanceof OoiDetailView) {
                contentObservers.add((OoiDetailView) view);
            }
        }

        // While the user drags on the elevation profile, the scroll view is locked so the drag
        // does not scroll the page. Releasing the touch unlocks it.
        ElevationProfileView elevationProfileView = contentContainer.findViewById(R.id.track_statistics_elevation_profile);
        if (elevationProfileView != null) {
            elevationProfileView.addListener(new ElevationProfileView.ProfileListener() {
                @Override
                public void onLocationSelected(ApiLocation apiLocation, String text) {
                }

                @Override
                public void onTouchUp() {
                    scrollView.setLocked(false);
                }

                @Override
                public void onTouchDown() {
                    scrollView.setLocked(true);
                }
            });
        }

        // The footer and the map elevation profile sit outside the scanned container, so they are
        // appended here and are bound together with the other observers.
        contentObservers.add(actionFooter);

        elevationProfileView2 = (OoiElevationProfileView) holder.find(R.id.elevation_profile_view);
        contentObservers.add(elevationProfileView2);
        elevationProfileView2.setStaticEnabled(true);
        elevationProfileView2.addElevationListener(OoiElevationProfileView.createMapListener(this));

        tourElevationProfileView = (ElevationProfileView) holder.find(R.id.elevation_profile_tour_view);
        tourElevationProfileView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

        loadingStateView = (LoadingStateView) holder.find(R.id.loading_state);
        loadingStateView.setOnReloadClickListener(this::onReloadClick);

        editFab = holder.find(R.id.fab_edit);
        categoryInfoView = (CategoryInfoView) holder.find(R.id.category_info);
        hashtagText = (TextView) holder.find(R.id.hashtag_text);
        participantsText = (TextView) holder.find(R.id.participants);
        dradeZoContent = (ConstraintLayout) holder.find(R.id.audio_guide_content);
        dradeZoDivider = holder.find(R.id.audio_guide_content_divider);
        // Any change to the child back stack, such as opening or closing a submodule, refreshes
        // the insets.
        getChildFragmentManager().addOnBackStackChangedListener(this::updateMapFragment);
        tagCloudView = (TagCloudView) holder.find(R.id.tag_cloud_view);
        primaryImageView = (OoiPrimaryImageView) holder.find(R.id.image_slider);
        recommendedFilterBar = (RecommendedFilterBarView) holder.find(R.id.recommendations_filter_bar);

        return holder.getRoot();
    }

    /**
     * A null snippet gives the generic details title, and anything else gives the type-specific
     * title resource.
     */
    public final void setTabTitleForSnippet(OoiSnippet snippet) {
        String tabTitle = null;
        if (snippet != null) {
            tabTitle = getString(PageHelper.getDetailsTabTitleRes(snippet));
        } else {
            tabTitle = getString(R.string.details);
        }
        setTabTitle(tabTitle);
    }

    /**
     * Only the first tab, the details tab created in createNavController, is renamed. A null title
     * falls back to the resource argument if it is positive, otherwise to "details".
     */
    public final void setTabTitle(String tabTitle) {
        final TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab == null) {
            return;
        }
        if (tabTitle != null) {
            tab.setText(tabTitle);
        } else {
            if (getArguments() != null) {
                if (getArguments().containsKey(ARG_DETAILS_TAB_RES_ID)
                    && getArguments().getInt(ARG_DETAILS_TAB_RES_ID) > 0) {
                    tab.setText(getArguments().getInt(ARG_DETAILS_TAB_RES_ID));
                } else {
                    tab.setText(getString(R.string.details));
                }
            } else {
                tab.setText(getString(R.string.details));
            }
        }
    }

    /**
     * The button is shown only on the details tab and is otherwise INVISIBLE, so
     * onNavigationItemSelected can restore it later. Callers decide whether editing is allowed at
     * all.
     */
    public final void showEditButton() {
        if (getNavController().isSelected(NAVIGATION_ITEM_DETAILS)) {
            editFab.setVisibility(View.VISIBLE);
        } else {
            editFab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns off the app-scoped nearby layer that onChanged turned on for items with map content
     * options. Items without options had already disabled it in onChanged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (currentOoi != null && OoiExtensionsKt.hasMapContentOptions(currentOoi)) {
            MapContentViewModel viewModel = MapContentViewModel.Companion
                .getInstance((Application) requireContext().getApplicationContext());

            viewModel.setNearbyEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putLong(FLIGHT_VIDEO_DOWNLOAD_ID, flightVideoDownloadId);
        outState.putBoolean(KEY_DID_INITIAL_ZOOM, didInitialZoom);
        super.onSaveInstanceState(outState);
    }

    /**
     * Listeners and receivers are registered here and removed in onStop, so callbacks arrive only
     * while the fragment is started. The two calls must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (dradeZoManager != null) {
            dradeZoManager.addListener(this);
        }
        CompassSensor.getInstance(requireContext()).register(this);

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(offlineListener, DownloadStateReceiver.createIntentFilter());

        // The system download broadcast needs a context receiver, while download-state events come
        // through the local broadcast manager.
        requireContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (dradeZoManager != null) {
            dradeZoManager.removeListener(this);
        }
        CompassSensor.getInstance(requireContext()).unregister(this);

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(offlineListener);

        requireContext().unregisterReceiver(downloadReceiver);
    }

    /**
     * Draws the provisional header from the arguments. Tab clicks stay disabled until onChanged
     * delivers the first item.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadInitialHeader();

        getNavController().setClickEnabled(false);
    }

    /**
     * For the 3D flight video intro, both opening and closing suppress the intro so it is not
     * shown again. Opening also starts video creation for the loaded item.
     */
    @Override
    public void onOpenRequested(KnowledgePageSliderDialogFragment knowledgePageSliderDialogFragment) {
        if ("dialog_flight_3d_video_creation".equals(knowledgePageSliderDialogFragment.getTag())) {
            DialogSettings dialogSettings = new DialogSettings(requireContext());
            dialogSettings.suppressDialog("flight_3d_video_creation");
            getHostApi().startWithTransitions(FlightVideoCreationFragment.newInstance(currentOoi.getId(), currentOoi.getType()), null);
        }
    }

    @Override
    public void onCloseRequested(KnowledgePageSliderDialogFragment knowledgePageSliderDialogFragment) {
        if ("dialog_flight_3d_video_creation".equals(knowledgePageSliderDialogFragment.getTag())) {
            DialogSettings dialogSettings = new DialogSettings(requireContext());
            dialogSettings.suppressDialog("flight_3d_video_creation");
        }
    }

    /**
     * A map tap on an image that belongs to the loaded item opens that item's full image list at
     * the tapped position. Example: images a, b, c with b tapped give position 1. Other snippets
     * go to the parent handler.
     */
    @Override
    public void onSnippetClicked(final MapFragment mapFragment, OoiSnippet snippet) {
        if (currentOoi != null && !currentOoi.getImages().isEmpty() && snippet.getType() == OoiType.IMAGE) {
            int index = 0;
            int position = -1;
            for (Image image : currentOoi.getImages()) {
                if (image.getId().equals(snippet.getId())) {
                    position = index;
                    break;
                }
                index++;
            }
            if (position != -1) {
                getHostApi().startWithTransitions(ImageFullscreenFragment.createFromSnippetsAt(currentOoi.getImages(), position), null);
                return;
            }
        }
        super.onSnippetClicked(mapFragment, snippet);
    }

    /**
     * Details comes first, so tab index 0 is the details tab that setTabTitle renames.
     */
    @Override
    public MapNavigationFragment.NavItemController createNavController() {
        final List<MapNavigationFragment.NavItem> navItems = new ArrayList<>();
        navItems.add(new MapNavigationFragment.NavItem(R.string.details, 0, NAVIGATION_ITEM_DETAILS));
        navItems.add(new MapNavigationFragment.NavItem(R.string.map, 0, NAVIGATION_ITEM_MAP));
        return new MapNavigationFragment.TabNavItem(tabLayout, navItems);
    }

    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent mapEvent) {
        super.onMapEvent(mapFragment, mapEvent);
        // Cached on every event, because zoom requests and the recenter button logic read it later
        // without access to the map fragment.
        mapCameraLocked = mapFragment.isMapLocked();

        switch (mapEvent) {
            case CAMERA_IDLE:
                withMapInteraction(this::updateRecenterButtonVisibility);
                break;

            // Fullscreen widens the filter bar padding and then falls through to the download-show
            // case, which hides the content pane in split-screen mode.
            case FULLSCREEN_ENABLED:
                nearbyFilterBarContainer.setPadding(Math.round(getResources().getDimension(R.dimen.nearby_filter_padding_side_fullscreen)), 0,
                    Math.round(getResources().getDimension(R.dimen.nearby_filter_padding_side_fullscreen)),
                    Math.round(getResources().getDimension(R.dimen.nearby_filter_padding_bottom)));
                // fall through
            case DOWNLOAD_SHOW:
                if (isSplitScreenActive()) {
                    setContentVisibility(false, true);
                }

                break;
            // Leaving fullscreen restores the normal padding and falls through so the content pane
            // reappears in split-screen mode.
            case FULLSCREEN_DISABLED:
                nearbyFilterBarContainer.setPadding(Math.round(getResources().getDimension(R.dimen.nearby_filter_padding_side_normal)), 0,
                    Math.round(getResources().getDimension(R.dimen.nearby_filter_padding_side_normal)),
                    Math.round(getResources().getDimension(R.dimen.nearby_filter_padding_bottom)));
                // fall through
            case DOWNLOAD_HIDE:
                if (isSplitScreenActive()) {
                    setContentVisibility(true, true);
                }

                break;

            // The recenter button moves to 48 dp from the top while the scale bar is visible, and
            // back to 16 dp when it is hidden.
            case MAP_SCALE_VIEW_VISIBLE:
                if (recenterButton == null) {
                    return;
                }
                ViewInsets.applyMargins(recenterButton, 0, DimensionUtils.dpToPx(requireContext(), 48f), 0, 0);
                break;

            case MAP_SCALE_VIEW_INVISIBLE:
                if (recenterButton == null) {
                    return;
                }
                ViewInsets.applyMargins(recenterButton, 0, DimensionUtils.dpToPx(requireContext(), 16f), 0, 0);
                break;

            case FLIGHT_3D_BUTTON_CLICKED:
                onActionRequested(OoiAction.FLIGHT_3D);
                break;

            default:
                break;
        }
    }

    /**
     * Runs for every item delivery from the view model and again after a finished download. It is
     * the single place that updates shared state and rebuilds the page, and it ignores deliveries
     * after the state is saved or while detached.
     */
    @Override
    public void onChanged(OoiDetailed ooi) {
        if (isStateSaved() || isDetached()) {
            return;
        }

        // Ad banners are offered for every loaded type except knowledge pages.
        if (ooi != null && ooi.getType() != OoiType.KNOWLEDGE_PAGE) {
            AdMobHelper.showBannersOnConsent(this, ooi, adMobViews);
        }

        // Every delivery, including an empty one, ends the pull-to-refresh indicator.
        swipeRefreshLayout.setRefreshing(false);

        if (ooi != null) {

            // Only the first loaded delivery redirects users and records the page visit, so
            // refreshes are not counted twice.
            if (currentOoi == null) {
                if (ooi.getType() == OoiType.USER) {
                    // jump to user module when owner is user
                    Context context = requireContext();

                    // The current screen is closed before the profile opens, so back does not
                    // return to an empty detail page.
                    getHostApi().closeScreen();
                    getHostApi().startWithTransitions(UserProfileFragment.createForUserId(context, ooi.getId()), null);
                    return;
                }

                AnalyticsFacade.trackFragment(ooi.getType().mRawValue, this);
                final RepositoryManager manager = RepositoryManager.instance(requireContext());
                manager.getContentReach()
                    .track(ContentReachRepository.InternalAspect.PAGE, ooi.getType(), ooi.getId());
                manager.requestSync(Repository.Type.CONTENT_REACH);
            }

            // Tabs become clickable only now, and the loading overlay is cleared.
            getNavController().setClickEnabled(true);
            loadingStateView.setState(LoadingStateView.State.IDLE);
            currentOoi = ooi;

            mapBounds = BoundingBoxes.ofSnippet(ooi);
            updateHeaderWidgets();

            // The map pane shows the loaded item as its only detailed entry.
            getSnippetViewModel()
                .setDetailedList(CollectionUtils.wrap(currentOoi));

            // Zooms when the map is visible, either in split-screen mode or on the map tab, and
            // the camera is not locked. Only the first zoom takes effect.
            if (!isMapCameraLocked() && (isSplitScreenActive() || getNavController().isSelected(NAVIGATION_ITEM_MAP))) {
                requestMapZoomDefault();
            }

            AnalyticsFacade.trackOoiDetail(ooi.getType().mRawValue,
                ooi.getCategory() != null ? ooi.getCategory().getId() : null,
                ooi.getId(),
                ooi.getTitle());

            // Items without coordinates have no map. This may force the details tab and hide the
            // navigation.
            applySnippetState(currentOoi);

            // The argument is not removed after reading, so every delivery, including refreshes,
            // switches to the map again when it asks for the map tab. Without arguments the start
            // tab is null and nothing switches.
            final String startTab = (getArguments() != null) ? getArguments().getString(TAB_KEY, TAB_KEY_DETAILS) : null;
            if (TAB_KEY_MAP.equals(startTab)) {
                switchToMapTab();
            }

            MapContentViewModel contentViewModel =
                MapContentViewModel.Companion.getInstance((Application) requireContext().getApplicationContext());

            // Items with map content options drive the app-wide nearby layer and its filter bar.
            // Any other item clears the selection and disables the layer.
            if (OoiExtensionsKt.hasMapContentOptions(currentOoi)) {
                List<MapContentOption> mapContentOptions = OoiExtensionsKt.getMapContentOptions(currentOoi);

                contentViewModel.getNearbyLiveData().setSelection(currentOoi.getId(), mapContentOptions);
                contentViewModel.setNearbyEnabled(true);

                nearbyFilterBar.setMapContentOptions(mapContentOptions);
            }
            else {
                contentViewModel.getNearbyLiveData().clearSelection();
                contentViewModel.setNearbyEnabled(false);
            }

            if (recommendedFilterBar != null)
            recommendedFilterBar.onDetailedLoaded(currentOoi);

            // Passes this fragment as the OoiDetailedAction. The type-specific handle(...) methods
            // below then build the rest of the page, so they run again on every delivery and must
            // guard against adding child fragments twice. A delivery can follow the previous one
            // before that one's adds have run, so they run first and the tag checks see them.
            getChildFragmentManager().executePendingTransactions();
            currentOoi.apply(this);
            // The menu is rebuilt after the handle methods have run, with availability checked
            // against the new item.
            updateMenu(currentOoi);
            if (DradeZoExtKt.hasAudioImages(currentOoi)) {
                showDradeZo(currentOoi);
            }
            // The edit button is lifted to 80 dp above the bottom when the footer layout is
            // visible, and sits at 16 dp otherwise.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) editFab.getLayoutParams();
            if (actionFooter != null && actionFooter.isLayoutVisible()) {
                params.bottomMargin = DimensionUtils.dpToPx(requireContext(), 80f);
            } else {
                params.bottomMargin = DimensionUtils.dpToPx(requireContext(), 16f);
            }
            editFab.setLayoutParams(params);

            // start another action on fragment start
            if (getArguments() != null && getArguments().containsKey(ARG_VERBOSE_ACTION)) {
                OoiAction verboseAction = (OoiAction) getArguments().getSerializable(ARG_VERBOSE_ACTION);
                // The argument is removed before the action runs, so only the first loaded
                // delivery performs it.
                getArguments().remove(ARG_VERBOSE_ACTION);
                if (verboseAction != null) {
                    verboseAction.performDefaultAction(this, currentOoi, getTransitionElements());
                }
            }

            // In PREVIEW, social groups only lose the right button. Other types lose the footer
            // and show the bottom button, whose default action is SET_PUBLIC, to owners or, with
            // the dms flag, to users with publish permission.
            if (fragmentMode == FragmentMode.PREVIEW) {
                if (ooi.getType() == OoiType.SOCIAL_GROUP) {
                    rightButton.setVisibility(View.GONE);
                } else {
                    actionFooter.setVisibility(View.GONE);

                    if (RepositoryManager.instance(getContext()).utils().isOwnedContent(currentOoi)) {
                        bottomButtonLayout.setVisibility(View.VISIBLE);
                        rightButton.setVisibility(View.VISIBLE);
                    } else {
                        if (getResources().getBoolean(R.bool.dms__enabled) && currentOoi.getMeta() != null && currentOoi.getMeta().getPermissions().contains(Permission.PUBLISH)) {
                            bottomButtonLayout.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                if (isSplitScreenActive()) {
                    getInsetsProvider().update();
                }
            }
        } else {
            // An empty delivery closes the screen when the previous item was the user's own. A
            // starred-baskets id shows no error. Anything else, including a failed first load,
            // shows the error icon and pops any open submodule.
            if (currentOoi != null && RepositoryManager.instance(getContext()).utils().isOwnedContent(currentOoi)) {
                getHostApi().closeScreen();
            } else if (currentOoi != null && Repository.Type.fromId(currentOoi.getId()) == Repository.Type.STARRED_BASKETS) {
                loadingStateView.setState(LoadingStateView.State.IDLE);
            } else {
                loadingStateView.setState(LoadingStateView.State.ERRONEOUS_ICON);
                if (FragmentUtilsKt.isFragmentUsable(this)) {
                    getChildFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Selects the map tab when tabs are shown. In split-screen mode the map pane is made visible
     * and zoomed instead, since there is no tab to select.
     */
    public void switchToMapTab() {
        MapNavigationFragment.NavItemController navController = getNavController();
        if (!navController.isHidden()) {
            navController.selectAndNotify(NAVIGATION_ITEM_MAP, true);
            updateMapFragment();
        }

        if (isSplitScreenActive()) {
            getMapHost().setMapVisible(true);
            requestMapZoomDefault();
        }
    }

    /**
     * Clicking the item that is already open does nothing. Other snippets open with tracking.
     */
    @Override
    public void onSnippetClicked(SnippetListFragment fragment, OoiSnippet snippet) {
        if (currentOoi != null && snippet.getId().equals(currentOoi.getId())) {
            return;
        }
        OoiNavigation.openSnippetWithTracking(fragment, snippet);
    }

    /**
     * List fragments nested in a gallery have no tag of their own, so the parent gallery's tag
     * identifies the section that loaded.
     */
    @Override
    public void onDataLoaded(SnippetListFragment fragment, PagerData<OoiSnippet> result) {
        String tag = fragment.getTag();
        if (tag == null && fragment.getParentFragment() != null && fragment.getParentFragment() instanceof OoiSnippetsGalleryFragment) {
            tag = fragment.getParentFragment().getTag();
        }

        // && binds tighter than ||, so the top-10 tag test applies only to guides. Baskets, tours
        // and stories qualify for any section except the related regions and ads lists.
        if (currentOoi != null && (currentOoi.getType() == OoiType.BASKET || currentOoi.getType() == OoiType.TOUR
            || currentOoi.getType() == OoiType.STORY
            || currentOoi.getType() == OoiType.GUIDE && "related_conent_top_10".equals(tag))
            && !"related_regions_snippets_fragment".equals(tag) && !"ads_campaign_fragment".equals(tag)) {
            List<OoiSnippet> snippets = result.getAllElements();
            if (snippets.size() > 0) {
                // For a tour's POI section, the elevation profile receives only the POIs marked as
                // elevation-profile POIs, in the order of the tour's POI list. Loaded snippets
                // without such a mark are skipped.
                if (currentOoi.getType() == OoiType.TOUR && "related_pois_snippets_fragment".equals(tag)) {
                    // only pois marked for the elevation profile are shown there
                    List<OoiSnippet> elevationPois = new ArrayList<>();
                    for (RelatedPoi poi : ((Tour) currentOoi).getPois()) {
                        if (poi.hasRelation(RelatedPoi.Relation.IS_ELEVATION_PROFILE)) {
                            for (OoiSnippet snippet : snippets) {
                                if (snippet.getId().equals(poi.getId())) {
                                    elevationPois.add(snippet);
                                    break;
                                }
                            }
                        }
                    }
                    elevationProfileView2.setPois(elevationPois);
                } else {
                    // Every other qualifying section sends its snippets to the map layer.
                    getSnippetViewModel().setSnippetList(snippets, null);
                }

                // A basket has no shape of its own, so its bounds come from the loaded items.
                // requestMapZoomDefault zooms only if no zoom has happened yet; otherwise the new
                // bounds are used by later recenter clicks.
                if (!isMapCameraLocked() && currentOoi.getType() == OoiType.BASKET) {
                    mapBounds = BoundingBoxes.ofSnippets(snippets);
                    requestMapZoomDefault();
                }
            }
        }
    }

    /**
     * Every action runs with the loaded item, the current transition elements and the share token
     * from the arguments, which may be null.
     */
    @Override
    public void performAction(OoiAction action) {
        String sharingToken = (getArguments() != null) ? getArguments().getString(ARG_OOI_SHARE_TOKEN) : null;

        action.performAction(this, currentOoi, getTransitionElements(), sharingToken);
    }

    /**
     * Share works only online and with a loaded item, and it first offers the item's images.
     * Report opens the report screen for the item id. Any other menu id that maps to an action
     * runs it, and the rest go to the parent.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            if (currentOoi == null) {
                return true;
            }
            if (!NetworkUtils.isOnline(getContext())) {
                Toast.makeText(getContext(), R.string.alert_sharing_online, Toast.LENGTH_SHORT).show();
                return true;
            }
            OoiNavigation.showOoiImages(this, currentOoi, currentOoi.getImages());
            return true;
        }

        if (item.getItemId() == R.id.item_ugc_report) {
            if (currentOoi == null) {
                return true;
            }
            OoiNavigation.showUgcReport(this, currentOoi.getId());
            return true;
        }

        OoiAction action = OoiAction.fromMenuId(item.getItemId());
        if (action != null) {
            performAction(action);
            return true;
        }

        return super.onMenuItemSelected(item);
    }

    /**
     * Rebuilds both toolbars from scratch: the share menu, the type-specific menu pruned to
     * available actions, and the report menu appended last. updateMenuVisibility then trims what
     * is shown.
     */
    public final void updateMenu(OoiDetailed ooi) {
        if (primaryToolbar.getMenu() != null) {
            primaryToolbar.getMenu().clear();
        }
        if (secondaryToolbar.getMenu() != null) {
            secondaryToolbar.getMenu().clear();
        }

        primaryToolbar.inflateMenu(R.menu.share);
        primaryToolbar.getMenu().findItem(R.id.share)
            .setVisible(RepositoryManager.instance(getContext()).utils().isShareable(ooi));

        // A return value of 0 means the type has no extra menu, so only share and report are
        // inflated.
        int menuRes = OoiMenuKt.getMenuResource(requireContext(), ooi);
        if (menuRes != 0) {
            primaryToolbar.inflateMenu(menuRes);
            Menu menu = primaryToolbar.getMenu();
            List<Integer> itemsToRemove = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                OoiAction action = OoiAction.fromMenuId(menuItem.getItemId());
                // The send-to-connected-accounts item stays only while the send state is SHOW.
                // showViewModelState calls this method again whenever the state changes.
                if (action == OoiAction.CONNECTED_ACCOUNTS_SEND_ROUTE && viewModel.getState().getValue() != OoiDetailsViewModel.LoadState.SHOW) {
                    itemsToRemove.add(menuItem.getItemId());
                }
                if (action != null && action.isActionAvailable(getContext(), ooi)) {
                    OoiMenuKt.updateMenuItem(requireContext(), menuItem, ooi);
                } else if (menuItem.getItemId() != R.id.share && menuItem.getItemId() != R.id.item_ugc_report) {
                    itemsToRemove.add(menuItem.getItemId());
                }
            }
            // Ids are collected first and removed afterwards, because removing during the index
            // loop would shift the later items and skip some of them.
            for (Integer itemId : itemsToRemove) {
                menu.removeItem(itemId);
            }
        }

        primaryToolbar.inflateMenu(R.menu.ugc_report_menu);
        updateMenuVisibility();
    }

    /**
     * Hides the first four visible verbose-group items unless the map tab is showing outside split
     * screen and preview. Example: with six visible verbose items on the details tab, the first
     * four are hidden and two stay.
     */
    public final void updateMenuVisibility() {
        if (primaryToolbar == null) {
            return;
        }

        boolean showAllActions = !getNavController().isSelected(NAVIGATION_ITEM_DETAILS) && !isSplitScreenActive()
            && fragmentMode != FragmentMode.PREVIEW;

        Menu menu = primaryToolbar.getMenu();
        if (menu == null) {
            return;
        }

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setVisible(currentOoi != null && RepositoryManager.instance(getContext()).utils().isShareable(currentOoi));
        }

        MenuItem reportItem = menu.findItem(R.id.item_ugc_report);
        if (reportItem != null) {
            reportItem.setVisible(currentOoi != null && !RepositoryManager.instance(getContext()).utils().isOwnedContent(currentOoi) && isReportable(currentOoi));
        }

        // The whole group is made visible first, so items hidden on an earlier call come back
        // before the count restarts.
        menu.setGroupVisible(R.id.ooi_verbose_group, true);

        // outside of the map tab the first four visible verbose actions are hidden from the toolbar
        int itemsToHide = showAllActions ? 0 : 4;
        int hiddenItems = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getGroupId() == R.id.ooi_verbose_group && menuItem.isVisible()) {
                if (hiddenItems >= itemsToHide) {
                    // Once enough items are hidden the method stops. When nothing is to be hidden,
                    // it returns at the first visible verbose item.
                    return;
                }
                menuItem.setVisible(false);
                hiddenItems++;
            }
        }
    }

    /**
     * Plans get only the tab title, the weather, the elevation profile, map features and editing.
     * Routes also get community sections, avalanche and ads sections, and galleries of related
     * POIs and regions. Each gallery is added once, guarded by its tag.
     */
    @Override
    public void handle(Tour tour) {
        final boolean isPlan = tour != null && tour.hasLabel(Label.PLAN);

        setTabTitle(getString(isPlan ? R.string.tour_plan : R.string.route));

        if (!isPlan) {
            showQuestions(tour);
            showReviews(tour);
            showMediaMeta(tour);
            showWeatherPreview(tour);

            showAvalancheReport(tour, tour.getAvalancheRegions());

            showAdsCampaign(tour, R.string.bestTours);
            showTopPartnerRecommendation(tour);

            List<String> poiIds = CollectionUtils.asIdList(tour.getPois());

            // The POI gallery's tag is also matched in onDataLoaded, which feeds the loaded POIs
            // into the elevation profile.
            if (!poiIds.isEmpty() && getChildFragmentManager().findFragmentByTag("related_pois_snippets_fragment") == null &&
                FragmentUtilsKt.isFragmentUsable(this)) {
                OoiSnippetsGalleryFragment currentFragment =
                    OoiSnippetsGalleryFragment.newBuilder()
                        .title(getString(R.string.nearbyPois))
                        .showSeeAll(true)
                        .listBuilder(
                            SnippetListFragment
                                .newBuilder()
                                .displayType(5)
                                .idsWithCount(poiIds, poiIds.size())
                                .refreshable(false)
                                .sortOrder(0))
                        .build();

                getChildFragmentManager().beginTransaction()
                    .add(R.id.page_widget_lower_fragment_container, currentFragment, "related_pois_snippets_fragment")
                    .commit();
            }

            List<String> regionIds = CollectionUtils.asIdList(tour.getRegions());

            // Region galleries need the travel guide flag as well as related regions.
            if (getResources().getBoolean(R.bool.travel_guide__enabled) && !regionIds.isEmpty() &&
                getChildFragmentManager().findFragmentByTag("related_regions_snippets_fragment") == null &&
                FragmentUtilsKt.isFragmentUsable(this)) {
                OoiSnippetsGalleryFragment currentFragment =
                    OoiSnippetsGalleryFragment.newBuilder()
                        .title(getString(R.string.nearbyRegions))
                        .showSeeAll(true)
                        .listBuilder(
                            SnippetListFragment
                                .newBuilder()
                                .displayType(5)
                                .idsWithCount(regionIds, regionIds.size())
                                .refreshable(false)
                                .sortOrder(0))
                        .build();

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                // A 30-size divider separates the region gallery from the POI gallery only when
                // the tour has POIs.
                if (!poiIds.isEmpty()) {
                    transaction.add(R.id.page_widget_lower_fragment_container, DividerFragment.newInstance(
                        DividerStyle.builder()
                            .setSize(30)
                            .build()));
                }

                transaction
                    .add(R.id.page_widget_lower_fragment_container, currentFragment, "related_regions_snippets_fragment")
                    .commit();
            }
        } else {
            showWeatherPreview(tour);
        }

        tourElevationProfileView.setData(tour);
        tourElevationProfileView.setVisibility(View.VISIBLE);
        tourElevationProfileView.setVerboseActionListener(this);

        // Only images related as gallery images, followed by the waypoints, become map overlays.
        // The linked map keeps that order.
        Map snippetFeatureMap = new LinkedHashMap<>();

        for (Image image : currentOoi.getImages()) {
            if (!image.hasRelation(ImageSnippet.Relation.IS_GALLERY)) {
                continue;
            }
            snippetFeatureMap.put(image, MapFeatures.imageOverlays(requireContext(), image, LayerType.GEOJSON_IMAGE_ICONS));
        }

        List<OoiSnippet> waypoints = SnippetFactory.fromWaypoints(requireContext(), tour.getWaypoints());
        for (OoiSnippet snippet : waypoints) {
            snippetFeatureMap.put(snippet, MapFeatures.snippetOverlays(requireContext(), snippet));
        }
        if (!snippetFeatureMap.isEmpty()) {
            getSnippetViewModel().setSnippetData(snippetFeatureMap, null);
        }

        // Owners edit with the title passed along. Other users need the dms flag and update
        // permission, and PREVIEW never shows the button.
        if (fragmentMode != FragmentMode.PREVIEW) {
            if (RepositoryManager.instance(getContext()).utils().isOwnedContent(tour)) {
                showEditButton();
                editFab.setOnClickListener((view) -> onEditTourClick(tour, view));
            } else {
                if (getResources().getBoolean(R.bool.dms__enabled) && tour.getMeta() != null && tour.getMeta().getPermissions().contains(Permission.UPDATE)) {
                    showEditButton();
                    editFab.setOnClickListener((view) -> onUpdateTourClick(tour, view));
                }
            }
        }
    }

    /**
     * Unlike handle(Tour), every image of the track becomes a map overlay, without a
     * gallery-relation check.
     */
    @Override
    public void handle(Track track) {
        setTabTitleForSnippet(track);
        showQuestions(track);
        showReviews(track);
        showMediaMeta(track);
        showWeatherPreview(track);
        showChallengeBadges(track);

        showTopPartnerRecommendation(track);

        Map snippetFeatureMap = new LinkedHashMap<>();

        for (OoiSnippet image : currentOoi.getImages()) {
            snippetFeatureMap.put(image, MapFeatures.imageOverlays(requireContext(), image, LayerType.GEOJSON_IMAGE_ICONS));
        }

        List<OoiSnippet> waypoints = SnippetFactory.fromWaypoints(requireContext(), track.getWaypoints());
        for (OoiSnippet snippet : waypoints) {
            snippetFeatureMap.put(snippet, MapFeatures.snippetOverlays(requireContext(), snippet));
        }

        if (!snippetFeatureMap.isEmpty()) {
            getSnippetViewModel().setSnippetData(snippetFeatureMap, null);
        }
        if (fragmentMode != FragmentMode.PREVIEW) {
            if (RepositoryManager.instance(getContext()).utils().isOwnedContent(track)) {
                showEditButton();
                editFab.setOnClickListener((view) -> onEditTrackClick(track, view));
            } else {
                if (getResources().getBoolean(R.bool.dms__enabled) && track.getMeta() != null && track.getMeta().getPermissions().contains(Permission.UPDATE)) {
                    showEditButton();
                    editFab.setOnClickListener((view) -> onUpdateTrackClick(track, view));
                }
            }
        }
    }


    @Override
    public void handle(Poi poi) {
        setTabTitleForSnippet(poi);
        showQuestions(poi);
        showReviews(poi);
        showMediaMeta(poi);
        showWeatherPreview(poi);
        showAdsCampaign(poi, R.string.mostBeautifulPOIs);
        showTopPartnerRecommendation(poi);

        // One listener serves both the owner case and the permission case.
        View.OnClickListener clickListener = (view) -> onEditPoiClick(poi, view);
        if (RepositoryManager.instance(getContext()).utils().isOwnedContent(poi)) {
            showEditButton();
            editFab.setOnClickListener(clickListener);

        } else {
            if (getResources().getBoolean(R.bool.dms__enabled) && poi.getMeta() != null && poi.getMeta().getPermissions().contains(Permission.UPDATE)) {
                showEditButton();
                editFab.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    public void handle(Gastronomy gastronomy) {
        setTabTitleForSnippet(gastronomy);
        showQuestions(gastronomy);
        showReviews(gastronomy);
        showMediaMeta(gastronomy);
        showWeatherPreview(gastronomy);
        showAdsCampaign(gastronomy, R.string.mostBeautifulPOIs);
        showTopPartnerRecommendation(gastronomy);

        View.OnClickListener clickListener = (view) -> onEditGastronomyClick(gastronomy, view);
        if (RepositoryManager.instance(getContext()).utils().isOwnedContent(gastronomy)) {
            showEditButton();
            editFab.setOnClickListener(clickListener);
        } else {
            if (getResources().getBoolean(R.bool.dms__enabled) && gastronomy.getMeta() != null && gastronomy.getMeta().getPermissions().contains(Permission.UPDATE)) {
                showEditButton();
                editFab.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    public void handle(Webcam webcam) {
        setTabTitleForSnippet(webcam);
        showQuestions(webcam);
        showReviews(webcam);
        showMediaMeta(webcam);
        showWeatherPreview(webcam);
        showAdsCampaign(webcam, R.string.mostBeautifulPOIs);
        showTopPartnerRecommendation(webcam);
    }

    /**
     * Regions show their page widgets and, if they have highlights, a highlights gallery that is
     * added once.
     */
    @Override
    public void handle(Region region) {

        setTabTitleForSnippet(region);
        showWeatherPreview(region);
        showPageWidgets(region.getContentElements());
        showTopPartnerRecommendation(region);

        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        List<String> highlightIds = CollectionUtils.asIdList(region.getHighlights());
        if (!highlightIds.isEmpty() &&
            getChildFragmentManager().findFragmentByTag("highlights_snippets_fragment") == null &&
            FragmentUtilsKt.isFragmentUsable(this)) {
            OoiSnippetsGalleryFragment currentFragment =
                OoiSnippetsGalleryFragment.newBuilder()
                    .title(getString(R.string.highlights))
                    .showSeeAll(true)
                    .listBuilder(
                        SnippetListFragment
                            .newBuilder()
                            .displayType(5)
                            .idsWithCount(highlightIds, highlightIds.size())
                            .refreshable(false)
                            .sortOrder(0))
                    .build();
            getChildFragmentManager().beginTransaction()
                .add(R.id.page_widget_lower_fragment_container, currentFragment, "highlights_snippets_fragment")
                .commit();
        }
    }

    @Override
    public void handle(AccessibilityReport accessibilityReport) {
        setTabTitleForSnippet(accessibilityReport);
    }

    @Override
    public void handle(AvalancheReport avalancheReport) {
        setTabTitleForSnippet(avalancheReport);
    }

    /**
     * Guides show their page contents, a top 10 gallery limited to ten visible items, and a
     * gallery for the guide's region. A 32-size divider goes between them only when the top 10 was
     * added in this same call. These commits allow state loss.
     */
    @Override
    public void handle(Guide guide) {
        setTabTitleForSnippet(guide);
        showPageContents(guide.getPageContents());

        boolean hasTopTenItems = false;

        // TOP 10
        if (FragmentUtilsKt.isFragmentUsable(this) && !guide.getTop10().isEmpty() &&
            getChildFragmentManager().findFragmentByTag("related_conent_top_10") == null) {
            final OoiSnippetsGalleryFragment topPoisFragment =
                OoiSnippetsGalleryFragment.newBuilder()
                    .title(getString(R.string.highlights))
                    .subtitle("")
                    .showSeeAll(false)
                    .listBuilder(
                        SnippetListFragment
                            .newBuilder()
                            .displayType(2)
                            .ids(CollectionUtils.asIdList(guide.getTop10()))
                            .refreshable(false)
                            .setMaxVisibleItems(10)
                            .sortOrder(1))
                    .build();

            getChildFragmentManager().beginTransaction()
                .add(R.id.additional_data_fragment_container, topPoisFragment, "related_conent_top_10")
                .commitAllowingStateLoss();

            hasTopTenItems = true;
        }

        if (FragmentUtilsKt.isFragmentUsable(this) && guide.getGuideRegion() != null &&
            getChildFragmentManager().findFragmentByTag("related_regions_snippets_fragment") == null) {

            final OoiSnippetsGalleryFragment fragment =
                OoiSnippetsGalleryFragment.newBuilder()
                    .title(getString(R.string.region_discover))
                    .showSeeAll(false)
                    .backgroundColor(R.color.oa_gray_e7)
                    .listBuilder(
                        SnippetListFragment
                            .newBuilder()
                            .displayType(9)
                            .backgroundColor(R.color.oa_gray_e7)
                            .setRecyclerPadding(0, DimensionUtils.dpToPx(requireContext(), 16f), 0, DimensionUtils.dpToPx(requireContext(), 16f))
                            .ids(CollectionUtils.wrap(guide.getGuideRegion().getId()))
                            .refreshable(false)
                            .sortOrder(0))
                    .build();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            if (hasTopTenItems) {
                transaction.add(R.id.additional_data_fragment_container, DividerFragment.newInstance(
                    DividerStyle.builder()
                        .setSize(32)
                        .build()));
            }
            transaction.add(R.id.additional_data_fragment_container, fragment, "related_regions_snippets_fragment")
                .commitAllowingStateLoss();
        }
    }

    @Override
    public void handle(LandingPage landingPage) {
        setTabTitleForSnippet(landingPage);
        showPageContents(landingPage.getPageContents());
    }

    @Override
    public void handle(KnowledgePage knowledgePage) {
        setTabTitleForSnippet(knowledgePage);
        showPageContents(knowledgePage.getPageContents());
    }

    @Override
    public void handle(CustomPage customPage) {
        setTabTitleForSnippet(customPage);
        showPageContents(customPage.getPageContents());
    }

    /**
     * A comment is not shown itself: the screen closes and the commented item opens instead.
     * Reviews without images open the reviews and questions or answers open the questions, and the
     * flag that forces a refresh is passed on.
     */
    @Override
    public void handle(Comment comment) {
        getHostApi().closeScreen();

        RelatedOoi relatedOoi = comment.getFor();
        if (relatedOoi != null) {
            String id = relatedOoi.getId();
            String title = relatedOoi.getTitle();
            OoiType ooiType = relatedOoi.getType();

            Set<Label> labels = comment.getLabels();
            OoiAction action = null;
            if (labels != null) {
                if (labels.contains(Label.REVIEW) && (comment.getImages() == null || comment.getImages().isEmpty())) {
                    action = OoiAction.OPEN_REVIEWS;
                } else if (labels.contains(Label.QUESTION) || labels.contains(Label.ANSWER)) {
                    action = OoiAction.OPEN_QUESTIONS;
                }
            }
            getHostApi().startWithTransitions(newInstance2(id, title, ooiType, null, null, action, true), null);
        }
    }

    /**
     * Conditions get the community sections, weather and editing for owners or permitted users.
     */
    @Override
    public void handle(Condition condition) {
        setTabTitleForSnippet(condition);
        showQuestions(condition);
        showReviews(condition);
        showMediaMeta(condition);
        showWeatherPreview(condition);
        showTopPartnerRecommendation(condition);

        View.OnClickListener clickListener = (view) -> onEditConditionClick(condition, view);
        if (RepositoryManager.instance(getContext()).utils().isOwnedContent(condition)) {
            showEditButton();
            editFab.setOnClickListener(clickListener);

        } else {
            if (getResources().getBoolean(R.bool.dms__enabled) && condition.getMeta() != null && condition.getMeta().getPermissions().contains(Permission.UPDATE)) {
                showEditButton();
                editFab.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    public void handle(Event event) {
        setTabTitleForSnippet(event);
        showQuestions(event);
        showReviews(event);
        showMediaMeta(event);
        showWeatherPreview(event);
        showTopPartnerRecommendation(event);
    }

    @Override
    public void handle(Lodging lodging) {
        setTabTitleForSnippet(lodging);
        showQuestions(lodging);
        showReviews(lodging);
        showMediaMeta(lodging);
        showWeatherPreview(lodging);
        showTopPartnerRecommendation(lodging);
    }

    @Override
    public void handle(Offer offer) {
        setTabTitleForSnippet(offer);
        showQuestions(offer);
        showReviews(offer);
        showMediaMeta(offer);
        showWeatherPreview(offer);
        showAdsCampaign(offer, R.string.bestOffers);
        showTopPartnerRecommendation(offer);
    }

    @Override
    public void handle(SkiResort skiResort) {
        setTabTitleForSnippet(skiResort);
        showQuestions(skiResort);
        showReviews(skiResort);
        showMediaMeta(skiResort);
        showWeatherPreview(skiResort);
        showTopPartnerRecommendation(skiResort);
    }

    @Override
    public void handle(Literature literature) {
        setTabTitleForSnippet(literature);
    }

    @Override
    public void handle(Story story) {
        setTabTitleForSnippet(story);
        showQuestions(story);
        showMediaMeta(story);
        showAdsCampaign(story, R.string.mostBeautifulStories);
        showPageWidgets(story.getContentElements());
        showTopPartnerRecommendation(story);
    }

    /**
     * Team activities show participants, questions and media. Outside PREVIEW the bottom buttons
     * offer, in this order of priority: accept or reject an invitation, join, request to join, or
     * a disabled pending label when a request is open and the user is not yet a participant.
     */
    @Override
    public void handle(TeamActivity teamActivity) {
        setTabTitleForSnippet(teamActivity);
        showTeamParticipants(teamActivity);
        showQuestions(teamActivity);
        showMediaMeta(teamActivity);

        if (fragmentMode != FragmentMode.PREVIEW) {
            bottomButtonLayout.setVisibility(View.VISIBLE);
            if (OoiAction.ACCEPT_TEAM_ACTIVITY_INVITATION.isActionAvailable(getContext(), teamActivity)) {
                rightButton.setText(R.string.teamActivity_setParticipationState_accept);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(this::onAcceptTeamActivityInvitation);

                leftButton.setText(R.string.teamActivity_setParticipationState_reject);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setOnClickListener(this::onRejectTeamActivityInvitation);
            } else if (OoiAction.JOIN_TEAM_ACTIVITY.isActionAvailable(getContext(), teamActivity)) {
                rightButton.setText(R.string.teamActivity_button_participate);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(this::onJoinTeamActivityClick);

                leftButton.setVisibility(View.GONE);
            } else if (OoiAction.REQUEST_TEAM_ACTIVITY_JOIN.isActionAvailable(getContext(), teamActivity)) {
                rightButton.setText(R.string.teamActivity_button_participate);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(this::onRequestTeamActivityJoin);

                leftButton.setVisibility(View.GONE);
            } else {
                if (TeamActivitiesKt.hasPendingRequest(teamActivity, getContext()) && !TeamActivitiesKt.isParticipant(teamActivity, getContext())) {
                    leftButton.setText(R.string.socialGroup_participationState_pendingRequest_short);
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setEnabled(false);

                    rightButton.setVisibility(View.GONE);
                } else {
                    leftButton.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                }
            }
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }


    /**
     * Comments are shown only to users allowed to view them. The bottom buttons follow the same
     * order as for team activities: invitation, join, request, then a pending label.
     */
    @Override
    public void handle(SocialGroup socialGroup) {
        setTabTitleForSnippet(socialGroup);

        if (SocialGroupsKt.canViewComments(socialGroup, getContext())) {
            showComments(socialGroup);
        }

        showChipCloud(socialGroup);

        if (fragmentMode != FragmentMode.PREVIEW) {

            if (SocialGroupsKt.canEdit(socialGroup, getContext())) {
                showEditButton();
                editFab.setOnClickListener((view) -> onJoinSocialGroupClick(socialGroup, view));
            }

            bottomButtonLayout.setVisibility(View.VISIBLE);
            if (OoiAction.ACCEPT_SOCIAL_GROUP_INVITATION.isActionAvailable(getContext(), socialGroup)) {
                rightButton.setText(R.string.socialGroup_accept);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(this::onAcceptSocialGroupInvitation);

                leftButton.setText(R.string.socialGroup_rejectInvitation);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setOnClickListener(this::onRejectSocialGroupInvitation);
            } else if (OoiAction.JOIN_SOCIAL_GROUP.isActionAvailable(getContext(), socialGroup)) {
                rightButton.setText(R.string.socialGroups_join);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(this::onJoinSocialGroupButton);

                leftButton.setVisibility(View.GONE);
            } else if (OoiAction.REQUEST_SOCIAL_GROUP_JOIN.isActionAvailable(getContext(), socialGroup)) {
                rightButton.setText(R.string.socialGroup_request);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(this::onRequestSocialGroupJoin);

                leftButton.setVisibility(View.GONE);
            } else {
                if (SocialGroupsKt.hasPendingRequest(socialGroup, getContext()) && !SocialGroupsKt.isMember(socialGroup, getContext())) {
                    leftButton.setText(R.string.socialGroup_participationState_pendingRequest_short);
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setEnabled(false);

                    rightButton.setVisibility(View.GONE);
                } else {
                    leftButton.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                }
            }
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * The winter sport types get questions, reviews, media and weather but no ads or partner
     * sections.
     */
    @Override
    public void handle(CrossCountrySkiRun crossCountrySkiRun) {
        setTabTitleForSnippet(crossCountrySkiRun);
        showQuestions(crossCountrySkiRun);
        showReviews(crossCountrySkiRun);
        showMediaMeta(crossCountrySkiRun);
        showWeatherPreview(crossCountrySkiRun);
    }

    @Override
    public void handle(MountainLift mountainLift) {
        setTabTitleForSnippet(mountainLift);
        showQuestions(mountainLift);
        showReviews(mountainLift);
        showMediaMeta(mountainLift);
        showWeatherPreview(mountainLift);
    }

    @Override
    public void handle(SkiRun skiRun) {
        setTabTitleForSnippet(skiRun);
        showQuestions(skiRun);
        showReviews(skiRun);
        showMediaMeta(skiRun);
        showWeatherPreview(skiRun);
    }

    @Override
    public void handle(SledgingTrack sledgingTrack) {
        setTabTitleForSnippet(sledgingTrack);
        showQuestions(sledgingTrack);
        showReviews(sledgingTrack);
        showMediaMeta(sledgingTrack);
        showWeatherPreview(sledgingTrack);
    }

    @Override
    public void handle(SnowShoeingTrack snowShoeingTrack) {
        setTabTitleForSnippet(snowShoeingTrack);
        showQuestions(snowShoeingTrack);
        showReviews(snowShoeingTrack);
        showMediaMeta(snowShoeingTrack);
        showWeatherPreview(snowShoeingTrack);
    }

    @Override
    public void handle(WinterHikingTrack winterHikingTrack) {
        setTabTitleForSnippet(winterHikingTrack);
        showQuestions(winterHikingTrack);
        showReviews(winterHikingTrack);
        showMediaMeta(winterHikingTrack);
        showWeatherPreview(winterHikingTrack);
    }

    /**
     * The whole edit setup depends on the dms flag and a non-preview mode, for owners as well as
     * for users with update permission.
     */
    @Override
    public void handle(Facility facility) {
        setTabTitleForSnippet(facility);

        if (getResources().getBoolean(R.bool.dms__enabled) && fragmentMode != FragmentMode.PREVIEW) {
            View.OnClickListener clickListener = (view) -> onEditFacilityClick(facility, view);
            if (RepositoryManager.instance(getContext()).utils().isOwnedContent(facility)) {
                showEditButton();
                editFab.setOnClickListener(clickListener);
            } else {
                if (facility.getMeta() != null && facility.getMeta().getPermissions().contains(Permission.UPDATE)) {
                    showEditButton();
                    editFab.setOnClickListener((view) -> onUpdateFacilityClick(facility, view));
                }
            }
        }
    }

    @Override
    public void handle(User user) {
        setTabTitleForSnippet(user);
    }

    @Override
    public void handle(Task task) {
        setTabTitleForSnippet(task);
    }

    /**
     * Sets up editing and then adds the basket's item list once, replacing whatever is in the
     * container. Owners outside PREVIEW get a list backed by the basket with bookmark and delete
     * menus; everyone else gets a fixed id list.
     */
    @Override
    public void handle(Basket basket) {
        setTabTitleForSnippet(basket);

        if (fragmentMode != FragmentMode.PREVIEW) {
            if (RepositoryManager.instance(getContext()).utils().isOwnedContent(basket)) {
                showEditButton();
                editFab.setOnClickListener((view) -> onEditBasketClick(basket, view));
            } else {
                if (getResources().getBoolean(R.bool.dms__enabled) && basket.getMeta() != null && basket.getMeta().getPermissions().contains(Permission.UPDATE)) {
                    showEditButton();
                    editFab.setOnClickListener((view) -> onUpdateBasketClick(basket, view));
                }
            }
        }

        Fragment existingFragment = getChildFragmentManager().findFragmentByTag("basket_items_snippets_fragment");
        if (existingFragment != null || !FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        final boolean isEditable = RepositoryManager.instance(getContext()).utils().isOwnedContent(basket)
            && fragmentMode != FragmentMode.PREVIEW;

        SnippetListFragment.SnippetListBuilder snippetListBuilder = SnippetListFragment.newBuilder()
            .refreshable(false)
            .setMaxVisibleItems(25)
            .emptyState(EmptyStateBuilder.create()
                .title(getString(R.string.list_empty_title))
                .message(getString(R.string.list_empty_text))
                .build());

        // owners get the editable basket list with item menus
        if (!isEditable) {
            // An empty basket passes -1 instead of 0 as its count, in both branches.
            snippetListBuilder.idsWithCount(CollectionUtils.asIdList(basket.getItems()), basket.getItems().size() != 0 ? basket.getItems().size() : -1);
        } else {
            snippetListBuilder.basketId(currentOoi.getId()).dataSource.setCount(basket.getItems().size() != 0 ? basket.getItems().size() : -1);
            snippetListBuilder.setActionMenus(R.menu.bookmark_menu, R.menu.delete_menu);
        }

        OoiSnippetsGalleryFragment.GalleryBuilder galleryBuilder = OoiSnippetsGalleryFragment.newBuilder()
            .listBuilder(snippetListBuilder);

        // At most 25 items are listed. Above that, the gallery shows a large "show all" button
        // with the full count; for example, 30 items show 25 rows and a button naming 30 entries.
        if (basket.getItems().size() > 25) {
            galleryBuilder.setLargeButtonText(FormattedText.createFromResource(requireContext(), R.string.show_all_x)
                .setFirstFromQuantity(R.plurals.entry_quantity, basket.getItems().size())
                .build());
        }

        getChildFragmentManager().beginTransaction()
            .replace(
                R.id.additional_data_fragment_container,
                galleryBuilder.build(),
                "basket_items_snippets_fragment")
            .commit();
    }

    @Override
    public void handle(Hut hut) {
        setTabTitleForSnippet(hut);
        showQuestions(hut);
        showReviews(hut);
        showMediaMeta(hut);
        showWeatherPreview(hut);
        showTopPartnerRecommendation(hut);
    }

    /**
     * Only organizations with published tours get the activity feed and a latest-tours gallery,
     * each guarded by its tag. A transaction is committed only if something was added, and the
     * container is then made visible.
     */
    @Override
    public void handle(Organization organization) {
        setTabTitleForSnippet(organization);

        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (organization.getStats() != null && organization.getStats().getPublishedToursCount() > 0) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            Fragment feedFragment = getChildFragmentManager().findFragmentByTag("feed_fragment");
            if (feedFragment == null) {
                // add activity feed
                Fragment fragment = FeedPreviewFragment.newInstance(
                    new OoiFeed(
                        organization.getId(),
                        OoiType.ORGANIZATION),
                    true,
                    FeedPreviewFragment.getDefaultVisibleCount(),
                    false);
                transaction.add(R.id.latest_tours_container, fragment, "feed_fragment");
                transaction.add(R.id.latest_tours_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .setSize(32)
                            .setVisible(true)
                            .setMarginEnd(16)
                            .setMarginTop(0)
                            .setMarginStart(80)
                            .build()));
            }

            Fragment existingFragment = getChildFragmentManager().findFragmentByTag("latest_tours");
            if (existingFragment == null) {
                // add latest tours
                transaction
                    .add(
                        R.id.latest_tours_container,
                        DividerFragment.newInstance(
                            DividerStyle.builder()
                                .setSize(32)
                                .build()))
                    .add(
                        R.id.latest_tours_container,
                        OoiSnippetsGalleryFragment.newBuilder()
                            .title(getString(R.string.newestTours))
                            .showSeeAll(true)
                            .listBuilder(
                                SnippetListFragment.newBuilder()
                                    .toursQuery(
                                        ToursContentQuery.builder()
                                            .organizationId(organization.getId())
                                            .build())
                                    .displayType(5)
                                    .refreshable(false)
                                    .sortOrder(0))
                            .build(),
                        "latest_tours"
                    )
                    .add(
                        R.id.latest_tours_container,
                        DividerFragment.newInstance(
                            DividerStyle.builder()
                                .setSize(32)
                                .setVisible(true)
                                .setMarginEnd(16)
                                .setMarginTop(0)
                                .setMarginStart(80)
                                .build()));
            }

            if (!transaction.isEmpty()) {
                transaction.commit();
            }
            if (getView() != null && getView().findViewById(R.id.latest_tours_container) != null) {
                getView().findViewById(R.id.latest_tours_container).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Images show a related-content gallery, editing and, when a download URL exists, a download
     * button on the right.
     */
    @Override
    public void handle(Image image) {
        setTabTitleForSnippet(image);
        showWeatherPreview(image);

        Fragment existingFragment = getChildFragmentManager().findFragmentByTag(TAG_CONTENT_GALLERY_FRAGMENT);
        if (existingFragment == null) {
            OoiSnippetsGalleryFragment currentFragment =
                OoiSnippetsGalleryFragment.newBuilder()
                    .title(getString(R.string.relatedContent))
                    .showSeeAll(true)
                    .backgroundColor(R.color.oa_gray_e7)
                    .listBuilder(
                        SnippetListFragment.newBuilder()
                            .displayType(5)
                            .sortOrder(0)
                            .backgroundColor(R.color.oa_gray_e7)
                            .relatedQuery(RelatedQuery.builder()
                                .id(image.getId())
                                .type(RelatedQuery.Type.ALL_CONTENTS)
                                .build())
                    )
                    .build();
            getChildFragmentManager().beginTransaction()
                .add(R.id.additional_data_fragment_container, currentFragment, TAG_CONTENT_GALLERY_FRAGMENT)
                .commit();
        }

        // Owners edit through the view handler. Otherwise the dms flag and update permission are
        // needed, and this second check does not depend on the fragment mode.
        if (fragmentMode != FragmentMode.PREVIEW && RepositoryManager.instance(getContext()).utils().isOwnedContent(image)) {
            showEditButton();
            editFab.setOnClickListener((view) -> onViewImageClick(image, view));
        } else if (getResources().getBoolean(R.bool.dms__enabled) && image.getMeta() != null && image.getMeta().getPermissions().contains(Permission.UPDATE)) {
            showEditButton();
            editFab.setOnClickListener((view) -> onEditImageClick(image, view));
        }

        if (image.getDownloadUrl() != null) {
            bottomButtonLayout.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setText(getString(R.string.download));
            rightButton.setVisibility(View.VISIBLE);
            DownloadManager manager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // Looks up the stored download id. The button is enabled only when that download
            // succeeded or failed, and stays disabled while it is pending or running. When no row
            // matches, for example at id 0, the enabled state is left unchanged.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(flightVideoDownloadId);
            Cursor cursor = manager.query(query);

            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    rightButton.setEnabled(status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED);
                }
            } finally {
                // The cursor is closed in finally, even when reading the status throws.
                cursor.close();
            }
            rightButton.setOnClickListener((view) -> startImageDownload(image, manager, view));
        }
    }

    @Override
    public void handle(Document document) {
        setTabTitleForSnippet(document);
    }

    /**
     * Refreshes all contents in this module
     */
    public void refreshContent() {
        // Challenges known locally are marked to update on the next sync, so a pull-to-refresh
        // fetches them again.
        if (currentOoi != null && currentOoi.getType() == OoiType.CHALLENGE) {
            ChallengesRepository challengesRepo = RepositoryManager.instance(requireContext()).getChallenges();
            if (challengesRepo.hasId(currentOoi.getId())) {
                challengesRepo.forceUpdateOnNextSync(currentOoi.getId());
            }
        }

        viewModel.refreshAll();

        // Each preview child that exists reloads its own data, since the view model refresh covers
        // only the item itself.
        final FeedPreviewFragment feedFragment = (FeedPreviewFragment) getChildFragmentManager().findFragmentByTag("feed_fragment");
        if (feedFragment != null) {
            feedFragment.refreshFeed();
        }

        final QuestionsPreviewFragment questionsFragment = (QuestionsPreviewFragment) getChildFragmentManager().findFragmentByTag("related_content_questions_fragment");
        if (questionsFragment != null) {
            questionsFragment.reloadComments();
        }

        final RatingsPreviewFragment ratingsFragment = (RatingsPreviewFragment) getChildFragmentManager().findFragmentByTag("related_content_reviews_fragment");
        if (ratingsFragment != null) {
            ratingsFragment.refreshComments();
        }

        final RelatedPostsFragment postsFragment = (RelatedPostsFragment) getChildFragmentManager().findFragmentByTag("related_content_comments_fragment");
        if (postsFragment != null) {
            postsFragment.refreshPosts();
        }

        ImagePreviewFragment imagesFragment = (ImagePreviewFragment) getChildFragmentManager().findFragmentByTag("related_content_community_images_fragment");
        if (imagesFragment != null) {
            imagesFragment.reloadImages();
        }

        final ChallengeLeaderboardFragment leaderboardFragment = (ChallengeLeaderboardFragment) getChildFragmentManager().findFragmentByTag("challenge_leaderboard_fragment");
        if (leaderboardFragment != null) {
            leaderboardFragment.reloadIfAttached();
        }
    }

    /**
     * Shares the exported GPX file as XML. A null share intent gives a failure toast, a successful
     * launch is followed by the in-app review dialog, and a missing file or view gives a generic
     * error.
     */
    @Override
    public void onExported(GpxDialogFragment dialog, File file) {
        if (file != null && scrollView != null) {
            Intent i = AppNavigation.createShareIntent(
                requireContext(),
                file,
                "text/xml",
                getString(R.string.share)
            );
            if (i == null) {
                Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(i);
                ReviewDialogs.showDefaultDialog(getActivity());
            }
        } else {
            Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Default right-button action: makes the item public when that action is available.
     */
    private void onPrimaryButtonClick(View view) {
        if (currentOoi == null) {
            return;
        }

        if (OoiAction.SET_PUBLIC.isActionAvailable(getContext(), currentOoi)) {
            this.performAction(OoiAction.SET_PUBLIC);
        }
    }

    /**
     * Sets the title, using the details tab name when the title is empty, and binds every observer
     * view to the loaded item with this fragment as listener.
     */
    public final void updateHeaderWidgets() {
        final GlideRequests glideRequests = OAGlide.with(this);
        String title = PageHelper.getTitle(getContext(), currentOoi);
        setTitle2(!StringUtils2.isNotEmpty(title) ? getString(PageHelper.getDetailsTabTitleRes(currentOoi)) : title);
        for (OoiDetailView headerView : contentObservers) {
            headerView.setListener(this);
            headerView.bind(getOax(), glideRequests, imageConfig, currentOoi);
        }
    }

    /**
     * Items with coordinates, and baskets, keep both tabs. An item without a point, or any
     * accessibility report, forces the details tab and the start layout and hides the navigation.
     * This method runs for the snippet argument and again for each loaded item.
     */
    public final void applySnippetState(OoiSnippet snippetOrDetailed) {
        if ((snippetOrDetailed.getPoint() != null || snippetOrDetailed.getType() == OoiType.BASKET)
            && snippetOrDetailed.getType() != OoiType.ACCESSIBILITY_REPORT) {
            return;
        }

        if (getNavController() == null) {
            return;
        }

        if (!getNavController().isSelected(NAVIGATION_ITEM_DETAILS)) {
            getNavController().selectAndNotify(NAVIGATION_ITEM_DETAILS, true);
            updateMapFragment();
        }

        showStartLayout();

        getNavController().hideNavigation();

        getInsetsProvider().update();
    }

    /**
     * Before loading, a snippet argument fills the title, the header views and the widgets.
     * Without one, the id and title set the title, and the header views get the id, the type and
     * the image id if the type is known.
     */
    public final void loadInitialHeader() {
        if (getArguments() == null) {
            return;
        }

        final GlideRequests glideRequests = OAGlide.with(this);
        final OoiSnippet snippet = BundleUtils.getOoiSnippet(getArguments(), ARG_OOI_SNIPPET);

        if (snippet != null) {
            applySnippetState(snippet);

            String title = PageHelper.getTitle(getContext(), snippet);
            setTitle2(!StringUtils2.isNotEmpty(title) ? getString(PageHelper.getDetailsTabTitleRes(snippet)) : title);

            // The client change timestamp is passed so that the header can refer to the current
            // image version.
            final String timestamp = (snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null)
                ? snippet.getMeta().getTimestamp().getChangedByClientAt()
                : null;
            final String imageUrn = (snippet.getPrimaryImage() != null) ? snippet.getPrimaryImage().getId() : null;

            for (DetailHeaderView headerView : detailHeaders) {
                headerView.setOoiData(glideRequests, snippet.getId(), timestamp, snippet.getType(), imageUrn, snippet.getPoint());
            }
            for (ContentModule headerWidget : widgetViews) {
                headerWidget.bind(getOax(), glideRequests, imageConfig, snippet);
            }

        } else {
            final String id = getArguments().getString(ARG_OOI_ID);
            final String title = getArguments().getString(ARG_OOI_TITLE);

            if (id != null && title != null) {
                setTitle2(PageHelper.getTitleForId(getContext(), id, title));
            }

            final String communityImageId = getArguments().getString(ARG_COMMUNITY_IMAGE_ID);
            final OoiType type = (OoiType) getArguments().getSerializable(ARG_OOI_TYPE);
            if (id != null && type != null) {
                for (DetailHeaderView headerView : detailHeaders) {
                    headerView.setOoiData(glideRequests, id, null, type, communityImageId, null);
                }
            }
        }
    }

    /**
     * Sends the item to the connected accounts. Progress and the result come back through the
     * state LiveData into showViewModelState.
     */
    public void updateOwnerState() {
        if (currentOoi == null) {
            return;
        }

        viewModel.sendToConnectedAccounts(currentOoi.getId());
    }

    /**
     * Replaces the submodule container's content and adds it to the back stack, so back returns to
     * the detail page. The back stack listener then refreshes the insets.
     */
    public void showSubmoduleFragment(BaseFragment fragment) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        getChildFragmentManager().beginTransaction()
            .replace(
                R.id.fragment_container_content_module,
                fragment,
                SUBMODULE_FRAGMENT_BACKSTACK)
            .addToBackStack(SUBMODULE_FRAGMENT_BACKSTACK)
            .commitAllowingStateLoss();
    }

    @Override
    public void onSeeAllClick(OoiSnippetsGalleryFragment galleryFragment) {
        OoiNavigation.showRepositoryListDefault(this, galleryFragment);
    }

    /**
     * Adds a divider and the ratings preview once, and only for synced items that have rating
     * details. Premium items pass whether the user has access.
     */
    public final void showReviews(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (ooi.getCommunityInfo() == null || ooi.getCommunityInfo().getRatingDetails() == null) {
            return;
        }

        boolean userHasAccess = true;
        if (ooi.getMeta() != null && ooi.getMeta() != null && ooi.getMeta().getPremium() != null) {
            userHasAccess = ooi.getMeta().getPremium().isUserAccess();
        }

        if (getChildFragmentManager().findFragmentByTag("related_content_reviews_fragment") == null) {

            final boolean refresh = (getArguments() != null && getArguments().getBoolean(ARG_ACTION_AFTER_INIT));
            final RatingsPreviewFragment reviewsFragment = RatingsPreviewFragment.newInstance(OoiExtensionsKt.toRelatedOoi(ooi),
                ooi.getCommunityInfo().getRating(), ooi.getCommunityInfo().getRatingCount(), ooi.getCommunityInfo().getRatingDetails(), userHasAccess, refresh);

            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.additional_data_fragment_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .build()))
                .add(
                    R.id.additional_data_fragment_container,
                    reviewsFragment,
                    "related_content_reviews_fragment")
                .commit();
        }
    }

    /**
     * Shows activity and region chips for social groups, and activity chips only for challenges.
     * Other types, or empty lists, leave the tag cloud untouched.
     */
    public final void showChipCloud(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        List<Category> activities = Collections.emptyList();
        List<RelatedRegion> regions = Collections.emptyList();

        switch (ooi.getType()) {
            case SOCIAL_GROUP: {
                final SocialGroup socialGroup = (SocialGroup) ooi;

                activities = socialGroup.getActivities();
                regions = socialGroup.getRegions();
                break;
            }
            case CHALLENGE:
                activities = ((Challenge) ooi).getActivities();
                break;
            default:
                break;
        }

        if (activities.isEmpty() && regions.isEmpty()) {
            return;
        }

        int topPadding = DimensionUtils.dpToPx(requireContext(), 40f);

        tagCloudView.setVisibility(View.VISIBLE);
        tagCloudView.setPadding(topPadding, topPadding, topPadding, topPadding);
        tagCloudView.setRowPadding(8f);
        tagCloudView.setColumnPadding(DimensionUtils.dpToPxFloat(requireContext(), 5f));
        tagCloudView.setRowPadding(DimensionUtils.dpToPxFloat(requireContext(), 4f));
        tagCloudView.setGravity(Gravity.CENTER);
        tagCloudView.removeAllViews();

        for (Category activity : activities) {
            ChipView chipView = new ChipView(requireContext());
            chipView.setText(activity.getTitle());
            chipView.setTextColorRes(R.color.oa_white);

            Icon actIcon = activity.getIcon();

            // The chip color comes from the activity icon, with the accent color used when the
            // icon has none or its value cannot be parsed.
            int color =
                actIcon.getColor() != null
                    ? ColorUtils.parseColor(actIcon.getColor(),
                    ContextCompat.getColor(requireContext(), R.color.colorAccent))
                    : ContextCompat.getColor(requireContext(), R.color.colorAccent);

            // The icon loads asynchronously at low priority, so the chip first appears without it.
            if (actIcon.getId() != null) {
                OAGlide.with(this).load(OAImage.builder(actIcon.getId()).build())
                    .priority(Priority.LOW)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                            chipView.setIconDrawable(drawable,
                                DimensionUtils.dpToPx(OoiDetailsFragment.this.requireContext(), 24f));
                        }
                    });
            }
            chipView.setColor(color);
            tagCloudView.addView(chipView);
        }

        for (RelatedRegion region : regions) {
            ChipView chipView = new ChipView(requireContext());
            chipView.setText(region.getTitle());
            chipView.setTextColorRes(R.color.oa_white);

            // Region chips all use the same local icon and a fixed gray.
            Drawable drawable = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_suggest_region);

            if (drawable != null) {
                chipView.setIconDrawable(drawable,
                    DimensionUtils.dpToPx(requireContext(), 24f));
            }
            chipView.setColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_57));

            tagCloudView.addView(chipView);
        }

    }

    /**
     * Adds the weather preview once, only for synced items while online, and only when weather is
     * enabled by the resource flag or by the runtime configuration.
     */
    public final void showWeatherPreview(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (!NetworkUtils.isOnline(getContext())) {
            return;
        }

        AppConfig featureConfig = OAApplication.getServices(getContext());
        if (!getResources().getBoolean(R.bool.weather__enabled) && (featureConfig == null || !featureConfig.isWeatherEnabled())) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("weather_preview_fragment") == null) {

            final WeatherFragment weatherFragment = WeatherFragment.newInstance(ooi.getId(), ooi.getType());
            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.additional_data_fragment_container,
                    weatherFragment,
                    "weather_preview_fragment")
                .commit();
        }
    }

    /**
     * Shows the audio player for items with audio images when the feature flag is on. A new player
     * view replaces any earlier one on each delivery, and items without audio images hide the
     * section.
     */
    public final void showDradeZo(OoiDetailed ooi) {
        if (!getResources().getBoolean(R.bool.dradezo__enabled)) {
            return;
        }

        final List<Image> audioGuides = DradeZoExtKt.dradeZoImages(ooi);

        if (audioGuides == null || audioGuides.size() <= 0) {
            dradeZoContent.setVisibility(View.GONE);
            dradeZoDivider.setVisibility(View.GONE);

        } else {

            // The manager is fetched once, and this fragment is added as its listener at that
            // point.
            if (dradeZoManager == null) {
                dradeZoManager = DradeZoManager.Companion.getInstance(requireActivity());
                dradeZoManager.addListener(this);
            }

            if (dradeZoPlayerView != null) {
                dradeZoPlayerView = null;
                dradeZoContent.removeAllViews();
            }

            dradeZoPlayerView = new DradeZoContent(requireContext(), dradeZoContent, DradeZoContent.PlayerType.REMOTE_AND_LOCAL, false, true);
            dradeZoPlayerView.setOoi(ooi);

            dradeZoContent.setVisibility(View.VISIBLE);
            dradeZoDivider.setVisibility(View.VISIBLE);
        }
    }

    // The audio guide player view follows the playback itself; the page has nothing to update.
    @Override
    public void onPlayingChanged(boolean playing) {
    }

    @Override
    public void onItemChanged(com.google.android.exoplayer2.MediaItem mediaItem, OoiDetailed detailed) {
    }

    @Override
    public void onBufferingChanged(boolean isBuffering) {
    }

    /**
     * Adds the ads campaign gallery once, asking for 12 entries related to the item. The headline
     * resource comes from the caller's content type.
     */
    public final void showAdsCampaign(OoiDetailed ooi, int headlineRes) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (!requireContext().getResources().getBoolean(R.bool.ads_campaign__enabled)) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("ads_campaign_fragment") == null) {
            final OoiSnippetsGalleryFragment fragment = OoiSnippetsGalleryFragment.newBuilder()
                .title(getString(headlineRes))
                .showSeeAll(true)
                .showSeeAll(false)
                .seeAllTextRes(R.string.toRecommendations)
                .backgroundColor(R.color.oa_gray_e7)
                .listBuilder(
                    SnippetListFragment.newBuilder()
                        .displayType(7)
                        .adsCampaignQuery(AdsCampaignQuery.builder()
                            .contentId(ooi.getId())
                            .count(12)
                            .build()
                        )
                        .refreshable(false)
                        .sortOrder(0))
                .build();
            getChildFragmentManager().beginTransaction()
                .add(R.id.additional_data_fragment_container, fragment, "ads_campaign_fragment")
                .commit();

        }
    }

    /**
     * Called from many handlers, but only tours get the partner section. Every other type returns
     * here.
     */
    public final void showTopPartnerRecommendation(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (ooi.getType() != OoiType.TOUR) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("top_partner_recommendation_fragment") == null) {

            final TopPartnerFragment topPartnerFragment = TopPartnerFragment.newInstance(ooi.getId(), ooi.getType());
            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.additional_data_fragment_container,
                    topPartnerFragment,
                    "top_partner_recommendation_fragment")
                .commit();
        }
    }

    /**
     * Adds the avalanche report once for synced items, when the feature flag is on and the item
     * names at least one avalanche region.
     */
    public final void showAvalancheReport(OoiDetailed ooi, List<IdObject> avalancheRegions) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (!getResources().getBoolean(R.bool.avalanche_report__enabled)) {
            return;
        }

        if (avalancheRegions == null || avalancheRegions.size() <= 0) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("avalanche_preview_fragment") == null) {

            final AvalancheReportFragment avalancheFragment = AvalancheReportFragment.newInstance(new ArrayList<>(CollectionUtils.asIdList(avalancheRegions)));
            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.avalanche_data_fragment_container,
                    avalancheFragment,
                    "avalanche_preview_fragment")
                .commit();
        }
    }

    /**
     * Adds a divider and the questions preview once for synced items, passing premium access and
     * the refresh flag.
     */
    public final void showQuestions(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        boolean userHasAccess = true;
        if (ooi.getMeta() != null && ooi.getMeta() != null && ooi.getMeta().getPremium() != null) {
            userHasAccess = ooi.getMeta().getPremium().isUserAccess();
        }

        if (getChildFragmentManager().findFragmentByTag("related_content_questions_fragment") == null) {

            final boolean refresh = (getArguments() != null && getArguments().getBoolean(ARG_ACTION_AFTER_INIT));
            final QuestionsPreviewFragment questionsFragment = QuestionsPreviewFragment.newInstance(OoiExtensionsKt.toRelatedOoi(ooi), userHasAccess, refresh);

            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.additional_data_fragment_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .build()))
                .add(
                    R.id.additional_data_fragment_container,
                    questionsFragment,
                    "related_content_questions_fragment")
                .commit();
        }
    }

    /**
     * Adds a divider and the community images preview once, with the same access and refresh
     * inputs as the questions preview.
     */
    public final void showMediaMeta(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        boolean userHasAccess = true;
        if (ooi.getMeta() != null && ooi.getMeta() != null && ooi.getMeta().getPremium() != null) {
            userHasAccess = ooi.getMeta().getPremium().isUserAccess();
        }

        if (getChildFragmentManager().findFragmentByTag("related_content_community_images_fragment") == null) {

            final boolean refresh = (getArguments() != null && getArguments().getBoolean(ARG_ACTION_AFTER_INIT));
            final ImagePreviewFragment imagesFragment = ImagePreviewFragment.newInstance(OoiExtensionsKt.toRelatedOoi(ooi), userHasAccess, refresh);

            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.additional_data_fragment_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .build()))
                .add(
                    R.id.additional_data_fragment_container,
                    imagesFragment,
                    "related_content_community_images_fragment")
                .commit();
        }
    }

    /**
     * Flattens every page content's items, in order, into one widget list.
     */
    public final void showPageContents(List<PageContent> pageContents) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        List<PageWidgetItem> items = new ArrayList<>();
        for (PageContent pageContent : pageContents) {
            items.addAll(pageContent.getItems());
        }
        showPageWidgets(items);
    }

    /**
     * The helper returns a transaction holding the widgets it added. The container is shown when
     * new fragments were added or earlier ones are still there, so a repeated delivery keeps it
     * visible.
     */
    public final void showPageWidgets(List<PageWidgetItem> items) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        final FragmentTransaction transaction = PageWidgetFragments.INSTANCE.addFragments(requireContext(), items, null,
            getChildFragmentManager(), null,
            R.id.page_widget_fragment_container,
            null, getResources().getBoolean(R.bool.firebase__admob__enabled));
        boolean hasContent = !transaction.isEmpty() || getChildFragmentManager().findFragmentById(R.id.page_widget_fragment_container) != null;
        if (!transaction.isEmpty()) {
            transaction.commit();
        }
        if (hasContent && getView() != null && getView().findViewById(R.id.page_widget_fragment_container) != null) {
            getView().findViewById(R.id.page_widget_fragment_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a divider and the posts preview once for synced items.
     */
    public final void showComments(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        boolean userHasAccess = true;
        if (ooi.getMeta() != null && ooi.getMeta() != null && ooi.getMeta().getPremium() != null) {
            userHasAccess = ooi.getMeta().getPremium().isUserAccess();
        }

        if (getChildFragmentManager().findFragmentByTag("related_content_comments_fragment") == null) {

            final boolean refresh = (getArguments() != null && getArguments().getBoolean(ARG_ACTION_AFTER_INIT));
            final RelatedPostsFragment postsFragment = RelatedPostsFragment.newInstance(OoiExtensionsKt.toRelatedOoi(ooi), userHasAccess, refresh);

            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.additional_data_fragment_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .build()))
                .add(
                    R.id.additional_data_fragment_container,
                    postsFragment,
                    "related_content_comments_fragment")
                .commit();
        }
    }

    /**
     * Adds the participants list once, followed by a divider, with the author id and whether the
     * user may manage the activity. The container is made visible on every call.
     */
    public final void showTeamParticipants(TeamActivity teamActivity) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("team_activity_participants_fragment") == null) {
            String authorId = teamActivity.getMeta() != null && teamActivity.getMeta().getAuthor() != null
                ? teamActivity.getMeta().getAuthor().getId() : null;
            final TeamActivityParticipantsFragment2 participantsFragment = TeamActivityParticipantsFragment2.Factory.newInstance(
                teamActivity.getId(),
                teamActivity.getParticipants(),
                authorId,
                TeamActivitiesKt.canManage(teamActivity.asSnippet(), requireContext()));

            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.team_activity_participants_container,
                    participantsFragment,
                    "team_activity_participants_fragment")
                .add(
                    R.id.team_activity_participants_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .build()))
                .commit();
        }
        if (getView() != null && getView().findViewById(R.id.team_activity_participants_container) != null) {
            getView().findViewById(R.id.team_activity_participants_container).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onParticipantAction(ChallengeLeaderboardFragment fragment, ChallengeParticipant participant, Author author) {
        OoiNavigation.showAuthor(OoiDetailsFragment.this, author);
    }

    /**
     * Challenges with a hidden leaderboard or no participants get no leaderboard. An existing
     * leaderboard reloads on later deliveries instead of being added again.
     */
    public final void showChallengeLeaderboard(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (!getResources().getBoolean(R.bool.challenges__enabled)) {
            return;
        }

        final Challenge challenge = (Challenge) ooi;

        if (challenge.hideLeaderboard() || challenge.getParticipantsCount() == 0) {
            return;
        }

        ChallengeLeaderboardFragment leaderboardFragment =
            (ChallengeLeaderboardFragment) getChildFragmentManager().findFragmentByTag("challenge_leaderboard_fragment");

        if (leaderboardFragment == null) {
            leaderboardFragment = new ChallengeLeaderboardFragment().createBuilder().setOoiId(ooi.getId()).setShowPreview(true).build();
            leaderboardFragment.setPresenter(this);

            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.challenges_leaderboard_container,
                    leaderboardFragment,
                    "challenge_leaderboard_fragment")
                .add(
                    R.id.challenges_leaderboard_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .build()))
                .commit();
        } else {
            leaderboardFragment.reloadIfAttached();
        }
        if (getView() != null && getView().findViewById(R.id.challenges_leaderboard_container) != null) {
            getView().findViewById(R.id.challenges_leaderboard_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the challenge badges and a divider once, in the container shared with the
     * organization's latest tours.
     */
    public final void showChallengeBadges(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (!getResources().getBoolean(R.bool.challenges__enabled)) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("related_content_challenge_badges_fragment") == null) {
            final ChallengeBadgesFragment fragment = ChallengeBadgesFragment.Factory.newInstance(ooi.getId());
            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.latest_tours_container,
                    fragment,
                    "related_content_challenge_badges_fragment")
                .add(
                    R.id.latest_tours_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .build()))
                .commit();
        }
        if (getView() != null && getView().findViewById(R.id.latest_tours_container) != null) {
            getView().findViewById(R.id.latest_tours_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the challenge's POIs to collect, at most five visible, and highlights those already
     * collected according to the participant's progress. Challenges without collecting POIs are
     * skipped.
     */
    public final void showChallengeGoals(OoiDetailed ooi) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return;
        }

        if (!getResources().getBoolean(R.bool.challenges__enabled)) {
            return;
        }

        final ChallengeFormatter challengeFormatter = new ChallengeFormatter(requireContext());

        final Challenge challenge = (Challenge) ooi;
        if (challenge.getGoal() == null || challenge.getGoal().getCollectingPois() == null ||
            challenge.getGoal().getCollectingPois().isEmpty()) {
            return;
        }

        Fragment existingFragment = getChildFragmentManager().findFragmentByTag("challenge_poi_goals_list_fragment");
        if (existingFragment == null) {
            List<String> collectedPoiIds = new ArrayList<>();
            if (challenge.getChallengeParticipant() != null && challenge.getChallengeParticipant().getProgress() != null) {
                collectedPoiIds = challengeFormatter.collectedPoiIds(challenge.getChallengeParticipant().getProgress());
            }

            final OoiSnippetsGalleryFragment fragment = OoiSnippetsGalleryFragment.newBuilder()
                .listBuilder(SnippetListFragment.newBuilder()
                    .displayType(2)
                    .ids(CollectionUtils.asIdList(challenge.getGoal().getCollectingPois()))
                    .highlightedIds(!collectedPoiIds.isEmpty() ? collectedPoiIds.toArray(new String[0]) : new String[0])
                    .refreshable(false)
                    .setMaxVisibleItems(5)
                    .sortOrder(1))
                .title(getString(R.string.challenges_poiCollectingPlaces))
                .showSeeAll(true)
                .build();

            getChildFragmentManager().beginTransaction()
                .add(
                    R.id.challenges_poi_goals_container,
                    fragment,
                    "challenge_poi_goals_list_fragment")
                .commit();
        }
        if (getView() != null && getView().findViewById(R.id.challenges_poi_goals_container) != null) {
            getView().findViewById(R.id.challenges_poi_goals_container).setVisibility(View.VISIBLE);
        }
    }


    /**
     * A sign-up button appears when the user is not a participant, the challenge has not finished
     * and challenges are enabled. The hashtag opens its feed, and the participant count replaces
     * the placeholder in the text; for example, 42 yields the string with "42" in its place.
     */
    @Override
    public void handle(Challenge challenge) {
        showChallengeLeaderboard(challenge);
        showChallengeGoals(challenge);

        if (challenge.allowUserMediaUpload()) {
            showMediaMeta(challenge);
        }

        if (challenge.getChallengeParticipant() == null && !challenge.isFinished() &&
            getResources().getBoolean(R.bool.challenges__enabled)) {

            rightButton.setText(R.string.challenge_signUp);
            bottomButtonLayout.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(this::onChallengeSignupClick);
        } else {
            ChallengeFormatter challengeFormatter = new ChallengeFormatter(requireContext());
            if (challengeFormatter.hasJoined(challenge) && getResources().getBoolean(R.bool.challenges__enabled)) {
                bottomButtonLayout.setVisibility(View.GONE);

            } else {
                bottomButtonLayout.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
            }
        }

        if (challenge.getHashtag() != null) {
            hashtagText.setVisibility(View.VISIBLE);
            hashtagText.setText(challenge.getHashtag());
            hashtagText.setOnClickListener((view) -> onHashtagClick(challenge, view));
        } else {
            hashtagText.setVisibility(View.GONE);
        }

        if (challenge.getParticipantsCount() > 0) {
            participantsText.setVisibility(View.VISIBLE);
            String text = getContext().getString(R.string.challenges_participants)
                .replace("{participantsCount}",
                    Integer.toString(challenge.getParticipantsCount()));
            participantsText.setText(text);
        } else {
            participantsText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds the footer when a download starts, succeeds or fails, provided an item is loaded and
     * the event names an item.
     */
    public final DownloadStateReceiver createOfflineListener() {
        return new DownloadStateReceiver() {
            private boolean footerUpdatedOnProgress = false;

            @Override
            public void onDownloadStarted(DownloadState state) {
                if (currentOoi != null && state.getOoiId() != null) {
                    actionFooter.bind(OoiDetailsFragment.this.getOax(), OAGlide.with(OoiDetailsFragment.this), imageConfig, currentOoi);
                }
            }

            @Override
            public void onDownloadSucceeded(DownloadState state) {
                if (currentOoi != null && state.getOoiId() != null) {
                    actionFooter.bind(OoiDetailsFragment.this.getOax(), OAGlide.with(OoiDetailsFragment.this), imageConfig, currentOoi);
                }
            }

            @Override
            public void onDownloadFailed(DownloadState state) {
                if (currentOoi != null && state.getOoiId() != null) {
                    actionFooter.bind(OoiDetailsFragment.this.getOax(), OAGlide.with(OoiDetailsFragment.this), imageConfig, currentOoi);
                }
            }

            @Override
            public void onDownloadProgress(DownloadState state) {
                // the footer is only updated on the first progress event
                if (!footerUpdatedOnProgress && currentOoi != null && state.getOoiId() != null) {
                    actionFooter.bind(OoiDetailsFragment.this.getOax(), OAGlide.with(OoiDetailsFragment.this), imageConfig, currentOoi);
                    footerUpdatedOnProgress = true;
                }
            }
        };
    }

    /**
     * Handles the tap through ImageGalleryFragment's shared click logic.
     */
    @Override
    public void onImageClicked(ImageGalleryFragment imageViewer, List<? extends Image> images, Image image) {
        ImageGalleryFragment.handleImageClick(this, imageViewer, images, image);
    }

    /**
     * Passes the x reading rounded to a whole number, the unrounded y reading, a fixed 0 and the
     * accuracy to the category info view.
     */
    @Override
    public void onSensorChanged(int kind, float x, float y, int accuracy) {
        categoryInfoView.onOrientationChanged(Math.round(x), y, 0f, accuracy);
    }
}
