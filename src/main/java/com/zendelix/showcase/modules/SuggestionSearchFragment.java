/*
 * Hosts a search bar and a suggestion list as child fragments, passes each query change from the
 * bar to the list, and hands picked suggestions on to a RegionPickerListener delegate.
 * onCreateView builds both children only when none is found under the "search_fragment" tag, so a
 * recreated screen reuses the ones the child fragment manager restored. The CLOSE and MENU search
 * events lead to handleBack, and the list's loading state drives the bar's progress indicator.
 * Picking "enter coordinates" waits for the current user: no user opens the purchase screen, a
 * non-pro user gets an offer dialog, and a pro user opens a coordinates entry screen.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.coordinates.ProOfferFragment;
import app.menu.OoiNavigation;
import app.membership.MembershipGuards;
import app.extensions.FragmentUtilsKt;
import app.search.SearchFragment;
import app.search.SuggestFragment;
import app.view.inflate.LayoutHolder;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;

import de.geomobile.tourinfo.R;

import app.location.LocationHelper;

import kotlin.Unit;

public class SuggestionSearchFragment extends MapModuleFragment implements SearchFragment.SearchListener, SuggestFragment.SuggestFragmentListener {

    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_QUERY = "base_query";
    private static final String ARG_HINT = "hint";
    private static final String ARG_ONLY_TYPE_AHEAD_ENABLED = "only_show_type_ahead_suggestions";
    private static final String ARG_SHOW_USER_LOCATION_SUGGESTION = "show_user_location_suggestion";

    /**
     * Set in onCreateView, either created there or found by tag; sits in the app bar container.
     */
    public SearchFragment searchFragment;

    /**
     * Set in onCreateView, either created there or found under the "suggest_fragment" tag.
     */
    public SuggestFragment suggestFragment;

    /**
     * Receives location, coordinate and OOI picks; each pick checks it for null, so with no
     * listener those picks only collapse the search bar.
     */
    @BaseFragment.Delegate
    public RegionPickerListener listener;

    @Override
    public boolean onMenuItemClick(@NonNull MenuItem item) {
        return OoiNavigation.handleMenuItem(this, item);
    }

    /**
     * Stores every argument in the fragment's arguments bundle, so the framework restores the
     * values when it recreates the fragment.
     */
    @NonNull
    public static SuggestionSearchFragment newInstance(@NonNull SuggestQuery baseQuery, String hint,
            boolean onlyShowTypeAheadSuggestions, boolean showUserLocationSuggestion)
    {
        Bundle bundle = new Bundle();
        BundleUtils.put(bundle, ARG_QUERY, baseQuery);
        // A null hint is allowed; Bundle.getString with a default returns the search_placeholder
        // text for both a missing and a null value.
        bundle.putString(ARG_HINT, hint);
        bundle.putBoolean(ARG_ONLY_TYPE_AHEAD_ENABLED, onlyShowTypeAheadSuggestions);
        bundle.putBoolean(ARG_SHOW_USER_LOCATION_SUGGESTION, showUserLocationSuggestion);

        SuggestionSearchFragment fragment = new SuggestionSearchFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Same as the four-argument factory, with the user location suggestion turned off.
     */
    @NonNull
    public static SuggestionSearchFragment newInstance(@NonNull SuggestQuery baseQuery, String hint, boolean onlyShowTypeAheadSuggestions)
    {
        return newInstance(baseQuery, hint, onlyShowTypeAheadSuggestions, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        LayoutHolder headerLayoutHolder = LayoutHolder.inflate(R.layout.fragment_region_picker_module, inflater, container);

        // The tag lookup comes first so that a restored fragment does not add a second pair of
        // children on top of the restored ones.
        searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag("search_fragment");

        // Create the search and suggest fragments unless they already exist
        if (searchFragment == null && getArguments() != null && FragmentUtilsKt.isFragmentUsable(this)) {
            // Without arguments, or when isFragmentUsable is false, the else branch runs and only
            // looks up the suggest fragment by its tag.
            SuggestQuery baseQuery = BundleUtils.getSuggestQuery(getArguments(), ARG_QUERY);
            if (baseQuery == null) {
                // When the bundle holds no query, suggestions default to the REGION type.
                baseQuery =  SuggestQuery.builder().type(Suggestion.Type.REGION).build();
            }

            searchFragment = SearchFragment.newInstance(getArguments().getString(ARG_HINT, getString(R.string.search_placeholder)), null, !isBottomBarItem(), false, false);
            suggestFragment = SuggestFragment.newInstance(baseQuery, false,
                    getArguments().getBoolean(ARG_ONLY_TYPE_AHEAD_ENABLED, false),
                    getArguments().getBoolean(ARG_SHOW_USER_LOCATION_SUGGESTION, false));

            // Both children are added under fixed tags; these are the tags that the lookups above
            // and in the else branch search for.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_app_bar, searchFragment, "search_fragment")
                    .replace(R.id.fragment_container, suggestFragment, "suggest_fragment")
                    .commit();
        } else {
            suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
        }

        View view = headerLayoutHolder.getRoot();
        markInitialized(view);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Each start leaves the search bar empty, including when the user returns to this screen.
        searchFragment.clearSearch();
    }

    @Override
    public void onQueryChanged(SearchFragment fragment, String query)
    {
        // Each query change is passed straight to the suggestion list.
        suggestFragment.onQueryChanged(query);
    }

    @Override
    public void onStateChanged(SearchFragment fragment, SearchFragment.SearchEvent searchEvent)
    {
        // CLOSE falls through to MENU, so both go back; every other event is ignored.
        switch (searchEvent) {
            case CLOSE: // fall through
            case MENU:
                handleBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadingChanged(SuggestFragment fragment, boolean loading)
    {
        // The spinner shows only while suggestions load and the list is visible; a list that is
        // loading but hidden turns it off.
        searchFragment.setProgressVisible(loading && !fragment.isHidden());
    }

    @Override
    public void onCoordinatePicked(SuggestFragment suggestFragment, CoordinateSuggestion coordinateSuggestion)
    {
        // The bar collapses before the listener gets the pick; the location and OOI handlers below
        // keep the same order.
        searchFragment.collapseIfNeeded();
        if (listener != null) {
            listener.onCoordinateSuggested(this, coordinateSuggestion);
        }
    }

    @Override
    public void onSearchSuggestionPicked(SuggestFragment suggestFragment, SearchSuggestion searchSuggestion)
    {
        // Search suggestions do not reach the listener; the title is sent back into the search bar
        // as a submitted search.
        searchFragment.onSearchSubmitted(searchSuggestion.getTitle());
    }

    @Override
    public void onOoiPicked(SuggestFragment suggestFragment, OoiSuggestion ooiSuggestion)
    {
        searchFragment.collapseIfNeeded();
        if (listener != null) {
            listener.onOoiSuggested(this, ooiSuggestion);
        }
    }

    @Override
    public void onLocationPicked(SuggestFragment suggestFragment, LocationSuggestion locationSuggestion)
    {
        searchFragment.collapseIfNeeded();
        if (listener != null) {
            listener.onLocationSuggested(this, locationSuggestion);
        }
    }

    @Override
    public void onEnterCoordinatesPicked(SuggestFragment fragment, EnterCoordinatesSuggestion suggestion)
    {
        // The outcome is held back until the user is known; onUserResolved then picks one of three
        // paths.
        MembershipGuards.observeUser(fragment, user -> onUserResolved(fragment, user));
    }

    /**
     * Typed as Kotlin Unit so that it can serve as the lambda body passed to observeUser; it
     * always returns null. The keyboard is hidden before each path.
     */
    @Nullable
    private Unit onUserResolved(SuggestFragment fragment, @Nullable User user)
    {
        hideKeyboard();

        if (user == null) {
            searchFragment.collapseIfNeeded();
            OoiNavigation.showPurchaseScreen(fragment);
        } else {
            // Only pro users may enter coordinates directly, others get a dialog
            if (user.getMembership() == null || !user.getMembership().isProUser()) {
                // A user whose membership is null counts as a non-pro user here.
                showDialog(ProOfferFragment.newInstance(), null);
            } else {
                searchFragment.collapseIfNeeded();

                // Opens coordinate entry in the TOUR_PLANNER_SEGMENT mode, starting from the
                // device's current location.
                CoordinatesEntryFragment fragmentToLaunch = CoordinatesEntryFragment.create(CoordinatesEntryFragment.ActionType.TOUR_PLANNER_SEGMENT, LocationHelper.getCurrentLocation(requireContext()));
                getNavigationHost().startWithTransitions(fragmentToLaunch, null);
            }
        }

        return null;
    }

    /**
     * Gets three of the four pick types; search suggestion picks stay inside this fragment.
     */
    public interface RegionPickerListener
    {
        void onLocationSuggested(SuggestionSearchFragment fragment, LocationSuggestion suggestion);

        void onCoordinateSuggested(SuggestionSearchFragment fragment, CoordinateSuggestion suggestion);

        void onOoiSuggested(SuggestionSearchFragment fragment, OoiSuggestion suggestion);
    }
}
