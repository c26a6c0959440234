package com.zendelix.showcase;

import app.viewmodel.UserProfileViewModel;
import app.viewmodel.StartupViewModel;
import app.viewmodel.ConsentViewModel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.purchase.SubscriptionPlan;
import app.purchase.BillingService;
import app.purchase.PurchaseManager;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.CameraTrackingMode;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapFragment.MapEventListener;
import com.zendelix.showcase.map.SpeedDialOptions;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.settings.DialogSettings;
import com.zendelix.showcase.settings.PaywallManager;
import com.zendelix.showcase.settings.VersionState;
import com.zendelix.showcase.settings.VersionInfo;
import com.zendelix.showcase.settings.VersionInstall;
import com.zendelix.showcase.settings.VersionUpdate;
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings;
import com.zendelix.showcase.trackrecorder.RecorderTemplates;

import de.geomobile.tourinfo.R;

import app.account.ProWelcomeFragment;

import app.basemap.OfflineMapConfig2;

import app.login.ForceLoginDialog;
import app.login.ForceRegistrationPrefs;
import app.login.RegistrationVideoCache;

import app.consent.GdprConsentFragment;
import app.consent.ChristmasPresentDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;

import app.action.KnowledgePageFragment;

import app.menu.OoiNavigation;
import menu.MapInsets;
import app.menu.MenuType;
import app.menu.FragmentNavigator;
import app.menu.PopupMenuHolder;
import app.menu.RemoteMenuFragment;

import app.route.segment.TourPlannerViewModel;

import app.log.ViewHelpers;
import app.log.ResourceHelper;
import app.log.ColorUtils;

import app.common.BillingViewModel;
import app.common.CrashlyticsAccess;
import app.common.DeepLinkHandler;

import app.membership.MembershipGuards;

import app.dialog2.AlertDialogFragment;
import app.dialog2.BaseDialogFragment;
import app.common.DialogDestroyedReceiver;

import app.extensions.FragmentUtilsKt;
import app.extensions.UserUtilsKt;

import app.livedata.UserProfileLoader;

import app.navigation2.NavigationFeature;

import splash.SplashScreenDialog;

import app.tracking.TrackRecorder;

import app.permissions.PermissionHelper;

import inappreview.ReviewDialogs;

import app.util.DimensionUtils;

/**
 * Default activity containing a drawer, a bottom navigation view and a fragment container.
 */
public class MainActivity extends AppCompatActivity
        implements MapModuleFragment.InsetsProvider,
        MapModuleFragment.MapHost,
        NavigationView.OnNavigationItemSelectedListener,
        BaseFragment.HostActivityApi,
        MapFragment.MapEventListener,
        MapFragment.LayerFilterListener,
        NavigationBarView.OnItemSelectedListener,
        RemoteMenuFragment.OnMenuClickListener {

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; a key
     * renamed on one side only makes the read fall back to its default (0, -1, null or false)
     * after recreation.
     */
    private static final String KEY_STATE_TRANSLATION_BOTTOM_BAR = "state_translation_bottom_bar";
    private static final String KEY_STATE_FRAGMENT_ADAPTER = "state_fragment_adapter";
    private static final String KEY_STATE_SELECTED_BOTTOM_BAR_ITEM = "state_selected_bottom_bar_item";
    private static final String KEY_STATE_PREVIOUS_SELECTED_BOTTOM_BAR_ITEM = "state_previous_selected_bottom_bar_item";
    private static final String KEY_STATE_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN = "state_show_force_registration_after_splash_screen";

    /**
     * Map event subscribers in registration order; attachMapListener keeps out duplicates, and the
     * dispatch methods below walk this list so earlier listeners get the first chance to consume
     * taps and to supply info views.
     */
    public final List<MapEventListener> mapListeners = new ArrayList<>();

    public MenuLayout activitiesMenu;

    public StandardButton loginButton;

    /**
     * Header view of the drawer; the widgets below are looked up inside it, and its first usable
     * layout pass adds the remote menu fragment.
     */
    public LinearLayout headerLayout;
    public LinearLayout proMembershipLayout;
    public ImageView headerImage;
    public View statusBarPlaceholder;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Copy of the bottom bar inside the drawer header; selectBottomBarItem keeps its checked item
     * equal to the bottom bar's.
     */
    public MenuLayout mirrorBottomMenu;
    public BottomNavigationView bottomNavigationView;
    /**
     * Holds the fragments shown in main_fragment_container and maps menu items to MenuType values;
     * it is null until onCreate builds it, which is why createTaskBuilder checks it.
     */
    public FragmentNavigator fragmentAdapter;

    /**
     * Map fragment declared in the layout; its fullscreen flag drives isMapReady, setMapVisible
     * and the inset and tint logic in update.
     */
    public MapFragment mapFragment;
    /**
     * Set only when the in_app_purchases__enabled flag is on, so it stays null otherwise and
     * onResume checks it.
     */
    public BillingService purchaseManager;
    public DeepLinkHandler intentHandler;
    /**
     * Action mode started through beginTransition; the show and pop methods end it through
     * clearActionMode, so a contextual bar does not stay over the next screen.
     */
    public ActionMode actionMode;
    /**
     * Bottom bar entry that was checked before the latest selectBottomBarItem call;
     * getCurrentEntry returns this value, not the entry checked now.
     */
    public MenuType previousBottomBarItem;

    /**
     * Vertical offset of the bottom bar in pixels: 0 while shown, the bar height while slid away;
     * isBottomBarHidden and the saved state read it.
     */
    public int bottomBarTranslation;

    /**
     * Set when registration has to wait for the splash screen to go away; the splash listener
     * checks it, and it survives recreation through the saved state.
     */
    public boolean forceRegistrationAfterSplash;

    /**
     * Receives the version state computed in trackAppOpen.
     */
    public StartupViewModel userViewModel;

    /// SharedPreferencesChangeListeners

    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> onTrackRecorderPreferenceChanged(sharedPreferences, key);

    /// Other Listeners

    public final DialogDestroyedReceiver splashListener = new DialogDestroyedReceiver() {
        // Fires when the splash screen dialog reports its destruction through the receiver
        // registered in onStart. Either the deferred registration flow runs, or location updates
        // start and the startup dialogs are allowed to lead into consent or login.
        @Override
        public void onEvent() {
            // Nothing to do in the DMS flavor.
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }
            // In the ViewRanger merge flavour, don't interfere if the login screen dialog is shown.
            if (getResources().getBoolean(R.bool.viewranger_merge__enabled) && hasFragmentWithTag(
                    "tag_login_screen_dialog")) {
                return;
            }
            if (forceRegistrationAfterSplash) {
                loadRegistrationState();
            } else {
                mapFragment.withMapInteraction(MapBoxFragment.MapInteraction::startLocationUpdates);
                showStartupDialogs(true);
            }
        }
    };

    /**
     * Registered for ForceLoginDialog only between onStart and onStop, so a dialog that finishes
     * while the activity is stopped gets no reaction here.
     */
    public final DialogDestroyedReceiver registrationListener = new DialogDestroyedReceiver() {
        // Runs when the login or registration dialog reports it has finished. Location updates
        // start, and the startup dialogs run without triggering force registration again.
        @Override
        public void onEvent() {
            // Nothing to do in the DMS flavor.
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }
            // In the ViewRanger merge flavour, don't interfere if the login screen dialog is shown.
            if (getResources().getBoolean(R.bool.viewranger_merge__enabled) && hasFragmentWithTag(
                    "tag_login_screen_dialog")) {
                return;
            }
            // Same as the splash path but passes false, so a finished login does not lead into
            // another login check or the consent screen.
            mapFragment.withMapInteraction(MapBoxFragment.MapInteraction::startLocationUpdates);
            showStartupDialogs(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manifest theme must be set before super.onCreate and setContentView, or the views
        // below would be inflated with the previous theme.
        applyAppTheme();
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        ViewHelpers.applyStatusBarColor(window, getApplicationContext());
        ViewHelpers.applyWindowColors(window, getApplicationContext());
        setContentView(R.layout.activity_main);
        // False on a fresh start; after recreation a pending post-splash registration is carried
        // over.
        this.forceRegistrationAfterSplash =
                savedInstanceState != null &&
                        savedInstanceState.getBoolean(KEY_STATE_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN,
                                false);
        // Scoped to this activity, so the same instance survives configuration changes.
        userViewModel = new ViewModelProvider(this).get(StartupViewModel.class);
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // Find views
        navigationView = findViewById(R.id.nav_view);
        // Set menu for the main menu
        int mainMenuRes = ResourceHelper.getResourceId(this, "appbuilder__menu__main", "menu");
        // getResourceId yields 0 when the app defines no such menu, so the main menu is optional;
        // the same 0 check gates handing it to the navigator further down.
        if (mainMenuRes != 0) {
            navigationView.inflateMenu(mainMenuRes);
        }
        drawerLayout = findViewById(R.id.drawer_layout);

        // Index 0 is the first header view of the NavigationView.
        headerLayout = (LinearLayout) navigationView.getHeaderView(0);

        statusBarPlaceholder = headerLayout.findViewById(R.id.status_bar_placeholder);

        mirrorBottomMenu = headerLayout.findViewById(R.id.header_layout_bottom_navigation_mirror_menu);
        mirrorBottomMenu.setOnNavigationItemSelectedListener(this);
        // The listener is attached before this check, so a hidden mirror menu keeps its wiring;
        // whether it is hidden depends only on the menu__mirror_bottom_bar_to_main_menu flag.
        if (!getResources().getBoolean(R.bool.menu__mirror_bottom_bar_to_main_menu) && mirrorBottomMenu != null) {
            mirrorBottomMenu.setVisibility(View.GONE);
        }

        activitiesMenu = headerLayout.findViewById(R.id.header_layout_activities_menu);
        // Set menu (manually) for the activities menu.
        final int activitiesMenuRes = ResourceHelper.getResourceId(this, "appbuilder__menu__activities", "menu");
        // Filled only when the activities menu resource exists; otherwise the layout stays empty
        // and is not handed to the navigator either.
        if (activitiesMenuRes != 0) {
            activitiesMenu.inflateMenu(activitiesMenuRes);
        }
        activitiesMenu.setOnNavigationItemSelectedListener(this);

        loginButton = headerLayout.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this::onLoginClick);

        headerImage = headerLayout.findViewById(R.id.image_view_visual);
        int headerImageId = ResourceHelper.getResourceId(this, "menu__header", "drawable");
        // The header picture is optional: a menu__header drawable shows it, while its absence
        // removes the view from the layout.
        if (headerImageId != 0) {
            headerImage.setImageResource(headerImageId);
            headerImage.setVisibility(View.VISIBLE);
        } else {
            headerImage.setVisibility(View.GONE);
        }

        EditText editTextVisual = headerLayout.findViewById(R.id.edit_text_start_search);
        editTextVisual.setOnClickListener(this::onSearchClick);
        // Gaining focus, for example by keyboard navigation, is turned into a click, so the field
        // opens the search screen instead of taking text.
        editTextVisual.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                editTextVisual.performClick();
            }
        });

        proMembershipLayout = headerLayout.findViewById(R.id.btn_layout_start_pro_membership);
        Button proMembershipButton = headerLayout.findViewById(R.id.btn_start_pro_membership);
        proMembershipButton.setOnClickListener(this::onProMembershipClick);

        navigationView.setNavigationItemSelectedListener(this);

        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // The bottom bar reports selections to onNavigationItemSelected, the same handler the
        // drawer menus use.
        bottomNavigationView.setOnItemSelectedListener(this);
        applyBottomBarColors();
        // Restores the slide offset so a recreated screen keeps the bar hidden or shown as before;
        // 0 on a fresh start.
        bottomBarTranslation = savedInstanceState != null ? savedInstanceState.getInt(KEY_STATE_TRANSLATION_BOTTOM_BAR) : 0;
        bottomNavigationView.setTranslationY(bottomBarTranslation);

        // Fragments go into main_fragment_container, and the navigator gets this activity as its
        // map delegate.
        fragmentAdapter = new FragmentNavigator(this, getSupportFragmentManager(), R.id.main_fragment_container);
        fragmentAdapter.setMapDelegate(this);

        // Populate menu items
        fragmentAdapter.populateMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigationView.getMenu());
        if (mainMenuRes != 0) {
            fragmentAdapter.populateMenu(mainMenuRes, navigationView.getMenu());
        }
        // The footer resource reaches the navigator through a separate PopupMenuHolder menu, while
        // the drawer inflates its own copy right after; both come from menu_main_static_footer.
        fragmentAdapter.populateMenu(R.menu.menu_main_static_footer,
                new PopupMenuHolder(this).setMenuResource(R.menu.menu_main_static_footer).getMenu());
        // Add the static footer menu
        navigationView.inflateMenu(R.menu.menu_main_static_footer);
        MenuItem emergencyCallItem = navigationView.getMenu().findItem(
                R.id.menu_main_static_footer_emergency_call);
        // Clearing the view-wide icon tint keeps the red tint on the emergency item from being
        // overridden; it also drops the default tint of every other drawer icon.
        if (emergencyCallItem != null) {
            navigationView.setItemIconTintList(null);
            ViewHelpers.tintMenuItem(this, emergencyCallItem, R.color.oa_red_delete);
        }

        if (activitiesMenuRes != 0) {
            fragmentAdapter.populateMenu(activitiesMenuRes, activitiesMenu.getMenu());
        }
        // The navigator calls back with a menu whose state changed, and invalidateMenu redraws the
        // view that owns it.
        fragmentAdapter.setMenuListener(menu -> invalidateMenu(menu));

        if (savedInstanceState != null) {
            Parcelable mainActivityState = savedInstanceState.getParcelable(KEY_STATE_FRAGMENT_ADAPTER);
            fragmentAdapter.restoreState(mainActivityState, getClassLoader());

            // -1 is what getCheckedMenuItemId saves when no bottom item is checked, so nothing is
            // reselected then.
            int bottomMenuItemId = savedInstanceState.getInt(KEY_STATE_SELECTED_BOTTOM_BAR_ITEM, -1);
            if (bottomMenuItemId != -1) {
                selectBottomBarItem(bottomNavigationView.getMenu().findItem(bottomMenuItemId));
            }

            // Null when nothing was saved under this key.
            previousBottomBarItem =
                    (MenuType) savedInstanceState.getSerializable(KEY_STATE_PREVIOUS_SELECTED_BOTTOM_BAR_ITEM);
        } else {
            // Fresh start: the first bottom bar item is shown and checked.
            fragmentAdapter.showItem(bottomNavigationView.getMenu().getItem(0));
            selectBottomBarItem(bottomNavigationView.getMenu().getItem(0));
        }

        // Drives the drawer header (login button, pro layout, header image) from the signed-in
        // user; a null user means signed out.
        new ViewModelProvider(this).get(UserProfileViewModel.class).getUser().observe(this, user -> onUserChanged(user));

        // Observe purchases only if enabled.
        if (getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
            purchaseManager = new ViewModelProvider(this).get(BillingViewModel.class);
            // Purchase progress maps to a blocking progress dialog, and a PRO or PRO_PLUS plan to
            // a welcome dialog.
            purchaseManager.getPurchaseState().observe(this, this::onPurchaseStateChanged);
            purchaseManager.getActivePlan().observe(this, this::onSubscriptionChanged);
        }

        // Handle the launch intent.
        intentHandler = new DeepLinkHandler(this, this);
        // Short-circuits: an activity relaunched from recents counts as a link without handling
        // its old intent; otherwise handleIntent runs first and handleClickAction only if
        // handleIntent returned false.
        boolean applicationLink = DeepLinkHandler.hasFlag(getIntent(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                || intentHandler.handleIntent(this, getIntent())
                || intentHandler.handleClickAction(this, getIntent());
        if (applicationLink) {
            AnalyticsTracker.attachActivity(this);
        } else {
            AnalyticsTracker.detachActivity(this);
        }

        // One-time startup work runs only on first creation, not after rotation or process
        // restore.
        if (savedInstanceState == null) {
            PermissionHelper.requestNotificationPermission(this);
            OAApplication.preloadOoiData(this);
            PurchaseManager.refreshSettings(this);
            trackAppOpen();
            TrackRecorderSettings settings = new TrackRecorderSettings(this);
            // The active track id is passed to the cleanup; with a null callback the async result
            // is not observed.
            RepositoryManager.instance(this)
                    .utils()
                    .cleanupPendingSyncData(settings.getActiveTrackId())
                    .async(null);
            var recorderState = settings.getRecorderState();
            // Any state other than STOPPED reopens the recorder, and the splash screen is then
            // skipped.
            if (recorderState != TrackRecorder.RecorderState.STOPPED) {
                // Reopen the track recorder while it is still running.
                if (!canOpen(MenuType.TRACK_RECORDER)) {
                    startWithTransitions(TrackRecorderModuleFragment.newInstance(this), null);
                }
            } else {
                // The splash dialog is skipped for links, when its flag is off, and when a
                // restored dialog with the same tag already exists, so two splash screens are
                // never stacked.
                if (!applicationLink && getResources().getBoolean(R.bool.splash__enabled) && getSupportFragmentManager().findFragmentByTag(
                        "tag_splash_screen_dialog") == null) {
                    SplashScreenDialog.newInstance().show(getSupportFragmentManager(), "tag_splash_screen_dialog");
                }
            }
        }
        // Runs on every creation so the recorder menu title and icon match the saved recorder
        // settings.
        updateTrackRecorderMenu();

        // Add the remote menu fragment once the header layout has been laid out.
        headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Applied on every layout pass, including those that return early below.
                statusBarPlaceholder.getLayoutParams().height = DimensionUtils.getStatusBarHeight(MainActivity.this);

                // While the activity is not usable the listener stays registered, so the fragment
                // is added on a later layout pass.
                if (!FragmentUtilsKt.isActivityUsable(MainActivity.this)) {
                    return;
                }

                // Removing the listener first means the remote menu fragment is added only once.
                headerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.remote_menu_fragment_container, RemoteMenuFragment.newInstance(MainActivity.this))
                        .commit();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handle intents delivered to the running activity.
        boolean applicationLink = intentHandler.handleIntent(this, intent)
                || intentHandler.handleClickAction(this, intent);
        // Unlike onCreate, a new intent is not checked for a recents relaunch; only the two
        // handlers decide whether it counts as a link.
        if (applicationLink) {
            AnalyticsTracker.attachActivity(this);
        } else {
            AnalyticsTracker.detachActivity(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Content reach data is flushed only on a real pause, not during a configuration change
        // where the activity is recreated at once.
        if (!isChangingConfigurations()) {
            RepositoryManager.instance(this).getContentReach().flush();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when in-app purchases are disabled.
        if (purchaseManager != null) {
            purchaseManager.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each value here has a matching read in onCreate; super is called after all keys are in.
        outState.putInt(KEY_STATE_TRANSLATION_BOTTOM_BAR, bottomBarTranslation);
        outState.putParcelable(KEY_STATE_FRAGMENT_ADAPTER, fragmentAdapter.saveState());
        // -1 when no bottom item is checked.
        outState.putInt(KEY_STATE_SELECTED_BOTTOM_BAR_ITEM, getCheckedMenuItemId());
        outState.putSerializable(KEY_STATE_PREVIOUS_SELECTED_BOTTOM_BAR_ITEM, previousBottomBarItem);
        outState.putBoolean(KEY_STATE_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN, forceRegistrationAfterSplash);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both dialog receivers and the recorder preference listener are tied to the started
        // state: registered here and removed in onStop, so events while stopped are not handled.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(splashListener,
                DialogDestroyedReceiver.createFilter(SplashScreenDialog.class));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(registrationListener,
                DialogDestroyedReceiver.createFilter(ForceLoginDialog.class));
        TrackRecorderSettings.registerPreferenceListener(getApplicationContext(), preferenceListener);
        // The current fragment, if one is showing, gets start and stop calls that mirror the
        // activity's.
        MapModuleFragment taskBuilder = createTaskBuilder();
        if (taskBuilder != null) {
            taskBuilder.onStartFragment();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(splashListener);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(registrationListener);
        TrackRecorderSettings.unregisterPreferenceListener(getApplicationContext(), preferenceListener);
        MapModuleFragment taskBuilder = createTaskBuilder();
        if (taskBuilder != null) {
            taskBuilder.onStopFragment();
        }
    }

    @Override
    public void onMenuItemClick(RemoteMenuFragment fragment, com.zendelix.sdk.objects.project.menu.Menu menu) {
        // After the drawer closes, the navigator resolves the remote menu; only when the returned
        // Pair holds true is the screen state reset and the bottom bar synced to the returned
        // item, which selectBottomBarItem ignores when null.
        drawerLayout.closeDrawer(GravityCompat.START, true);
        Pair<Boolean, MenuItem> selectedMenu = fragmentAdapter.showMenu(menu);
        if (selectedMenu != null && selectedMenu.getFirst()) {
            clearActionMode();
            setMapGesturesEnabled(false);
            selectBottomBarItem(selectedMenu.getSecond());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        // showById returns null for ids the navigator cannot show; then false is returned and the
        // tapped item is not marked selected.
        MenuItem selectedNavigationItem = fragmentAdapter.showById(item.getItemId());
        if (selectedNavigationItem != null) {
            clearActionMode();
            setMapGesturesEnabled(false);
            // Tapping the tab that is already selected tells the current fragment it was
            // reselected, if that fragment is usable; the check runs before selectBottomBarItem
            // changes the selection.
            boolean sameFragment = bottomNavigationView != null && bottomNavigationView.getSelectedItemId() == item.getItemId();
            boolean bottomNavContainsItem = bottomNavigationView != null && bottomNavigationView.getMenu().findItem(item.getItemId()) != null;
            if (sameFragment && bottomNavContainsItem) {
                var currentApiView = createTaskBuilder();
                if (currentApiView != null && FragmentUtilsKt.isFragmentUsable(currentApiView)) {
                    currentApiView.onReselected();
                }
            }
            selectBottomBarItem(selectedNavigationItem);
            return true;
        }
        return false;
    }

    /**
     * lock true shows the bar (translation 0) and unlocks the drawer; false slides the bar down by
     * its own height and keeps the drawer closed. For a 168 px bar, false animates translationY to
     * 168.
     */
    public final void updateDrawerLock(boolean lock) {
        // Lock / unlock the drawer.
        final int bottomBarHeight = DimensionUtils.getBottomBarHeight(this);
        if (lock) {
            bottomBarTranslation = 0;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            bottomBarTranslation = bottomBarHeight;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // Translate the bottom navigation view.
        bottomNavigationView.animate().cancel();
        bottomNavigationView.animate().translationY(bottomBarTranslation).start();
    }

    /**
     * True while the bottom bar is slid away under a screen that has it (a bottom bar item).
     */
    public boolean isBottomBarHidden() {
        // An offset alone is not enough: the current fragment must also be a bottom bar item.
        MapModuleFragment taskBuilder = createTaskBuilder();
        return bottomBarTranslation != 0 && taskBuilder != null && taskBuilder.isBottomBarItem();
    }

    /**
     * Menus are matched by reference to pick the view to redraw; a menu belonging to none of the
     * three views is ignored.
     */
    private void invalidateMenu(Menu menu) {
        // Update selected menu item on demand.
        if (menu == bottomNavigationView.getMenu()) {
            bottomNavigationView.invalidate();
        } else if (menu == navigationView.getMenu()) {
            navigationView.invalidate();
        } else if (menu == activitiesMenu.getMenu()) {
            activitiesMenu.invalidate();
        }
    }

    /**
     * Null items and calls made before the bar exists are ignored.
     */
    public final void selectBottomBarItem(MenuItem item) {
        if (item == null || bottomNavigationView == null) {
            return;
        }
        // The previous entry is recorded even when the item is not in the bottom bar, such as a
        // drawer-only item.
        previousBottomBarItem = getCurrentBottomBarItem();
        MenuItem bottomNavigationItem = bottomNavigationView.getMenu().findItem(item.getItemId());
        if (bottomNavigationItem != null) {
            // The listener is detached around setSelectedItemId so the programmatic change does
            // not call onNavigationItemSelected and show the screen a second time; the mirror menu
            // below gets the same treatment.
            bottomNavigationView.setOnItemSelectedListener(null);
            bottomNavigationView.setSelectedItemId(item.getItemId());
            bottomNavigationView.setOnItemSelectedListener(this);
            if (mirrorBottomMenu != null) {
                mirrorBottomMenu.setOnNavigationItemSelectedListener(null);
                mirrorBottomMenu.setSelectedItemId(item.getItemId());
                mirrorBottomMenu.setOnNavigationItemSelectedListener(this);
            }
            // The recorder icon depends on the checked state, so it is refreshed after each
            // selection change.
            updateTrackRecorderMenu();
        }
    }

    @Override
    public boolean isMapReady() {
        // True only when the map exists and is in fullscreen mode.
        return mapFragment != null && mapFragment.isFullscreen();
    }

    @Override
    public void startWithTransitions(MapModuleFragment fragment, List<androidx.core.util.Pair<View, String>> sharedElements) {
        // Shortest form of a chain: startIntentWithTransitions adds a null tag, and
        // startElementWithTransitions does the work.
        startIntentWithTransitions(fragment, null, sharedElements);
    }

    @Override
    public void startIntentWithTransitions(MapModuleFragment fragment, Intent intent,
                                           List<androidx.core.util.Pair<View, String>> sharedElements) {
        startElementWithTransitions(fragment, null, intent, sharedElements);
    }

    @Override
    public void resetMap() {
        mapFragment.resetMapView();
    }

    @Override
    public boolean hasActiveRoute() {
        // Reads the recorder settings anew on each call.
        return new TrackRecorderSettings(this).isNavigating();
    }

    @Override
    public void onMapTabSelected() {
        setMapGesturesEnabled(true);
    }

    @Override
    public void closeScreen() {
        // A null tag pops only the top entry.
        popBackStackTo(null);
    }

    @Override
    public void clearStack() {
        // Unlike closeScreen, this empties the whole back stack at once and then finishes the
        // activity, whether or not anything was popped.
        clearActionMode();
        if (FragmentUtilsKt.isActivityUsable(this) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        finish();
    }

    @Override
    public ActionMode beginTransition(ActionMode.Callback callback) {
        // The returned mode is kept so clearActionMode can end it; a new call replaces the stored
        // reference.
        actionMode = startSupportActionMode(callback);
        return actionMode;
    }

    public void clearActionMode() {
        // Repeated calls do nothing once the mode has been cleared.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public MapModuleFragment createTaskBuilder() {
        // The navigator's current fragment; null before onCreate has built the navigator or when
        // no fragment is showing.
        return fragmentAdapter != null ? fragmentAdapter.getCurrentFragment() : null;
    }

    @Override
    public void showDialogFragment(BaseDialogFragment dialog, String tag) {
        // Dialogs go through the current fragment; with none showing, the dialog is dropped
        // without notice.
        BaseFragment top = createTaskBuilder();
        if (top != null) {
            top.showDialog(dialog, tag);
        }
    }

    @Override
    public MenuType getCurrentEntry() {
        // Returns the entry checked before the latest selectBottomBarItem call, not the one
        // checked now.
        return previousBottomBarItem;
    }

    @Override
    public boolean canOpen(MenuType entry) {
        // Not a pure check: it delegates to openIntent, so true means the entry was actually
        // shown.
        return openIntent(entry, null);
    }

    @Override
    public boolean isEntryOpen(MenuType entry) {
        // Delegates to reloadIfCurrent with no intent.
        return tryOpenIntent(entry, null);
    }

    public boolean isCurrentFragmentLocked() {
        BaseFragment topFragment = createTaskBuilder();
        // False when no fragment is showing.
        return topFragment != null && topFragment.isLocked();
    }

    public boolean hasFragmentWithTag(String tag) {
        BaseFragment topFragment = createTaskBuilder();
        // Searches only the child fragments of the current fragment, not the activity's own
        // fragment manager.
        return topFragment != null && topFragment.getChildFragmentManager().findFragmentByTag(tag) != null;
    }

    @Override
    public boolean openIntent(MenuType entry, Intent fragmentIntent) {
        // showType returns the shown item or null; on null nothing changes and false is returned.
        MenuItem navigationItem = fragmentAdapter.showType(entry, fragmentIntent);
        if (navigationItem != null) {
            clearActionMode();
            final MenuItem bottomNavigationItem = bottomNavigationView.getMenu().findItem(navigationItem.getItemId());
            // The bar changes only when the item is in it and not yet checked, with its listener
            // detached; unlike selectBottomBarItem, this leaves previousBottomBarItem and the
            // mirror menu as they are.
            if (bottomNavigationItem != null && !bottomNavigationItem.isChecked()) {
                bottomNavigationView.setOnItemSelectedListener(null);
                bottomNavigationView.setSelectedItemId(bottomNavigationItem.getItemId());
                bottomNavigationView.setOnItemSelectedListener(this);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean tryOpenIntent(MenuType entry, Intent fragmentIntent) {
        return fragmentAdapter.reloadIfCurrent(entry, fragmentIntent);
    }

    @Override
    public void startElementWithTransitions(MapModuleFragment fragment, String tag, Intent intent,
                                            List<androidx.core.util.Pair<View, String>> sharedElements) {
        // Only commit while the activity is usable and a fragment is given.
        if (fragment != null && FragmentUtilsKt.isActivityUsable(this)) {
            // The map leaves fullscreen before the new fragment replaces the container content.
            clearActionMode();
            setMapVisible(false);
            // Reordering is allowed, which shared element fragment transitions rely on.
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);
            // Pairs with a null view or name are skipped, and a repeated transition name keeps
            // only its first view: for pairs (a, "x"), (b, "x"), (c, "y") only a and c are added.
            if (sharedElements != null && !sharedElements.isEmpty()) {
                Set<String> transitionNames = new HashSet<>();
                for (androidx.core.util.Pair<View, String> pair : sharedElements) {
                    if (pair == null || pair.first == null || pair.second == null || transitionNames.contains(pair.second)) {
                        continue;
                    }
                    beginTransaction.addSharedElement(pair.first, pair.second);
                    transitionNames.add(pair.second);
                }
            }
            // Intent extras are copied into the fragment's arguments under intent_data, keeping
            // any arguments already set; if the copy yields null the arguments stay untouched.
            if (intent != null) {
                Bundle arguments = fragment.getArguments();
                if (arguments == null) {
                    arguments = new Bundle();
                }
                Bundle copy = DeepLinkHandler.copyIntentExtras(intent);
                if (copy != null) {
                    arguments.putBundle("intent_data", copy);
                    fragment.setArguments(arguments);
                }
            }
            // The default back stack name is the fragment's class name, which popBackStackTo can
            // then target.
            if (tag == null) {
                tag = fragment.getClass().getName();
            }
            // Added to the back stack so back press or popBackStackTo can return to the previous
            // content.
            beginTransaction.replace(R.id.main_fragment_container, fragment).addToBackStack(tag).commit();
        }
    }

    @Override
    public void popBackStackTo(String tag) {
        // Popping requires at least one back-stack entry. The pop takes effect after the caller's
        // call; then the new top fragment is told that it became visible again.
        if (FragmentUtilsKt.isActivityUsable(this) && getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            clearActionMode();
            setMapVisible(false);
            // With a tag, flag 0 pops down to the named entry but keeps that entry on the stack;
            // with null only the top entry is popped.
            if (tag != null) {
                getSupportFragmentManager().popBackStack(tag, 0);
            } else {
                getSupportFragmentManager().popBackStack();
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                MapModuleFragment taskBuilder = createTaskBuilder();
                if (taskBuilder != null) {
                    taskBuilder.onReturnedFromBackStack();
                }
            });
        }
    }

    /**
     * Recomputes the layout around the map on each call, including every fullscreen switch, and
     * returns the insets it applied.
     */
    @Override
    public MapInsets update() {
        MapModuleFragment taskBuilder = fragmentAdapter.getCurrentFragment();
        // Each call also records a screen view named after the current fragment's class.
        if (taskBuilder != null) AnalyticsFacade.trackScreen(taskBuilder.getClass().getSimpleName());
        // Fixed top inset of 56 dp, converted to pixels.
        int topInset = DimensionUtils.dpToPx(this, 56f);
        // faded is true when the map is not fullscreen and the current fragment is a bottom bar
        // item; passed as lock, it slides the bar in and unlocks the drawer, while false slides
        // the bar away and keeps the drawer closed.
        boolean faded = !mapFragment.isFullscreen() && taskBuilder != null && taskBuilder.isBottomBarItem();
        updateDrawerLock(faded);
        MapInsets metrics = MapInsets
                .builder()
                .bottomBarVisible(faded)
                .topInset(topInset)
                .build();
        // Without a current fragment the map falls back to the default options.
        SpeedDialOptions options = taskBuilder != null ? taskBuilder.createMapConfig() : SpeedDialOptions.createDefault(this);
        mapFragment.applyMapState(options, metrics);
        // Tint the status bar depending on the map and fragment state.
        final Window window = getWindow();
        if (window != null) {
            int alpha;
            // Alpha is 25 over a fullscreen map unless the fragment is locked; otherwise 225 when
            // stickyTop is TRUE and 255 when it is false or null. The darkened app bar color is
            // the base in every case.
            if (mapFragment.isFullscreen() && !isCurrentFragmentLocked()) {
                alpha = 25;
            } else {
                alpha = Boolean.TRUE.equals(options.stickyTop) ? 225 : 255;
            }
            window.setStatusBarColor(ColorUtils.setAlpha(alpha, ColorUtils.darken(ContextCompat.getColor(this, R.color.customer_colors__app_bar))));
        }
        return metrics;
    }

    @Override
    public void onBackPressed() {
        // Back press order: close an open drawer, then let the current fragment consume it, then
        // apply the tab and exit rules below.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Close drawer.
            drawerLayout.closeDrawer(GravityCompat.START, true);
        } else {
            BaseFragment fragment = fragmentAdapter.getCurrentFragment();
            // With no current fragment the default handling runs.
            if (fragment == null) {
                // Host responsibility
                super.onBackPressed();
            } else if (!fragment.handleBackPress()) {
                // No explicit consumption of fragment back button
                MenuItem homeItem = bottomNavigationView.getMenu().getItem(0);
                // With an empty navigator back stack away from the home tab, back selects the home
                // tab with the listener attached, so the home screen is shown through
                // onNavigationItemSelected.
                if ((fragmentAdapter.getBackStackEntryCount() == 0) && homeItem != null &&
                        (bottomNavigationView.getSelectedItemId() != homeItem.getItemId())) {
                    bottomNavigationView.setSelectedItemId(homeItem.getItemId());
                } else if (fragmentAdapter.getBackStackEntryCount() == 0 && homeItem != null &&
                        (bottomNavigationView.getSelectedItemId() == homeItem.getItemId())) {
                    // Reached only on the home tab with an empty back stack. && binds before ||,
                    // so the default handling runs when the route planner item exists and is the
                    // selected one, or when the tour planner has no unsaved changes.
                    MenuItem routePlannerItem = fragmentAdapter.findItem(MenuType.ROUTE_PLANNER);
                    if (routePlannerItem != null && bottomNavigationView.getSelectedItemId() == routePlannerItem.getItemId() ||
                            !new ViewModelProvider(this).get(TourPlannerViewModel.class).hasUnsavedChanges()) {
                        super.onBackPressed();
                    } else {
                        // With unsaved changes, API level 31 and above still take the default
                        // path; older versions open the route planner with show_exit_dialog set
                        // instead.
                        if (Build.VERSION.SDK_INT >= 31) {
                            super.onBackPressed();
                        } else {
                            final Intent intent = new Intent();
                            intent.putExtra("show_exit_dialog", true);
                            openIntent(MenuType.ROUTE_PLANNER, intent);
                        }
                    }
                } else {
                    // Any other case, including a non-empty navigator back stack or a missing home
                    // item, uses the default handling.
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void collapse() {
        // Opens the start drawer with animation.
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    @Override
    public void addInteractionListener(ResultListener<? super MapBoxFragment.MapInteraction> listener) {
        // The listener gets the map interaction once withMapInteraction hands it over.
        mapFragment.withMapInteraction(listener::onResult);
    }

    @Override
    public void attachMapListener(MapEventListener listener) {
        // The lookup keeps each listener once, so registering twice does not deliver events twice.
        if (!mapListeners.contains(listener)) {
            mapListeners.add(listener);
        }
    }

    @Override
    public void detachMapListener(MapEventListener listener) {
        // Removing a listener that was never added has no effect.
        mapListeners.remove(listener);
    }

    @Override
    public void setMapVisible(boolean visible) {
        // Toggles only on a real change, so passing the current state does nothing; visible true
        // means fullscreen.
        if (mapFragment == null || mapFragment.isFullscreen() == visible) {
            return;
        }
        mapFragment.toggleFullscreen();
    }

    @Override
    public void setMapGesturesEnabled(boolean enabled) {
        // Only accessibility importance changes: false hides the map, the elevation profile and
        // the current fragment's map snippet, together with their descendants, from accessibility
        // services, and true exposes them again.
        int importance = enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setImportantForAccessibility(importance);
        }
        // Looked up in the whole activity and may be absent.
        View elevationView = findViewById(R.id.elevation_profile_view);
        if (elevationView != null) {
            elevationView.setImportantForAccessibility(importance);
        }
        // Set "important for accessibility" state for views in different fragments, too.
        BaseFragment fragment = createTaskBuilder();
        if (fragment != null && FragmentUtilsKt.isFragmentUsable(fragment)) {
            Fragment mapSnippetFragment = fragment.getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
            if (mapSnippetFragment != null && mapSnippetFragment.getView() != null) {
                mapSnippetFragment.getView().setImportantForAccessibility(importance);
            }
        }
    }

    @Override
    public boolean onMapTapped(MapFragment mapFragment, LatLng position) {
        // Listeners are asked in registration order and the first that consumes the tap ends the
        // walk; with no listeners or none consuming, false is returned.
        for (MapEventListener listener : mapListeners) {
            boolean consumed = listener.onMapTapped(mapFragment, position);
            if (consumed) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMapLongTapped(MapFragment mapFragment, LatLng position, List<OoiSnippet> ooiSnippets) {
        // Long taps go to every listener; none can stop the rest.
        for (MapEventListener listener : mapListeners) {
            listener.onMapLongTapped(mapFragment, position, ooiSnippets);
        }
    }

    @Override
    public void onMapLongPressed(MapFragment mapFragment, LatLng position, List<OoiSnippet> ooiSnippets) {
        for (MapEventListener listener : mapListeners) {
            listener.onMapLongPressed(mapFragment, position, ooiSnippets);
        }
    }

    @Override
    public void onLocationUpdated(MapFragment mapFragment, Location location) {
        for (MapEventListener listener : mapListeners) {
            listener.onLocationUpdated(mapFragment, location);
        }
    }

    @Override
    public void onMapModeChanged(MapFragment mapFragment, CameraTrackingMode newCameraMode) {
        for (MapEventListener listener : mapListeners) {
            listener.onMapModeChanged(mapFragment, newCameraMode);
        }
    }

    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent event) {
        for (MapEventListener listener : mapListeners) {
            listener.onMapEvent(mapFragment, event);
        }
        // Listeners see the event first; then a fullscreen switch in either direction runs update
        // so insets, bar and status bar follow the new map state.
        switch (event) {
            case FULLSCREEN_ENABLED:
            case FULLSCREEN_DISABLED:
                update();
                break;
        }
    }

    @Override
    public void onSnippetTapped(MapFragment mapFragment, OoiSnippet snippet) {
        for (MapEventListener listener : mapListeners) {
            listener.onSnippetTapped(mapFragment, snippet);
        }
    }

    @Override
    public void onSnippetLongClicked(MapFragment mapFragment, OoiSnippet snippet) {
        for (MapEventListener listener : mapListeners) {
            listener.onSnippetLongClicked(mapFragment, snippet);
        }
    }

    @Override
    public boolean onSnippetTouched(MapFragment mapFragment, OoiSnippet snippet, LatLng position) {
        for (MapEventListener listener : mapListeners) {
            // Inverted result: a listener returning false ends the walk and makes this return
            // false; true comes back only when every listener returned true, or when there are
            // none.
            boolean consumed = !listener.onSnippetTouched(mapFragment, snippet, position);
            if (consumed) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSnippetClicked(MapFragment mapFragment, OoiSnippet snippet) {
        for (MapEventListener listener : mapListeners) {
            listener.onSnippetClicked(mapFragment, snippet);
        }
    }

    @Override
    public void onMarkerClicked(MapFragment mapFragment, String key, Marker marker) {
        for (MapEventListener listener : mapListeners) {
            listener.onMarkerClicked(mapFragment, key, marker);
        }
    }

    @Override
    public void onMarkerLongClicked(MapFragment mapFragment, String key, Marker marker) {
        for (MapEventListener listener : mapListeners) {
            listener.onMarkerLongClicked(mapFragment, key, marker);
        }
    }

    @Override
    public void onSegmentTapped(MapFragment mapFragment, Segment segment, LatLng point) {
        for (MapEventListener listener : mapListeners) {
            listener.onSegmentTapped(mapFragment, segment, point);
        }
    }

    @Override
    public void onSegmentLongPressed(MapFragment mapFragment, Segment segment, LatLng point) {
        for (MapEventListener listener : mapListeners) {
            listener.onSegmentLongPressed(mapFragment, segment, point);
        }
    }

    @Override
    public void onMarkerInfoTapped(MapFragment mapFragment, String key, Marker marker) {
        for (MapEventListener listener : mapListeners) {
            listener.onMarkerInfoTapped(mapFragment, key, marker);
        }
    }

    @Nullable
    @Override
    public View getMarkerInfoViewFor(MapFragment mapFragment, String key, Marker marker) {
        // The first listener supplying a view wins; null means no listener provides one.
        for (MapEventListener listener : mapListeners) {
            View snippetView = listener.getMarkerInfoViewFor(mapFragment, key, marker);
            if (snippetView != null) {
                return snippetView;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public View getSnippetViewFor(MapFragment mapFragment, OoiSnippet snippet) {
        for (MapEventListener listener : mapListeners) {
            View snippetView = listener.getSnippetViewFor(mapFragment, snippet);
            if (snippetView != null) {
                return snippetView;
            }
        }
        return null;
    }

    @Override
    public void onSnippetAction(MapFragment mapFragment, OoiSnippet snippet) {
        for (MapEventListener listener : mapListeners) {
            listener.onSnippetAction(mapFragment, snippet);
        }
    }

    @Override
    public void onSnippetRouteCreated(MapFragment mapFragment, OoiSnippet snippet,
                                      LatLng origin, LatLng destination) {
        for (MapEventListener listener : mapListeners) {
            listener.onSnippetRouteCreated(mapFragment, snippet, origin, destination);
        }
    }

    @Override
    public void onSnippetRouteSelected(MapFragment mapFragment, OoiSnippet snippet,
                                       LatLng origin, LatLng destination) {
        for (MapEventListener listener : mapListeners) {
            listener.onSnippetRouteSelected(mapFragment, snippet, origin, destination);
        }
    }

    @Override
    public void onBaseLayerChanged(MapFragment mapFragment, OfflineMapConfig2 config) {
        for (MapEventListener listener : mapListeners) {
            listener.onBaseLayerChanged(mapFragment, config);
        }
    }

    @Override
    public void onFilterShown() {
        // Filter visibility goes only to the current fragment, not to mapListeners.
        MapModuleFragment fragment = fragmentAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onFilterShown();
        }
    }

    @Override
    public void onFilterHidden() {
        MapModuleFragment fragment = fragmentAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onFilterHidden();
        }
    }

    private void onLoginClick(View view) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        final MapModuleFragment fragment = createTaskBuilder();
        if (fragment != null) {
            // COMMUNITY is passed along to showLogin; with no current fragment the tap only closes
            // the drawer.
            OoiNavigation.showLogin(fragment, false, MenuType.COMMUNITY);
        }
    }

    private void onSearchClick(View view) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        // Search opens as a separate activity, not as a fragment in this container.
        startActivity(AppNavigation.createSearchIntent(MainActivity.this));
    }

    private void onProMembershipClick(View view) {
        // An impression is recorded on each tap, before the help screen opens.
        AnalyticsFacade.trackImpressionType(AnalyticsFacade.ImpressionType.MENU);
        drawerLayout.closeDrawer(GravityCompat.START, true);
        OoiNavigation.showDefaultHelp(createTaskBuilder());
    }

    private void onUserChanged(User user) {
        if (user != null) {
            // && binds before ||: the pro prompt is hidden for pro members, and for everyone when
            // pro upgrades are disabled; a signed-in user never sees the login button.
            if (user.getMembership() != null && user.getMembership().isProUser() || !PurchaseManager.isProUpgradeEnabled(
                    MainActivity.this)) {
                proMembershipLayout.setVisibility(View.GONE);
            } else {
                AnalyticsFacade.trackImpressionTypeView(AnalyticsFacade.ImpressionType.MENU);
                proMembershipLayout.setVisibility(View.VISIBLE);
            }
            loginButton.setVisibility(View.GONE);
        } else {
            // Signed out: the registration flow starts only when
            // community__show_registration_on_launch is set and the prefs say force registration
            // has not been shown.
            ForceRegistrationPrefs forceRegistrationPrefs = new ForceRegistrationPrefs(getApplicationContext());
            if (getResources().getBoolean(
                    R.bool.community__show_registration_on_launch) && !forceRegistrationPrefs.isForceRegistrationShown()) {
                loadRegistrationState();
            }
            proMembershipLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }
        // Crash reports get the current user, or null after sign-out.
        CrashlyticsAccess.setUser(user);
        // With dms__enabled on, the header image becomes a logo area with 32 dp padding and a 200
        // dp height cap, hidden until an organisation is known.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            RepositoryManager repositoryManager = RepositoryManager.instance(getApplicationContext());
            headerImage.setVisibility(View.GONE);
            int preferredPadding = DimensionUtils.dpToPx(this, 32.0f);
            headerImage.setPadding(preferredPadding, preferredPadding, preferredPadding, preferredPadding);
            headerImage.setMaxHeight(DimensionUtils.dpToPx(this, 200f));
            if (user == null) {
                loadRegistrationState();
            } else {
                String activeLogonOrganization =
                        repositoryManager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
                // Without an active logon organisation the header image stays hidden.
                if (activeLogonOrganization != null) {
                    // Show the organization logo in the menu header
                    LogonOrganization selectedLogon = UserUtilsKt.findLogonOrganization(user,
                            activeLogonOrganization);
                    // The old image is cleared before loading; when the organisation or its logo
                    // id is missing, the view stays visible but empty.
                    headerImage.setImageResource(0);
                    headerImage.setVisibility(View.VISIBLE);
                    if (selectedLogon != null && selectedLogon.getLogoId() != null) {
                        // Loaded at original size with alpha and ARGB_8888 decoding, at low
                        // priority, cross-fading in.
                        OAGlide.with(this)
                                .load(OAImage.builder(selectedLogon.getLogoId()).alpha(true).build())
                                .priority(Priority.LOW)
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                .into(headerImage);
                    }
                }
                // Builds the filter
                // {"parameters":[{"name":"type","value":"facility","type":"multiValue"}]} and
                // passes it to updateItemsVisibility with SEARCH and whether the user's facility
                // permissions include VIEW_OF.
                Set<Permission> mapPermissions = UserUtilsKt.getPermissionsOfType(user, OoiType.FACILITY);
                ObjectMapper objectMapper = ObjectMappers.getSharedMapper();
                ObjectNode filterNode = objectMapper.createObjectNode();
                filterNode.set("parameters", objectMapper.createArrayNode().add(objectMapper.createObjectNode()
                        .put("name", "type")
                        .put("value", "facility")
                        .put("type", "multiValue")));
                fragmentAdapter.updateItemsVisibility(MenuType.SEARCH, filterNode, mapPermissions.contains(Permission.VIEW_OF));
                // OOI data is preloaded again after the visibility update.
                OAApplication.preloadOoiData(this);
            }
        }
    }

    /**
     * Only the two active purchase states show the dialog; any other state, null included, hides
     * it, and the pleaseWait text then goes unused.
     */
    private void onPurchaseStateChanged(BillingService.PurchaseState state) {
        boolean show = false;
        int messageId = R.string.pleaseWait;
        if (state == BillingService.PurchaseState.PREPARING_PURCHASE) {
            show = true;
            messageId = R.string.alert_purchase_prepare;
        } else if (state == BillingService.PurchaseState.FINISHING_PURCHASE) {
            show = true;
            messageId = R.string.alert_purchase_complete;
        }
        showProgressDialog(show, messageId, "tag_iap_progress_dialog");
    }

    private void onSubscriptionChanged(SubscriptionPlan plan) {
        // Any other plan, null included, shows nothing.
        if (plan == SubscriptionPlan.PRO || plan == SubscriptionPlan.PRO_PLUS) {
            ProWelcomeFragment f = ProWelcomeFragment.createInstance();
            f.show(getSupportFragmentManager(), "tag_iap_success_dialog");
        }
    }

    private void onTrackRecorderPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is ignored: any recorder preference change refreshes the menu, but only
        // while navigation is enabled.
        if (NavigationFeature.isNavigationEnabled(getApplicationContext())) {
            updateTrackRecorderMenu();
        }
    }

    public final void updateTrackRecorderMenu() {
        final TrackRecorderSettings settings = new TrackRecorderSettings(this);
        // The title is nav_start_short only in NAVIGATION mode, else null; a custom icon exists
        // only while recording, else null.
        boolean navigation = settings.getRecorderMode() == RecorderTemplates.RecorderMode.NAVIGATION;
        boolean recording = settings.getRecorderState() == TrackRecorder.RecorderState.STARTED;
        Drawable icon = null;
        String title = navigation ? getString(R.string.nav_start_short) : null;
        MenuItem trackRecorderItem = fragmentAdapter.findItem(MenuType.TRACK_RECORDER);
        if (recording) {
            // DST tint mode keeps the drawable's own colors, so the recording icon shows untinted;
            // SRC_IN restores normal tinting of the default icon.
            MenuItemCompat.setIconTintMode(trackRecorderItem, PorterDuff.Mode.DST);
            // The recording icon variant follows the item's checked state, which is why
            // selectBottomBarItem refreshes this menu.
            icon = ContextCompat.getDrawable(getApplicationContext(),
                    trackRecorderItem.isChecked() ? R.drawable.menu_track_recorder_icon_selected_and_navigation_active
                            : R.drawable.menu_track_recorder_icon_not_selected_and_navigation_active);
        } else {
            MenuItemCompat.setIconTintMode(trackRecorderItem, PorterDuff.Mode.SRC_IN);
        }
        fragmentAdapter.setTitleAndIcon(MenuType.TRACK_RECORDER, title, icon);
    }

    public final void applyBottomBarColors() {
        Context context = getApplicationContext();
        // Contrast is checked only in dark mode with a non-inverted bottom bar.
        if (ViewHelpers.isDarkMode(context)
                && !getApplicationContext().getResources().getBoolean(R.bool.customer_colors__bottom_bar_inverted)) {
            double contrastRatio = ColorUtils.calculateContrast(
                    ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text_selected),
                    ContextCompat.getColor(context, R.color.oa_black));
            // When the selected text color reaches less than 4.5:1 contrast against black, checked
            // items turn white and other enabled items use the generated text color; a
            // ColorStateList uses the first matching state row, so the checked row wins.
            if (contrastRatio < 4.5) {
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled}};
                int[] colors = new int[]{ContextCompat.getColor(context, R.color.oa_white),
                        ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text),};
                bottomNavigationView.setItemIconTintList(new ColorStateList(states, colors));
                bottomNavigationView.setItemTextColor(new ColorStateList(states, colors));
            }
        }
    }

    private void initAppData() {
        // The background step of loadRegistrationState.
        RegistrationVideoCache.cacheRegistrationVideo(getApplicationContext());
    }

    /**
     * Completion callback of loadRegistrationState; the parameter is unused.
     */
    private void onRegistrationResult(Void unused) {
        // By the time the background work ends the activity may be finishing or destroyed.
        if (!FragmentUtilsKt.isActivityUsable(this)) {
            return;
        }
        // While the splash dialog exists, registration is deferred by setting the flag; the splash
        // listener runs loadRegistrationState again once the dialog is gone.
        if (getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") != null) {
            // Show the registration screen once the splash screen has been dismissed.
            forceRegistrationAfterSplash = true;
        } else {
            // Clear the back stack and open the registration dialog.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The current bottom entry is passed along; the dialog goes through
            // showDialogFragment, so with no current fragment it is not shown, and the
            // registration listener reacts when it closes.
            ForceLoginDialog f = ForceLoginDialog.newInstance(true, false, true, MenuType.COMMUNITY, getCurrentBottomBarItem(),
                    null, null, false);
            showDialogFragment(f, "tag_registration_screen_dialog");
        }
    }

    public final MenuType getCurrentBottomBarItem() {
        // With nothing checked the id passed to typeForId is -1.
        int selectedId = getCheckedMenuItemId();
        return fragmentAdapter.typeForId(selectedId);
    }

    public final int getCheckedMenuItemId() {
        final Menu items = bottomNavigationView.getMenu();
        // Returns the first checked item in menu order: with items a, b (checked), c it returns
        // b's id; with none checked, -1.
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.getItem(i);
            if (item != null && item.isChecked()) {
                return item.getItemId();
            }
        }
        return -1;
    }

    /**
     * App starts are counted on every call, before any branch. At most one item is shown per call,
     * in priority order: tutorial wizard, survey, present dialog, GDPR consent, login check; the
     * last two only when triggerForceRegistration is true.
     */
    public final void showStartupDialogs(boolean triggerForceRegistration) {
        final DialogSettings dialogSettings = new DialogSettings(getApplicationContext());
        // Track app starts.
        dialogSettings.incrementAppStarts();
        if (dialogSettings.isDialogEnabled("tutorial_wizard_dialog")) {
            BaseFragment currentFragment = createTaskBuilder();
            // The maps page always comes first, then route planner, track recorder and navigation
            // pages when each feature is on.
            List<KnowledgePageFragment.Config> pages = new ArrayList<>();
            pages.add(new KnowledgePageFragment.Config(OoiNavigation.HelpPage.WIZARD_MAPS));
            if (getResources().getBoolean(R.bool.route_planner__enabled)) {
                pages.add(new KnowledgePageFragment.Config(OoiNavigation.HelpPage.WIZARD_PAGE2));
            }
            if (getResources().getBoolean(R.bool.track_recorder__enabled)) {
                pages.add(new KnowledgePageFragment.Config(OoiNavigation.HelpPage.WIZARD_PAGE3));
            }
            if (NavigationFeature.isNavigationEnabled(getApplicationContext())) {
                pages.add(new KnowledgePageFragment.Config(OoiNavigation.HelpPage.NAVIGATION_TUTORIAL_PAGE_3));
            }
            // The current value of the shared profile loader, which is null while signed out.
            final User currentUser = UserProfileLoader.Companion.getInstance(getApplication()).getValue();
            if (PurchaseManager.isProUpgradeEnabled(this) && (
                    currentUser == null ||
                            currentUser.getMembership() == null ||
                            !currentUser.getMembership().isProUser())) {
                // The pro page goes last and is then replaced by a copy with the same name and a
                // BECOME_PRO button.
                pages.add(new KnowledgePageFragment.Config(OoiNavigation.HelpPage.WIZARD_PAGE5));
                // Let the last page lead to the pro membership.
                KnowledgePageFragment.Config lastPageData = pages.remove(pages.size() - 1);
                pages.add(new KnowledgePageFragment.Config(lastPageData.getName(),
                        KnowledgePageFragment.ButtonAction.BECOME_PRO));
            } else {
                // Otherwise the last page gets a CLOSE button: with route planner off, recorder on
                // and navigation off the list is maps, page 3, and page 3 gets CLOSE. The list is
                // never empty here, since the maps page is always added.
                KnowledgePageFragment.Config lastPageData = pages.remove(pages.size() - 1);
                pages.add(new KnowledgePageFragment.Config(lastPageData.getName(),
                        KnowledgePageFragment.ButtonAction.CLOSE));
            }
            OoiNavigation.showKnowledgePagesWithTag(currentFragment, pages, "tag_tutorial_wizard_dialog");
            // The wizard is marked via suppressDialog after it is queued, so isDialogEnabled
            // decides whether it comes back on a later start.
            dialogSettings.suppressDialog("tutorial_wizard_dialog");
        } else if (dialogSettings.shouldShowSurvey(getApplicationContext())) {
            // A missing survey__url resource ends the call without showing anything, even though
            // the survey branch was chosen; the header drawable is optional.
            int urlId = ResourceHelper.getResourceId(getApplicationContext(), "survey__url", "string");
            int headerId = ResourceHelper.getResourceId(getApplicationContext(), "survey__header", "drawable");
            if (urlId == 0 || getString(urlId) == null) {
                return;
            }
            // The URL reaches the knowledge page under the url key, together with an OPEN_SURVEY
            // button.
            Bundle data = new Bundle();
            data.putString("url", getString(urlId));
            KnowledgePageSnippet.Builder builder = new KnowledgePageSnippet.Builder()
                    .title(getString(R.string.popup_survey_title))
                    .teaserTitle(getString(R.string.popup_survey_title))
                    .teaserText(getString(R.string.popup_survey_text));
            // The teaser image is referenced by the drawable's resource URI used as an id.
            if (headerId != 0) {
                builder.teaserImage(IdObject.builder()
                        .id(ResourceHelper.getResourceUri(getApplicationContext(), headerId))
                        .build());
            }
            BaseFragment f = createTaskBuilder();
            if (f != null) {
                OoiNavigation.showKnowledgePage(f,
                        new KnowledgePageFragment.Config(
                                OoiNavigation.HelpPage.MANUAL,
                                KnowledgePageFragment.ButtonAction.OPEN_SURVEY, null, data, builder.build()));
            }
        } else if (ChristmasPresentDialog.shouldShow(getApplicationContext())) {
            final BaseFragment currentFragment = createTaskBuilder();
            if (currentFragment != null) {
                currentFragment.showDialog(ChristmasPresentDialog.newInstance(), ChristmasPresentDialog.class.getName());
            }
        } else if (ConsentViewModel.isGdprDialogNeeded(getApplication()) && triggerForceRegistration) {
            startWithTransitions(GdprConsentFragment.newInstance(), null);
        } else if (triggerForceRegistration) {
            checkLoginRequired();
        }
    }

    public final void showProgressDialog(Boolean show, int textResId, String tag) {
        AlertDialogFragment f = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        // One dialog per tag: show creates it only if none with that tag exists, hide dismisses it
        // if present, and a null show counts as hide. The user cannot cancel it.
        if (show != null && show) {
            if (f == null) {
                AlertDialogFragment.builder()
                        .progress(true)
                        .message(getResources().getString(textResId))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .build()
                        .show(getSupportFragmentManager(), tag);
            }
        } else if (f != null) {
            f.dismiss();
        }
    }

    public final void trackAppOpen() {
        // Update version info.
        RepositoryManager repositoryManager = RepositoryManager.instance(this);
        // updateVersionState classifies this start; installs and updates are tracked as such,
        // anything else as a plain start, and the view model gets the same state.
        VersionState versionState = new VersionInfo(this).updateVersionState();
        userViewModel.onVersionEvent(versionState);
        if (versionState instanceof VersionInstall) {
            repositoryManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_INSTALLED);
        } else if (versionState instanceof VersionUpdate) {
            repositoryManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_UPDATED);
        } else {
            repositoryManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_STARTED);
        }
        // A content reach sync is requested after the event is tracked.
        repositoryManager.requestSync(Repository.Type.CONTENT_REACH);
        ReviewDialogs.checkContext(this);
        // Event name is app_open_ plus orientation plus split-screen state: portrait without split
        // screen gives app_open_portrait_phone, landscape in split screen gives
        // app_open_landscape_tablet.
        AnalyticsFacade.INSTANCE.trackCustomEvent("app_open_" + (ViewHelpers.isLandscape(getApplicationContext()) ? "landscape_" : "portrait_") + (
                ViewHelpers.isInSplitScreen(this) ? "tablet" : "phone"));
    }

    public final void checkLoginRequired() {
        final MapModuleFragment apiView = createTaskBuilder();
        // With no current fragment there is nothing to observe from, so no check happens.
        if (apiView == null) {
            return;
        }
        // The guard reports a Boolean to onLoginDialogResult.
        MembershipGuards.observeUserPresentView(apiView, this::onLoginDialogResult);
    }

    private Unit onLoginDialogResult(Boolean loggedIn) {
        // Null counts as not logged in; the help screen then opens only if the paywall manager
        // allows it, and it is marked shown before opening.
        if (loggedIn == null || !loggedIn) {
            PaywallManager paywallManager = new PaywallManager(this);
            if (paywallManager.shouldShowPaywall()) {
                paywallManager.markPaywallShown();
                OoiNavigation.showDefaultHelp(createTaskBuilder());
            }
        }
        return null;
    }

    public final void applyAppTheme() {
        // Apply the application theme declared in the manifest.
        try {
            final PackageManager manager = getPackageManager();
            // The theme id comes from the manifest's application entry, read through the package
            // manager.
            ApplicationInfo info = manager.getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA).applicationInfo;
            setTheme(info.theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A lookup failure is printed and rethrown unchecked, so onCreate stops there.
            throw new RuntimeException(e);
        }
    }

    public final void loadRegistrationState() {
        // initAppData runs as an OAX block; the completion callback ignores its null result and
        // calls onRegistrationResult with null.
        new OAX(this).util().block(() -> {
            initAppData();
            return null;
        }).async(result -> onRegistrationResult(null));
    }
}
