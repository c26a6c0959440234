/*
 * Shows a tour's or track's elevation profile in a sliding drawer whose header carries distance,
 * duration, ascent and descent. An OoiDetailed object is routed to the matching handle overload;
 * only Tour and Track make the view visible, fill the header through updateMetrics and hand the
 * data to the profile view unless a GeoJSON template has already been set. The drawer body is a
 * ViewPager whose adapter is rebuilt each time a page is added or removed, and updateLayoutState
 * then resizes the dots, margins and drawer offset to match the page count. Drawer and profile
 * events are sent to every registered ElevationListener. MapMarkerListener is one such listener
 * and mirrors the selected profile point as a single marker on a map.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.animation.LayoutTransition;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.geo.bounds.MarkerFactory;

import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.framework.views.SlidingDrawer;
import com.zendelix.navigation.RouteCourse;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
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
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.framework.views.LockableViewPager;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.CameraTrackingMode;

import de.geomobile.tourinfo.R;

import app.format2.FormatterFactory;
import app.format2.DistanceFormatter;
import app.format2.FormattedValueFactory;
import app.format2.MeasurementFormatter;

import app.basemap.OfflineMapConfig2;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;

import app.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

import app.action.VerboseActionListener;

import app.detail.OoiDetailView;

import elevationprofile.ElevationProfileLayout;

import navigation.RouteCourseBinder;

public class OoiElevationProfileView extends LinearLayout implements OoiDetailView, OoiDetailedAction, RouteCourseBinder {

    /**
     * Callbacks through which the drawer and the profile report to outside parties such as the
     * map; all of them are sent from the loops in this class, which skip null entries.
     */
    public interface ElevationListener {

        void onClosed();

        void onOpened();

        void onDeactivated();

        /**
         * Called when a point on the profile is picked; visible is true only while the elevation
         * page is the one shown, and receivers use it to decide whether to show or clear their
         * marker.
         */
        void onLocationSelected(ApiLocation location,
                                String text,
                                boolean visible);
    }

    /**
     * Keeps one map marker with the fixed id "elevation_profile_marker" in step with the profile
     * selection, and tracks whether the drawer is open so a base layer change can refresh the map
     * state.
     */
    public static class MapMarkerListener implements ElevationListener {

        public final MapModuleFragment.InsetsProvider insetsProvider;
        public final MapModuleFragment.MapHost mapHost;
        public final Context context;
        public final MapFragment.MapEventListener mapListener;
        /**
         * True between onOpened and onClosed; read by the base layer callback to decide whether a
         * refresh is needed.
         */
        public boolean expanded;

        /**
         * Takes the insets provider, map host and context from the fragment once; any of them may
         * be null, and every later use checks for that.
         */
        public MapMarkerListener(final MapModuleFragment fragment) {
            insetsProvider = fragment.getInsetsProvider();
            mapHost = fragment.getMapHost();
            context = fragment.getContext();
            mapListener = new MapFragment.MapEventListener() {
                // Runs the outer onClosed and then onOpened, which removes the marker, leaves
                // expanded true and updates the insets twice.
                private void refreshElevation(final MapBoxFragment.MapInteraction interaction) {
                    onClosed();
                    onOpened();
                }

                @Override
                public void onBaseLayerChanged(MapFragment mapFragment,
                                               OfflineMapConfig2 newBaseLayer) {
                    // Only queued while the drawer is open, so a closed drawer does not reopen its
                    // state on a base layer switch.
                    if (expanded) {
                        mapHost.addInteractionListener(this::refreshElevation);
                    }
                }

                @Override
                public void onSnippetTapped(MapFragment mapFragment, OoiSnippet snippet) {
                }

                @Override
                public View getSnippetViewFor(MapFragment mapFragment, OoiSnippet snippet) {
                    return null;
                }

                @Override
                public void onSnippetAction(MapFragment mapFragment, OoiSnippet snippet) {
                }

                @Override
                public void onMarkerInfoTapped(MapFragment mapFragment, String markerId, Marker marker) {
                }

                @Override
                public void onSnippetClicked(MapFragment mapFragment, OoiSnippet snippet) {
                }

                @Override
                public void onMapLongTapped(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> snippets) {
                }

                @Override
                public boolean onMapTapped(MapFragment mapFragment, LatLng latLng) {
                    return false;
                }

                @Override
                public void onSegmentTapped(MapFragment mapFragment, Segment segment, LatLng latLng) {
                }

                @Override
                public void onSnippetRouteSelected(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to) {
                }

                @Override
                public boolean onSnippetTouched(MapFragment mapFragment, OoiSnippet snippet, LatLng latLng) {
                    return true;
                }

                @Override
                public void onLocationUpdated(MapFragment mapFragment, Location location) {
                }

                @Override
                public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent mapEvent) {
                }

                @Override
                public View getMarkerInfoViewFor(MapFragment mapFragment, String markerId, Marker marker) {
                    return null;
                }

                @Override
                public void onMarkerLongClicked(MapFragment mapFragment, String markerId, Marker marker) {
                }

                @Override
                public void onMapLongPressed(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> snippets) {
                }

                @Override
                public void onSnippetLongClicked(MapFragment mapFragment, OoiSnippet snippet) {
                }

                @Override
                public void onMarkerClicked(MapFragment mapFragment, String markerId, Marker marker) {
                }

                @Override
                public void onSegmentLongPressed(MapFragment mapFragment, Segment segment, LatLng latLng) {
                }

                @Override
                public void onMapModeChanged(MapFragment mapFragment, CameraTrackingMode trackingMode) {
                }

                @Override
                public void onSnippetRouteCreated(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to) {
                }
            };

            // Registration is undone only by detachMapListener, which the owning profile view
            // calls when it leaves the window.
            if (mapHost != null) {
                mapHost.attachMapListener(mapListener);
            }

            expanded = false;
        }

        @Override
        public void onOpened() {
            // The flag is set before the insets update so that the provider sees the new drawer
            // state.
            expanded = true;

            if (insetsProvider != null) {
                insetsProvider.update();
            }
        }

        @Override
        public void onClosed() {
            // Closing also clears the marker through onDeactivated before the insets are
            // recalculated.
            expanded = false;

            onDeactivated();

            if (insetsProvider != null) {
                insetsProvider.update();
            }
        }

        @Override
        public void onDeactivated() {
            if (mapHost != null) {
                // The removal is handed to the map host as a callback that receives the
                // MapInteraction.
                mapHost.addInteractionListener(MapMarkerListener::removeElevationMarker);
            }
        }

        @Override
        public void onLocationSelected(final ApiLocation location,
                                       final String text,
                                       final boolean visible) {
            // A null location is treated like a hidden selection and clears the marker instead of
            // placing one.
            if (visible && location != null) {
                if (mapHost != null) {
                    mapHost.addInteractionListener(interaction -> updateMarker(location, text, interaction));
                }
            } else {
                onDeactivated();
            }
        }

        private void updateMarker(final ApiLocation location,
                                  final String text,
                                  final MapBoxFragment.MapInteraction interaction) {
            placeMarker(interaction, location, text);
        }

        /**
         * Uses the same marker id as placeMarker, so it removes only the marker this listener
         * created.
         */
        public static void removeElevationMarker(final MapBoxFragment.MapInteraction interaction) {
            interaction.removeMarker("elevation_profile_marker");
        }

        /**
         * Moves the existing marker and changes its title when one with the shared id is present;
         * otherwise creates it with the default icon, which needs the context, so no marker is
         * added when the context is null.
         */
        public final void placeMarker(MapBoxFragment.MapInteraction interaction, ApiLocation location, String text) {
            final Marker marker = interaction.getMarker("elevation_profile_marker");
            if (marker != null) {
                marker.setTitle(text);
                marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            } else if (context != null) {
                interaction.addMarkerWithoutSnippet("elevation_profile_marker",
                        new MarkerOptions()
                                .title(text)
                                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                .icon(IconFactory.getInstance(context).fromBitmap(MarkerFactory.createDefaultIcon(context))));
            }
        }

        /**
         * Must be called before this listener is dropped, since the constructor attached the map
         * listener to the host.
         */
        public void detachMapListener() {
            if (mapHost != null) {
                mapHost.detachMapListener(mapListener);
            }
        }
    }

    /**
     * List adapter which supports multiple pages in the
     * view's {@link LockableViewPager}.
     */
    public static class ViewListAdapter extends PagerAdapter {

        /**
         * Page views in display order; addPage and removePage edit the list returned by getViews
         * and then build a new adapter from it.
         */
        public final List<View> views;

        public ViewListAdapter(final List<View> views) {
            // The pager always needs at least the elevation page, so an empty list is rejected;
            // this also means removing the only remaining page throws here.
            if (views == null || views.isEmpty()) {
                throw new IllegalArgumentException("You must not pass an empty list of views");
            }

            this.views = CollectionUtils.safeCopy(views);
        }

        public List<View> getViews() {
            return CollectionUtils.safeCopy(views);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(final View view,
                                        final Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container,
                                      final int position) {
            final View view = views.get(position);
            // The same view instances are handed to each new adapter, and Android throws if a view
            // that already has a parent is added to another container, so the view is detached
            // first.
            if (view.getParent() != null
                    && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container,
                                final int position,
                                final Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Receivers of drawer, page and selection events; kept free of duplicates by
     * addElevationListener.
     */
    public List<ElevationListener> listeners;

    public SlidingDrawer drawer;
    public ViewGroup header;
    public TextView distanceText;
    public TextView ascentText;
    public TextView descentText;
    public TextView clockText;
    public ImageView clockImage;
    public ImageView toggleImage;
    public RelativeLayout handler;

    public LockableViewPager pager;
    public TabLayout dots;
    public ViewListAdapter adapter;

    public ElevationProfileLayout profileLayout;
    public ElevationProfileView profileView;
    public DistanceFormatter distanceFormatter;
    public MeasurementFormatter measurementFormatter;
    public FormattedValueFactory formattedValueFactory;
    /**
     * Read only by updateMetrics, so changing it affects the header at the next metrics update.
     */
    public boolean timeWithSeconds;

    public View dotsDivider;
    /**
     * When set, the profile shows this collection and handle(Tour) and handle(Track) leave the
     * profile data alone; it also enables the user position in bind(RouteCourse).
     */
    public GeoJsonFeatureCollection template;

    public OoiElevationProfileView(Context context) {
        super(context);

        initialize(context, null);
    }

    public OoiElevationProfileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    /**
     * Called from both constructors; the listener list and formatters are created first because
     * the callbacks registered below and updateMetrics rely on them.
     */
    public final void initialize(Context context, @Nullable AttributeSet attrs) {
        listeners = new ArrayList<>();
        FormatterFactory formatterFactory = FormatterFactory.fromContext(context);
        distanceFormatter = formatterFactory.createDistanceFormatter();
        measurementFormatter = formatterFactory.createMeasurementFormatter();
        formattedValueFactory = formatterFactory.createTimeFormatter();
        timeWithSeconds = false;

        // Inflates the layout into this view, so the findViewById calls below resolve against its
        // children.
        inflate(context, R.layout.ooi_details_module_elevation_profile_view, this);

        setOrientation(VERTICAL);
        // Animates the visibility changes of the header handle, dots and divider.
        setLayoutTransition(new LayoutTransition());

        header = findViewById(R.id.elevation_profile_header_layout);
        header.setOnClickListener(this::onHeaderClicked);

        clockText = findViewById(R.id.elevation_clock_text);
        descentText = findViewById(R.id.elevation_descent_text);
        ascentText = findViewById(R.id.elevation_ascent_text);
        distanceText = findViewById(R.id.elevation_distance_text);
        drawer = findViewById(R.id.elevation_profile_sliding_drawer);
        handler = findViewById(R.id.elevation_profile_handler);
        clockImage = findViewById(R.id.elevation_clock_image);
        // This replaces the header click listener set above, so a header click ends in
        // onToggleClicked and opens or closes the drawer.
        header.setOnClickListener(this::onToggleClicked);
        drawer.setOnDrawerOpenListener(this::onDrawerOpened);
        drawer.setOnDrawerCloseListener(this::onDrawerClosed);
        drawer.addOnLayoutChangeListener(this::onDrawerLayoutChanged);
        toggleImage = findViewById(R.id.elevation_profile_image_toggle);

        pager = findViewById(R.id.view_pager);
        // Keeps up to two pages on each side of the current one attached, so added pages are not
        // rebuilt while swiping.
        pager.setOffscreenPageLimit(2);

        // The profile layout is always the first page and is the page isElevationPageActive looks
        // for.
        profileLayout = new ElevationProfileLayout(getContext());
        profileView = profileLayout.getElevationProfileView();
        profileView.setWithWayInfo(true);
        profileView.setWithPois(true);
        profileView.setWithWaypoints(true);
        profileView.addListener(new ElevationProfileView.ProfileListener() {
            @Override
            public void onTouchDown() {
                // While a finger is on the profile, the drawer and the pager are locked so
                // dragging along the curve neither moves the drawer nor swipes to another page;
                // onTouchUp releases both.
                drawer.disable();
                pager.setLocked(true);
            }

            @Override
            public void onTouchUp() {
                drawer.enable();
                pager.setLocked(false);
            }

            @Override
            public void onLocationSelected(final ApiLocation location,
                                           final String locationTitle) {
                // Computed once so all listeners get the same visibility for this selection.
                final boolean visible = isElevationPageActive();

                for (final ElevationListener currentListener : listeners) {
                    if (currentListener != null) {
                        currentListener.onLocationSelected(location, locationTitle, visible);
                    }
                }
            }
        });
        profileView.addOnLayoutChangeListener(this::onProfileLayoutChanged);

        adapter = new ViewListAdapter(CollectionUtils.wrap(profileLayout));
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
                // nothing to do
            }

            @Override
            public void onPageSelected(int position) {
                // Leaving the elevation page tells every listener to clear what it shows, such as
                // the map marker.
                if (!isElevationPageActive()) {
                    for (ElevationListener listener : listeners) {
                        if (listener != null) {
                            listener.onDeactivated();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing to do
            }
        });

        dots = findViewById(R.id.elevation_profile_pager_dots);
        dotsDivider = findViewById(R.id.elevation_profile_pager_dots_divider);
        // The second argument lets the tab layout rebuild its dots when the pager gets a new
        // adapter.
        dots.setupWithViewPager(pager, true);

        // Needs the dots, divider, pager and drawer found above, so it must stay after those
        // lookups.
        updateLayoutState();
        // The view stays hidden until a Tour or Track is handled; the layout editor preview keeps
        // it visible.
        if (!isInEditMode()) {
            setVisibility(View.GONE);
        }
    }

    //======================================================================
    // Interfaces: OoiDetailView, RouteCourseBinder
    //======================================================================

    @Override
    public void bind(OAX oax, GlideRequests glide, FormatterFactory formatterFactory, OoiDetailed ooiDetailed) {
        bindOoi(oax, glide, formatterFactory, ooiDetailed);
    }

    public void bindOoi(OAX oax,
                        GlideRequests glide,
                        FormatterFactory formatterFactory,
                        @NonNull OoiDetailed ooiDetailed) {
        // The object calls back the handle overload for its own type, so only the Tour and Track
        // overloads do anything.
        ooiDetailed.apply(this);
    }

    @Override
    public void setListener(final VerboseActionListener actionListener) {
        // nothing to do
    }

    @Override
    public void bind(@NonNull OAX oax,
                     GlideRequests glide,
                     @NonNull FormatterFactory formatterFactory,
                     @NonNull RouteCourse routeCourse) {
        // The position on the curve is the covered distance divided by the route distance and is
        // sent only while a template is set.
        if (template != null) { // Only set the user position if there is a route template
            profileView.setUserDistance(routeCourse.getCoveredDistance() / routeCourse.getRouteDistance());
        }
    }

    //======================================================================
    // Interface: OoiDetailedAction
    //======================================================================

    @Override
    public void handle(Tour ooi) {
        // Visibility is turned on here because initialize leaves the view hidden.
        setVisibility(View.VISIBLE);

        // Each step of the chain is checked, so a tour without meta or premium data counts as one
        // the user has no access to.
        final boolean userHasAccess = ooi.getMeta() != null && ooi.getMeta().getPremium() != null
                && ooi.getMeta().getPremium().isUserAccess();
        // The handle is hidden, which keeps the drawer from being opened, only for premium tours
        // the user may not access.
        handler.setVisibility(ooi.hasLabel(Label.PREMIUM) && !userHasAccess ? View.GONE : View.VISIBLE);

        // Tours pass their client edit and false, so durations come from the edited or planned
        // minimum rather than from moving time.
        updateMetrics(ooi.getMetrics(), ooi.getClientEdit(), false);

        // With a template already set, the profile keeps the template's data instead of being
        // overwritten by the tour.
        if (template == null) {
            profileView.setData(ooi);
        }
    }

    @Override
    public void handle(Track ooi) {
        setVisibility(View.VISIBLE);
        handler.setVisibility(View.VISIBLE);

        // Tracks pass true, so updateMetrics prefers the recorded moving time when it is present.
        updateMetrics(ooi.getMetrics(), null, true);

        if (template == null) {
            profileView.setData(ooi);
        }
    }

    @Override
    public void handle(AccessibilityReport ooi) { }

    @Override
    public void handle(AvalancheReport ooi) { }

    @Override
    public void handle(Basket ooi) { }

    @Override
    public void handle(Challenge ooi) { }

    @Override
    public void handle(Comment ooi) { }

    @Override
    public void handle(Condition ooi) { }

    @Override
    public void handle(CrossCountrySkiRun ooi) { }

    @Override
    public void handle(CustomPage ooi) { }

    @Override
    public void handle(Document ooi) { }

    @Override
    public void handle(Event ooi) { }

    @Override
    public void handle(Facility ooi) { }

    @Override
    public void handle(Gastronomy ooi) { }

    @Override
    public void handle(Guide ooi) { }

    @Override
    public void handle(Hut ooi) { }

    @Override
    public void handle(Image ooi) { }

    @Override
    public void handle(KnowledgePage ooi) { }

    @Override
    public void handle(LandingPage ooi) { }

    @Override
    public void handle(Literature ooi) { }

    @Override
    public void handle(Lodging ooi) { }

    @Override
    public void handle(MountainLift ooi) { }

    @Override
    public void handle(Offer ooi) { }

    @Override
    public void handle(Organization ooi) { }

    @Override
    public void handle(Poi ooi) { }

    @Override
    public void handle(Region ooi) { }

    @Override
    public void handle(SkiResort ooi) { }

    @Override
    public void handle(SkiRun ooi) { }

    @Override
    public void handle(SledgingTrack ooi) { }

    @Override
    public void handle(SnowShoeingTrack ooi) { }

    @Override
    public void handle(SocialGroup ooi) { }

    @Override
    public void handle(Story ooi) { }

    @Override
    public void handle(Task ooi) { }

    @Override
    public void handle(TeamActivity ooi) { }

    @Override
    public void handle(User ooi) { }

    @Override
    public void handle(Webcam ooi) { }

    @Override
    public void handle(WinterHikingTrack ooi) { }

    /**
     * Add a page to the view.
     *
     * @param position page position (0 is the first page)
     * @param page the page to add
     * @return if the page was added successfully
     */
    public boolean addPage(int position,
                           @NonNull View page) {
        // A page is never added twice; duplicates leave the pager untouched and return false.
        if (containsPage(page)) {
            return false;
        }

        final List<View> views = adapter.getViews();
        // The position is clamped to the list bounds: with two pages, -3 inserts at 0 and 7
        // appends at index 2.
        views.add(Math.min(Math.max(0, position), views.size()), page);

        // The interaction mode is chosen from the new page count: touch anywhere for a single page
        // and touch on the dot when there are several.
        profileView.setInteractionMode(views.size() == 1 ? ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE : ElevationProfileView.InteractionMode.TOUCH_DOT);
        profileView.setWithWayInfo(true);

        // A new adapter is installed instead of notifying the old one, and updateLayoutState then
        // resizes the dots, margin and drawer for the new count.
        adapter = new ViewListAdapter(views);
        pager.setAdapter(adapter);

        updateLayoutState();

        return true;
    }

    /**
     * Remove a page from the view.
     *
     * @param page the page to remove
     * @return if the page was removed successfully
     */
    public boolean removePage(@NonNull View page) {
        final List<View> views = adapter.getViews();

        // Removal uses equals on the list; if the page is absent nothing changes and false is
        // returned.
        if (views.remove(page)) {
            profileView.setInteractionMode(views.size() == 1 ? ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE : ElevationProfileView.InteractionMode.TOUCH_DOT);

            // If the removed page was the last one, the list is empty and the adapter constructor
            // throws IllegalArgumentException.
            adapter = new ViewListAdapter(views);
            pager.setAdapter(adapter);

            updateLayoutState();

            return true;
        }

        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Reads the state back after super has applied it, and locks both the header click and
        // drawer dragging together.
        if (isEnabled()) {
            header.setClickable(true);
            drawer.enable();
        } else {
            header.setClickable(false);
            drawer.disable();
        }
    }

    /**
     * Apply a custom padding to the contained views.
     *
     * @param left left padding
     * @param top top padding
     * @param right right padding
     * @param bottom bottom padding
     */
    @Override
    public void setPadding(int left,
                           int top,
                           int right,
                           int bottom) {
        // The padding is passed to the header, the profile layout and every page; the profile
        // layout gets it a second time while it is one of the pages, and this view's own padding
        // is left unchanged.
        header.setPadding(left, top, right, bottom);
        profileLayout.setPadding(left, top, right, bottom);

        for (View currentView : adapter.getViews()) {
            currentView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Returns whether the drawer is opened.
     *
     * @return {@code true} if opened, else {@code false}
     */
    public boolean isDrawerOpen() {
        return drawer.isOpened();
    }

    /**
     * Set the state of the drawer.
     *
     * @param open whether the drawer should be in the open state
     */
    public void setDrawerOpen(boolean open) {
        // An already open drawer is set without animation, while a closed drawer animates to the
        // requested state.
        if (drawer.isOpened()) {
            if (open) {
                drawer.open();
            } else {
                drawer.close();
            }
        } else {
            if (open) {
                drawer.animateOpen();
            } else {
                drawer.animateClose();
            }
        }
    }

    /**
     * Returns the height of the drawer.
     *
     * @return the height of the drawer in pixels
     * or 0 if the drawer is not opened!
     */
    public int getDrawerHeight() {
        // Reports 0 while the view is hidden or the drawer is closed; otherwise the pager's
        // measured height stands for the drawer body.
        if (getVisibility() == VISIBLE && isDrawerOpen()) {
            if (pager != null) {
                return pager.getMeasuredHeight();
            }
        }

        return 0;
    }

    /**
     * Returns the height of the handler button.
     *
     * @return the height of the handler button in pixels
     */
    public int getHandlerHeight() {
        // Measured heights are 0 before the first layout pass.
        if (handler != null) {
            return handler.getMeasuredHeight();
        }

        return 0;
    }

    /**
     * Returns the height of the pager bar.
     *
     * @return the height of the pager bar in pixels
     */
    public int getPagerHeight() {
        if (dots != null) {
            return dots.getMeasuredHeight();
        }

        return 0;
    }

    /**
     * Returns the height of the view's header element.
     *
     * @return the height of the header in pixels
     * @see #defaultHeaderHeight(Context)
     */
    public int getHeaderHeight() {
        int height = 0;
        if (header != null) {
            height = header.getMeasuredHeight();
        }

        // Before the header has been measured its height is 0, so the fixed default is used
        // instead.
        if (height == 0) {
            height = defaultHeaderHeight(getContext());
        }

        return height;
    }

    /**
     * Returns the default header height in pixels.
     *
     * @param context a {@link Context} instance to be used
     * @return the height of the header in pixels, or 0 if no context was set
     * @see #getHeaderHeight()
     */
    public static int defaultHeaderHeight(Context context) {
        // 22 dp converted to pixels; at a density of 2 this is 44 pixels.
        return context != null ? DimensionUtils.dpToPx(context, 22f) : 0;
    }

    /**
     * Set a {@link ElevationProfileView.InteractionMode}.
     *
     * @param interactionMode the interaction mode
     */
    public void setInteractionMode(@NonNull ElevationProfileView.InteractionMode interactionMode) {
        profileView.setInteractionMode(interactionMode);
    }

    /**
     * Set a list of POIs to the profile view to be displayed as markers.
     *
     * @param pois the POIs
     */
    public void setPois(@Nullable List<OoiSnippet> pois) {
        profileView.setPois(pois);
    }

    /**
     * Set a list of Waypoints to the profile view to be displayed as markers.
     *
     * @param waypoints the waypoints
     */
    public void setWaypoints(@Nullable List<Waypoint> waypoints) {
        profileView.setWaypoints(waypoints);
    }

    /**
     * Set an existing {@link GeoJsonFeatureCollection}
     * @param template the template object or null
     */
    public void setTemplate(@Nullable GeoJsonFeatureCollection template) {
        // Clearing the template does not reload tour data; it only resets the user position to
        // NaN.
        this.template = template;

        if (template != null) {
            // The profile is filled straight away; the second argument is passed as null.
            profileView.setGeoJsonWithInfo(template, null);
        } else {
            profileView.setUserDistance(Double.NaN);
        }
    }

    /**
     * Returns the current active {@link GeoJsonFeatureCollection} or null.
     * @return a {@link GeoJsonFeatureCollection} or null
     */
    @Nullable
    public GeoJsonFeatureCollection getTemplate() {
        return template;
    }

    /**
     * Get the currently visible page index.
     * @return the index of the current visible page
     */
    public int getCurrentPageIndex() {
        return pager.getCurrentItem();
    }

    /**
     * Set the current page index of the pager.
     * @param index the page index
     */
    public void setPageIndex(int index) {
        // An out-of-range index is left to the pager to handle.
        pager.setCurrentItem(index);
    }

    public void setSimplificationEnabled(boolean enabled) {
        profileView.setSimplificationEnabled(enabled);
    }

    public void setStaticEnabled(boolean enabled) {
        profileView.setStatic(enabled);
    }

    public void setTimeFormatWithSecondsEnabled(boolean enabled) {
        // Takes effect at the next updateMetrics call; the current header text is not reformatted.
        timeWithSeconds = enabled;
    }

    /**
     * Both bounds are fractions of the route: the range is applied only when 0 ≤ lower < upper ≤
     * 1. For example (0.2, 0.6) is applied, while (0.5, 0.5), (0, 1.2) or any NaN is ignored
     * without notice.
     */
    public void setRange(final double lowerBound, final double upperBound) {
        if (Double.isNaN(lowerBound) || Double.isNaN(upperBound)
                || lowerBound >= 1 || upperBound > 1
                || lowerBound < 0 || upperBound <= 0
                || upperBound <= lowerBound) {
            return;
        }
        profileView.setRange(lowerBound, upperBound);
    }

    /**
     * Creates an {@link ElevationListener} which marks the selected profile location on the map.
     * @param mapProvider the fragment providing the map
     * @return a {@link ElevationListener} instance
     */
    public static ElevationListener createMapListener(final MapModuleFragment mapProvider) {
        // The listener attaches itself to the fragment's map host right away; add it with
        // addElevationListener so detaching this view also detaches it.
        return new MapMarkerListener(mapProvider);
    }

    /**
     * Adds an {@link ElevationListener} for cross reference communication.
     * @param listener a {@link ElevationListener} instance
     */
    public void addElevationListener(ElevationListener listener) {
        // Duplicates are checked with equals, so adding the same listener again has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Each map listener is unhooked from its host and every listener clears its marker before
        // the view is detached.
        for (ElevationListener listener : listeners) {
            if (listener != null) {
                if (listener instanceof MapMarkerListener) {
                    ((MapMarkerListener) listener).detachMapListener();
                }

                listener.onDeactivated();
            }
        }

        super.onDetachedFromWindow();
    }

    /**
     * Returns whether this view contains a given page.
     *
     * @param page the page to look for
     * @return {@code true} if contained, else {@code false}.
     */
    public boolean containsPage(@NonNull View page) {
        return adapter.getViews().contains(page);
    }

    /**
     * Shows distance, duration, ascent and descent of the given metrics in the header.
     */
    public void updateMetrics(final Metrics trackMetrics, final TourClientEdit tourClientEdit, final boolean isDuration) {
        // Duration source in priority order: recorded moving time when isDuration is true, then
        // the client edit minimum if above 0, then the track minimum; for example a track with
        // moving time 5400 shows 1:30 h even if its minimum is 6000.
        double durationMinimalInSeconds = 0;
        if (isDuration && trackMetrics != null && trackMetrics.getDuration() != null && trackMetrics.getDuration().getMoving() != null) {
            durationMinimalInSeconds = trackMetrics.getDuration().getMoving();
        } else if (tourClientEdit != null && tourClientEdit.getMetrics() != null && tourClientEdit.getMetrics().getDuration() != null && tourClientEdit.getMetrics().getDuration().getMinimal() > 0) {
            durationMinimalInSeconds = tourClientEdit.getMetrics().getDuration().getMinimal();
        } else if (trackMetrics != null && trackMetrics.getDuration() != null) {
            durationMinimalInSeconds = trackMetrics.getDuration().getMinimal();
        }
        // Ascent and descent from the client edit win over the track metrics whenever the edit has
        // elevation data, and both fall back to 0.
        int ascent = tourClientEdit != null && tourClientEdit.getMetrics() != null && tourClientEdit.getMetrics().getElevation() != null ?
                tourClientEdit.getMetrics().getElevation().getAscent() :
                (trackMetrics != null && trackMetrics.getElevation() != null ? trackMetrics.getElevation().getAscent() : 0);
        int descent = tourClientEdit != null && tourClientEdit.getMetrics() != null && tourClientEdit.getMetrics().getElevation() != null ?
                tourClientEdit.getMetrics().getElevation().getDescent() :
                (trackMetrics != null && trackMetrics.getElevation() != null ? trackMetrics.getElevation().getDescent() : 0);

        // Matches the first duration branch, so the moving-time clock icon appears exactly when
        // moving time was used.
        boolean movingTime = trackMetrics != null && trackMetrics.getDuration() != null && isDuration && trackMetrics.getDuration().getMoving() != null;
        int length = trackMetrics != null ? trackMetrics.getLength() : 0;
        // The track distance is used when present; otherwise the plain length, or 0 without
        // metrics.
        int distance = (trackMetrics != null && trackMetrics.getDistance() != null && trackMetrics.getDistance().getTrack() != null) ?
                                trackMetrics.getDistance().getTrack().intValue() : length;

        distanceText.setText(distanceFormatter.formatValue(distance));
        // The same duration is formatted twice: a short form for display and a verbose form for
        // screen readers.
        clockText.setText(formattedValueFactory.formatTertiary(durationMinimalInSeconds).formatDurationText(timeWithSeconds, true));
        clockText.setContentDescription(formattedValueFactory.formatTertiary(durationMinimalInSeconds).formatVerbose(timeWithSeconds));
        ascentText.setText(measurementFormatter.formatAltitude(ascent));
        descentText.setText(measurementFormatter.formatAltitude(descent));
        clockImage.setImageResource(movingTime ? R.drawable.ic_clock_moving_time_16dp : R.drawable.ic_clock_16dp);
    }

    /**
     * Update the margin and drawer height dynamically
     */
    public final void updateLayoutState() {
        // Dots and their divider appear only when there is more than one page, since one page
        // needs no indicator.
        boolean manyViews = adapter.getViews().size() > 1;
        int visibility = manyViews ? View.VISIBLE : View.GONE;

        if (visibility != dots.getVisibility()) {
            dots.setVisibility(visibility);
        }

        if (visibility != dotsDivider.getVisibility()) {
            dotsDivider.setVisibility(visibility);
        }

        MarginLayoutParams paramsContainer = (MarginLayoutParams) pager.getLayoutParams();
        final int old_margin = paramsContainer.bottomMargin;
        // Several pages need 25 dp of bottom margin for the dots below the pager; a single page
        // keeps 1 dp.
        final int new_margin = DimensionUtils.dpToPx(getContext(), manyViews ? 25f : 1f);
        // Layout params are reassigned only on change, which avoids an extra layout pass on every
        // call.
        if (old_margin != new_margin) {
            paramsContainer.bottomMargin = new_margin;
            pager.setLayoutParams(paramsContainer);
        }

        // The expanded offset is the screen height minus 280 dp with dots or 260 dp without; on a
        // 1920 px screen at density 3 with one page that is 1920 − 780 = 1140 px.
        final int drawerSize = getContext().getResources().getDisplayMetrics().heightPixels - DimensionUtils.dpToPx(getContext(), manyViews ? 280f : 260f);
        if (drawer.getExpandedOffset() != drawerSize) {
            drawer.setExpandedOffset(drawerSize);
            drawer.refreshLayout();
        }
    }

    private void onDrawerLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Only a change in width requires the profile to lay out again, because its curve is
        // scaled to the available width.
        if (Math.abs(left - right) != Math.abs(oldLeft - oldRight)) {
            profileView.requestLayout();
        }
    }

    private void onDrawerOpened() {
        // Open and close each turn the toggle arrow by 180 degrees, so it flips between its two
        // directions.
        rotateToggle();
        for (ElevationListener l : listeners)
            if (l != null)
                l.onOpened();
    }

    private void onDrawerClosed() {
        rotateToggle();
        // The touch marker on the curve is cleared on close, and the listeners then remove their
        // map marker.
        profileView.resetTouchPosition();
        for (ElevationListener l : listeners)
            if (l != null)
                l.onClosed();
    }

    private void onProfileLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Redraws the drawer after the profile changes size so the drawer does not show the old
        // size.
        drawer.invalidate();
    }

    public final boolean isElevationPageActive() {
        // A single page is always the elevation page; otherwise the current index must equal the
        // profile layout's index, and indexOf returns -1 if that layout was removed, so this is
        // then false.
        return adapter.getCount() == 1 || pager.getCurrentItem() == adapter.getViews().indexOf(profileLayout);
    }

    private void onHeaderClicked(final View view) {
        rotateToggle();
    }

    /**
     * Toggles from the current drawer state; the drawer callbacks then rotate the arrow and notify
     * the listeners.
     */
    private void onToggleClicked(final View view) {
        setDrawerOpen(!isDrawerOpen());
    }

    public final void rotateToggle() {
        // The rotation is relative, so each call adds another half turn to wherever the arrow is.
        toggleImage.animate().rotationBy(180f);
    }
}
