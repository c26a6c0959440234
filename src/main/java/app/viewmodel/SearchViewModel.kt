/*
 * Drives a type-ahead search list. search builds a SuggestQuery from the typed text, the default
 * types and a location, then hands it to a TypeAheadRequester that answers through onUpdate or
 * onError. publishResults merges the online suggestions with recent searches, removes repeated
 * query entries, sorts the result, builds section headers and posts a SuggestionsState.
 * getSuggestionsLiveData reads proOnly, hideRecents and suggestQuery only when it first creates
 * the composite live data, and publishResults posts nothing before that.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.toApiLocation
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.SuggestionLiveData
import app.livedata.UserProfileLoader
import app.purchase.PurchaseManager
import app.search.RecentSearchStore
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.TypeAheadRequester
import de.geomobile.tourinfo.R
import app.location.LocationHelper

class SearchViewModel(application: Application) : AndroidViewModel(application),
    ContinuousRequester.Listener<List<Suggestion>> {

    /**
     * Pairs the list to show with headers keyed by the position at which each section starts.
     */
    class SuggestionsState(val suggestions: List<Suggestion>, val preparedHeaders: Map<Int, String>)

    var query: String? = null
    var hideRecents = false
    var proOnly = false
    var showQueryOnly = false
    var suggestQuery: SuggestQuery? = null

    private val oaxClient = OAX(getApplication<Application>())
    private val typeAheadRequester = TypeAheadRequester(oaxClient.search())
    /**
     * Replaced in getSuggestionsLiveData by an instance filtered by proOnly and the query types;
     * its value fills the list when there are no online suggestions.
     */
    private var recentSearches = SuggestionLiveData(getApplication<Application>())
    /**
     * Latest online suggestions; the list is cleared on error or on an empty query and replaced as
     * a whole in onUpdate.
     */
    val suggestions: MutableList<Suggestion> = ArrayList()
    /**
     * True while a type-ahead request is pending; init sets it to false so that observers start
     * with a value.
     */
    val loading = MutableLiveData<Boolean>()

    override fun onCleared() {
        super.onCleared()
        typeAheadRequester.cancel()
        suggestionsLiveData?.unregister()
    }

    /**
     * Cancels the pending request before clearing, then republishes the merged list without online
     * results.
     */
    fun clearSuggestions() {
        typeAheadRequester.cancel()
        suggestions.clear()
        publishResults()
    }

    init {
        loading.value = false
    }

    /**
     * The list is emptied but not republished, so the screen keeps its previous state until the
     * next publishResults call.
     */
    override fun onError() {
        loading.setValue(false)
        suggestions.clear()
    }

    fun search(query: String) {
        this.query = query
        // Only an exactly empty string takes this branch; whitespace-only text still sends a
        // request, trimmed to an empty query.
        if (query.isEmpty()) {
            clearSuggestions()
            loading.value = false
            //cancel any ongoing search request when query is empty
        } else {
            // Publishes at once so that the typed text shows before the request answers; in
            // showQueryOnly mode no request is sent.
            publishResults()
            if (showQueryOnly) {
                return
            }
            val builder = suggestQuery?.newBuilder() ?: SuggestQuery.builder()
            // The seven default types apply only when suggestQuery sets no types.
            if (suggestQuery?.types.isNullOrEmpty()) {
                builder.types(
                    setOf(
                        Suggestion.Type.POI,
                        Suggestion.Type.HUT,
                        Suggestion.Type.LODGING,
                        Suggestion.Type.SKIRESORT,
                        Suggestion.Type.LOCATION,
                        Suggestion.Type.COORDINATE,
                        Suggestion.Type.REGION
                    )
                )
            }
            //Search Query
            builder.query(query.trim())
                .count(10)
            // Coordinates from suggestQuery are used only if both are present and not NaN;
            // otherwise the last known device location is tried.
            val latitude = suggestQuery?.latitude
            val longitude = suggestQuery?.longitude
            var location: ApiLocation? =
                if (latitude != null && !latitude.isNaN() && longitude != null && !longitude.isNaN())
                    ApiLocation(latitude, longitude)
                else null
            if (location == null) {
                LocationHelper.lastKnownLocation(getApplication<Application>())?.let {
                    location = it.toApiLocation()
                }
            }
            // With a valid location the query is narrowed to it with a radius of 20000. When query
            // returns false, the list is cleared and the loading flag is reset.
            val ok =
                if (location != null && location!!.isValid) {
                    typeAheadRequester.query(
                        builder
                            .location(location!!.latitude, location!!.longitude)
                            .radius(20000)
                            .build(),
                        this
                    )
                } else {
                    typeAheadRequester.query(
                        builder.build(),
                        this
                    )
                }

            if (!ok) {
                clearSuggestions()
                loading.value = false
            } else {
                loading.value = true
            }
        }
    }

    /**
     * A null update only resets the loading flag and leaves the current list as it is.
     */
    override fun onUpdate(newData: List<Suggestion>?) {
        loading.value = false

        if (newData == null) {
            return
        }

        suggestions.clear()
        suggestions.addAll(newData)

        publishResults()
    }

    /**
     * Headers index the final list, in which the online entries come first and the recents follow.
     * The suggestions header goes at the first SEARCH entry and the results header at the first
     * entry of any other type. The recents header goes at suggestions.size, and an empty string
     * marks the end. Example: three entries with SEARCH at 0 and two recents give {0: suggestions,
     * 1: results, 3: recently searched, 5: ""}.
     */
    fun buildHeaders(
        context: Context,
        suggestions: List<Suggestion>,
        recents: List<Suggestion>?
    ): Map<Int, String> {
        // Int.MAX_VALUE means no entry of that kind was found.
        var queryIndex = Int.MAX_VALUE
        var resultIndex = Int.MAX_VALUE
        for (i in suggestions.indices) {
            val suggestion = suggestions[i]
            if (suggestion.type == Suggestion.Type.SEARCH && i < queryIndex) {
                queryIndex = i
            }
            if (suggestion.type != Suggestion.Type.SEARCH && i < resultIndex) {
                resultIndex = i
            }
        }
        val groups = LinkedHashMap<Int, String>()
        if (queryIndex != Int.MAX_VALUE) {
            groups[queryIndex] = context.getString(R.string.search_suggestions)
        }
        if (resultIndex != Int.MAX_VALUE) {
            groups[resultIndex] = context.getString(R.string.results)
        }
        if (!recents.isNullOrEmpty()) {
            groups[suggestions.size] = context.getString(R.string.recently_searched)
        }
        if (!groups.isEmpty()) {
            groups[suggestions.size + (recents?.size ?: 0)] = ""
        }
        return groups
    }

    private var suggestionsLiveData: BroadcastLiveData<SuggestionsState>? = null

    fun getSuggestionsLiveData(): LiveData<SuggestionsState> {
        return suggestionsLiveData ?: let {
            // When suggestQuery has no types, recents of every type are kept.
            val filterTypes = suggestQuery?.types?.toList() ?: Suggestion.Type.values().toList()

            recentSearches =
                SuggestionLiveData(getApplication<Application>(), proOnly, filterTypes)
            val data = CompositeLiveData<SuggestionsState>(getApplication<Application>())
            // With hideRecents the composite has no source, so changes to recent searches never
            // trigger a republish.
            if (!hideRecents) {
                data.addSource(recentSearches) {
                    refreshFromCallback()
                }
            }
            data.register()
            suggestionsLiveData = data
            data
        }
    }

    fun publishResults() {
        var recents: List<Suggestion>
        val onlineStore: List<Suggestion> = recentSearches.value ?: ArrayList()

        // Query-only mode shows only the typed text as a single SearchSuggestion, with no recents
        // and no online results.
        if (showQueryOnly) {
            val parsed = ArrayList<Suggestion>()
            query?.let { query ->
                if (query.isNotEmpty()) {
                    val queryEntity: Suggestion = SearchSuggestion.builder().title(query).build()
                    parsed.add(queryEntity)
                }
            }
            suggestionsLiveData?.value =
                SuggestionsState(
                    parsed,
                    buildHeaders(getApplication<Application>(), parsed, null)
                )
        } else {
            recents = if (!hideRecents)
                RecentSearchStore.getInstance(getApplication<Application>())
                    .filterSuggestions()
            else
                ArrayList()

            val parsed = suggestions.toMutableList()

            // When there are no online suggestions, the SuggestionLiveData values take their place
            // and the recents are not trimmed. Example: 4 online entries leave room for 6 recents,
            // and 10 online entries leave room for none.
            if (!showQueryOnly && parsed.size == 0) {
                parsed.addAll(onlineStore)
            } else if (!showQueryOnly && !hideRecents && parsed.size <= 10) {
                // limit recent entries so that at most 10 entries are shown
                recents = recents.subList(
                    0,
                    minOf(recents.size, 10 - parsed.size)
                )
            }
            // Unless hideRecents is set, the typed text goes to the top, and any SEARCH entry with
            // the same title is removed. Other SEARCH entries are collected together with the
            // query entry, and if more than three are collected the last one is removed. Example:
            // the query plus three other SEARCH entries make four, so the third other entry is
            // dropped.
            query?.let { query ->
                if (query.isNotEmpty()) {
                    val duplicates = ArrayList<Suggestion>()
                    val queryEntity: Suggestion =
                        SearchSuggestion.builder().title(query).build()
                    if (!hideRecents) {
                        duplicates.add(queryEntity)
                    }
                    parsed.iterator().apply {
                        while (hasNext()) {
                            val next = next()
                            if (next.type == Suggestion.Type.SEARCH) {
                                if (queryEntity.title == next.title) {
                                    remove()
                                } else {
                                    duplicates.add(next)
                                }
                            }
                        }
                    }
                    if (!hideRecents) {
                        parsed.add(0, queryEntity)
                    }
                    if (duplicates.size > 3) {
                        parsed.remove(duplicates[duplicates.size - 1])
                    }
                }
            }
            // Sorting happens before the recents and the coordinates entry are appended, so those
            // stay at the end in their own order.
            parsed.sortWith(SUGGESTION_COMPARATOR)
            // The headers use the same type-filtered recents that are appended next, so the header
            // positions match the posted list.
            val headers = buildHeaders(
                getApplication<Application>(),
                parsed,
                recents.filter { suggestQuery?.types?.contains(it.type) ?: true })
            val types = suggestQuery?.types
            parsed.addAll(recents.filter { types?.contains(it.type) ?: true })
            // When the pro upgrade is disabled, the enter-coordinates entry is added only for
            // users whose membership is pro; otherwise it is always added.
            if (!PurchaseManager.isProUpgradeEnabled(getApplication())) {
                val user = UserProfileLoader.get(getApplication()).value
                if (user?.membership?.isProUser == true) {
                    // Build suggestion for coordinates (pro feature)
                    val coordinateSuggestion =
                        EnterCoordinatesSuggestion.builder().title(getApplication<Application>().getString(R.string.enter_coordinates)).type(
                            Suggestion.Type.ENTER_COORDINATES).build()
                    parsed.add(coordinateSuggestion)
                }
            } else {
                // Build suggestion for coordinates (pro feature)
                val coordinateSuggestion =
                    EnterCoordinatesSuggestion.builder().title(getApplication<Application>().getString(R.string.enter_coordinates)).type(
                        Suggestion.Type.ENTER_COORDINATES).build()
                parsed.add(coordinateSuggestion)
            }
            suggestionsLiveData?.value = SuggestionsState(parsed, headers)
        }
    }

    private fun refreshFromCallback() {
        // Simply update list
        publishResults()
    }

    /**
     * Only writes to the store; nothing is republished here.
     */
    fun addRecentSearch(recentSearch: Suggestion) {
        RecentSearchStore.getInstance(getApplication()).addSuggestion(recentSearch)
    }

    companion object {
        /**
         * SEARCH ranks -1, the eight listed content types rank 0, and every other type, such as
         * ENTER_COORDINATES, ranks 1. Entries with equal rank compare equal, so sortWith, which is
         * stable, keeps their order.
         */
        val SUGGESTION_COMPARATOR = Comparator<Suggestion> { a, b ->
            val rankA = when (a.type) {
                Suggestion.Type.SEARCH -> -1
                Suggestion.Type.TOUR,
                Suggestion.Type.POI,
                Suggestion.Type.REGION,
                Suggestion.Type.LODGING,
                Suggestion.Type.SKIRESORT,
                Suggestion.Type.HUT,
                Suggestion.Type.LOCATION,
                Suggestion.Type.COORDINATE,
                -> 0
                else -> 1
            }
            val rankB = when (b.type) {
                Suggestion.Type.SEARCH -> -1
                Suggestion.Type.TOUR,
                Suggestion.Type.POI,
                Suggestion.Type.REGION,
                Suggestion.Type.LODGING,
                Suggestion.Type.SKIRESORT,
                Suggestion.Type.HUT,
                Suggestion.Type.LOCATION,
                Suggestion.Type.COORDINATE,
                -> 0
                else -> 1
            }
            rankA.compareTo(rankB)
        }
    }

}
