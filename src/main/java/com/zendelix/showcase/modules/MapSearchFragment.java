/*
 * Runs a map screen with a search bar, a suggestion list and a result list. Text queries,
 * suggestion picks, intents and map gestures become either a filter data source or a
 * repository-query data source. applyFilter or applyRepositoryQuery wraps that source, and
 * showOoiList shows it in a child list fragment. onDataLoaded then reacts to empty or failed
 * pages, possibly retrying with a wider bounding box, while createMapConfig positions and fades
 * the floating buttons and cards over the map. onCreateView must run before most methods, because
 * it creates the search and suggest fragments and every overlay view. updateResultsOnIdle,
 * zoomLevel, fallbackSearchBoundingBox and zoomToBboxForNextResults carry state between map events
 * and result loads, and the last two survive recreation through the saved instance state.
 */
package com.zendelix.showcase.modules;

import app.viewmodel.RegionSnippetsViewModel;
import app.viewmodel.SnippetViewModel;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;
import app.pages.EmptyStateBuilder;
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionButton;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.SpeedDialOptions;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.offline.SaveOfflineFragment;
import com.zendelix.showcase.offline.SaveOfflineService;

import app.search.SearchFragment;
import app.search.SearchPreferences;
import app.search.SuggestFragment;
import app.ooi.source.FilterSearchQuery;
import app.ooi.source.OoiDataSource;
import app.ooi.source.RepositoryQueryLoader;
import app.purchase.PurchaseManager;
import app.membership.MembershipGuards;
import app.menu.OoiNavigation;
import app.action.KnowledgePageFragment;
import app.action.KnowledgePageSliderDialogFragment;
import app.logging.Logger2;
import app.log.SnippetFactory;
import app.util.BackStackListener;
import app.log.ViewHelpers;
import app.common.DeepLinkHandler;
import app.extensions.FragmentUtilsKt;
import app.extensions.UserUtilsKt;
import app.livedata.UserProfileLoader;
import app.dialog2.AlertDialogFragment;
import app.coordinates.ProOfferFragment;
import app.compat.ContextColors;
import app.util.DimensionUtils;
import app.util.DisplayMetricsHolder;
import app.network.NetworkUtils;
import app.location.LocationHelper;
import app.ui.decoration.SnippetListFragment;
import app.ui.decoration.SnippetListFragment.SnippetListBuilder;
import app.views.TitleActionCard;
import app.map.features.PagerData;
import app.geo.GeoUtils;
import app.navigation.RepositoryFilterStore;
import com.zendelix.sdk.objects.filter.FilterSuggestion;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;

/**
 * Acts as the search bar's SearchListener and the suggestion list's SuggestFragmentListener, and
 * overrides the inherited map-list hooks so that the current data source decides the tabs, menus,
 * buttons and camera behaviour.
 */
public class MapSearchFragment extends MapListModuleFragment
    implements SearchFragment.SearchListener, SuggestFragment.SuggestFragmentListener {

    /**
     * Also returned by getModuleKey, so the module key is the simple class name.
     */
    public static final String TAG = MapSearchFragment.class.getSimpleName();
    /**
     * Set in onCreateView, either restored by the tag "search_fragment" or newly created. Until
     * then it is null, and most methods here dereference it without a check.
     */
    public SearchFragment searchFragment;
    /**
     * Added hidden beside the search bar. The OPEN event shows it and pushes the back stack entry
     * "suggest_fragment", and the CLOSE event hides it again.
     */
    public SuggestFragment suggestFragment;
    /**
     * Top-centre card. updateViewState switches its label and colours between starting and ending
     * a search, and createMapConfig drives its alpha, clickability and offsets.
     */
    public CardTextView startSearchButton;
    /**
     * Centred overlay that shows messages for empty result pages. onDataLoaded fills it, and it is
     * hidden again when results arrive or the suggestion back stack listener fires.
     */
    public TitleActionCard emptyResultsView;
    /**
     * Toolbar of the end app bar. Menus go here only in split screen; otherwise they are set on
     * the search bar.
     */
    public androidx.appcompat.widget.Toolbar endToolbar;
    /**
     * Created only when the travel_guide__enabled resource is true and stays null otherwise, so
     * every use checks for null first.
     */
    public CardTextView travelGuideCard;
    /**
     * Set by the locate-me, scroll-end and scale-end map events. onCameraIdle clears it after one
     * use, so only the first idle after such a gesture repeats the search in the visible box.
     */
    public boolean updateResultsOnIdle;
    /**
     * Map zoom rounded to a whole number. It stays -1 from onCreate until updateZoom or
     * onCameraIdle runs, and createMapConfig skips the travel guide card while it is negative.
     */
    public int zoomLevel;
    /**
     * Set at the end of onDataLoaded to whether an expanded-box retry has started. While it is
     * true, computeBoundingBox always defers to the inherited result. It is saved and restored
     * with the instance state.
     */
    public boolean zoomToBboxForNextResults;

    /**
     * Key for the {@link #fallbackSearchBoundingBox} value in the saved instance state.
     */
    private static final String STATE_CACHED_FALLBACK_SEARCH_BOUNDING_BOX =
        "state_cached_fallback_search_bounding_box";
    /**
     * Key for the {@link #zoomToBboxForNextResults} value in the saved instance state.
     */
    private static final String STATE_ZOOM_TO_BBOX_FOR_NEXT_RESULTS = "state_zoom_to_bbox_for_next_results";

    /**
     * Bounding box that expandBoundingBoxSearch compares against the current filter's box to
     * recognise an unchanged search. It is set from a forwarded filter and by each retry, and
     * cleared when results arrive or no retry is possible.
     */
    public BoundingBox fallbackSearchBoundingBox;

    /**
     * Starts GONE. updateFabVisibility shows it only for non-pro users when the pro upgrade is
     * enabled, and createMapConfig controls its alpha and position.
     */
    public AutoSizeFloatingActionButton proFloatingButton;

    /**
     * Scoped to this fragment in onCreate. It supplies the region under the visible map and the
     * region snippets, and onCameraIdle feeds it the visible box.
     */
    public RegionSnippetsViewModel searchViewModel;

    /**
     * Holds the last filter. A forwarded filter and each selected filter suggestion are saved
     * here, and applyMapSearch loads it as the base of every bounds search.
     */
    public SearchPreferences filterRepository;

    /**
     * Creates a new instance of {@link MapSearchFragment}.
     *
     * @param source the module source
     * @return a instance of this {@link MapSearchFragment}
     */
    @NonNull
    public static MapSearchFragment newInstance(@Nullable String source) {
        MapSearchFragment fragment = new MapSearchFragment();
        // Root module with an initial count of 0 and neither navigation items nor a list builder.
        // The overloads below differ only in which of these values they pass on.
        fragment.setArguments(createArguments(source, true, 0, null, null));
        return fragment;
    }

    @NonNull
    public static MapSearchFragment newInstance(@Nullable String source, @Nullable NavigationItem[] navigationItems, @Nullable SnippetListBuilder snippetListBuilder) {
        MapSearchFragment fragment = new MapSearchFragment();
        fragment.setArguments(createArguments(source, true, 0, navigationItems, snippetListBuilder));
        return fragment;
    }

    @NonNull
    public static MapSearchFragment newInstance(@Nullable String source, @Nullable SnippetListBuilder snippetListBuilder) {
        MapSearchFragment fragment = new MapSearchFragment();
        fragment.setArguments(createArguments(source, true, 0, null, snippetListBuilder));
        return fragment;
    }

    @NonNull
    public static MapSearchFragment newInstance(
        @Nullable String source, boolean isRoot,
        int initialCount, @Nullable NavigationItem[] navigationItems,
        @Nullable SnippetListBuilder snippetListBuilder) {

        MapSearchFragment fragment = new MapSearchFragment();
        // All overloads end here, so every instance gets its arguments from createArguments with
        // the same five values in the same order.
        fragment.setArguments(createArguments(source, isRoot, initialCount, navigationItems, snippetListBuilder));
        return fragment;
    }

    @NonNull
    public static MapSearchFragment newInstance(@Nullable String source, boolean isRoot, int initialCount,
        @Nullable SnippetListBuilder snippetListBuilder) {
        // Delegates with no navigation items.
        return newInstance(source, isRoot, initialCount, null, snippetListBuilder);
    }

    @NonNull
    public static MapSearchFragment newInstance(@Nullable String source, boolean isRoot,
        @Nullable SnippetListBuilder snippetListBuilder) {
        // Delegates with an initial count of 0 and no navigation items.
        return newInstance(source, isRoot, 0, null, snippetListBuilder);
    }

    @Override
    public boolean supportsOptionsMenu() {
        return true;
    }

    /**
     * Animated variant of the navigation refresh.
     */
    @Override
    public void refreshNavigationAnimated()
    {
        // A single-type non-OOI filter has only the list tab (see getNavigationItems), so the list
        // tab is selected before the inherited refresh runs. The animated refresh then starts from
        // the list tab.
        if (!isOoiFilterActive()) {
            // Reset to list tab
            getNavController().selectAndNotify("item_list", true);
        }

        super.refreshNavigationAnimated();
    }

    /**
     * Performs the search action for the given query.
     *
     * @param fragment the {@link SearchFragment} the query comes from
     * @param query the search query
     */
    public void performQuery(SearchFragment fragment, String query)
    {
        // Keeps as much of the active search as possible. A filter source keeps all its settings
        // and only swaps the text. A repository query keeps everything and replaces the text
        // inside its filter. Any other case starts a new text-only filter on the list tab.
        OoiDataSource dataSource = getDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQueryX filterQuery = ((FilterSearchQuery) dataSource).getFilterQuery()
                .newBuilder().query(query).build();

            // The direct variant leaves the filter's fully-translated language as it is instead of
            // recomputing it from the user's preference.
            applyFilterDirect(filterQuery, getNavController().getSelectedTag());
        } else if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            RepositoryQueryLoader loader = (RepositoryQueryLoader) dataSource;
            RepositoryQuery query2 = loader.getQuery();
            // A repository query may carry no filter; in that case the text goes into a fresh
            // filter builder.
            FilterQueryX.Builder builder = query2.mFilterQuery != null ? query2.mFilterQuery.newBuilder() : FilterQueryX.builder();
            FilterQueryX filter = builder.query(query).build();
            applyRepositoryQuery(query2.newBuilder().filterQuery(filter).build(), getNavController().getSelectedTag());
        } else {
            // With no source, or a source of another type, the translation preference is applied,
            // because this is a new filter.
            FilterQueryX filterQuery = FilterQueryX.builder().query(query).build();
            applyFilter(filterQuery, "item_list", true);
        }
    }

    public final boolean isOoiFilterActive()
    {
        // Starts as true, so a missing source or a repository query counts as an OOI filter. Only
        // a filter whose types hold exactly one non-OOI type gives false. For example, {USER}
        // gives false and {USER, TOUR} gives true.
        boolean canShowMap = true;
        OoiDataSource dataSource = getDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQueryX query = ((FilterSearchQuery) dataSource).getFilterQuery();
            canShowMap = isOoiFilter(query);
        }
        return canShowMap;
    }

    @Override
    public void onSnippetChanged(MapSnippetFragment snippetFragment, OoiSnippet snippet) {
        // Taken from the snippet view model before the inherited handling runs. createMapConfig
        // keeps the pro button and start button hidden while it is true.
        wasPreviewShown = getSnippetViewModel().hasSnippet();
        super.onSnippetChanged(snippetFragment, snippet);
    }

    /**
     * Returns the page size for the list fragment.
     *
     * @return the page size
     */
    @Override
    public int getPageSize() {
        OoiDataSource dataSource = getDataSource();
        // Repository queries use the inherited page size. Filter searches, and the case with no
        // source, load 25 items per page.
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            return super.getPageSize();
        } else {
            return 25;
        }
    }

    /**
     * Returns whether the progress indicator of the search bar should be visible.
     *
     * @return true, if list results are shown on the map or snippets are loading, false otherwise
     */
    public final boolean isMapButtonVisible() {
        SnippetListFragment listFragment = getOoiListFragment();
        // The map branch needs a single pane, the map tab active and a list that already has
        // results. A busy snippet load is enough on its own. Both updateMapButton and
        // onLoadingChanged pass this value to setProgressVisible.
        boolean isMapVisible =
            !isSplitScreenActive() && getNavController().isActive("navigation_item_map")
                && listFragment != null && listFragment.hasResults();
        boolean isLoading = getSnippetViewModel().getLoadState().getValue() == SnippetViewModel.LoadState.BUSY;
        return isMapVisible || isLoading;
    }

    /**
     * Notifies the fragment that the suggestions are loading or have finished loading.
     *
     * @param fragment the {@link SuggestFragment}
     * @param isLoading true, if the suggestions are loading, false otherwise
     */
    @Override
    public void onLoadingChanged(SuggestFragment fragment, boolean isLoading) {
        // Suggestion loading counts only while the suggestion list is shown. Otherwise the map and
        // snippet state alone decide whether progress shows.
        searchFragment.setProgressVisible((isLoading && !fragment.isHidden()) || isMapButtonVisible());
    }

    /**
     * Wraps the filter in a new FilterSearchQuery, carries over the paging offset and count of the
     * current source, shows it under the given tab tag and copies the filter's text into the
     * search bar. With applyLanguageFilter set, the user's translation preference is written into
     * the filter first.
     */
    public final void applyFilter(@NonNull FilterQueryX filterQuery, @NonNull String tag, boolean applyLanguageFilter) {
        FilterQueryX filterToApply = applyLanguageFilter ? withTranslationLanguage(filterQuery) : filterQuery;

        OoiDataSource source = getDataSource();
        OoiDataSource newSource = new FilterSearchQuery(filterToApply);
        if (source != null) {
            // Keep offset and count of the previous data source
            newSource.setOffset(source.getOffset());
            newSource.setCount(source.getCount());
        }
        showOoiList(newSource, tag);
        // Uses the text of the filter actually applied, which may be null when the filter carries
        // no text query.
        searchFragment.setSearchText(filterToApply.getQuery());
    }

    public final void applyFilterDirect(@NonNull FilterQueryX filterQuery, @NonNull String tag) {
        // Same as applyFilter without touching the translation language.
        applyFilter(filterQuery, tag, false);
    }

    /**
     * Returns the map configuration, based on the configuration of {@link MapListModuleFragment}.
     *
     * @return the {@link SpeedDialOptions} for the map
     */
    @Override
    public SpeedDialOptions createMapConfig() {
        // The speed dial is hidden while an elevation profile should show. The rest of this method
        // fades and moves the overlay buttons and returns the final config.
        SpeedDialOptions.Builder config = super.createMapConfig()
            .toBuilder()
            .setVisible(!shouldShowElevationProfile());

        MapModuleFragment.MapHost mapHost = getMapHost();
        // featureParsed is true only with a map host whose map is ready. Several offsets below
        // collapse to 0 in that case.
        boolean featureParsed = mapHost != null && mapHost.isMapReady();
        boolean searchSuggestVisible = suggestFragment != null && suggestFragment.isVisible();

        // An inset of -1 means unset and counts as 0. For example, on a bottom-bar item an unset
        // bottom inset becomes 0 + 56dp in pixels.
        int inset = config.getInsetBottom() != -1 ? config.getInsetBottom() : 0;
        if (isBottomBarItem()) {
            inset += DimensionUtils.dpToPx(requireContext(), 56);
        }

        // A snippet in split screen adds its padding to the running inset. The config's own bottom
        // inset is replaced by that padding when there is no list or the map is ready.
        if (isSnippetShown() && isSplitScreenActive()) {
            int snippetPadding = MapSnippetFragment.getBottomPadding(getContext());
            inset += snippetPadding;
            if (!hasOoiListFragment() || featureParsed) {
                config.setInsetBottom(snippetPadding);
            }
        }

        // Needs the card and a known zoom. The card fades in only when a region is known and none
        // of the following apply: map ready, list present, suggestions visible or snippet shown.
        // Otherwise it fades to 0 and stops taking clicks. In every case it rises by the
        // accumulated inset.
        if (travelGuideCard != null && zoomLevel >= 0) {
            RelatedRegion r = searchViewModel.getRegion().getValue();
            boolean realVisible;
            if (r != null && !featureParsed && !hasOoiListFragment() && !searchSuggestVisible && !isSnippetShown()) {
                travelGuideCard.setText(r.getTitle());
                realVisible = true;
            } else {
                realVisible = false;
            }
            // Cancelling first stops a pending animation before the new alpha and offset are set.
            travelGuideCard.animate().cancel();
            travelGuideCard.setClickable(realVisible);
            travelGuideCard.animate().alpha(realVisible ? 1.0f : 0.0f).translationY(-inset).start();
        }

        // With neither list nor suggestions beside the map, the start inset is zeroed, which also
        // zeroes the horizontal shift used below.
        if (!hasOoiListFragment() && !searchSuggestVisible) {
            config.setInsetStart(0);
        }

        // Registered on every config build. updateFabVisibility only toggles visibility, while the
        // alpha below decides whether the button can be seen and clicked.
        MembershipGuards.observeProUser(this, user -> updateFabVisibility(MembershipGuards.isProUser(user)));
        // An unset start inset counts as 0. The start button moves by half of it and the pro
        // button by all of it.
        float horizontalInset = config.getInsetStart() != -1 ? config.getInsetStart() : 0;

        // Any one of these conditions hides both buttons: suggestions visible, list tab selected,
        // map ready, or the list shown on a single pane.
        boolean showStart = searchSuggestVisible || "item_list".equals(getNavController().getSelectedTag()) || featureParsed
                                || (!isSplitScreenActive() && isListShown());
        boolean hiddenButton = isSnippetShown() || wasPreviewShown;
        float newAlpha = (showStart || hiddenButton) ? 0 : 1.0f;
        // A shown or recently shown snippet hides the pro button, but hides the start button only
        // when the selected snippet is not a region. For example, with a region snippet selected
        // and showStart false, the start button stays at alpha 1 while the pro button goes to 0.
        float downloadButtonAlpha = showStart || (hiddenButton && getRegionId() == null)
                                        ? 0
                                        : 1.0f;
        // With the map ready, the start button sits at its layout position; otherwise it moves
        // down by the height the config leaves free.
        int startTopDistance = featureParsed ? 0 : config.remainingHeight(getActivity());
        startSearchButton.animate().cancel();
        startSearchButton.setClickable(downloadButtonAlpha > 0);
        startSearchButton.animate().alpha(downloadButtonAlpha).translationY(startTopDistance).translationX(horizontalInset / 2).start();

        // Offsets are raw pixels. In landscape outside split screen the distance shrinks by 50 px.
        // Before the map is ready, a bottom-bar item adds the bar height. The button then moves up
        // by the result.
        float fabBottomDistance = featureParsed ? 0 : config.getInsetBottom();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !ViewHelpers.isInSplitScreen(requireActivity())) {
            fabBottomDistance -= 50;
        }
        if (!featureParsed && isBottomBarItem()) {
            fabBottomDistance += DimensionUtils.getBottomBarHeight(requireContext());
        }
        proFloatingButton.animate().cancel();
        proFloatingButton.setClickable(newAlpha > 0);
        proFloatingButton.animate().alpha(newAlpha).translationX(horizontalInset).translationY(-fabBottomDistance).start();
        // While the pro button is visible, setGravity on the config receives 32dp in pixels.
        if (newAlpha > 0) {
            config.setGravity(DimensionUtils.dpToPx(requireContext(), 32));
        }

        // The speed dial starts open only when the map tab is selected.
        config.setInitiallyOpen(getNavController().isSelected("navigation_item_map"));
        // The empty-results overlay is tied to the pro button: it shows only while that button's
        // alpha is above 0 and the overlay holds text.
        emptyResultsView.setVisibility(newAlpha > 0 && !emptyResultsView.isEmpty() ? View.VISIBLE : View.GONE);
        return config.build();
    }

    /**
     * Repository-query counterpart of applyFilter: it keeps offset and count, never applies the
     * translation preference, and puts the filter's text or an empty string into the search bar.
     */
    public final void applyRepositoryQuery(@NonNull RepositoryQuery query, @NonNull String tag) {
        OoiDataSource existingDataSource = getDataSource();
        OoiDataSource dataSource = new RepositoryQueryLoader(query);
        if (existingDataSource != null) {
            // Keep offset and count of the previous data source
            dataSource.setOffset(existingDataSource.getOffset());
            dataSource.setCount(existingDataSource.getCount());
        }

        showOoiList(dataSource, tag);
        searchFragment.setSearchText(query.mFilterQuery != null ? query.mFilterQuery.getQuery() : "");
    }

    public final void showOoiList(@NonNull OoiDataSource dataSource, @NonNull String tag) {
        // Does nothing when the fragment is no longer usable, so late callbacks do not touch the
        // child fragment manager.
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        // Collapses the bar and dismisses its menu so the results are not covered.
        searchFragment.collapseIfNeeded();
        searchFragment.dismissSearchMenu();

        // Reuse an existing list fragment and only reload its data
        SnippetListFragment listFragment = getOoiListFragment();
        if (listFragment == null) {
            // First result: a new list fragment is built from this source and added as a back
            // stack entry, so popping the child back stack removes it and ends the search.
            listFragment = SnippetListFragment.newBuilder()
                .setDataSource(dataSource)
                .build();

            listFragment.setEnterTransition(new Fade());
            // The empty-state configuration goes into the arguments before the commit, while they
            // can still be changed.
            showNoResultsMessage(listFragment);
            getChildFragmentManager()
                .beginTransaction()
                .add(de.geomobile.tourinfo.R.id.fragment_container_list, listFragment, "ooi_list_fragment")
                .addToBackStack(null)
                .commit();
        } else {
            Bundle bundle = listFragment.getArguments();
            // Arguments cannot be replaced once the fragment's state is saved; in that case the
            // existing list keeps its old source and is not reloaded.
            if (bundle != null && !listFragment.isStateSaved()) {
                // putAll overwrites only the keys the builder produces, so other arguments of the
                // list stay.
                bundle.putAll(SnippetListFragment.newBuilder().setDataSource(dataSource).createArguments());
                listFragment.setArguments(bundle);
                showNoResultsMessage(listFragment);
                listFragment.reload();
            }
        }

        // Selecting only when the tab is not already selected avoids a second notification for the
        // same tab.
        if (!getNavController().isSelected(tag)) {
            getNavController().selectAndNotify(tag, true);
        }

        // Refreshes the start button's label and colours for the new source type, then the insets.
        updateViewState(true);
        MapModuleFragment.InsetsProvider provider = getInsetsProvider();
        if (provider != null) {
            provider.update();
        }
    }

    /**
     * Updates the zoom level and, after manual map interactions, repeats the current search
     * within the visible bounding box.
     *
     * @param interaction the map interaction
     */
    private void onCameraIdle(@NonNull MapBoxFragment.MapInteraction interaction) {
        // Rounds to whole zoom steps. For example, 12.4 becomes 12 and 12.6 becomes 13. Only a
        // change of the rounded value triggers the insets refresh.
        boolean zoomChanged = (int) Math.round(interaction.getZoom()) != zoomLevel;
        zoomLevel = (int) Math.round(interaction.getZoom());

        MapModuleFragment.InsetsProvider provider = getInsetsProvider();
        if (zoomChanged && provider != null) {
            provider.update();
        }

        if (!updateResultsOnIdle) {
            // Only after manual map interactions
            return;
        }

        // The flag is cleared before searching, so later idles without a new gesture leave the
        // results alone.
        BoundingBox boundingBox = interaction.getVisibleBoundingBox();
        updateResultsOnIdle = false;
        OoiDataSource source = getDataSource();
        // Re-searching needs the map tab, a source and no shown or held snippet. Filter sources
        // replace only their box. Repository queries replace the box inside their filter and are
        // left alone when they have no filter.
        if ("navigation_item_map".equals(getNavController().getSelectedTag())
            && !isSnippetShown()
            && source != null
            && !getSnippetViewModel().hasSnippet()) {
            if (source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
                FilterQueryX filterQuery = ((FilterSearchQuery) source).getFilterQuery()
                    .newBuilder()
                    .boundingBox(boundingBox)
                    .build();

                applyFilterDirect(filterQuery, getNavController().getSelectedTag());
            } else if (source.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
                RepositoryQueryLoader loader = (RepositoryQueryLoader) source;
                RepositoryQuery query = loader.getQuery();
                if (query != null && query.mFilterQuery != null) {
                    FilterQueryX filterQuery = query.mFilterQuery
                        .newBuilder()
                        .boundingBox(boundingBox)
                        .build();

                    RepositoryQuery newQuery = query
                        .newBuilder()
                        .filterQuery(filterQuery)
                        .build();

                    applyRepositoryQuery(newQuery, getNavController().getSelectedTag());
                }
            }
        }

        // Runs on every flagged idle, whether or not the search above ran, so the region card
        // follows the visible area.
        searchViewModel.queryRegions(boundingBox);
    }

    @Override
    public void onFilterChanged(@NonNull FilterModuleFragment fragment, @NonNull OoiDataSource source) {
        // For a filter with exactly one non-OOI type (user, basket, organization, guide or
        // region), region and bounding box are removed before the filter goes on, and count and
        // offset are kept. Other filters pass unchanged.
        if (source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterSearchQuery searchQuery = (FilterSearchQuery)source;
            FilterQueryX query = searchQuery.getFilterQuery();
            if (!isOoiFilter(query)) {
                FilterQueryX strippedQuery = query
                    .newBuilder()
                    .region(null)
                    .boundingBox(null)
                    .build();

                FilterSearchQuery dataSource = new FilterSearchQuery(strippedQuery);
                dataSource.setCount(source.getCount());
                dataSource.setOffset(source.getOffset());
                super.onFilterChanged(fragment, dataSource);
            } else {
                super.onFilterChanged(fragment, source);
            }
        } else if (source.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            RepositoryQueryLoader loader = (RepositoryQueryLoader) source;
            RepositoryQuery query = loader.getQuery();
            if (query != null) {
                // The store receives the query; the same source object is then passed to the
                // inherited handler.
                RepositoryFilterStore.from(requireContext()).stripFilterParameters(query);
            }
            super.onFilterChanged(fragment, source);
        } else {
            super.onFilterChanged(fragment, source);
        }
    }

    @Override
    public void releaseMap()
    {
        // An expanded search bar hides the map buttons and an empty list state shows them. Only
        // with a list and a collapsed bar does the inherited release run.
        if (searchFragment != null && searchFragment.isExpanded()) {
            setButtonsVisible(false);
        } else if (!hasOoiListFragment()) {
            setButtonsVisible(true);
        } else {
            super.releaseMap();
        }
    }

    @Override
    public void onSnippetHidden(MapSnippetFragment fragment, OoiSnippet snippet, boolean manually) {
        wasPreviewShown = false;
        // Clearing the flag lets createMapConfig show the pro and start buttons again.
        super.onSnippetHidden(fragment, snippet, manually);
    }

    /**
     * Set in onSnippetShown and onSnippetChanged from whether the snippet view model holds a
     * snippet, and cleared in onSnippetHidden.
     */
    public boolean wasPreviewShown;

    @Override
    public boolean handleIntentData(@NonNull Bundle data) {
        // Dispatches on the "intent_action" value. Most branches consume the data and return true.
        // Showing a snippet and the bbox search both end in the inherited handler.
        String action = data.getString("intent_action");
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
            String query = data.getString("query");
            if (query != null && !query.isEmpty()) {
                // Posting defers the search to a later message on the handler, after this intent
                // handling has returned. An empty or missing query is ignored, but still counts as
                // handled.
                getHandler().post(() -> searchFromIntent(query));
            }
            return true;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            String url;
            try {
                // The link is URL-decoded as UTF-8, which every Java platform supports, so the
                // empty fallback does not come into play. A missing data string decodes to an
                // empty string.
                url = URLDecoder.decode(data.getString("intent_action_data_string", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = "";
            }
            ApiLocation location = DeepLinkHandler.parseLocation(url);
            // A parsed location becomes a contextual snippet; otherwise a short toast reports the
            // wrong format. The camera position is parsed separately, so the same link can still
            // move the camera.
            if (location != null) {
                OoiSnippet snippet = SnippetFactory.fromLocation(requireContext(), location);
                getSnippetViewModel().addContextualSnippet(snippet, false);
            } else {
                android.widget.Toast.makeText(requireContext(), de.geomobile.tourinfo.R.string.coordinate_link_wrong_format, android.widget.Toast.LENGTH_SHORT).show();
            }
            CameraPosition position = DeepLinkHandler.parseCameraPosition(url);
            if (position != null) {
                withMapInteraction(interaction -> moveCamera(position, interaction));
            }
            return true;
        } else if ("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM".equals(action)) {
            // Handles a forwarded bottom-bar item. Only filter sources are applied. The tab is the
            // first navigation item's tag, or the current tag when there are no items. The filter
            // is stored and its box becomes the fallback box before the filter is applied with the
            // translation preference.
            SnippetListBuilder builder = SnippetListFragment.builderFrom(data);
            OoiDataSource dataSource = builder.getDataSource();
            if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
                FilterQueryX query = ((FilterSearchQuery)dataSource).getFilterQuery();
                List<NavigationItem> items = parseNavigationItems(data, "navigation_view_items");
                String tag = items != null && !items.isEmpty() ? items.get(0).getTag() : getNavController().getSelectedTag();
                if (query != null) {
                    filterRepository.saveFilter(query);
                    fallbackSearchBoundingBox = query.getBoundingBox();
                }

                applyFilter(query, tag, true);
            }
            return true;
        } else if ("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION".equals(action)) {
            releaseMap();
            // Popping inclusively from null removes every child back stack entry, including the
            // list and the suggestions, before the bar expands.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            searchFragment.expand();
            return true;
        } else if ("com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION".equals(action)) {
            // Trigger the download menu item of the current menu
            releaseMap();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Uses the end toolbar's menu in split screen and the search bar's menu otherwise. The
            // inactive download item is preferred, and whichever is found is handled as if it had
            // been tapped.
            Menu menu = null;
            if (isSplitScreenActive() && endToolbar != null) {
                menu = endToolbar.getMenu();
            } else {
                menu = searchFragment.getActionMenu();
            }
            MenuItem downloadMenu = menu != null ? menu.findItem(de.geomobile.tourinfo.R.id.item_download_inactive) : null;
            if (downloadMenu == null) {
                downloadMenu = menu != null ? menu.findItem(de.geomobile.tourinfo.R.id.item_download) : null;
            }

            if (downloadMenu != null) {
                onMenuItemClick(downloadMenu);
            }
            return true;
        } else if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION".equals(action)) {
            // Switch from the list to the map to show the snippet
            if (getNavController().isSelected("item_list")) {
                getNavController().selectAndNotify("navigation_item_map", false);
            }
            return super.handleIntentData(data);
        } else if ("com.zendelix.showcase.ACTION_TRIGGER_BBOX_SEARCH".equals(action)) {
            // Forces a new search in the visible bounds even while a filter search is active, then
            // falls through to the inherited handler.
            searchInBounds(true);
        }
        return super.handleIntentData(data);
    }

    /**
     * Repeats a filter search without results once with an expanded bounding box.
     *
     * @return true, if a new search was started, false otherwise
     */
    public final boolean expandBoundingBoxSearch()
    {
        // Only a filter search whose box equals the fallback box, compared as flat arrays, is
        // retried. A box whose GeoUtils distance is below 50.0 is padded by 10000; a larger box is
        // dropped so the retry searches without one. The fallback becomes the new box, so a padded
        // retry that again finds nothing is padded again until the distance reaches 50. After that
        // comes one retry without a box, and then the method returns false.
        OoiDataSource source = getDataSource();
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQueryX filterQuery = ((FilterSearchQuery) source).getFilterQuery();
            BoundingBox cachedBbox = fallbackSearchBoundingBox;
            if (filterQuery.getBoundingBox() != null && cachedBbox != null
                && Arrays.equals(filterQuery.getBoundingBox().asFlatArray(), cachedBbox.asFlatArray())) {
                cachedBbox = GeoUtils.getDistance(filterQuery.getBoundingBox()) < 50.0 ? filterQuery.getBoundingBox().newBuilder().padding(10000L).build() : null;
                fallbackSearchBoundingBox = cachedBbox;
                applyFilterDirect(filterQuery.newBuilder().boundingBox(cachedBbox).build(),
                    getNavController().getSelectedTag());
                return true;
            }
        }
        // Every other case clears the fallback and reports that no retry started, so onDataLoaded
        // shows its empty-state messages.
        fallbackSearchBoundingBox = null;
        return false;
    }

    @Override
    public BoundingBox computeBoundingBox(@NonNull PagerData<OoiSnippet> snippetPager)
    {
        // During a retry, the inherited box is always used so the map fits the retried results.
        if (zoomToBboxForNextResults) {
            return super.computeBoundingBox(snippetPager);
        }
        OoiDataSource source = getDataSource();
        // A filter without text that is limited by a box or regions returns null instead of a box
        // fitted to the results. Text searches and other sources use the inherited box.
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQuery query = ((FilterSearchQuery) source).getFilterQuery();
            if (query.getQuery() == null
                && (query.getBoundingBox() != null || (query.getRegions() != null && !query.getRegions().isEmpty()))) {
                return null;
            }
        }

        return super.computeBoundingBox(snippetPager);
    }

    /**
     * Builds the toolbar or the search fragment menu.
     *
     * @param enabled true, if the "download new offline map" button must be shown, false otherwise
     */
    public final void updateToolbarMenu(boolean enabled) {
        // Clears the end toolbar and resets margins before rebuilding. Without a list, the
        // download menu is built through the map and `enabled` is passed on. Filter searches get a
        // create menu for their single OOI type, and repository queries get the menu from the
        // "module_toolbar_menu_id" argument.
        if (!isAdded() || isDetached()) {
            return;
        }

        if (endToolbar.getMenu() != null) {
            endToolbar.getMenu().clear();
        }

        updateFilterPanelMargins(null);
        if (!hasOoiListFragment()) {
            withMapInteraction(interaction -> onMenuRefresh(enabled, interaction));
            return;
        }

        OoiDataSource dataSource = getDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            // The search bar menu is cleared first, so a filter that passes none of the checks
            // below ends with no menu there.
            searchFragment.clearMenu();
            if (!getResources().getBoolean(de.geomobile.tourinfo.R.bool.dms__enabled)) {
                return;
            }
            FilterQueryX query = ((FilterSearchQuery) dataSource).getFilterQuery();
            // A create menu only makes sense for exactly one type. Searches without types, or with
            // several types, leave the menu empty.
            if (query == null || query.getTypes() == null || query.getTypes().size() != 1) {
                // Nothing to do
                return;
            }
            SearchType mainType = query.getTypes().iterator().next();
            OoiType type = mainType.asOoiType();
            if (type == null) {
                // Nothing to do
                return;
            }
            // The menu is built once the user is known, because permissions and membership decide
            // which menu is shown.
            MembershipGuards.observeUser(this, user -> updateCreateMenu(type, user));
        } else if (dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            int menuId = 0;
            Bundle arguments = getArguments();
            if (arguments != null) {
                // A missing argument or a value of 0 means the repository page has no toolbar
                // menu.
                menuId = getArguments().getInt("module_toolbar_menu_id", 0);
            }
            if (menuId == 0) {
                // Nothing to do
                return;
            }

            // Split screen inflates into the end toolbar. Otherwise the menu goes on the search
            // bar, and the margins consider the action menu only while the bar is collapsed.
            if (this.isSplitScreenActive()) {
                endToolbar.inflateMenu(menuId);
                endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
            } else {
                searchFragment.setMenuResource(menuId);
                updateFilterPanelMargins(searchFragment.isExpanded() ? null : searchFragment.getActionMenu());
            }
        }
    }

    @Override
    public void onFilterSuggestionSelected(@NonNull FilterSuggestion filter) {
        // The inherited handler runs first. The data source read afterwards is then stored: a
        // filter is saved for later bounds searches, and a repository query goes through
        // stripFilterParameters.
        super.onFilterSuggestionSelected(filter);
        if (searchFragment != null) {
            searchFragment.collapseIfNeeded();
        }
        updateMapButton();

        OoiDataSource source = getDataSource();
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQueryX query = ((FilterSearchQuery) source).getFilterQuery();

            if (query != null) {
                filterRepository.saveFilter(query);
            }
        } else if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            RepositoryQueryLoader loader = (RepositoryQueryLoader) source;
            RepositoryQuery query = loader.getQuery();
            if (query != null) {
                RepositoryFilterStore.from(requireContext()).stripFilterParameters(query);
            }
        }
    }

    @Override
    public boolean isBottomBarItem()
    {
        // On a single pane, visible suggestions make this stop counting as a bottom-bar item,
        // which changes the insets in createMapConfig and the arrow state in updateSearchBarState.
        return super.isBottomBarItem()
                   && (isSplitScreenActive() || suggestFragment == null || !suggestFragment.isVisible());
    }

    @Override
    public boolean isMapSwitchVisible()
    {
        // The map switch stays hidden while the suggestion list is shown.
        return super.isMapSwitchVisible() && suggestFragment.isHidden();
    }

    /**
     * Null filters, filters without types and filters with several types all count as OOI filters.
     * Exactly one type is checked against five non-OOI types. For example, {REGION} gives false
     * and {TOUR} gives true.
     */
    public static boolean isOoiFilter(@Nullable FilterQueryX filter) {
        boolean isOoiFilter = true;
        if (filter != null) {
            Set<SearchType> types = filter.getTypes();
            if (types != null && types.size() == 1) {
                SearchType searchType = types.iterator().next();
                isOoiFilter = !(searchType == SearchType.USER
                    || searchType == SearchType.BASKET
                    || searchType == SearchType.ORGANIZATION
                    || searchType == SearchType.GUIDE
                    || searchType == SearchType.REGION);
            }
        }
        return isOoiFilter;
    }

    /**
     * The width the action menu takes in the toolbar: 48dp for each visible item, 0 without a menu.
     */
    private int calculateToolbarHeight(@Nullable Menu actionMenu) {
        // A null menu gives 0. For example, two visible items out of three give 96dp in pixels.
        int visibleItems = 0;
        for (int i = 0; actionMenu != null && i < actionMenu.size(); i++) {
            if (actionMenu.getItem(i).isVisible()) {
                visibleItems++;
            }
        }
        return visibleItems * DimensionUtils.dpToPx(requireContext(), 48);
    }

    /**
     * The list shows the no-results message while it has no contents.
     */
    private void showNoResultsMessage(@NonNull SnippetListFragment listFragment) {
        // Rebuilds the list arguments with an empty-state configuration titled no_results and
        // without a button. After the state is saved the arguments stay untouched.
        Bundle args = listFragment.getArguments();
        if (args != null && !listFragment.isStateSaved()) {
            args.putAll(SnippetListFragment.builderFrom(args).setEmptyViewConfiguration(EmptyStateBuilder.builder()
                .title(getString(de.geomobile.tourinfo.R.string.no_results)).showButton(false).build()).createArguments());
            listFragment.setArguments(args);
        }
    }

    /**
     * Updates the width of the search field or the filter panel margins, so that the action
     * menu fits next to it.
     *
     * @param actionMenu the submitted {@link Menu}
     */
    @Override
    public void updateFilterPanelMargins(@Nullable Menu actionMenu)
    {
        // In split screen the search bar keeps its width. In landscape, an expanded or unfocused
        // bar gets the pane width minus 16dp. A focused, collapsed bar instead sets panel margins
        // of 144dp at the start and the menu width at the end. In portrait, the width is the
        // screen width minus the menu width minus 48dp. For example, at 1080 px and density 3 with
        // two items: 1080 - 288 - 144 = 648 px.
        super.updateFilterPanelMargins(actionMenu);
        if (!isSplitScreenActive() && searchFragment != null) {
            if (ViewHelpers.isLandscape(requireContext())) {
                if (searchFragment.isExpanded() || !searchFragment.isSearchFocused()) {
                    searchFragment.setEditTextWidth(
                        ViewHelpers.getPaneWidth(requireContext()) - DimensionUtils.dpToPx(requireContext(), 16));
                } else {
                    int menuSize = calculateToolbarHeight(actionMenu);
                    setFilterPanelMargins(DimensionUtils.dpToPx(requireContext(), 160 - 16), 0, menuSize, 0);
                }
            } else {
                searchFragment.setEditTextWidth(DisplayMetricsHolder.getInstance(requireContext()).getWidth()
                                                    - calculateToolbarHeight(actionMenu)
                                                    - DimensionUtils.dpToPx(requireContext(), 48));
            }
        }
    }

    /**
     * Updates the view state and the start search button.
     *
     * @param active true, if it is the new active module, false otherwise
     */
    @Override
    public void updateViewState(boolean active) {
        // An active filter search shows the "end search" appearance with the closed-eye icon,
        // because applyMapSearch ends such a search when the button is tapped. Any other source
        // shows "start search".
        super.updateViewState(active);
        updateMapButton();

        OoiDataSource source = getDataSource();
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            startSearchButton.setText(de.geomobile.tourinfo.R.string.EndSearch);
            startSearchButton.setTextColor(ContextColors.getColor(requireContext(), de.geomobile.tourinfo.R.color.oa_white));
            startSearchButton.setImageResource(de.geomobile.tourinfo.R.drawable.ic_eye_closed_white_24dp);
            startSearchButton.setCardBackgroundColor(ContextColors.getColor(requireContext(), de.geomobile.tourinfo.R.color.oa_gray_3f));
        } else {
            startSearchButton.setText(de.geomobile.tourinfo.R.string.StartSearch);
            startSearchButton.setTextColor(ContextColors.getColor(requireContext(), de.geomobile.tourinfo.R.color.customer_colors__group_b_text));
            startSearchButton.setImageResource(de.geomobile.tourinfo.R.drawable.ic_eye_group_b_24dp);
            startSearchButton.setCardBackgroundColor(
                ContextColors.getColor(requireContext(), de.geomobile.tourinfo.R.color.customer_colors__group_b));
        }
    }

    /**
     * Notifies the fragment on an event of the search bar.
     *
     * @param fragment the {@link SearchFragment} which triggered this callback
     * @param event the {@link SearchFragment.SearchEvent}
     */
    @Override
    public void onStateChanged(SearchFragment fragment, SearchFragment.SearchEvent event) {
        // Ignores bar events once the fragment is unusable, so no transactions run on a detached
        // fragment.
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        switch (event) {
            case MENU:
                // On a bottom-bar item the menu button collapses the insets. Otherwise it acts as
                // back: the host's back handling when the child stack is empty, or one pop.
                if (isBottomBarItem()) {
                    MapModuleFragment.InsetsProvider provider = getInsetsProvider();
                    if (provider != null) {
                        provider.collapse();
                    }
                    break;
                }
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    handleBack();
                } else {
                    getChildFragmentManager().popBackStack();
                }
                break;
            case OPEN:
                // The previous suggestion query is cleared only when the child back stack is
                // empty. The suggestion list is then shown as a named back stack entry, so back
                // hides it again.
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    suggestFragment.clearQuery();
                }
                getChildFragmentManager()
                    .beginTransaction()
                    .show(suggestFragment)
                    .addToBackStack("suggest_fragment")
                    .commit();
                releaseMap();
                break;
            case CLOSE:
                // Remove the text query from the current search
                OoiDataSource source = getDataSource();
                // Closing with an empty bar removes only the text from the active search and keeps
                // its other filter settings. A search without text is left as it is.
                if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
                    FilterSearchQuery ds = (FilterSearchQuery) source;
                    if (ds.getFilterQuery() != null && ds.getFilterQuery().getQuery() != null && !searchFragment.hasText()) {
                        applyFilterDirect(ds.getFilterQuery().newBuilder().query(null).build(),
                            getNavController().getSelectedTag());
                    }
                } else if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
                    RepositoryQueryLoader loader = (RepositoryQueryLoader) source;
                    RepositoryQuery query = loader.getQuery();
                    FilterQuery filter = query.mFilterQuery;
                    if (filter != null && filter.getQuery() != null && !searchFragment.hasText()) {
                        applyRepositoryQuery(query.newBuilder().filterQuery(query.mFilterQuery.newBuilder().query(null).build()).build(), getNavController().getSelectedTag());
                    }
                }
                // The suggestion list is hidden and the map released whether or not the search
                // changed.
                hideFragment(suggestFragment, "suggest_fragment");
                releaseMap();
                break;
            case EXPANDED:
            case COLLAPSED:
                // The action menu is passed only when the bar is collapsed, so an expanded bar is
                // sized without it.
                updateFilterPanelMargins(!fragment.isExpanded() ? fragment.getActionMenu() : null);
                break;
           default:
               break;
        }
    }

    /**
     * Creates a {@link CardTextView} with given parameters as a button.
     *
     * @param textRes the button description resource
     * @param backgroundRes the background color resource
     * @param textColorRes the text color resource
     * @param iconRes the icon resource
     * @return a new instance of {@link CardTextView}
     */
    public final CardTextView createCardButton(int textRes, int backgroundRes,
        int textColorRes,
        int iconRes) {
        // Cards start transparent and unclickable, so createMapConfig decides when they appear. A
        // text or icon resource of 0 skips that part. Icon cards get 0.75dp of vertical text
        // padding, and cards without an icon get 2dp.
        CardTextView result = new CardTextView(getContext());
        result.getTextView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (textRes != 0) {
            result.setText(getString(textRes));
        }
        result.setCardBackgroundColor(ContextColors.getColor(requireContext(), backgroundRes));
        result.setTextColor(ContextColors.getColor(requireContext(), textColorRes));
        result.setUseCompatPadding(true);
        result.setCardElevation(DimensionUtils.dpToPx(requireContext(), 4));
        result.setRadius(DimensionUtils.dpToPx(requireContext(), 16));
        if (iconRes != 0) {
            result.setImageResource(iconRes);
            result.getTextView().setPadding(0, DimensionUtils.dpToPx(requireContext(), 0.75f), 0, DimensionUtils.dpToPx(requireContext(), 0.75f));
        } else {
            result.getTextView().setPadding(0, DimensionUtils.dpToPx(requireContext(), 2), 0, DimensionUtils.dpToPx(requireContext(), 2));
        }
        result.setAlpha(0);
        result.setClickable(false);
        return result;
    }

    @Override
    public void setAccessibilityImportance(boolean visible)
    {
        super.setAccessibilityImportance(visible);

        // When the module is not visible, NO_HIDE_DESCENDANTS hides the search bar and suggestion
        // list, with all their children, from accessibility services.
        int importance = visible
                             ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                             : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        Fragment searchFrag = getChildFragmentManager().findFragmentByTag("search_fragment");
        if (searchFrag != null && searchFrag.getView() != null) {
            searchFrag.getView().setImportantForAccessibility(importance);
        }
        Fragment suggestFrag = getChildFragmentManager().findFragmentByTag("suggest_fragment");
        if (suggestFrag != null && suggestFrag.getView() != null) {
            suggestFrag.getView().setImportantForAccessibility(importance);
        }
    }

    /**
     * Creates the {@link ViewGroup.MarginLayoutParams} for an additional button, based
     * on the provided parameters.
     *
     * @param gravity       the gravity of the button
     * @param margins       the margins for left, top, right and bottom (in this order)
     * @return a new instance of {@link ViewGroup.MarginLayoutParams}
     */
    public final ViewGroup.MarginLayoutParams createMarginParams(int gravity, int[] margins) {
        // The array must hold at least four values, read as left, top, right and bottom. Both
        // dimensions wrap their content.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT,
            CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }

    public final Pair<String, BoundingBox> getRegionOrBbox(MapBoxFragment.MapInteraction map) {
        String id = getRegionId();
        // Exactly one half of the pair is set: the region id when a region snippet is selected,
        // otherwise the visible box. applyMapSearch writes both halves, so the other one is
        // cleared in the filter.
        return id != null ? new Pair<>(id, null) : new Pair<>(null, map.getVisibleBoundingBox());
    }

    @Nullable
    public final String getRegionId() {
        OoiSnippet snippet = getSelectedSnippet();
        // Gives an id only for a selected snippet of type REGION, and null for any other snippet
        // or none.
        return snippet != null && snippet.getType() == OoiType.REGION ? snippet.getId() : null;
    }

    public final boolean hasBboxFilter() {
        OoiDataSource source = getDataSource();
        // Only filter searches can carry this box; repository queries always give false. The
        // result picks the empty-result message in onDataLoaded.
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQuery query = ((FilterSearchQuery) source).getFilterQuery();
            return query != null && query.getBoundingBox() != null;
        }
        return false;
    }

    @NonNull
    @Override
    public NavigationItem[] getNavigationItems() {
        // Keeps the inherited tabs when the argument source matches the current one. Otherwise OOI
        // filters get map and list, and other single-type filters get the list only.
        if (isSameSearchType()) {
            return super.getNavigationItems();
        }
        NavigationItem[] items;
        if (isOoiFilterActive()) {
            items = new NavigationItem[]{NavigationItem.MAP, NavigationItem.LIST};
        } else {
            items = new NavigationItem[]{NavigationItem.LIST};
        }
        return items;
    }

    /**
     * Checks if the current data source and the one from the arguments are both repository
     * queries, or both filters with the same search types.
     *
     * @return true, if both are of the same search type, false otherwise
     */
    public final boolean isSameSearchType() {
        OoiDataSource previousSource = getDataSource();
        boolean isSameType = true;
        // Compares the current source with the one stored in the arguments. Two repository queries
        // always match. Two filters with queries match when both type sets are null or when the
        // sets are equal. A null future set against a non-null previous set does not match. Every
        // other combination, including a missing source, gives false.
        OoiDataSource futureSource = SnippetListFragment.builderFrom(getArguments()).getDataSource();
        if (previousSource != null && previousSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY
            && futureSource != null && futureSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            // Both are repository queries, so same view type
            return true;
        }

        if (previousSource != null && previousSource.getType() == OoiDataSource.OoiDataSourceType.FILTER
            && futureSource != null && futureSource.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQueryX futureQuery = ((FilterSearchQuery) futureSource).getFilterQuery();
            FilterQueryX previousQuery = ((FilterSearchQuery) previousSource).getFilterQuery();
            if (futureQuery != null && previousQuery != null) {
                Set<SearchType> futureTypes = futureQuery.getTypes();
                Set<SearchType> previousTypes = previousQuery.getTypes();
                if (futureTypes == null && previousTypes == null) {
                    isSameType = true;
                } else if (futureTypes != null) {
                    isSameType = futureTypes.equals(previousTypes);
                } else {
                    isSameType = false;
                }

                return isSameType;
            }
        }

        return false;
    }

    @Override
    public void onDataLoaded(@NonNull SnippetListFragment fragment, @NonNull PagerData<OoiSnippet> snippets) {
        // The overlay is reset first, so old messages never stay beside new results.
        emptyResultsView.setVisibility(View.GONE);
        emptyResultsView.clearText();

        int messageRes = de.geomobile.tourinfo.R.string.no_results;
        boolean nextZoomToBbox = false;
        // A failed page (no page elements) first tries the expanded-box retry. The dialog appears only when no retry
        // started and the map tab is active.
        if (snippets.getAllElements().isEmpty() && snippets.getPageElements() == null) {
            nextZoomToBbox = expandBoundingBoxSearch();
            if (!nextZoomToBbox && getNavController().isSelected("navigation_item_map")) {
                AlertDialogFragment.Builder builder = AlertDialogFragment.builder()
                    .title(getString(messageRes))
                    .message(getString(de.geomobile.tourinfo.R.string.no_server_connect))
                    .positiveButton(getString(de.geomobile.tourinfo.R.string.ok));

                showDialog(builder.build(), null);
            }
        } else if (snippets.getAllElements().isEmpty()) {
            nextZoomToBbox = expandBoundingBoxSearch();
            if (!nextZoomToBbox) {
                OoiDataSource ds = getDataSource();
                boolean showNoResultMessage = getNavController().isSelected("navigation_item_map");

                // A filter limited to exactly one fully translated language offers an "all
                // languages" action instead of the plain message. onShowAllLanguagesClick then
                // drops that limit.
                if (ds != null && ds.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
                    FilterQueryX query = ((FilterSearchQuery)ds).getFilterQuery();
                    Set<String> translations = query.getFullyTranslatedLanguages();
                    if (translations != null && translations.size() == 1) {
                        emptyResultsView.getText().setText(messageRes);
                        emptyResultsView.getAction().setText(de.geomobile.tourinfo.R.string.filter_allLanguages);
                        emptyResultsView.getAction().setVisibility(View.VISIBLE);
                        emptyResultsView.getAction().setOnClickListener(this::onShowAllLanguagesClick);
                        emptyResultsView.setVisibility(View.VISIBLE);
                        showNoResultMessage = false;
                    }
                }

                if (showNoResultMessage) {
                    // A search limited by a box gets the map-specific message; any other search
                    // gets the generic no_results text.
                    int noResultRes = hasBboxFilter() ? de.geomobile.tourinfo.R.string.map_generic_option_no_result_message : messageRes;
                    emptyResultsView.getText().setText(noResultRes);
                    emptyResultsView.getAction().setVisibility(View.GONE);
                    emptyResultsView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Results arrived, so the remembered box is dropped and the next empty page will not
            // be retried against it.
            fallbackSearchBoundingBox = null;
        }

        refreshNavigationAnimated();
        super.onDataLoaded(fragment, snippets);
        // Stored only after the inherited handler has returned, so that handler still sees the
        // value from the previous load.
        zoomToBboxForNextResults = nextZoomToBbox;
        // The list shows the view model's snippets, and the view model learns the current source.
        fragment.setSnippets(this.searchViewModel.getSnippets().getValue());
        this.searchViewModel.setFilter(this.getDataSource());
    }

    @Override
    public void onMapEvent(@NonNull MapFragment fragment, @NonNull MapFragment.MapEvent event) {
        super.onMapEvent(fragment, event);
        switch (event) {
            // Gestures and the locate-me button only set the flag; the next CAMERA_IDLE does the
            // work.
            case LOCATE_ME_BUTTON_CLICKED:
                updateResultsOnIdle = true;
                break;
            case CAMERA_IDLE:
                withMapInteraction(MapSearchFragment.this::onCameraIdle);
                break;
            case MAP_SCROLL_END:
            case MAP_SCALE_END:
                updateResultsOnIdle = true;
                break;
            case FULLSCREEN_ENABLED:
            case DOWNLOAD_SHOW:
                searchFragment.collapseIfNeeded();
                break;
            case OFFLINE_SAVING_UNAVAILABLE:
                // Offline availability rebuilds the toolbar menu with the matching download state.
                updateToolbarMenu(false);
                break;
             case OFFLINE_SAVING_AVAILABLE:
                updateToolbarMenu(true);
                break;
            default:
                break;
        }
    }

    /**
     * Notifies the fragment of a query change.
     *
     * @param fragment the {@link SearchFragment}
     * @param query the new query
     */
    @Override
    public void onQueryChanged(@NonNull SearchFragment fragment, @Nullable String query) {
        if (suggestFragment != null) {
            // Text typed in the bar goes straight to the suggestion list.
            suggestFragment.onQueryChanged(query);
        }
    }

    @Override
    public void setSubtitle(@NonNull String title) {
        // Mirrors the subtitle into the search bar once it exists.
        super.setSubtitle(title);
        if (searchFragment != null) {
            searchFragment.setSubtitle(title);
        }
    }

    @Override
    public void onCoordinatePicked(@NonNull SuggestFragment fragment, @NonNull CoordinateSuggestion coordinate)
    {
        // Releases the map, collapses the bar and switches to the map tab before adding the
        // coordinate.
        releaseMap();
        searchFragment.collapseIfNeeded();
        getNavController().selectAndNotify("navigation_item_map", true);
        getSnippetViewModel().addCoordinateSuggestion(coordinate);
    }

    @Override
    public void onEnterCoordinatesPicked(@NonNull SuggestFragment fragment, @NonNull EnterCoordinatesSuggestion coordinate)
    {
        // Waits for the user, observed with the suggestion list as owner, before deciding on the
        // coordinates entry.
        MembershipGuards.observeUser(fragment, user -> onCoordinatesUserChecked(fragment, user));
    }

    private Unit onCoordinatesUserChecked(SuggestFragment fragment, @Nullable User user) {
        hideKeyboard();
        releaseMap();
        searchFragment.collapseIfNeeded();

        // No user leads to login. A pro membership opens coordinates entry at the current
        // location. Any other user gets the pro offer dialog.
        if (user == null) {
            OoiNavigation.showLogin(fragment);
            return null;
        }
        if (user.getMembership() != null && user.getMembership().isProUser()) {
            getNavigator().showFragment(
                CoordinatesEntryFragment.create(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP, LocationHelper.getLocation(requireContext())),
                null);
        } else {
            showDialog(ProOfferFragment.newInstance(), null);
        }

        return null;
    }

    @Override
    public void onLocationPicked(@NonNull SuggestFragment fragment, @NonNull LocationSuggestion location)
    {
        releaseMap();
        searchFragment.collapseIfNeeded();
        getNavController().selectAndNotify("navigation_item_map", true);
        getSnippetViewModel().addLocationSuggestion(location);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Snippet load changes refresh the progress indicator, and region changes refresh the
        // insets.
        getSnippetViewModel().getLoadState().observe(getLifecycleOwner(), this::onMapStateChanged);
        this.searchViewModel.getRegion().observe(getLifecycleOwner(), this::onRegionChanged);
        OoiDataSource dataSource = getDataSource();
        // Only the root item with no source or a filter source mirrors the view model's snippets
        // into the list.
        if (isRootItem() && (dataSource == null || dataSource.getType() == OoiDataSource.OoiDataSourceType.FILTER)) {
            searchViewModel.getSnippets().observe(getLifecycleOwner(), this::updateListItems);
        }

        // Sets zoomLevel from the map, which lets createMapConfig handle the travel guide card.
        withMapInteraction(this::updateZoom);
    }

    private void searchFromIntent(@NonNull String search) {
        // Runs through the same path as a query typed into the bar.
        performQuery(searchFragment, search);
    }

    private void onRegionChanged(@Nullable GeoRegion region) {
        // The insets refresh lets createMapConfig show or hide the travel guide card for the new
        // region.
        MapModuleFragment.InsetsProvider provider = getInsetsProvider();
        if (provider != null) {
            provider.update();
        }
    }

    private void updateListItems(List<OoiSnippet> items) {
        // Nothing happens until a list fragment exists.
        SnippetListFragment fragment = getOoiListFragment();
        if (fragment == null) {
            return;
        }

        fragment.setSnippets(items);
    }

    private void onMapStateChanged(SnippetViewModel.LoadState state) {
        // The state value itself is not used; updateMapButton reads the load state on its own.
        updateMapButton();
    }

    private void updateZoom(@NonNull MapBoxFragment.MapInteraction map) {
        // Rounding matches onCameraIdle, so both compare the same whole zoom steps.
        this.zoomLevel = (int) Math.round(map.getZoom());
    }

    private void onTravelGuideClick(View view) {
        // The region becomes an OOI suggestion. The centre of its box, when it has one, serves as
        // the point.
        GeoRegion region = this.searchViewModel.getRegion().getValue();
        if (region == null) {
            return;
        }

        getSnippetViewModel().addOoiSuggestion(
            OoiSuggestion.builder()
                .id(region.getId())
                .title(region.getTitle())
                .point(region.getBbox() != null ? region.getBbox().getCenter() : null)
                .bbox(region.getBbox())
                .build());
    }

    private void onStartSearchClick(View view) {
        // Goes through the unforced path, so a tap ends an active filter search instead of
        // starting a new one.
        startSearchInBounds();
    }

    private void onShowAllLanguagesClick(View view)
    {
        OoiDataSource source = getDataSource();
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER) {
            FilterQueryX query = ((FilterSearchQuery) source).getFilterQuery();
            // Only the fully translated language is removed; the text, box and types stay. The
            // overlay is then hidden.
            query = query.newBuilder().fullyTranslatedLanguage(null).build();
            applyFilterDirect(query, getNavController().getSelectedTag());
            emptyResultsView.setVisibility(View.GONE);
        }
    }

    private void onDownloadInactiveClick(MapBoxFragment.MapInteraction map) {
        // The inactive item waits for offline access before offlineDownloadAction runs.
        MembershipGuards.observeOfflineAccess(this, enabled -> offlineDownloadAction(map, enabled));
    }

    private void onDownloadMenuClick(MapBoxFragment.MapInteraction map) {
        // The active item waits for offline access before downloadOfflineMap runs.
        MembershipGuards.observeOfflineAccess(this, enabled -> downloadOfflineMap(map, enabled));
    }

    private void onMapReady(MapBoxFragment.MapInteraction map) {
        // The menu depends on whether the visible map lies in a download region.
        updateToolbarMenu(map.isInDownloadRegion());
    }

    /**
     * Handles the download menu items.
     *
     * @param item the selected menu item
     * @return true, if it could be consumed here, false otherwise
     */
    @Override
    public boolean onMenuItemClick(@NonNull MenuItem item)
    {
        // Both download items are consumed here. Any other item goes to the inherited
        // onMenuItemSelected.
        if (item.getItemId() == de.geomobile.tourinfo.R.id.item_download_inactive) {
            withMapInteraction(this::onDownloadInactiveClick);
            return true;
        }
        if (item.getItemId() == de.geomobile.tourinfo.R.id.item_download) {
            withMapInteraction(this::onDownloadMenuClick);
            return true;
        }
        return super.onMenuItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores both values when it receives a saved state.
        outState.putBoolean(STATE_ZOOM_TO_BBOX_FOR_NEXT_RESULTS, zoomToBboxForNextResults);
        BundleUtils.put(outState, STATE_CACHED_FALLBACK_SEARCH_BOUNDING_BOX, fallbackSearchBoundingBox);
    }

    public final void updateMapButton() {
        if (searchFragment != null) {
            searchFragment.setProgressVisible(isMapButtonVisible());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model belongs to this fragment. The zoom starts unknown, and the retry flag and
        // fallback box come back from the saved state when present.
        searchViewModel = new ViewModelProvider(this).get(RegionSnippetsViewModel.class);
        zoomLevel = -1;
        wasPreviewShown = false;
        zoomToBboxForNextResults = savedInstanceState != null && savedInstanceState.getBoolean(STATE_ZOOM_TO_BBOX_FOR_NEXT_RESULTS, false);
        fallbackSearchBoundingBox = savedInstanceState != null
                                        ? BundleUtils.getBoundingBox(savedInstanceState,
                                                STATE_CACHED_FALLBACK_SEARCH_BOUNDING_BOX)
                                        : null;
        filterRepository = SearchPreferences.getInstance(requireContext());
        updateResultsOnIdle = false;

        // Every child back stack change updates the arrow of the search bar.
        getChildFragmentManager().addOnBackStackChangedListener(() -> MapSearchFragment.this.updateSearchBarState());
        if (!isConfigurationChanged()) {
            // The impression is tracked only on a fresh creation, not after a configuration
            // change.
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.MAP);
        }
    }

    /**
     * Updates the arrow state of the search bar.
     */
    private void updateSearchBarState() {
        SearchFragment fragment = this.searchFragment;
        if (fragment != null) {
            // The bar shows only the arrow whenever this is not a bottom-bar item.
            fragment.setArrowOnly(!isBottomBarItem());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(layoutInflater, container, savedInstanceState);
        // Without a base view nothing is added and null is returned.
        if (view == null) {
            return null;
        }

        OoiDataSource dataSource = getDataSource();
        // A repository-query source marks a personal page, which changes the placeholders and
        // hides the search cards further down.
        boolean isMyPage = dataSource != null && dataSource.getType() == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY;
        ViewGroup page = (ViewGroup) view;

        proFloatingButton = new AutoSizeFloatingActionButton(requireContext());
        // The pro button sits at the bottom start, 8dp from the side and 80dp from the bottom, and
        // starts GONE.
        ViewGroup.MarginLayoutParams proButtonParams =
            createMarginParams(Gravity.START | Gravity.BOTTOM,
                new int[]{DimensionUtils.dpToPx(requireContext(), 8), 0, 0, DimensionUtils.dpToPx(requireContext(), 80)});

        proFloatingButton.setImageResource(de.geomobile.tourinfo.R.drawable.ic_pro);
        proFloatingButton.setColorFilter(ContextColors.getColor(requireContext(), de.geomobile.tourinfo.R.color.oa_white));
        proFloatingButton.setBackgroundTintList(ColorStateList.valueOf(ContextColors.getColor(requireContext(), de.geomobile.tourinfo.R.color.pro_blue_mid)));
        proFloatingButton.setVisibility(View.GONE);
        page.addView(proFloatingButton, proButtonParams);
        proFloatingButton.setOnClickListener(this::onProButtonClick);

        AppBarLayout layout = view.findViewById(de.geomobile.tourinfo.R.id.app_bar_start);
        Toolbar appBarToolbar = layout.findViewById(de.geomobile.tourinfo.R.id.toolbar);
        // The start app bar's own toolbar is hidden; the search fragment takes its container.
        appBarToolbar.setVisibility(View.GONE);
        endToolbar = view.findViewById(de.geomobile.tourinfo.R.id.app_bar_end).findViewById(de.geomobile.tourinfo.R.id.toolbar);

        // After recreation both child fragments are found by their tags instead of being added
        // again.
        searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag("search_fragment");
        if (searchFragment == null) {
            suggestFragment = SuggestFragment.newInstance(null,
                isMyPage,
                false,
                false);
            searchFragment = SearchFragment.newInstance(
                getString(isMyPage ? de.geomobile.tourinfo.R.string.where_placeholder_MyPage : de.geomobile.tourinfo.R.string.search_placeholder),
                getTitle2(),
                !isBottomBarItem(),
                false,
                isMyPage);

            // One transaction adds the bar and the suggestion list and hides the list, so the list
            // never appears before OPEN.
            if (FragmentUtilsKt.isFragmentUsable(this)) {
                getChildFragmentManager()
                    .beginTransaction()
                    .add(de.geomobile.tourinfo.R.id.fragment_container_app_bar_start, searchFragment, "search_fragment")
                    .add(de.geomobile.tourinfo.R.id.fragment_container_suggest, suggestFragment, "suggest_fragment")
                    .hide(suggestFragment)
                    .commit();
            }
        } else {
            suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
        }

        BackStackListener listener = new BackStackListener(this) {

            @Override
            public void onEntryChanged(@Nullable String oldEntry, @Nullable String currentEntry, int oldCount, int newCount) {
                // Runs when the previous entry count was 0 and the arguments carry no data source.
                // It resets the tabs, collapses the bar and clears the empty-results overlay. The
                // toolbar menu is rebuilt in every case.
                if (oldCount == 0 && !hasExplicitSearch()) {
                    refreshNavigationAnimated();
                    searchFragment.collapseIfNeeded();
                    searchFragment.dismissSearchMenu();
                    // Hide the empty results overlay
                    emptyResultsView.clearText();
                    emptyResultsView.setVisibility(View.GONE);
                }
                MapSearchFragment.this.withMapInteraction(this::onInteraction);
            }

            private void onInteraction(@NonNull MapBoxFragment.MapInteraction interaction) {
                updateToolbarMenu(interaction.isInDownloadRegion());
            }
        };

        // The listener reacts to the suggestion list's back stack entry.
        getChildFragmentManager().addOnBackStackChangedListener(listener.forTag("suggest_fragment"));
        startSearchButton = createCardButton(de.geomobile.tourinfo.R.string.StartSearch,
            de.geomobile.tourinfo.R.color.customer_colors__group_b,
            de.geomobile.tourinfo.R.color.customer_colors__group_b_text, de.geomobile.tourinfo.R.drawable.ic_eye_group_b_24dp);

        // setForceDarkAllowed exists only from API 29; turning it off keeps the card's own
        // colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startSearchButton.setForceDarkAllowed(false);
        }

        ViewGroup.MarginLayoutParams startParams =
            createMarginParams(
                Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                new int[]{0, DimensionUtils.dpToPx(requireContext(), 16), 0, 0});
        page.addView(startSearchButton, startParams);
        startSearchButton.setOnClickListener(this::onStartSearchClick);

        emptyResultsView = new TitleActionCard(requireContext());
        // Slightly translucent, so the map shows through the overlay.
        emptyResultsView.setAlpha(0.9f);
        emptyResultsView.setVisibility(View.GONE);
        // The card over the map takes the touches on it, as the map's other cards do.
        emptyResultsView.setClickable(true);
        ViewGroup.MarginLayoutParams errorParams =
            createMarginParams(Gravity.CENTER, new int[]{0, 0, 0, 0});
        page.addView(emptyResultsView, errorParams);

        if (getResources().getBoolean(de.geomobile.tourinfo.R.bool.travel_guide__enabled)) {
            travelGuideCard = createCardButton(0,
                de.geomobile.tourinfo.R.color.oa_white,
                de.geomobile.tourinfo.R.color.oa_black,
                de.geomobile.tourinfo.R.drawable.ic_book_black_24dp);

            // The text may use the screen width minus four 56dp buttons. For example, at 1080 px
            // and density 3: 1080 - 672 = 408 px.
            int fab = DimensionUtils.dpToPx(requireContext(), 56);
            travelGuideCard.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels - Math.round(fab * 4.0f));

            ViewGroup.MarginLayoutParams travelGuideParams =
                createMarginParams(
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    new int[]{0, 0, 0, DimensionUtils.dpToPx(requireContext(), 28)});

            page.addView(travelGuideCard, travelGuideParams);
            travelGuideCard.setOnClickListener(this::onTravelGuideClick);
        }

        // Personal pages and argument-driven lists with a list fragment hide both search cards.
        if (isMyPage) {
            if ( startSearchButton != null ) {
                startSearchButton.setVisibility(View.GONE);
            }
            if (  travelGuideCard != null ) {
                travelGuideCard.setVisibility(View.GONE);
            }
        }
        if ( this.hasOoiListFragment() && this.getArguments() != null
            && SnippetListFragment.builderFrom(this.getArguments()).getDataSource() != null ) {
            if ( startSearchButton != null ) {
                startSearchButton.setVisibility(View.GONE);
            }
            if (  travelGuideCard != null ) {
                travelGuideCard.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void onProButtonClick(View view) {
        // The open is tracked before the purchase screen shows.
        AnalyticsFacade.trackDeepLinkOpen();
        OoiNavigation.showPurchaseScreen(this);
    }

    private Unit updateCreateMenu(@NonNull OoiType type, @Nullable User user) {
        // Without a user, or without the CREATE_OF permission for this type, no menu is shown. A
        // basket menu additionally needs a pro membership, and types without a menu leave the menu
        // untouched.
        if (user == null || !UserUtilsKt.getPermissionsOfType(user, type).contains(Permission.CREATE_OF)) {
            return null;
        }
        int menuResource = 0;
        switch (type) {
            case TOUR:
                menuResource = de.geomobile.tourinfo.R.menu.create_route_menu;
                break;
            case CONDITION:
                menuResource = de.geomobile.tourinfo.R.menu.create_condition_menu;
                break;
            case FACILITY:
                menuResource = de.geomobile.tourinfo.R.menu.create_facility_menu;
                break;
            case BASKET:
                if (user.getMembership() != null && user.getMembership().isProUser()) {
                    menuResource = de.geomobile.tourinfo.R.menu.create_basket_menu;
                }
                break;
            default:
                // Nothing to do
                break;
        }

        if (menuResource != 0) {
            if (isSplitScreenActive()) {
                endToolbar.inflateMenu(menuResource);
                endToolbar.setOnMenuItemClickListener(MapSearchFragment.this::onMenuItemClick);
            } else {
                searchFragment.setMenuResource(menuResource);
                updateFilterPanelMargins(searchFragment.isExpanded() ? null : searchFragment.getActionMenu());
            }
        }
        return null;
    }

    private void onMenuRefresh(boolean isDownloadRegion, @NonNull MapBoxFragment.MapInteraction map) {
        // The download menu waits for offline access.
        MembershipGuards.observeOfflineAccess(this, enabled -> updateDownloadMenu(isDownloadRegion, map, enabled));
    }

    /**
     * Updates options menu for downloading new offline maps.
     *
     * @param isDownloadRegion true if region download is possible, false otherwise
     * @param map the {@link MapBoxFragment.MapInteraction}
     * @param isUnlocked true, iff downloading is enabled
     * @return an instance of {@link Unit}
     */
    private Unit updateDownloadMenu(boolean isDownloadRegion, @NonNull MapBoxFragment.MapInteraction map, Boolean isUnlocked) {
        // A download region gets the active menu. Outside one, a downloadable map gets the
        // inactive menu when any of these holds: access is unlocked, the pro upgrade is enabled,
        // the map has a location source, or both the destination and offline flags are set (&&
        // binds before ||). Otherwise the menu is cleared. The single-pane branch makes the same
        // choice on the search bar.
        if (isSplitScreenActive()) {
            if (isDownloadRegion) {
                endToolbar.inflateMenu(de.geomobile.tourinfo.R.menu.map_download_menu);
                endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
            } else if (map.isMapDownloadable()
                && (isUnlocked
                || PurchaseManager.isProUpgradeEnabled(requireContext())
                || map.hasLocationSource()
                || getResources().getBoolean(de.geomobile.tourinfo.R.bool.destination_app__enabled) && getResources().getBoolean(de.geomobile.tourinfo.R.bool.offline__enabled))) {
                endToolbar.inflateMenu(de.geomobile.tourinfo.R.menu.map_download_menu_inactive);
                endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
            } else {
                endToolbar.getMenu().clear();
            }
        } else {
            Menu actionMenu = null;
            if (isDownloadRegion) {
                searchFragment.setMenuResource(de.geomobile.tourinfo.R.menu.map_download_menu);
                // actionMenu is always null here, so an expanded bar is sized without a menu.
                updateFilterPanelMargins(!searchFragment.isExpanded() ? searchFragment.getActionMenu() : actionMenu);
            } else {
                if (map.isMapDownloadable()
                    && (isUnlocked
                    || PurchaseManager.isProUpgradeEnabled(requireContext())
                    || map.hasLocationSource()
                    || getResources().getBoolean(de.geomobile.tourinfo.R.bool.destination_app__enabled) && getResources().getBoolean(de.geomobile.tourinfo.R.bool.offline__enabled))) {
                    searchFragment.setMenuResource(de.geomobile.tourinfo.R.menu.map_download_menu_inactive);
                    updateFilterPanelMargins(!searchFragment.isExpanded() ? searchFragment.getActionMenu() : actionMenu);
                } else {
                    searchFragment.clearMenu();
                }
            }
        }

        return Unit.INSTANCE;
    }

    private Unit offlineDownloadAction(@NonNull MapBoxFragment.MapInteraction map, Boolean isUnlocked) {
        // Blocks a map that is not downloadable, and one without a location source, without
        // unlocked access and without both feature flags. Blocked users see the offline help page
        // when the pro upgrade is enabled; otherwise the case is logged. Allowed users get a toast
        // 80dp below the top.
        if (!map.isMapDownloadable()
            || (!map.hasLocationSource()
                    && !isUnlocked
                    && (!getResources().getBoolean(de.geomobile.tourinfo.R.bool.destination_app__enabled)
                            || !getResources().getBoolean(de.geomobile.tourinfo.R.bool.offline__enabled)))) {
            if (PurchaseManager.isProUpgradeEnabled(requireContext())) {
                KnowledgePageFragment.Config config =
                    new KnowledgePageFragment.Config(OoiNavigation.HelpPage.SAVE_OFFLINE);
                OoiNavigation.showKnowledgePage(this, config);
            } else {
                Logger2.log(getClass().getName(), "Users should not have the UI option to download items, please check this!");
            }
            return Unit.INSTANCE;
        }

        android.widget.Toast info = android.widget.Toast.makeText(getContext(), de.geomobile.tourinfo.R.string.alert_offline_download_zoom,
            android.widget.Toast.LENGTH_SHORT);
        info.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
            0,
            DimensionUtils.dpToPx(requireContext(), 80));
        info.show();

        return Unit.INSTANCE;
    }

    /**
     * Same block as offlineDownloadAction. When a save service is already running, its activity
     * opens; otherwise the map is released and the save dialog opens, tagged with its class name.
     */
    private Unit downloadOfflineMap(@NonNull MapBoxFragment.MapInteraction map, Boolean isUnlocked) {
        if (!map.isMapDownloadable()
            || (!map.hasLocationSource()
                    && !isUnlocked
                    && (!getResources().getBoolean(de.geomobile.tourinfo.R.bool.destination_app__enabled)
                            || !getResources().getBoolean(de.geomobile.tourinfo.R.bool.offline__enabled)))) {
            if (PurchaseManager.isProUpgradeEnabled(requireContext())) {
                KnowledgePageFragment.Config config =
                    new KnowledgePageFragment.Config(OoiNavigation.HelpPage.SAVE_OFFLINE);
                OoiNavigation.showKnowledgePage(this, config);
            } else {
                Logger2.log(getClass().getName(), "Users should not have the UI option to download items, please check this!");
            }
            return Unit.INSTANCE;
        }

        if (SaveOfflineService.isRunning()) {
            if (getContext() != null) {
                getContext().startActivity(AppNavigation.createIntent(getContext()));
            }
        } else {
            releaseMap();
            showDialog(SaveOfflineFragment.newInstance(), SaveOfflineFragment.class.getName());
        }

        return Unit.INSTANCE;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The toolbar menu is rebuilt on every start from the map's download region state.
        withMapInteraction(this::onMapReady);
    }

    @Override
    public void onSnippetShown(MapSnippetFragment snippetFragment, OoiSnippet snippet) {
        // Recorded before the inherited handling, as in onSnippetChanged.
        wasPreviewShown = getSnippetViewModel().hasSnippet();
        super.onSnippetShown(snippetFragment, snippet);
    }

    @Override
    public void onCloseRequested(@NonNull KnowledgePageSliderDialogFragment sender) {
        // Closing the tutorial wizard while the pro upgrade is enabled taps the start button. It
        // then checks for a user, and a present non-pro user is sent to the purchase screen.
        if ("tag_tutorial_wizard_dialog".equals(sender.getTag()) && PurchaseManager.isProUpgradeEnabled(getContext())) {
            startSearchButton.callOnClick();
            MembershipGuards.observeUserPresent(this, this::onTutorialFinished);
        }
        super.onCloseRequested(sender);
    }

    @Override
    public void setDarkMapStyle(boolean isDark) {
        super.setDarkMapStyle(isDark);
        // Only with dark mode enabled does the travel guide card switch between dark gray and
        // white.
        if (!requireContext().getResources().getBoolean(de.geomobile.tourinfo.R.bool.dark_mode__enabled)) {
            return;
        }
        if (travelGuideCard != null) {
            travelGuideCard.setCardBackgroundColor(ContextColors.getColor(requireContext(),
                isDark ? de.geomobile.tourinfo.R.color.oa_gray_3f : de.geomobile.tourinfo.R.color.oa_white));
        }
    }

    private Unit onTutorialFinished(Boolean present) {
        // Runs the pro check only when a user is present.
        if (present) {
            MembershipGuards.observeProUser(this, user -> promptLogin(MembershipGuards.isProUser(user)));
        }
        return null;
    }

    private Unit promptLogin(Boolean present) {
        // Only non-pro users get the purchase screen.
        if (!present) {
            OoiNavigation.showPurchaseScreen(this);
        }
        return null;
    }

    private Unit updateFabVisibility(Boolean present) {
        // Pro users, and builds with the pro upgrade disabled, never see the button.
        if (present || !PurchaseManager.isProUpgradeEnabled(requireContext())) {
            proFloatingButton.setVisibility(View.GONE);
        } else {
            proFloatingButton.setVisibility(View.VISIBLE);
        }
        return null;
    }

    @Override
    public String getModuleKey() {
        return TAG;
    }

    /**
     * Notifies the fragment of a search suggestion selection.
     *
     * @param fragment the receiving {@link SuggestFragment}
     * @param suggestion the chosen {@link SearchSuggestion}
     */
    @Override
    public void onSearchSuggestionPicked(@NonNull SuggestFragment fragment, @NonNull SearchSuggestion suggestion)
    {
        releaseMap();
        // The map is released first, then the suggestion's title runs as a text query.
        performQuery(searchFragment, suggestion.getTitle());
    }

    /**
     * Notifies the fragment of an {@link OoiSuggestion} selection.
     *
     * @param fragment the receiving {@link SuggestFragment}
     * @param searchSuggestion the chosen {@link OoiSuggestion}
     */
    @Override
    public void onOoiPicked(@NonNull SuggestFragment fragment, @NonNull OoiSuggestion searchSuggestion) {
        OoiDataSource source = getDataSource();
        // A region suggestion during a filter search rewrites the list arguments to that region
        // without a box and reloads the list. In every case the map tab is then shown with the
        // suggestion.
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER
            && searchSuggestion.getType() == Suggestion.Type.REGION) {
            SnippetListFragment ooiList = this.getOoiListFragment();
            Bundle arguments = ooiList != null ? ooiList.getArguments() : null;
            SnippetListBuilder builder = arguments != null ? SnippetListFragment.builderFrom(arguments) : null;
            if (builder != null) {
                FilterQueryX filter = ((FilterSearchQuery) source).getFilterQuery();
                // Remove the bbox, so the search uses the given region
                filter = filter.newBuilder().region(searchSuggestion.getId()).boundingBox(null).build();
                arguments.putAll(builder.setFilterSource(filter).createArguments());
                ooiList.setArguments(arguments);
                ooiList.reload();
            }
        }

        releaseMap();
        searchFragment.collapseIfNeeded();
        getNavController().selectAndNotify("navigation_item_map", true);
        getSnippetViewModel().addOoiSuggestion(searchSuggestion);
    }

    public final boolean hasExplicitSearch() {
        // Return whether we display any filter content
        return SnippetListFragment.builderFrom(getArguments()).getDataSource() != null;
    }

    public final FilterQueryX withTranslationLanguage(@NonNull FilterQueryX filterQuery) {
        User user = UserProfileLoader.Companion.getInstance(requireActivity().getApplication()).getValue();
        // The HIDE_UNTRANSLATED preference limits results to the app's system language. Any other
        // preference, or no user, writes the fixed empty value, which replaces a language set
        // earlier.
        if (user != null && user.getAccountSettings() != null
            && user.getAccountSettings().getTranslationPreference() == TranslationPreference.HIDE_UNTRANSLATED) {
            String language = requireContext().getResources()
                .getString(de.geomobile.tourinfo.R.string.app__system_language_code);
            return filterQuery.newBuilder().fullyTranslatedLanguage(language).build();
        }
        return filterQuery.newBuilder().fullyTranslatedLanguage("").build();
    }

    /**
     * Starts a search within the current map bounds.
     *
     * @see #searchInBounds(boolean)
     */
    public final void startSearchInBounds() {
        // Unforced, so it ends an active filter search.
        searchInBounds(false);
    }

    /**
     * Searches within the current bounds, or ends an active filter search.
     *
     * @param forceSearch true, if a new search must be started even if a filter search is active
     */
    public final void searchInBounds(boolean forceSearch) {
        // The search waits for the map, because it needs the visible box or the selected region.
        withMapInteraction(interaction -> applyMapSearch(forceSearch, interaction));
    }

    private void applyMapSearch(boolean searchInBounds, @NonNull MapBoxFragment.MapInteraction map) {
        OoiDataSource source = getDataSource();
        // An active filter search without force is ended by popping every child entry. Otherwise
        // the stored filter is limited to the selected region or the visible box and applied on
        // the map tab. Offline, a cancelable dialog is shown instead.
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.FILTER && !searchInBounds) {
            // End the active filter search
            releaseMap();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            if (NetworkUtils.isOnline(requireContext())) {
                AnalyticsFacade.trackDeepLink(null);
                Pair<String, BoundingBox> locationOrBbox = getRegionOrBbox(map);
                FilterQueryX filter = filterRepository.loadFilter()
                    .newBuilder()
                    .region(locationOrBbox.getFirst())
                    .boundingBox(locationOrBbox.getSecond())
                    .build();

                // Hide the snippet preview
                if (isSnippetShown()) {
                    // A visible snippet preview is closed before the new results appear.
                    releaseMap();
                }

                applyFilter(filter, "navigation_item_map", true);
            } else {
                AlertDialogFragment alert = AlertDialogFragment.builder()
                    .message(getString(de.geomobile.tourinfo.R.string.alert_offline_text))
                    .title(getString(de.geomobile.tourinfo.R.string.alert_offline_head))
                    .positiveButton(getString(de.geomobile.tourinfo.R.string.ok))
                    .cancelable(true)
                    .cancelableOnTouchOutside(true)
                    .build();

                showDialog(alert, null);
            }
        }
    }

    public static void moveCamera(@NonNull CameraPosition position, @NonNull MapBoxFragment.MapInteraction interaction)
    {
        // Moves the camera to the parsed position, as handleIntentData does for a link.
        interaction.moveToPosition(position);
    }
}
