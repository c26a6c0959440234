/*
 * Shows search suggestions from a fragment-scoped SearchViewModel in a RecyclerView and reports
 * the picked item to a SuggestFragmentListener. The factory arguments configure the view model in
 * onCreate. onQueryChanged and clearQuery drive the view model, and its suggestions and loading
 * LiveData are observed from onActivityCreated. Each suggestions update refills or resets the
 * adapter and rebuilds the header decoration. Every pick except entering coordinates is also
 * tracked and stored as a recent search before the listener hears of it.
 */
package app.search;

import app.viewmodel.SearchViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.framework.BaseFragment;

import ui.header.HeaderItemDecoration;

import de.geomobile.tourinfo.R;

/**
 * Fragment for displaying {@link SearchSuggestion}s to the user and letting them pick an item from
 * the suggestions list.
 */
public class SuggestFragment extends BaseFragment implements SuggestionAdapter.SuggestionListener {

    /**
     * Obtained through a ViewModelProvider scoped to this fragment, so the query and suggestions
     * outlive configuration changes.
     */
    public SearchViewModel viewModel;

    public RecyclerView recyclerView;
    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its data are attached
     * again when the view is recreated.
     */
    public SuggestionAdapter suggestAdapter;
    /**
     * The decoration currently attached to recyclerView, kept so updateDecoration can remove it
     * before adding a new one.
     */
    public HeaderItemDecoration decoration;

    @BaseFragment.Delegate
    public SuggestFragmentListener listener;

    public interface SuggestFragmentListener {
        /**
         * Receives each value of the view model's loading LiveData, through onLoadingChanged
         * below.
         */
        void onLoadingChanged(SuggestFragment fragment, boolean isLoading);

        void onOoiPicked(SuggestFragment fragment, OoiSuggestion suggestion);

        void onSearchSuggestionPicked(SuggestFragment fragment, SearchSuggestion suggestion);

        void onLocationPicked(SuggestFragment fragment, LocationSuggestion suggestion);

        void onCoordinatePicked(SuggestFragment fragment, CoordinateSuggestion suggestion);

        void onEnterCoordinatesPicked(SuggestFragment fragment, EnterCoordinatesSuggestion suggestion);
    }

    /**
     * @param baseSuggestQuery
     *         the base suggest query, may be null
     * @param onlyShowDirectSuggestion
     *         whether only the direct search suggestion is shown
     * @param onlyShowTypeAheadSuggestions
     *         whether only type ahead suggestions are shown
     * @param showUserLocationSuggestion
     *         whether the user location suggestion is shown
     * @return the new suggest fragment instance
     */
    public static SuggestFragment newInstance(@Nullable SuggestQuery baseSuggestQuery, boolean onlyShowDirectSuggestion, boolean onlyShowTypeAheadSuggestions, boolean showUserLocationSuggestion) {
        // The base query is stored only when non-null; onCreate reads every key back under the
        // same names.
        Bundle args = new Bundle();
        if (baseSuggestQuery != null) {
            BundleUtils.put(args, "base_suggest_query", baseSuggestQuery);
        }
        args.putBoolean("only_show_direct_suggestion", onlyShowDirectSuggestion);
        args.putBoolean("only_show_type_ahead_suggestions", onlyShowTypeAheadSuggestions);
        args.putBoolean("show_user_location_suggestion", showUserLocationSuggestion);

        SuggestFragment fragment = new SuggestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These defaults apply when the fragment has no arguments.
        boolean onlyShowDirectSuggestion = false;
        boolean onlyShowTypeAheadSuggestions = false;
        SuggestQuery baseSuggestQuery = null;
        boolean showUserLocationSuggestion = false;

        Bundle arguments = getArguments();
        if (arguments != null) {
            onlyShowDirectSuggestion =
                    getArguments().getBoolean("only_show_direct_suggestion", false);
            onlyShowTypeAheadSuggestions =
                    getArguments().getBoolean("only_show_type_ahead_suggestions", false);
            showUserLocationSuggestion =
                    getArguments().getBoolean("show_user_location_suggestion", false);
            baseSuggestQuery = BundleUtils.getSuggestQuery(getArguments(), "base_suggest_query");
        }

        // Runs on every onCreate, including recreation, so the view model is configured from the
        // arguments again each time.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        viewModel.setShowQueryOnly(onlyShowDirectSuggestion);
        viewModel.setHideRecents(onlyShowTypeAheadSuggestions);
        viewModel.setProOnly(showUserLocationSuggestion);
        viewModel.setSuggestQuery(baseSuggestQuery);
        suggestAdapter = new SuggestionAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_suggest_list, container,
                false);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        suggestAdapter.setListener(this);
        recyclerView.setAdapter(suggestAdapter);

        // Builds the first header decoration from whatever the adapter already holds, for example
        // data kept across a recreated view.
        updateDecoration();

        return recyclerView;
    }

    /**
     * A null state empties the adapter; otherwise suggestions and prepared headers are replaced
     * together. The decoration is rebuilt after either case so the headers match the new rows.
     */
    private void onSuggestUpdate(SearchViewModel.SuggestionsState state) {
        if (state == null) {
            suggestAdapter.reset();
        } else {
            suggestAdapter.setSuggestions(state.getSuggestions(), state.getPreparedHeaders());
        }

        updateDecoration();
    }

    private void onLoadingChanged(Boolean aBoolean) {
        if (listener != null) {
            listener.onLoadingChanged(this, aBoolean);
        }
    }

    /**
     * Does nothing when the fragment has no context or no view yet. Removing the previous
     * decoration first keeps exactly one header decoration attached; without that, each update
     * would stack another one.
     */
    public final void updateDecoration() {
        // Remove previous decoration.
        if (getContext() != null && recyclerView != null) {
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
            }

            // Add new header decor.
            decoration = suggestAdapter.createHeaderAdapter(getContext());
            recyclerView.addItemDecoration(decoration);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered after onCreateView, so recyclerView exists when LiveData delivers its current
        // value to the new observer.
        viewModel.getSuggestionsLiveData().observe(getLifecycleOwner(), this::onSuggestUpdate);
        viewModel.getLoading().observe(getLifecycleOwner(), this::onLoadingChanged);
    }

    @Override
    public void onLocationSuggestion(LocationSuggestion location) {
        // Every pick handler except enter-coordinates follows the same order. It tracks the pick,
        // adds it to recent searches, then notifies the listener.
        AnalyticsFacade.trackRating(viewModel.getQuery(), location.getTitle());
        // Tracking uses the query still held by the view model, then the pick is stored as a
        // recent search.
        viewModel.addRecentSearch(location);

        if (listener != null) {
            listener.onLocationPicked(this, location);
        }
    }

    @Override
    public void onEnterCoordinatesSuggestion(EnterCoordinatesSuggestion suggestion) {
        // Entering coordinates is neither tracked nor added to recent searches. It only
        // reaches the listener.
        if (listener != null) {
            listener.onEnterCoordinatesPicked(this, suggestion);
        }
    }

    @Override
    public void onCoordinateSuggestion(CoordinateSuggestion coordinate) {
        AnalyticsFacade.trackRating(viewModel.getQuery(), coordinate.getTitle());
        viewModel.addRecentSearch(coordinate);

        if (listener != null) {
            listener.onCoordinatePicked(this, coordinate);
        }
    }

    @Override
    public void onSearchSuggestion(SearchSuggestion searchSuggestion) {
        AnalyticsFacade.trackRating(viewModel.getQuery(), searchSuggestion.getTitle());
        viewModel.addRecentSearch(searchSuggestion);

        if (listener != null) {
            listener.onSearchSuggestionPicked(this, searchSuggestion);
        }
    }

    @Override
    public void onOoiSuggestion(OoiSuggestion ooiSuggestion) {
        AnalyticsFacade.trackRating(viewModel.getQuery(), ooiSuggestion.getTitle());
        viewModel.addRecentSearch(ooiSuggestion);

        if (listener != null) {
            listener.onOoiPicked(this, ooiSuggestion);
        }
    }

    /**
     * Results arrive asynchronously through onSuggestUpdate and onLoadingChanged.
     */
    public void onQueryChanged(String newQuery) {
        viewModel.search(newQuery);
    }

    public void clearQuery() {
        // Clears the suggestions held by the view model, not the text in any search field.
        viewModel.clearSuggestions();
    }

}
