/*
 * Hosts the map in a child MapBoxFragment, which it finds or adds under the tag
 * "map_box_fragment", and lays its own buttons over it: compass, map lock, location, layer
 * selection, layer filter and an additional-options speed dial. Map callbacks arrive through the
 * MapBoxFragment listener interfaces and are passed on to mapEventListener, either as a MapEvent
 * value or as a direct method call. Fullscreen, button visibility, lock state and padding live in
 * public fields that are saved to and restored from the instance state Bundle. Receivers and
 * preference listeners are registered in onStart and removed in onStop. Padding flows from
 * applyMapState to applyPadding to applyPaddingToMap, and -1 there means "keep the stored value".
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.pelvanix.PelvaNixHelper;
import com.zendelix.showcase.pelvanix.PelvaNixManager;
import com.zendelix.showcase.pelvanix.PelvaNixPreferences;
import com.zendelix.showcase.content.dradezo.player.DradeZoManager;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.SpeedDialFragment;
import com.zendelix.showcase.framework.views.SpeedDialFabButton;
import com.zendelix.showcase.modules.DradeZoFragment;
import com.zendelix.showcase.modules.OfflineModeFragment;
import com.zendelix.showcase.offline.SaveOfflineFragment;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.settings.DialogSettings;
import com.zendelix.showcase.settings.OnboardingPreferences;
import com.zendelix.skyline.VECompatibilityCheck;

import de.geomobile.tourinfo.R;

import app.action.KnowledgePageFragment;
import app.action.KnowledgePageSliderDialogFragment;
import app.basemap.OfflineMapConfig2;
import app.dialog2.AlertDialogFragment;
import dialog.DialogVisibilityListener;
import app.extensions.FragmentUtilsKt;
import app.extensions.LocationExtensionsKt;
import app.livedata.CompositeLiveData;
import app.livedata.MapContentViewModel;
import app.livedata.OfflineMapsLiveData;
import ui.ButtonHelper;
import app.log.ViewHelpers;
import app.mapselection.MapLayerSelectionFragment;
import app.map.features.MapSelection;
import app.map.features.OverlayFilter;
import app.map.features.SearchResult;
import com.zendelix.showcase.framework.BaseFragment;
import app.membership.MembershipGuards;
import menu.MapInsets;
import app.menu.OoiNavigation;
import app.menu.PopupMenuHolder;
import app.permissions.PermissionHelper;
import app.purchase.PurchaseManager;
import app.view.inflate.LayoutHolder;
import app.viewmodel.UserProfileViewModel;

import dradezo.DradeZoPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import com.zendelix.showcase.offline.OfflineSettings;
import app.util.DimensionUtils;
import app.geo.ElevationCalculator;
import app.location.LocationHelper;
import insets.ViewInsets;

/**
 * Besides the map callbacks it also takes back stack changes, alert dialog button clicks, shared
 * preference changes and knowledge page slider actions, and dispatches each by dialog tag or event
 * type.
 */
public class MapFragment extends BaseFragment implements MapBoxFragment.MapFragmentListener, MapBoxFragment.OoiDataListener,
        FragmentManager.OnBackStackChangedListener, AlertDialogFragment.ButtonClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, KnowledgePageSliderDialogFragment.Callback {

    /**
     * Keys for onSaveInstanceState and onCreate. Each key holds exactly one field, so a key must
     * be written and read under the same constant, or that field falls back to its Bundle default
     * after the fragment is recreated.
     */
    private static final String STATE_FULLSCREEN = "state_fullscreen";
    private static final String STATE_BUTTONS_VISIBLE = "state_buttons_visible";
    private static final String STATE_BOTTOM_BUTTONS_VISIBLE = "state_bottom_buttons_visible";
    private static final String STATE_MAP_LOCKED = "state_map_locked";
    private static final String STATE_MAP_LOCK_BUTTON_ENABLED = "state_map_lock_button_enabled";
    private static final String STATE_MAP_SCALE_VIEW_ENABLED = "state_map_scale_view_enabled";
    private static final String STATE_PADDING_START = "state_padding_start";
    private static final String STATE_PADDING_TOP = "state_padding_top";
    private static final String STATE_PADDING_END = "state_padding_end";
    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";
    private static final String STATE_ADDITIONAL_MAP_SCALE_PADDING = "state_additional_map_scale_padding";
    /**
     * Written only when fullscreenPadding is non-null, so a missing entry is read back as null by
     * getIntArray in onCreate.
     */
    private static final String STATE_FULLSCREEN_PADDING = "state_fullscreen_padding";

    /**
     * Values passed to mapEventListener.onMapEvent. The SCALE group comes from camera callbacks:
     * onCameraMoveStarted sends MAP_SCALE_BEGIN, onVisibleAreaChanged sends MAP_SCALE and
     * onCameraMoveCancelled sends MAP_SCALE_END. The SCROLL group comes from the map move
     * callbacks, and the DOWNLOAD pair comes from onBackStackChanged.
     */
    public enum MapEvent {
        DOWNLOAD_SHOW, // child fragment back stack is not empty
        DOWNLOAD_HIDE, // child fragment back stack is empty
        FULLSCREEN_ENABLED,
        FULLSCREEN_DISABLED,
        CAMERA_IDLE,
        CAMERA_CHANGED,
        MAP_SCROLL_BEGIN,
        MAP_SCROLL,
        MAP_SCROLL_END,
        MAP_SCALE_BEGIN,
        MAP_SCALE,
        MAP_SCALE_END,
        MAP_SCALE_VIEW_VISIBLE,
        MAP_SCALE_VIEW_INVISIBLE,
        OFFLINE_SAVING_AVAILABLE,
        OFFLINE_SAVING_UNAVAILABLE,
        FLIGHT_3D_BUTTON_CLICKED,
        LOCATE_ME_BUTTON_CLICKED;

    }

    /**
     * Called from onMapClicked and onMapLockClicked. In onMapClicked, onFilterShown is chosen when
     * the fragment is in fullscreen and onFilterHidden otherwise.
     */
    public interface LayerFilterListener {
        void onFilterShown();
        void onFilterHidden();
    }

    /**
     * Receives everything this fragment relays from MapBoxFragment, always with this fragment as
     * its first argument. Return values flow back to the map: onMapTapped becomes the result of
     * onMapLongClicked, onSnippetTouched becomes the result of onSnippetClicked, and the two View
     * getters supply the info views.
     */
    public interface MapEventListener {
        void onMapEvent(@NonNull MapFragment mapFragment, @NonNull MapEvent event);

        /**
         * Reached from onOoiListTapped.
         */
        void onMapLongTapped(@NonNull MapFragment mapFragment,
                             @NonNull LatLng geoTapLocation, @NonNull List<OoiSnippet> snippetList);

        /**
         * Reached from onOoiListLongPressed with the same location and snippet list.
         */
        void onMapLongPressed(@NonNull MapFragment mapFragment,
                             @NonNull LatLng geoTapLocation, @NonNull List<OoiSnippet> snippetList);

        /**
         * Reached from onMapLongClicked, whose return value is this method's result. When there is
         * no listener that result is false.
         */
        boolean onMapTapped(@NonNull MapFragment mapFragment,
                            @NonNull LatLng geoTapLocation);

        void onBaseLayerChanged(@NonNull MapFragment mapFragment,
                                @Nullable OfflineMapConfig2 mapConfig);

        void onSnippetAction(@NonNull MapFragment mapFragment,
                             @NonNull OoiSnippet selectedSnippet);

        /**
         * Reached from onSnippetDragStarted. Either position may be null.
         */
        void onSnippetRouteSelected(@NonNull MapFragment mapFragment,
                                    @NonNull OoiSnippet snippet,
                                    @Nullable LatLng startLocation, @Nullable LatLng endLocation);

        /**
         * Reached from onSnippetDragEnded. The end position is always present there.
         */
        void onSnippetRouteCreated(@NonNull MapFragment mapFragment,
                                   @NonNull OoiSnippet snippet,
                                   @Nullable LatLng startLocation, @NonNull LatLng endLocation);

        void onMarkerClicked(@NonNull MapFragment mapFragment, @NonNull String markerId,
                             @NonNull Marker tappedMarker);

        void onMarkerLongClicked(@NonNull MapFragment mapFragment, @NonNull String markerId,
                                 @NonNull Marker tappedMarker);

        void onMapModeChanged(@NonNull MapFragment mapFragment,
                              @NonNull CameraTrackingMode newMode);

        /**
         * Reached from onMarkerSelected.
         */
        void onMarkerInfoTapped(@NonNull MapFragment mapFragment, @NonNull String markerId,
                                @NonNull Marker tappedMarker);

        void onSegmentTapped(@NonNull MapFragment mapFragment, @NonNull Segment segment, @NonNull LatLng tappedLocation);

        void onSegmentLongPressed(@NonNull MapFragment mapFragment, @NonNull Segment segment, @NonNull LatLng tappedLocation);

        void onSnippetTapped(@NonNull MapFragment mapFragment, @NonNull OoiSnippet selectedSnippet);

        /**
         * Reached from onMarkerInfoWindowClicked.
         */
        void onSnippetClicked(@NonNull MapFragment mapFragment, @NonNull OoiSnippet selectedSnippet);

        void onSnippetLongClicked(@NonNull MapFragment mapFragment, @NonNull OoiSnippet selectedSnippet);

        void onLocationUpdated(@NonNull MapFragment mapFragment, @NonNull Location location);

        @Nullable
        View getSnippetViewFor(@NonNull MapFragment mapFragment, @NonNull OoiSnippet selectedSnippet);

        @Nullable
        View getMarkerInfoViewFor(@NonNull MapFragment mapFragment, @NonNull String markerId, @NonNull Marker tappedMarker);

        /**
         * Its result is returned from onSnippetClicked. Without a listener, onSnippetClicked
         * returns true.
         */
        boolean onSnippetTouched(@NonNull MapFragment mapFragment, @NonNull OoiSnippet selectedSnippet, @NonNull LatLng tappedLocation);

    }

    /**
     * Saved in onSaveInstanceState and restored in onCreate. Only toggleFullscreen flips it, and
     * both setBottomButtonsVisible and applyPadding read it.
     */
    public boolean fullscreen;
    public boolean buttonsVisible;
    /**
     * Changed only by setBottomButtonsVisible, and only while not in fullscreen, so it keeps its
     * value from before fullscreen was entered.
     */
    public boolean bottomButtonsVisible;
    /**
     * Set from options.visible in applyMapState. The lock button shows only when this flag and the
     * map lock preference are both true.
     */
    public boolean mapLockButtonEnabled;
    public boolean mapScaleViewEnabled;
    /**
     * While true, onMapTouch returns true, so the button layout consumes touches that reach it.
     * Leaving fullscreen resets it to false.
     */
    public boolean mapLocked;

    // Menu resource of the additional map options button
    @Nullable
    public Integer menuResId;

    /**
     * Last requested padding in pixels. applyPadding stores it even while in fullscreen, so
     * toggleFullscreen can restore it when fullscreen ends.
     */
    public int paddingStart;
    public int paddingTop;
    public int paddingEnd;
    public int paddingBottom;
    /**
     * Extra top padding added to the map's top padding only, never to the button layout. The
     * padding methods take it as their gravity parameter.
     */
    public int additionalMapScalePadding;
    /**
     * Four entries: start, top, end, bottom. An entry of -1 falls back to the normal padding. It
     * applies only in fullscreen, and while it is null applyPadding leaves the map padding
     * untouched in fullscreen.
     */
    public int[] fullscreenPadding;

    /**
     * Shared live data taken from the MapContentViewModel instance in onCreate. onActivityCreated
     * observes it and showLayerFilterItems reads it, so both rely on onCreate having run first.
     */
    public MapContentViewModel.InteractiveElementsLiveData overlayOptions;
    @Nullable
    public User user;

    /**
     * Optional. Every relay checks it for null before calling it.
     */
    @Nullable
    @BaseFragment.Delegate
    public MapEventListener mapEventListener;

    /**
     * onMapClicked checks it for null, but onMapLockClicked calls it directly, so it must be set
     * whenever the lock button can be clicked.
     */
    @BaseFragment.Delegate
    public LayerFilterListener layerFilterListener;

    /**
     * Set in onCreateView. applyMapState, setMapDragEnabled, applyPadding and
     * onLocationButtonClicked use it without a null check, so they need the view to have been
     * created.
     */
    @Nullable
    public MapBoxFragment mapBoxFragment;

    /**
     * Preference helpers built in onCreate from the fragment's context.
     */
    public OfflineSettings offlineSettings;
    public OnboardingPreferences settings;
    public DradeZoPrefs dradeZo;

    /**
     * Registered as a local broadcast receiver in onStart. The options button click handlers also
     * call onItemSelected on it directly.
     */
    public SpeedDialFragment.SpeedDialItemReceiver menuClickListener;
    /**
     * Both listeners are registered in onStart for the visibility broadcasts of
     * CompassDialogFragment and SaveOfflineFragment respectively.
     */
    public DialogVisibilityListener cameraListener;
    public DialogVisibilityListener offlineListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // User changes rebuild the additional options, because the visibility of several menu
        // items depends on the user's membership.
        UserProfileViewModel.userFor(this).observe(getLifecycleOwner(), this::onUserUpdated);

        // findInstance may return null, in which case offline map changes are simply not observed.
        // The cast gives the method reference the observer type that observe expects.
        CompositeLiveData offlineMapsLiveData = OfflineMapsLiveData.findInstance(requireContext());
        if (offlineMapsLiveData != null) {
            offlineMapsLiveData.observe(getLifecycleOwner(), (Observer<MapSelection>) this::onOverlayChanged);
        }

        // Each new overlay filter rebuilds the layer filter button and its mini buttons.
        overlayOptions.observe(getLifecycleOwner(), this::updateLayerFilterOptions);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, every field saved in onSaveInstanceState is read back.
        // fullscreenPadding becomes null if it was not saved.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean(STATE_FULLSCREEN);
            buttonsVisible = savedInstanceState.getBoolean(STATE_BUTTONS_VISIBLE);
            bottomButtonsVisible = savedInstanceState.getBoolean(STATE_BOTTOM_BUTTONS_VISIBLE);
            mapLocked = savedInstanceState.getBoolean(STATE_MAP_LOCKED);
            mapLockButtonEnabled = savedInstanceState.getBoolean(STATE_MAP_LOCK_BUTTON_ENABLED);
            mapScaleViewEnabled = savedInstanceState.getBoolean(STATE_MAP_SCALE_VIEW_ENABLED);
            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            additionalMapScalePadding = savedInstanceState.getInt(STATE_ADDITIONAL_MAP_SCALE_PADDING);
            fullscreenPadding = savedInstanceState.getIntArray(STATE_FULLSCREEN_PADDING);
        } else {
            // Defaults for a first start: buttons visible, not fullscreen, map unlocked, scale
            // view on. The lock button stays hidden until applyMapState enables it.
            fullscreen = false;
            buttonsVisible = true;
            bottomButtonsVisible = true;
            mapLocked = false;
            mapLockButtonEnabled = false;
            mapScaleViewEnabled = true;

            paddingStart = 0;
            paddingTop = 0;
            paddingEnd = 0;
            paddingBottom = 0;
            additionalMapScalePadding = 0;
            fullscreenPadding = null;
        }

        offlineSettings = new OfflineSettings(requireContext());
        settings = new OnboardingPreferences(requireContext());
        dradeZo = new DradeZoPrefs(requireContext());

        // Dispatches a selected menu item id. An id matching none of the branches is ignored.
        // Selections reach this both by broadcast and by direct calls from the options button
        // handlers.
        menuClickListener = new SpeedDialFragment.SpeedDialItemReceiver() {
            @Override
            public void onItemSelected(int selectedItem) {
                if (selectedItem == R.id.map_offline_mode) {
                    getNavigationHost().addFragment(OfflineModeFragment.newInstance(), null);
                } else if (selectedItem == R.id.map_3d_flight) {
                    if (mapEventListener != null) {
                        mapEventListener.onMapEvent(MapFragment.this, MapEvent.FLIGHT_3D_BUTTON_CLICKED);
                    }
                } else if (selectedItem == R.id.map_my_map) {
                    getNavigationHost().addFragment(MyMapFragment.create(requireContext()), null);
                } else if (selectedItem == R.id.map_skyline) {
                    // Runs the compatibility and permission chain before Skyline can start.
                    checkSkylineSupport();
                } else if (selectedItem == R.id.map_pelvanix) {
                    PelvaNixHelper.checkAndShowSendDialog(MapFragment.this, null);
                } else if (selectedItem == R.id.map_dradezo) {
                    // The first time, the onboarding page is shown with the tag
                    // "dialog_dradezo_onboarding". onOpenRequested and onCloseRequested then set
                    // the shown flag, so from then on the feature fragment opens directly.
                    if (dradeZo.getKnowledgePagesShown()) {
                        getNavigationHost().addFragment(DradeZoFragment.newInstance(), null);
                    } else {
                        OoiNavigation.showKnowledgePageWithTag(MapFragment.this,
                                new KnowledgePageFragment.Config(OoiNavigation.HelpPage.DRADEZO,
                                        KnowledgePageFragment.ButtonAction.OPEN_FEATURE),
                                "dialog_dradezo_onboarding");
                    }
                }
            }
        };

        // Enters fullscreen while the compass dialog lies over the map and leaves it when the dialog
        // is gone. The checks keep each call from toggling twice.
        cameraListener = new DialogVisibilityListener() {
            @Override
            public void onShow() {
                // onShow toggles only when fullscreen is true, so a fragment in fullscreen leaves
                // it and one already out of fullscreen is not changed.
                if (isFullscreen()) {
                    toggleFullscreen();
                }
            }

            @Override
            public void onHide() {
                // onHide toggles only when fullscreen is false, so the fragment ends up in
                // fullscreen after the dialog hides.
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
            }
        };

        // Same as cameraListener, and the map is also in its save-offline mode while the save
        // offline dialog is shown.
        offlineListener = new DialogVisibilityListener() {
            @Override
            public void onShow() {
                // Turns the map's follow mode off through the map interaction. This is deferred
                // until the map is ready.
                setMapInteractionEnabled(false);
                if (isFullscreen()) {
                    toggleFullscreen();
                }
            }

            @Override
            public void onHide() {
                // Turns follow mode back on before the fullscreen check, mirroring the order used
                // in onShow.
                setMapInteractionEnabled(true);
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
            }
        };

        // Must be set here, before onActivityCreated observes it.
        overlayOptions = MapContentViewModel.Companion.getInstance(requireActivity().getApplication()).getInteractiveLiveData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_map, inflater, container);

        // 56dp in pixels. In fullscreen the button layout gets this value as negative top and
        // bottom padding, which pushes the buttons past the edges. At density 2 this is 112px, so
        // the padding is -112.
        final int fabSize = DimensionUtils.dpToPixels(requireContext(), 56f);
        buttonLayout = (ViewGroup) holder.findView(R.id.button_layout);

        compass = (FabCompass) holder.findView(R.id.button_compass);
        compass.setOnClickListener(this::onCompassClicked);

        // A mini compass gets half its top margin, rounded. For example, 16 becomes 8, and 15
        // becomes 7.5, which rounds to 8.
        if (compass.getSize() == FloatingActionButton.SIZE_MINI) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) compass.getLayoutParams();
            params.topMargin = Math.round(params.topMargin / 2f);
            compass.setLayoutParams(params);
        }

        // The listener returns mapLocked, so touches on the button layout are consumed while the
        // map is locked.
        buttonLayout.setOnTouchListener(this::onMapTouch);

        mapLockButton = (ImageButton) holder.findView(R.id.button_map_lock);
        // Sets the lock button's initial visibility and icon from the preference and the lock
        // state, with no animation.
        updateMapLockButton(false);

        mapLockButton.setOnClickListener(this::onMapLockClicked);

        // Hidden here. updateAdditionalOptions makes it visible once a menu with visible items
        // exists.
        additionalOptionsButton = (SpeedDialFabButton) holder.findView(R.id.button_additional_map_options);
        additionalOptionsButton.setFabBackgroundColorRes(R.color.customer_colors__group_a);
        additionalOptionsButton.setFabImageResource(R.drawable.ic_overflow_group_a_24dp);
        additionalOptionsButton.setVisibility(View.GONE);

        layerFilterButton = (SpeedDialFabButton) holder.findView(R.id.button_map_layer_filter_options);
        layerFilterButton.setFabBackgroundColorRes(R.color.oa_white);
        layerFilterButton.setFabImageResource(R.drawable.ic_snowflake);
        layerFilterButton.setFabForceDarkAllowed(true);
        layerFilterButton.setHorizontalLayout();

        layerFilterButton.setOnClickListener(this::onLayerFilterClicked);

        layerSelectionButton = (ImageButton) holder.findView(R.id.button_map_layer_selection);
        layerSelectionButton.setOnClickListener(this::onLayerSelectionClicked);

        locationButton = (ImageButton) holder.findView(R.id.button_location);
        ButtonHelper.bind(locationButton, this::onLocationButtonClicked);

        // After recreation the child fragment still exists under this tag, so it is reused instead
        // of added a second time. The tag must match the one used in the add call below.
        mapBoxFragment = (MapBoxFragment) getChildFragmentManager().findFragmentByTag("map_box_fragment");

        // Adds the child only when this fragment is usable, so a fragment that is being removed
        // does not commit a transaction.
        if (mapBoxFragment == null && FragmentUtilsKt.isFragmentUsable(this)) {
            mapBoxFragment = MapBoxFragment.newInstance(true);

            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, mapBoxFragment, "map_box_fragment")
                    .commit();
        }

        // Restores the fullscreen layout after recreation using the negative 56dp padding;
        // otherwise the stored padding is used.
        if (fullscreen) {
            buttonLayout.setPadding(paddingStart, -fabSize, paddingEnd, -fabSize);
        } else {
            buttonLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        // Both calls reapply the restored state without animation. setBottomButtonsVisible changes
        // nothing when the value equals the current field, which is always true here, so the
        // bottom alphas are set explicitly on the next lines.
        setButtonsVisible(buttonsVisible, false);
        setBottomButtonsVisible(bottomButtonsVisible, false);
        float bottomAlpha = bottomButtonsVisible ? 1f : 0f;
        locationButton.setAlpha(bottomAlpha);
        layerSelectionButton.setAlpha(bottomAlpha);
        additionalOptionsButton.setAlpha(bottomAlpha);
        layerFilterButton.setAlpha(bottomAlpha);

        return holder.getRoot();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateAdditionalOptions();
        updateMapLockButton(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each registration here is matched by an unregistration in onStop, so the receivers and
        // listeners are only active while the fragment is started.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(menuClickListener, SpeedDialFragment.SpeedDialItemReceiver.createFilter());

        // The filters are built per dialog class, so each listener only hears the show and hide
        // broadcasts of its own dialog.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(cameraListener, DialogVisibilityListener.forClass(CompassDialogFragment.class));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(offlineListener, DialogVisibilityListener.forClass(SaveOfflineFragment.class));

        OfflineSettings.registerListener(requireContext(), this);
        DradeZoPrefs.register(requireContext(), this);
        MapContentViewModel.registerPreferenceListener(requireContext(), this);
        PelvaNixPreferences.registerListener(requireContext(), this);

        // Listens to the default preferences, which hold the map lock key read by
        // updateMapLockButton.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        // Undoes every onStart registration before super.onStop, so no broadcast or preference
        // callback reaches the fragment after it stops.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(menuClickListener);

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(cameraListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(offlineListener);

        OfflineSettings.unregisterListener(requireContext(), this);
        DradeZoPrefs.unregister(requireContext(), this);
        MapContentViewModel.unregisterPreferenceListener(requireContext(), this);
        PelvaNixPreferences.unregisterListener(requireContext(), this);

        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Resumes Skyline after a permission result. If the result was for the camera, the
        // location request follows; if it was for location, the camera request follows. As in
        // checkSkylineSupport, a true result from a request helper lets the chain go on, and the
        // second call runs only when the first returns true.
        if ((PermissionHelper.handleCameraResult(requireContext(), requestCode, permissions, grantResults, R.string.skyline_no_camera_permission_description)
                && PermissionHelper.requestLocationPermissionDefault(this))
                || (PermissionHelper.onRequestPermissionsResult(requireContext(), requestCode, permissions, grantResults)
                && PermissionHelper.requestCameraPermission(this))) {
            startSkylineWithLocation();
        }
    }

    @Override
    public void onButtonClick(@NonNull AlertDialogFragment alertDialogFragment, int buttonId) {
        // Positive enables offline mode. The "do not show again" checkbox suppresses the hint
        // whichever button was pressed. Dialogs with other tags are ignored here.
        if ("dialog_offline_mode_activate".equals(alertDialogFragment.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                offlineSettings.setOfflineModeEnabled(true);
            }
            if (alertDialogFragment.isCheckboxChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_activation_hint_dialog");
            }
        }

        // Uses the same pattern for the deactivation hint. The suppression ids match the ones
        // onRegionStateChanged checks before showing these dialogs.
        if ("dialog_offline_mode_deactivate".equals(alertDialogFragment.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                offlineSettings.setOfflineModeEnabled(false);
            }
            if (alertDialogFragment.isCheckboxChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_deactivation_hint_dialog");
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(STATE_FULLSCREEN, fullscreen);
        outState.putBoolean(STATE_BUTTONS_VISIBLE, buttonsVisible);
        outState.putBoolean(STATE_BOTTOM_BUTTONS_VISIBLE, bottomButtonsVisible);
        outState.putBoolean(STATE_MAP_LOCKED, mapLocked);
        outState.putBoolean(STATE_MAP_LOCK_BUTTON_ENABLED, mapLockButtonEnabled);
        outState.putBoolean(STATE_MAP_SCALE_VIEW_ENABLED, mapScaleViewEnabled);
        outState.putInt(STATE_PADDING_START, paddingStart);
        outState.putInt(STATE_PADDING_TOP, paddingTop);
        outState.putInt(STATE_PADDING_END, paddingEnd);
        outState.putInt(STATE_PADDING_BOTTOM, paddingBottom);
        outState.putInt(STATE_ADDITIONAL_MAP_SCALE_PADDING, additionalMapScalePadding);
        // Skipped when null, so onCreate reads null back for this key.
        if (fullscreenPadding != null) {
            outState.putIntArray(STATE_FULLSCREEN_PADDING, fullscreenPadding);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackStackChanged() {
        // An empty child back stack means DOWNLOAD_HIDE, and any entry means DOWNLOAD_SHOW. Only
        // these two values are possible here.
        MapEvent event = getChildFragmentManager().getBackStackEntryCount() == 0
                ? MapEvent.DOWNLOAD_HIDE : MapEvent.DOWNLOAD_SHOW;

        switch (event) {
            case DOWNLOAD_SHOW:
                // SHOW enters fullscreen and HIDE leaves it. Each branch toggles only when the
                // state differs, so repeated changes do not flip it twice.
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            case DOWNLOAD_HIDE:
                if (isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            default:
                break;
        }

        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, event);
        }
    }

    @Override
    public void onCameraUpdated(@NonNull MapBoxFragment mapBoxFragment,
            @NonNull CameraPosition cameraPosition, @NonNull LatLngBounds visibleRegion) {
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, MapEvent.CAMERA_CHANGED);
        }

        // The compass turns opposite to the camera bearing. For example, a bearing of 30.6 rounds
        // to -31.
        int bearing = (int) Math.round(-cameraPosition.bearing);
        compass.setMapRotation(bearing);
    }

    @Override
    public void onCameraIdle(@NonNull MapBoxFragment mapBoxFragment) {
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, MapEvent.CAMERA_IDLE);
        }
    }

    @Override
    public void onVisibleAreaChanged(@NonNull MapBoxFragment mapBoxFragment) {
        if (mapEventListener != null) {
            // The visible area change is reported as MAP_SCALE.
            mapEventListener.onMapEvent(this, MapEvent.MAP_SCALE);
        }
    }

    @Override
    public void onCameraMoveStarted(@NonNull MapBoxFragment mapBoxFragment) {
        if (mapEventListener != null) {
            // The start of a camera move is reported as MAP_SCALE_BEGIN, and a cancelled move as
            // MAP_SCALE_END.
            mapEventListener.onMapEvent(this, MapEvent.MAP_SCALE_BEGIN);
        }
    }

    @Override
    public void onCameraMoveCancelled(@NonNull MapBoxFragment mapBoxFragment) {
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, MapEvent.MAP_SCALE_END);
        }
    }

    @Override
    public void onMapMoveStarted(@NonNull MapBoxFragment mapBoxFragment) {
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, MapEvent.MAP_SCROLL_BEGIN);
        }
    }

    @Override
    public void onMapMoved(@NonNull MapBoxFragment mapBoxFragment) {
        // Any map scroll closes the layer filter mini buttons before the event goes out.
        hideLayerFilter();

        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, MapEvent.MAP_SCROLL);
        }
    }

    @Override
    public void onMapMoveEnded(@NonNull MapBoxFragment mapBoxFragment) {
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, MapEvent.MAP_SCROLL_END);
        }
    }

    @Override
    public void onRegionStateChanged(@NonNull MapBoxFragment mapBoxFragment, boolean inDownloadRegion) {
        // Nothing happens unless the map fragment exists and is visible to the user, so no hint
        // appears while the map is hidden.
        if (this.mapBoxFragment == null || !this.mapBoxFragment.isUserVisible()) {
            return;
        }

        OfflineSettings offlineSettings = new OfflineSettings(requireContext());
        DialogSettings dialogSettings = new DialogSettings(requireContext());

        // Nothing is shown while the save-offline service runs. In this branch, offline mode is on
        // but the map left the downloaded region: the deactivation dialog appears, or a toast if
        // that dialog was suppressed.
        if (!SaveOfflineService.isRunning() && offlineSettings.isOfflineModeEnabled() && !inDownloadRegion) {
            if (dialogSettings.isDialogEnabled("offline_mode_deactivation_hint_dialog")) {
                showDialog(AlertDialogFragment.builder()
                        .message(getString(R.string.alert_offlinemode_textandroid))
                        .positiveButton(getString(R.string.offline_mode_deactivate))
                        .neutralButton(getString(R.string.alert_okay_got_it))
                        .title(getString(R.string.alert_offline_mode_activated))
                        .cancelable(true)
                        .cancelableOnTouchOutside(false)
                        .setCheckBox(true).setCheckBoxText(getString(R.string.notShowAnymore))
                        .build(), "dialog_offline_mode_deactivate");
            } else {
                Toast toast = Toast.makeText(requireContext(), R.string.alert_offlinemode_notification, Toast.LENGTH_LONG);
                // The toast is placed at the top, 125dp down. At density 2 that is 250px.
                toast.setGravity(Gravity.TOP, 0, DimensionUtils.dpToPixels(requireContext(), 125f));
                toast.show();
            }
        } else if (!SaveOfflineService.isRunning() && !offlineSettings.isOfflineModeEnabled() && inDownloadRegion) {
            if (dialogSettings.isDialogEnabled("offline_mode_activation_hint_dialog")) {
                showDialog(AlertDialogFragment.builder()
                        .message(getString(R.string.alert_map_downloaded_text))
                        .positiveButton(getString(R.string.activate))
                        .neutralButton(getString(R.string.alert_okay_got_it))
                        .title(getString(R.string.offline_mode_offline_maps_available))
                        .cancelable(true)
                        .cancelableOnTouchOutside(false)
                        .setCheckBox(true).setCheckBoxText(getString(R.string.notShowAnymore))
                        .build(), "dialog_offline_mode_activate");
            }
        }
    }

    @Override
    public void onDownloadRegionChanged(@NonNull MapBoxFragment mapBoxFragment, boolean hasDownloadRegion) {
        if (mapEventListener != null) {
            // Whether a download region exists decides between OFFLINE_SAVING_AVAILABLE and
            // OFFLINE_SAVING_UNAVAILABLE.
            mapEventListener.onMapEvent(this, hasDownloadRegion
                    ? MapEvent.OFFLINE_SAVING_AVAILABLE : MapEvent.OFFLINE_SAVING_UNAVAILABLE);
        }
    }

    @Override
    public void onOoiListLongPressed(@NonNull MapBoxFragment mapBoxFragment,
            @NonNull LatLng tappedLocation,
            @NonNull List<OoiSnippet> snippetList) {
        if (mapEventListener != null) {
            mapEventListener.onMapLongPressed(this, tappedLocation, snippetList);
        }
    }

    @Override
    public boolean onMapClicked(@NonNull MapBoxFragment mapBoxFragment,
            @NonNull LatLng tappedLocation) {
        // An open layer filter takes the tap: it closes and the tap counts as handled. Otherwise
        // the filter listener is told, by fullscreen state, and the tap is also handled. Only with
        // no filter listener does false go back to the map.
        if (hasVisibleFabItems()) {
            hideLayerFilter();
            return true;
        } else {
            if (layerFilterListener != null) {
                if (isFullscreen()) {
                    layerFilterListener.onFilterShown();
                } else {
                    layerFilterListener.onFilterHidden();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean onMapLongClicked(@NonNull MapBoxFragment mapBoxFragment, @NonNull LatLng tappedLocation) {
        // Returns false when there is no listener, so the long click is left to the map.
        return mapEventListener != null && mapEventListener.onMapTapped(this, tappedLocation);
    }

    @Override
    public void onOoiListTapped(@NonNull MapBoxFragment mapBoxFragment,
            @NonNull LatLng tappedLocation,
            @NonNull List<OoiSnippet> snippetList) {
        if (mapEventListener != null) {
            mapEventListener.onMapLongTapped(this, tappedLocation, snippetList);
        }
    }

    @Override
    public void onOoiDataLoaded(@NonNull MapBoxFragment mapBoxFragment, @Nullable SearchResult searchResult) {
        // Math.round on the float bearing gives an int that is then negated. For example, 12.4
        // becomes -12. Without a search result the compass is reset to 0.
        int bearing = searchResult != null ? -Math.round(searchResult.getBearing()) : 0;
        compass.setCompassRotation(bearing);
    }

    @Override
    public void onMarkerClicked(@NonNull MapBoxFragment mapBoxFragment, @NonNull String ooiId,
                                @NonNull Marker selectedMarker) {
        if (mapEventListener != null) {
            mapEventListener.onMarkerClicked(this, ooiId, selectedMarker);
        }
    }

    @Override
    public void onMarkerLongPressed(@NonNull MapBoxFragment mapBoxFragment, @NonNull String ooiId,
                                    @NonNull Marker selectedMarker) {
        if (mapEventListener != null) {
            mapEventListener.onMarkerLongClicked(this, ooiId, selectedMarker);
        }
    }

    @Override
    public void onTrackingModeChanged(@NonNull MapBoxFragment mapBoxFragment, @NonNull CameraTrackingMode mode) {
        // The location button icon and tint follow the new mode before the listener is told about
        // it.
        updateLocationButtonStyle(mode);

        if (mapEventListener != null) {
            mapEventListener.onMapModeChanged(this, mode);
        }
    }

    @Override
    public void onOverlayVisibilityChanged(@NonNull MapBoxFragment mapBoxFragment, boolean overlayVisible) {
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, overlayVisible
                    ? MapEvent.MAP_SCALE_VIEW_VISIBLE : MapEvent.MAP_SCALE_VIEW_INVISIBLE);
        }
    }

    @Override
    public void onMapConfigChanged(@NonNull MapBoxFragment mapBoxFragment, @Nullable OfflineMapConfig2 mapConfig) {
        // Only in dark mode: the four buttons get a gray tint when the map config uses its own
        // dark mode, and white otherwise. The null checks cover buttons whose views do not exist
        // yet.
        if (ViewHelpers.isDarkMode(requireContext())) {
            boolean overlay = mapConfig.isDarkModeEnabled(requireContext());
            for (View button : Arrays.asList(locationButton, layerSelectionButton, layerFilterButton, compass)) {
                if (button != null) {
                    ColorStateList colorStateList = ContextCompat.getColorStateList(requireContext(),
                            overlay ? R.color.oa_gray_3f : R.color.oa_white);
                    button.setBackgroundTintList(colorStateList);
                }
            }
        }

        if (mapEventListener != null) {
            mapEventListener.onBaseLayerChanged(this, mapConfig);
        }
    }

    @Override
    public void onLocationUpdated(@NonNull MapBoxFragment mapBoxFragment, @NonNull Location location) {
        if (mapEventListener != null) {
            mapEventListener.onLocationUpdated(this, location);
        }
    }

    @Override
    public boolean onSnippetClicked(@NonNull MapBoxFragment mapBoxFragment, @NonNull OoiSnippet ooiSnippet, @NonNull LatLng latLng) {
        // Without a listener the method returns true. Otherwise the listener's onSnippetTouched
        // decides the result.
        return mapEventListener == null || mapEventListener.onSnippetTouched(this, ooiSnippet, latLng);
    }

    @Override
    public void onSegmentTapped(@NonNull MapBoxFragment mapBoxFragment, @NonNull Segment segment, @NonNull LatLng latLng) {
        if (mapEventListener != null) {
            mapEventListener.onSegmentTapped(this, segment, latLng);
        }
    }

    @Override
    public void onSegmentLongPressed(@NonNull MapBoxFragment mapBoxFragment, @NonNull Segment segment, @NonNull LatLng latLng) {
        if (mapEventListener != null) {
            mapEventListener.onSegmentLongPressed(this, segment, latLng);
        }
    }

    @Override
    public void onSnippetTapped(@NonNull MapBoxFragment mapBoxFragment, @NonNull OoiSnippet ooiSnippet) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetTapped(this, ooiSnippet);
        }
    }

    @Override
    public void onMarkerInfoWindowClicked(@NonNull MapBoxFragment mapBoxFragment, @NonNull OoiSnippet ooiSnippet) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetClicked(this, ooiSnippet);
        }
    }

    @Override
    public void onSnippetSelected(@NonNull MapBoxFragment mapBoxFragment, @NonNull OoiSnippet snippetInfo) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetAction(this, snippetInfo);
        }
    }

    @Override
    public void onSnippetLongPressed(@NonNull MapBoxFragment mapBoxFragment, @NonNull OoiSnippet ooiSnippet) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetLongClicked(this, ooiSnippet);
        }
    }

    @Override
    public void onSnippetDragStarted(@NonNull MapBoxFragment mapBoxFragment,
            @NonNull OoiSnippet snippet, @Nullable LatLng oldPosition, @Nullable LatLng newPosition) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetRouteSelected(this, snippet, oldPosition, newPosition);
        }
    }

    @Override
    public void onSnippetDragEnded(@NonNull MapBoxFragment mapBoxFragment,
            @NonNull OoiSnippet snippet, @Nullable LatLng oldPosition, @NonNull LatLng newPosition) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetRouteCreated(this, snippet, oldPosition, newPosition);
        }
    }

    @Override
    public View createMarkerInfoView(@NonNull MapBoxFragment mapBoxFragment, @NonNull String markerId, @NonNull Marker tappedMarker) {
        // Returns null when there is no listener. The same holds for createSnippetInfoView below.
        return mapEventListener != null
                ? mapEventListener.getMarkerInfoViewFor(this, markerId, tappedMarker) : null;
    }

    @Override
    public View createSnippetInfoView(@NonNull MapBoxFragment mapBoxFragment, @NonNull OoiSnippet snippetInfo) {
        return mapEventListener != null
                ? mapEventListener.getSnippetViewFor(this, snippetInfo) : null;
    }

    @Override
    public void onMarkerSelected(@NonNull MapBoxFragment mapBoxFragment, @NonNull String markerId, @NonNull Marker tappedMarker) {
        if (mapEventListener != null) {
            mapEventListener.onMarkerInfoTapped(this, markerId, tappedMarker);
        }
    }

    @Override
    public void onOpenRequested(@NonNull KnowledgePageSliderDialogFragment dialogFragment) {
        // Actions are chosen by dialog tag. For Skyline, the onboarding is marked as shown before
        // the activity starts. The intent flag is true only when an activity is attached, the
        // firebase resource is on and analytics are enabled.
        if ("dialog_skyline_onboarding".equals(dialogFragment.getTag())) {
            settings.setOnboardingShown(true);

            startActivity(AppNavigation.createSkylineIntent(requireContext(),
                    getActivity() != null && getResources().getBoolean(R.bool.firebase__enabled)
                        && AnalyticsFacade.isAnalyticsEnabled(getActivity().getApplication())));
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(dialogFragment.getTag())) {
            PelvaNixHelper.showKnowledgePagesFor(this, null, true);
        } else if ("dialog_bubbybeacon_watching_knowledgepages".equals(dialogFragment.getTag())) {
            PelvaNixHelper.showKnowledgePages(this, true);
        } else if ("dialog_dradezo_onboarding".equals(dialogFragment.getTag())) {
            // Mark DradeZo pages as shown, so the next menu selection opens the feature directly.
            dradeZo.setKnowledgePagesShown(true);

            getNavigationHost().addFragment(DradeZoFragment.newInstance(), null);
        }
    }

    @Override
    public void onCloseRequested(@NonNull KnowledgePageSliderDialogFragment dialogFragment) {
        if ("dialog_skyline_onboarding".equals(dialogFragment.getTag())) {
            // Closing also counts as seen for Skyline and DradeZo, so neither onboarding comes
            // back. Either PelvaNix tag suppresses "pelvanix_knowledgepages".
            settings.setOnboardingShown(true);
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(dialogFragment.getTag())
                || "dialog_bubbybeacon_watching_knowledgepages".equals(dialogFragment.getTag())) {
            new DialogSettings(requireContext()).suppressDialog("pelvanix_knowledgepages");
        } else if ("dialog_dradezo_onboarding".equals(dialogFragment.getTag())) {
            dradeZo.setKnowledgePagesShown(true);
        }
    }

    /**
     * Starts Skyline once the permissions are granted, or explains why the device is not supported.
     */
    public final void checkSkylineSupport() {
        // When the device check passes, the location request runs first and the camera request
        // only runs if that returns true. A pending request resumes later in
        // onRequestPermissionsResult.
        if (VECompatibilityCheck.isVirtualEyeSupported(requireContext())) {
            if (PermissionHelper.requestLocationPermissionDefault(this)
                    && PermissionHelper.requestCameraPermission(this)) {
                startSkylineWithLocation();
            }
        } else {
            // Unsupported devices get a dialog whose message lists what is missing, built from the
            // given description.
            showDialog(AlertDialogFragment.builder()
                            .title(getString(R.string.skyline_onboarding_notcompatible_message))
                            .message(VECompatibilityCheck.getMissingSensorsMessage(requireContext(),
                                    getString(R.string.skyline_onboarding_notcompatible_description)))
                            .positiveButton(getString(R.string.close))
                            .setAutoDismissOnSingleChoice(true)
                            .build(),
                    "dialog_skyline_not_compatible");
        }
    }

    /**
     * Checks that the last known location lies inside the project region before going on with Skyline.
     */
    public final void startSkylineWithLocation() {
        // Returns silently when location is unavailable. A null last location shows a toast, a
        // location outside the region shows a dialog, and only a location inside it goes on to the
        // access check in requestSkylinePermissions.
        if (!LocationHelper.isLocationAvailable(requireContext())) {
            return;
        }

        Location currentLocation = LocationHelper.getLastLocation(requireContext());
        if (currentLocation != null) {
            boolean isInRegion = !ElevationCalculator.isOutsideRegion(requireContext(),
                    LocationExtensionsKt.toApiLocation(currentLocation));
            if (isInRegion) {
                requestSkylinePermissions();
            } else {
                showDialog(AlertDialogFragment.builder()
                                .message(getString(R.string.alert_not_in_project_region))
                                .positiveButton(getString(R.string.close))
                                .build(),
                        "dialog_skyline_outside_bounds");
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.error_geolocationFailed), Toast.LENGTH_SHORT).show();
        }
    }

    public void resetMapView() {
        if (mapBoxFragment != null) {
            // Asks the map to work out its region state again. Does nothing before the map
            // fragment exists.
            mapBoxFragment.refreshRegionState();
        }
    }

    public void applyMapState(@NonNull SpeedDialOptions options, @NonNull MapInsets extraPadding) {
        // Returns when detached. Past this check mapBoxFragment and compass are used without null
        // checks, so the view must exist.
        if (getContext() == null) {
            return;
        }

        // The scale starts 1dp to the right of the compass's right edge.
        mapBoxFragment.updateScale(compass.getRight() + DimensionUtils.dpToPx(getContext(), 1f));

        setMapDragEnabled(options.initiallyOpen);

        // Each nullable option is applied only when set, so null leaves the current state as it
        // is.
        if (options.interactive != null) {
            setBottomButtonsVisible(options.interactive, true);
        }
        if (options.compassVisibility != null) {
            compass.setVisibility(options.compassVisibility);
        }
        if (options.visible != null) {
            mapLockButtonEnabled = options.visible;
            updateMapLockButton(false);
        }
        if (options.overlay != null) {
            // Stored as well as applied, so toggleFullscreen can reapply it when fullscreen is
            // entered.
            mapScaleViewEnabled = options.overlay;
            setMapScaleViewEnabled(mapScaleViewEnabled);
        }

        int[] opaqueInsets = options.insets;

        // Modifies the options' insets array in place. A bottom of -1, which would mean "keep",
        // becomes the offset alone, so with offset 48 it turns into 48, while a bottom of 20 turns
        // into 68.
        if (extraPadding.enabled) {
            opaqueInsets[3] = opaqueInsets[3] == -1 ? extraPadding.offset : opaqueInsets[3] + extraPadding.offset;
        }

        // Replaced on every call, so a null here turns off custom fullscreen padding.
        fullscreenPadding = options.offsets;

        // The options' gravity value is passed on as the extra top padding for the map scale.
        applyPadding(opaqueInsets[0], opaqueInsets[1], opaqueInsets[2], opaqueInsets[3],
                options.gravity);

        // Objects.equals accepts nulls on both sides. The menu is rebuilt only when the resource
        // actually changes.
        if (!Objects.equals(options.menuResId, menuResId)) {
            menuResId = options.menuResId;
            updateAdditionalOptions();
        }
    }

    /**
     * Indicate if the map fragment is in fullscreen mode.
     *
     * @return True if the view is in fullscreen mode
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isMapLocked() {
        return mapLocked;
    }

    /**
     * Toggle "full screen" mode of the map.
     */
    public void toggleFullscreen() {
        // Without an activity the state stays unchanged, so a check of isFullscreen before and
        // after the call gives the same answer.
        if (getActivity() == null) {
            return;
        }

        fullscreen = !fullscreen;
        if (fullscreen) {
            setButtonsVisible(false, true);
            updateMapLockButton(true);
            // Fullscreen pulls the map 90dp past the top and bottom. At density 3 that is -270px.
            // storeValues is false, so the stored padding survives and can be restored when
            // fullscreen ends.
            int negOffset = -DimensionUtils.dpToPixels(requireContext(), 90f);
            applyPaddingToMap(0, negOffset, 0, negOffset, additionalMapScalePadding, false);
            // Reapplies the saved scale view setting to the map.
            setMapScaleViewEnabled(mapScaleViewEnabled);
        } else {
            setButtonsVisible(true, true);
            // Leaving fullscreen always unlocks the map, and then the stored padding is applied
            // again.
            if (mapLocked) {
                mapLocked = false;
            }
            updateMapLockButton(true);
            applyPaddingToMap(paddingStart, paddingTop, paddingEnd, paddingBottom,
                    additionalMapScalePadding, false);
        }

        // Tell listener about the new state
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this,
                    fullscreen ? MapEvent.FULLSCREEN_ENABLED : MapEvent.FULLSCREEN_DISABLED);
        }
    }

    /**
     * Hide/show the standard UI widgets (not the overlay views).
     *
     * @param visible True: show view
     */
    public final void setButtonsVisible(boolean visible, boolean animate) {
        buttonsVisible = visible;
        if (animate) {
            // Fades the whole button layout. Bottom buttons become clickable only when
            // bottomButtonsVisible is also true, so hidden bottom buttons stay inert.
            buttonLayout.animate().alpha(visible ? 1f : 0f).start();
        } else {
            buttonLayout.setAlpha(visible ? 1f : 0f);
        }
        compass.setClickable(visible);
        layerSelectionButton.setClickable(visible && bottomButtonsVisible);
        additionalOptionsButton.setClickable(visible && bottomButtonsVisible);
        layerFilterButton.setClickable(visible && bottomButtonsVisible);
        locationButton.setClickable(visible && bottomButtonsVisible);
    }

    /**
     * Hide the bottom standard UI widgets (if fullscreen is *not* enabled).
     *
     * @param visible True: show view
     */
    public void setBottomButtonsVisible(boolean visible, boolean animate) {
        // Ignored in fullscreen, so the field keeps its value from before fullscreen.
        if (fullscreen)
            return;

        // Does nothing when the value is unchanged, so running animations are not restarted.
        if (bottomButtonsVisible != visible) {
            bottomButtonsVisible = visible;

            /*
             * Fade all bottom buttons in or out.
             */

            float newAlpha = visible ? 1f : 0f;

            if (animate) {
                locationButton.animate().alpha(newAlpha).start();
                layerSelectionButton.animate().alpha(newAlpha).start();
                additionalOptionsButton.animate().alpha(newAlpha).start();
                layerFilterButton.animate().alpha(newAlpha).start();
            } else {
                locationButton.setAlpha(newAlpha);
                layerSelectionButton.setAlpha(newAlpha);
                additionalOptionsButton.setAlpha(newAlpha);
                layerFilterButton.setAlpha(newAlpha);
            }

            // Clickability here follows only the new value. setButtonsVisible also takes
            // buttonsVisible into account.
            locationButton.setClickable(visible);
            layerSelectionButton.setClickable(visible);
            additionalOptionsButton.setClickable(visible);
            layerFilterButton.setClickable(visible);
        }
    }

    /**
     * Update the button icon according to the tracking mode.
     *
     * @param mode CameraTrackingMode
     */
    public final void updateLocationButtonStyle(@NonNull CameraTrackingMode mode) {
        // Does nothing before the view exists. The tint is applied only for an enabled mode while
        // attached, otherwise it is cleared.
        if (locationButton != null) {
            locationButton.setImageResource(mode.getIconRes());
            if (mode.isEnabled() && getContext() != null) {
                locationButton.setColorFilter(ContextCompat.getColor(getContext(), mode.getColorRes()));
            } else {
                locationButton.clearColorFilter();
            }
        }
    }

    /**
     * Update the padding around the map fragment.
     *
     * @param start   New start padding in pixels (-1: use existing padding)
     * @param top     New top padding in pixels (-1: use existing padding)
     * @param end     New end padding in pixels (-1: use existing padding)
     * @param bottom  New bottom padding in pixels (-1: use existing padding)
     * @param gravity Additional top padding of the map scale in pixels (-1: use existing value)
     */
    public final void applyPadding(int start, int top, int end, int bottom, int gravity) {
        int compassHeight = 0;
        // -1 keeps the existing value, also for the map and the lock button below.
        start = start != -1 ? start : paddingStart;
        top = top != -1 ? top : paddingTop;
        end = end != -1 ? end : paddingEnd;
        bottom = bottom != -1 ? bottom : paddingBottom;
        gravity = gravity != -1 ? gravity : additionalMapScalePadding;

        // In fullscreen the values are stored but the button layout is left alone. The map padding
        // changes only when custom fullscreen padding exists. For example, custom {-1, 40, -1, -1}
        // with gravity 10 gives a map top of 50.
        if (fullscreen) {
            // We have to store the values anyway
            paddingStart = start;
            paddingTop = top;
            paddingEnd = end;
            paddingBottom = bottom;
            additionalMapScalePadding = gravity;

            @Nullable int[] customPadding = this.fullscreenPadding;
            if (customPadding != null) {
                int mapStart = customPadding[0] != -1 ? customPadding[0] : start;
                int mapTop = customPadding[1] != -1 ? customPadding[1] : top;
                int mapEnd = customPadding[2] != -1 ? customPadding[2] : end;
                int mapBottom = customPadding[3] != -1 ? customPadding[3] : bottom;

                mapBoxFragment.setPadding(mapStart, mapTop + gravity, mapEnd, mapBottom);
            }
        } else {
            applyPaddingToMap(start, top, end, bottom, gravity, true);
        }

        // The lock button sits 8dp after the start padding. Its top is pushed down by twice that
        // in landscape outside split screen, and by three times otherwise.
        int lockStart = DimensionUtils.dpToPixels(requireContext(), 8f) + start;
        if (compass.getVisibility() == View.VISIBLE) {
            // An unmeasured compass reports 0, so the lock button moves up until a later call
            // after layout. Example at density 2, start 0, top 50, compass 112: lockStart 16,
            // offset 48, top margin 210.
            compassHeight = compass.getMeasuredHeight();
        }
        int offset = ViewHelpers.isLandscape(requireContext()) && !ViewHelpers.isInSplitScreen(requireActivity())
                ? lockStart * 2
                : lockStart * 3;
        int lockTop;
        // In fullscreen, a custom top value places the lock button instead of the top padding plus
        // compass height.
        if (fullscreen && fullscreenPadding != null && fullscreenPadding[1] != -1) {
            lockTop = fullscreenPadding[1];
        } else {
            lockTop = top + compassHeight;
        }

        ViewInsets.applyMargins(mapLockButton, lockStart, lockTop + offset, end, bottom);
    }

    public final void applyPaddingToMap(int paddingStart, int paddingTop, int paddingEnd, int paddingBottom, int gravity, boolean storeValues) {
        // -1 means "keep" only when storeValues is true. Otherwise the values are applied as
        // given, as toggleFullscreen does with its negative fullscreen padding.
        if (storeValues) {
            this.paddingStart = paddingStart != -1 ? paddingStart : this.paddingStart;
            this.paddingTop = paddingTop != -1 ? paddingTop : this.paddingTop;
            this.paddingEnd = paddingEnd != -1 ? paddingEnd : this.paddingEnd;
            this.paddingBottom = paddingBottom != -1 ? paddingBottom : this.paddingBottom;
            this.additionalMapScalePadding = gravity != -1 ? gravity : this.additionalMapScalePadding;
            paddingStart = this.paddingStart;
            paddingTop = this.paddingTop;
            paddingEnd = this.paddingEnd;
            paddingBottom = this.paddingBottom;
            gravity = this.additionalMapScalePadding;
        }
        // The button layout always gets the plain padding. The extra scale padding goes only to
        // the map.
        ViewInsets.applyPadding(buttonLayout, paddingStart, paddingTop, paddingEnd, paddingBottom);

        // In fullscreen with custom padding, the map uses the custom values and returns early.
        // Otherwise it gets the button padding with gravity added on top: for example, top 100
        // with gravity 20 gives 120.
        if (fullscreen) {
            int[] customPadding = this.fullscreenPadding;
            if (customPadding != null) {
                int mapStart = customPadding[0] != -1 ? customPadding[0] : paddingStart;
                int mapTop = customPadding[1] != -1 ? customPadding[1] : paddingTop;
                int mapEnd = customPadding[2] != -1 ? customPadding[2] : paddingEnd;
                int mapBottom = customPadding[3] != -1 ? customPadding[3] : paddingBottom;

                mapBoxFragment.setPadding(mapStart, mapTop + gravity, mapEnd, mapBottom);
                return;
            }
        }
        mapBoxFragment.setPadding(paddingStart, paddingTop + gravity, paddingEnd, paddingBottom);
    }

    public final void setMapDragEnabled(boolean enabled) {
        // Needs mapBoxFragment to be set.
        mapBoxFragment.setMapVisibility(enabled);
    }

    public final void setMapScaleViewEnabled(final boolean enabled) {
        // Deferred until the map is ready, and dropped when there is no map fragment.
        withMapInteraction(interaction -> interaction.setScaleVisible(enabled));
    }

    public final void updateLayerFilterOptions(@Nullable OverlayFilter overlayFilter) {
        if (layerFilterButton == null) {
            return;
        }

        // Remembers whether the mini buttons were open, closes them, and reopens them without
        // animation afterwards, so a change of options does not close an open filter.
        boolean wasVisible = hasVisibleFabItems();

        hideLayerFilter();

        OverlayFilter.FilterOptions options = overlayFilter != null ? overlayFilter.getFilterOptions() : null;
        if (options != null && !options.getOptions().isEmpty()) {
            layerFilterButton.setVisibility(View.VISIBLE);
            layerFilterButton.setFabImageResource(options.getIcon());
            // The options are kept in the view tag, where showLayerFilterItems reads them later.
            layerFilterButton.setTag(options);

            if (wasVisible) {
                showLayerFilterItems(false);
            }
        } else {
            // With null or empty options the button disappears.
            layerFilterButton.setVisibility(View.GONE);
        }
    }

    public final void toggleLayerFilter() {
        if (layerFilterButton == null) {
            return;
        }
        // A single click opens or closes the mini buttons, depending on whether any are shown.
        if (!hasVisibleFabItems()) {
            showLayerFilterItems(true);
        } else {
            hideLayerFilter();
        }
    }

    public final void hideLayerFilter() {
        if (layerFilterButton == null) {
            return;
        }
        // Removes the mini buttons. hasVisibleFabItems then reports false.
        layerFilterButton.removeMiniFabs();
    }

    public final void showLayerFilterItems(boolean animated) {
        // Returns early until updateLayerFilterOptions has stored options in the tag.
        if (layerFilterButton == null || layerFilterButton.getTag() == null) {
            return;
        }

        OverlayFilter.FilterOptions options = (OverlayFilter.FilterOptions) layerFilterButton.getTag();
        if (options == null || options.getOptions().isEmpty()) {
            return;
        }

        OverlayFilter.FilterOption currentFilterOption = overlayOptions.getSelectedFilterOption();
        if (currentFilterOption == null) {
            // Without a stored selection, the default index is clamped into the list. With 3
            // options, a default of 5 becomes 2 and a default of -1 becomes 0.
            int defaultSelection = options.getDefaultSelection();
            defaultSelection = Math.min(Math.max(0, defaultSelection), options.getOptions().size() - 1);
            currentFilterOption = options.getOptions().get(defaultSelection);
        }

        for (OverlayFilter.FilterOption filterOption : options.getOptions()) {
            boolean selected = filterOption.equals(currentFilterOption);
            // The selected option shows its own color and the others show white.
            int color = selected ? filterOption.getColor() : ContextCompat.getColor(requireContext(), R.color.oa_white);

            // Each click stores the chosen option and rebuilds the buttons through
            // onOverlaySelected.
            View view = layerFilterButton.addMiniFab(
                    filterOption.getContentDescription(),
                    requireContext().getDrawable(filterOption.getIcon()),
                    false,
                    false,
                    false,
                    color,
                    v -> onOverlaySelected(filterOption, v));

            if (animated) {
                // Each mini button grows in vertically from zero height while it fades in.
                view.setAlpha(0f);
                view.setScaleY(0f);
                view.animate().scaleY(1f).alpha(1f).start();
            }
        }
    }

    private void showOverflowMenu(List<MenuItem> hiddenItems, List<MenuItem> bottomItems, List<MenuItem> overflowItems, View view) {
        // SpeedDialFragment takes plain id arrays, so each list is converted. Only the overflow
        // items go through filterVisibleItems.
        int[] hiddenIds = new int[hiddenItems.size()];
        for (int i = 0; i < hiddenItems.size(); i++) {
            hiddenIds[i] = hiddenItems.get(i).getItemId();
        }

        int[] bottomIds = new int[bottomItems.size()];
        for (int i = 0; i < bottomItems.size(); i++) {
            bottomIds[i] = bottomItems.get(i).getItemId();
        }

        List<MenuItem> filteredOverflowItems = filterVisibleItems(overflowItems);
        int[] overflowIds = new int[filteredOverflowItems.size()];
        for (int i = 0; i < filteredOverflowItems.size(); i++) {
            overflowIds[i] = filteredOverflowItems.get(i).getItemId();
        }

        float density = DimensionUtils.dpToPx(requireContext(), 8f);
        // When the layer filter button is shown, its height plus 8dp is added to the offset.
        // Example at density 2: filter height 112 gives offsetY 128; a selection button of 112 and
        // paddingBottom 0 then give a bottom of 112+128+48=288, and an end padding of 16.
        int offsetY = layerFilterButton.getVisibility() == View.VISIBLE ? Math.round(layerFilterButton.getHeight() + density) : 0;
        // Padding keeps the speed dial above the bottom buttons
        int[] dialPadding = {0, 0, Math.round(density),
                layerSelectionButton.getHeight() + offsetY + Math.round(density * 3f) + paddingBottom};

        getNavigationHost().showFragment(
                SpeedDialFragment.newInstance(false, menuResId, dialPadding, hiddenIds, bottomIds, overflowIds),
                SpeedDialFragment.class.getName());
    }

    public final List<MenuItem> filterVisibleItems(List<MenuItem> items) {
        // Invisible items are dropped. Only four ids can pass, each under its own condition, and
        // items with any other id are dropped.
        List<MenuItem> filteredItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);

            if (!item.isVisible()) {
                continue;
            }

            if (item.getItemId() == R.id.map_offline_mode && !SaveOfflineService.isRunning() && offlineSettings.isOfflineModeEnabled()) {
                filteredItems.add(item);
            } else if (item.getItemId() == R.id.map_dradezo && DradeZoManager.Companion.getInstance(requireContext()).getPlaying()) {
                item.setIcon(R.drawable.ic_headphones_activated_black_16dp);
                filteredItems.add(item);
            } else if (item.getItemId() == R.id.map_my_map && MapContentViewModel.Companion.getInstance((Application) requireContext().getApplicationContext()).isMyMapEnabled()) {
                filteredItems.add(item);
            } else if (item.getItemId() == R.id.map_pelvanix && (PelvaNixManager.Companion.getInstance(requireContext()).getActive()
                    || MapContentViewModel.Companion.getInstance((Application) requireContext().getApplicationContext()).isPelvaNixEnabled())) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    public final boolean hasVisibleFabItems() {
        // layerFilterButton must exist, as it does after onCreateView.
        return layerFilterButton.getVisibility() == View.VISIBLE && layerFilterButton.getMiniFabCount() > 0;
    }

    public void withMapInteraction(ResultListener<MapBoxFragment.MapInteraction> resultListener) {
        // The listener runs when the map is ready. Without a map fragment it never runs.
        if (mapBoxFragment != null) {
            mapBoxFragment.runWhenReady(resultListener);
        }
    }

    /**
     * View references set in onCreateView. They are null before that, which several methods check.
     */
    public FabCompass compass;
    public SpeedDialFabButton layerFilterButton;
    public ImageButton layerSelectionButton;
    public ImageButton locationButton;

    public ImageButton mapLockButton;

    public SpeedDialFabButton additionalOptionsButton;
    public ViewGroup buttonLayout;

    private void onUserUpdated(@Nullable User user) {
        // Stored before the rebuild, because updateAdditionalOptions reads the user's membership.
        this.user = user;

        updateAdditionalOptions();
    }

    public final void updateAdditionalOptions() {
        // Skipped before the view exists or while detached. Without a menu resource the button is
        // hidden.
        if (additionalOptionsButton != null && getContext() != null) {
            @Nullable Menu menu;
            if (menuResId != null) {
                menu = new PopupMenuHolder(requireContext()).setMenuResource(menuResId).getMenu();
            } else {
                menu = null;
            }

            if (menu == null) {
                this.additionalOptionsButton.setVisibility(View.GONE);
                return;
            }
            boolean isProUser = MembershipGuards.isProUser(user);
            boolean isProUserAlt = MembershipGuards.isProUserAlt(user);
            boolean hasMyMapAccess = MembershipGuards.hasMyMapAccess(user);
            boolean isProUpgradeForced = PurchaseManager.isProUpgradeEnabled(requireContext());

            final boolean offlineEnabled = getResources().getBoolean(R.bool.offline__enabled);
            final boolean skylineEnabled = getResources().getBoolean(R.bool.skyline__enabled);
            final boolean pelvaNixEnabled = getResources().getBoolean(R.bool.buddy_beacon__enabled);
            final boolean destinationEnabled = getResources().getBoolean(R.bool.destination_app__enabled);
            final boolean dradezoEnabled = getResources().getBoolean(R.bool.dradezo__enabled);

            List<MenuItem> visibleItems = new ArrayList<>();
            List<MenuItem> hiddenItems = new ArrayList<>();
            List<MenuItem> bottomItems = new ArrayList<>();
            List<MenuItem> overflowItems = new ArrayList<>();

            MenuItem offlineModeOption = menu.findItem(R.id.map_offline_mode);
            if (offlineModeOption != null) {
                // Offline mode shows for pro users or a forced upgrade, or in the destination app
                // with offline enabled and at least one offline map.
                offlineModeOption.setVisible(isProUser || isProUpgradeForced
                        || (destinationEnabled && offlineEnabled
                                && OfflineMapsLiveData.countOffline(requireContext(), false) > 0));
                // Outside the destination app, offline mode, 3D flight and Skyline are also listed
                // as bottom items. 3D flight and Skyline never join the overflow list, so they
                // never become mini buttons.
                if (!destinationEnabled) {
                    bottomItems.add(offlineModeOption);
                }
                overflowItems.add(offlineModeOption);
            }
            MenuItem dradeZoOption = menu.findItem(R.id.map_dradezo);
            if (dradeZoOption != null) {
                dradeZoOption.setVisible(dradezoEnabled);
                overflowItems.add(dradeZoOption);
            }
            MenuItem myMapOption = menu.findItem(R.id.map_my_map);
            if (myMapOption != null) {
                myMapOption.setVisible(hasMyMapAccess || isProUpgradeForced);
                if (isProUser || isProUpgradeForced) {
                    bottomItems.add(myMapOption);
                }
                overflowItems.add(myMapOption);
            }
            MenuItem flight3dOption = menu.findItem(R.id.map_3d_flight);
            if (flight3dOption != null) {
                flight3dOption.setVisible(isProUserAlt || isProUpgradeForced || destinationEnabled);
                if (!destinationEnabled) {
                    bottomItems.add(flight3dOption);
                }
            }
            MenuItem skylineOption = menu.findItem(R.id.map_skyline);
            if (skylineOption != null) {
                skylineOption.setVisible((isProUser || isProUpgradeForced || destinationEnabled) && skylineEnabled);
                if (!destinationEnabled) {
                    bottomItems.add(skylineOption);
                }
            }
            MenuItem pelvaNixOption = menu.findItem(R.id.map_pelvanix);
            if (pelvaNixOption != null) {
                pelvaNixOption.setVisible(pelvaNixEnabled);
                overflowItems.add(pelvaNixOption);
            }

            // All menu items are split by their final visibility, including items not handled
            // above.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    visibleItems.add(item);
                } else {
                    hiddenItems.add(item);
                }
            }

            int maxItems;
            // Clears old mini buttons so repeated rebuilds do not add duplicates.
            this.additionalOptionsButton.removeMiniFabs();
            if (visibleItems.size() == 0) {
                this.additionalOptionsButton.setVisibility(View.GONE);
            } else if (visibleItems.size() == 1) {
                this.additionalOptionsButton.setVisibility(View.VISIBLE);
                MenuItem singleItem = visibleItems.get(0);
                int itemId = singleItem.getItemId();
                this.additionalOptionsButton.setFabImageDrawable(singleItem.getIcon());
                this.additionalOptionsButton.setFabColorFilter(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_a_text));
                this.additionalOptionsButton.setOnClickListener(v -> onLayerOptionClicked(itemId, v));
            } else {
                visibleItems = filterVisibleItems(overflowItems);
                // The limit is checked after each add, so with maxItems 0 one mini button is still
                // added before the loop breaks. In portrait it stops after four.
                maxItems = ViewHelpers.isLandscape(requireContext()) && !ViewHelpers.isInSplitScreen(requireActivity()) ? 0 : 4;
                for (int i = 0; i < visibleItems.size(); i++) {
                    MenuItem item = visibleItems.get(i);
                    this.additionalOptionsButton.addMiniFab(
                            item.getTitle(),
                            item.getIcon(),
                            true,
                            false,
                            false,
                            ContextCompat.getColor(requireContext(), R.color.oa_white),
                            v -> onOverflowItemClicked(item, v));
                    if (additionalOptionsButton.getMiniFabCount() >= maxItems) {
                        break;
                    }
                }
                this.additionalOptionsButton.setVisibility(View.VISIBLE);
                this.additionalOptionsButton.setFabImageResource(R.drawable.ic_overflow_group_a_24dp);
                // The main button opens the full speed dial with the lists collected above.
                this.additionalOptionsButton.setOnClickListener(v -> showOverflowMenu(hiddenItems, bottomItems, overflowItems, v));
            }
        }
    }

    public final void requestSkylinePermissions() {
        // Checks the user's access and delivers the answer to onSkylineAccessChecked.
        MembershipGuards.observeUserPresentView(this, this::onSkylineAccessChecked);
    }

    private void onLayerSelectionInteraction(MapBoxFragment.MapInteraction interaction) {
        // Runs after the map is ready. The dialog opens only when createTaskBuilder returns a
        // fragment.
        BaseFragment currentFragment = getNavigationHost().createTaskBuilder();
        if (currentFragment != null) {
            currentFragment.showDialog(MapLayerSelectionFragment.newInstance(requireContext()), MapLayerSelectionFragment.class.getName());
        }
    }

    private void onLayerOptionClicked(int itemId, View v) {
        // Goes through the same dispatch as the broadcast path.
        menuClickListener.onItemSelected(itemId);
    }

    private Unit onSkylineAccessChecked(Boolean hasAccess) {
        // With access, or in the destination app, Skyline starts once its onboarding has been
        // seen; otherwise the onboarding pages are shown under a tag that onOpenRequested handles.
        // Without access, untagged pages are shown. Returns null as the Kotlin Unit.
        if (hasAccess == true || getResources().getBoolean(R.bool.destination_app__enabled)) {
            if (settings.isOnboardingShown()) {
                startActivity(AppNavigation.createSkylineIntent(requireContext(),
                        getActivity() != null && getResources().getBoolean(R.bool.firebase__enabled)
                                && AnalyticsFacade.isAnalyticsEnabled(getActivity().getApplication())));
            } else {
                OoiNavigation.showKnowledgePagesWithTag(this,
                        Arrays.asList(
                                new KnowledgePageFragment.Config(OoiNavigation.HelpPage.SKYLINE),
                                new KnowledgePageFragment.Config(OoiNavigation.HelpPage.SKYLINE_OFFLINE,
                                        KnowledgePageFragment.ButtonAction.OPEN_FEATURE)),
                        "dialog_skyline_onboarding");
            }
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.SKYLINE);
        } else {
            OoiNavigation.showKnowledgePages(this,
                    Arrays.asList(
                            new KnowledgePageFragment.Config(OoiNavigation.HelpPage.SKYLINE),
                            new KnowledgePageFragment.Config(OoiNavigation.HelpPage.SKYLINE_OFFLINE)));
            AnalyticsFacade.trackOfflineStart();
        }

        return null;
    }

    /**
     * Called with false when the save-offline dialog shows and with true when it hides. Deferred
     * until the map is ready.
     */
    public final void setMapInteractionEnabled(final boolean isEnabled) {
        // The save-offline mode is on while the save offline dialog is shown.
        withMapInteraction(interaction -> interaction.setFollowMode(isEnabled));
    }

    private void onLocationButtonClicked(ButtonHelper.TrackingButton button) {
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }

        // Needs mapBoxFragment to be set. The event goes out before the map handles the click.
        mapBoxFragment.onTrackingButtonClick(button);
    }

    private void onOverflowItemClicked(MenuItem item, View v) {
        menuClickListener.onItemSelected(item.getItemId());
    }

    private void onLocateMeInteraction(MapBoxFragment.MapInteraction interaction) {
        // With a usable compass the compass dialog opens; without one the map turns north. The
        // dialog's visibility drives cameraListener.
        if (!compass.isCompassAvailable()) {
            interaction.recenterCamera();
        } else {
            getNavigationHost().showFragment(CompassDialogFragment.newInstance(), CompassDialogFragment.class.getName());
        }
        // Tell listener about the click
        if (mapEventListener != null) {
            // The listener gets the same event from compass clicks as from the location button.
            mapEventListener.onMapEvent(MapFragment.this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }
    }

    private void onCompassClicked(View view) {
        // Runs when the map is visible to the user. With no map fragment, withMapInteraction does
        // nothing.
        if (mapBoxFragment == null || mapBoxFragment.isUserVisible()) {
            withMapInteraction(interaction -> onLocateMeInteraction(interaction));
        }
    }

    private void onMapLockClicked(View view) {
        mapLocked = !mapLocked;

        // The listener is called only when the new lock state differs from the fullscreen state.
        // Locking outside fullscreen calls onFilterHidden, and unlocking in fullscreen calls
        // onFilterShown.
        if (mapLocked && !isFullscreen()
                || !mapLocked && isFullscreen()) {
            if (isFullscreen()) {
                layerFilterListener.onFilterShown();
            } else {
                layerFilterListener.onFilterHidden();
            }
        }
        updateMapLockButton(true);
    }

    private void onLayerFilterClicked(View view) {
        // Uses the same visibility guard as the compass.
        if (mapBoxFragment == null || mapBoxFragment.isUserVisible()) {
            toggleLayerFilter();
        }
    }

    private void onLayerSelectionClicked(View view) {
        if (mapBoxFragment == null || mapBoxFragment.isUserVisible()) {
            withMapInteraction(this::onLayerSelectionInteraction);
        }
    }

    private boolean onMapTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the touch on the button layout.
        return mapLocked;
    }

    private void onOverlaySelected(OverlayFilter.FilterOption filterOption, View v) {
        // The selection is stored first, so the rebuild highlights it. Because the buttons were
        // open, they reappear without animation.
        overlayOptions.setSelectedFilterOption(filterOption);
        updateLayerFilterOptions(overlayOptions.getValue());
    }

    private void onOverlayChanged(MapSelection mapSelection) {
        // The selection itself is ignored, and the options menu is rebuilt.
        updateAdditionalOptions();
    }

    public final void updateMapLockButton(boolean animated) {
        if (mapLockButton == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.preference_key_app_general_map_lock);
        // The preference defaults to false, so the lock button stays gone until the preference is
        // turned on.
        boolean mapLockEnabled = sharedPreferences.getBoolean(key, false);

        boolean visible = mapLockEnabled && mapLockButtonEnabled;
        mapLockButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        // In fullscreen an unlocked button is transparent and inert, while a locked one stays
        // usable so the map can be unlocked. Outside fullscreen a visible button is always usable.
        boolean clickable = visible && (!isFullscreen() || mapLocked);
        float alpha = clickable ? 1.0f : 0.0f;

        if (animated) {
            ViewPropertyAnimator animator = mapLockButton.animate();
            // Cancels any running fade, so quick toggles end at the latest alpha.
            animator.cancel();
            animator.alpha(alpha).start();
        } else {
            mapLockButton.setAlpha(alpha);
        }
        mapLockButton.setClickable(clickable);
        mapLockButton.setImageResource(mapLocked ? R.drawable.ic_lock : R.drawable.ic_unlock);
    }
}
