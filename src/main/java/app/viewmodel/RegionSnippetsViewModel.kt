/*
 * Turns a map bounding box into the visible GeoRegion, then combines that region with an OOI
 * filter to fetch regional ad campaign snippets. queryRegions hands the box to a RegionsRequester,
 * whose listener stores the first returned region in a LiveData and in the SavedStateHandle. That
 * LiveData and the filter set through setFilter are the two sources of
 * AdsCampaignSnippetsLiveData. Every change of either source rebuilds an AdsCampaignQuery, and
 * updateQuery cancels, clears and refetches only when the query string changes. onCleared cancels
 * both the region requester and the snippets client.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import app.livedata.CompositeLiveData
import app.ooi.source.FilterSearchQuery
import app.ooi.source.OoiDataSource
import app.ooi.source.OoiDataSource.OoiDataSourceType
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.RegionsRequester
import com.zendelix.sdk.utils.parcelable.ooi.GeoRegionWrapper
import geo.BoundingBoxBounds
import geo.location.GeoDistances

/**
 * View model for regional ad campaign snippets, but also fetching the visible region
 */
class RegionSnippetsViewModel(
    application: Application,
    private val state: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * Restored from the same key that saveRegion writes, so the last region comes back when the
     * view model is recreated with saved state.
     */
    private val geoRegion: MutableLiveData<GeoRegion?> = MutableLiveData<GeoRegion?>()
        .also { liveData ->
            // Restore geoRegion from saved state
            if (state.contains(STATE_VIEW_MODEL_GEOREGION)) {
                val wrapper = state.get<GeoRegionWrapper>(STATE_VIEW_MODEL_GEOREGION)
                liveData.value = wrapper?.value()
            }
        }
    /**
     * Stays empty until setFilter receives a FILTER source, and buildQuery returns null while it
     * is empty.
     */
    private val filter = MutableLiveData<OoiDataSource?>()

    val region: LiveData<GeoRegion?>
        get() = geoRegion

    private val regionsRequester = RegionsRequester(OAX(application).search())
    private val snippetsLiveData = AdsCampaignSnippetsLiveData(application, region, filter)

    val snippets: LiveData<List<OoiSnippet>?>
        get() = snippetsLiveData

    override fun onCleared() {
        super.onCleared()

        regionsRequester.cancel()
        snippetsLiveData.oax.cancel()
    }

    fun queryRegions(boundingBox: BoundingBox?) {
        // Null or invalid boxes are ignored, and the current region stays as it is.
        if (boundingBox == null || !boundingBox.isValid) {
            return
        }

        val regionsQuery = RegionsQuery.builder()
            .boundingBox(boundingBox)
            .build()

        // The lambda compares this query with the requester's previous one through
        // isSignificantChange, so small moves of the box can be told apart from real ones.
        regionsRequester.query(
            regionsQuery,
            { previousQuery: RegionsQuery? ->
                // Detect significant change in the bounding box and trigger new requests when necessary
                isSignificantChange(regionsQuery, previousQuery)
            },
            object : ContinuousRequester.Listener<List<GeoRegion>> {
                override fun onUpdate(response: List<GeoRegion>?) {
                    // Only the first region counts; a null or empty response stores null, as
                    // onError does.
                    val firstRegion = response?.firstOrNull()
                    geoRegion.value = firstRegion
                    // Saved together with the LiveData so that the restored state matches what
                    // observers last saw.
                    saveRegion(firstRegion)
                }

                override fun onError() {
                    // zero-out the current data
                    geoRegion.value = null
                    saveRegion(null)
                }
            }
        )
    }

    fun setFilter(newFilter: OoiDataSource?) {
        // Null and non-FILTER sources are ignored, and the previous filter is kept.
        if (newFilter != null && newFilter.type == OoiDataSourceType.FILTER) {
            filter.value = newFilter
        }
    }

    private fun saveRegion(data: GeoRegion?) {
        if (data != null) {
            // Stored wrapped in GeoRegionWrapper, the type the geoRegion initializer reads back.
            // Null removes the key so that nothing stale is restored.
            state[STATE_VIEW_MODEL_GEOREGION] = GeoRegionWrapper(data)
        } else {
            state.remove<GeoRegionWrapper>(STATE_VIEW_MODEL_GEOREGION)
        }
    }

    internal class AdsCampaignSnippetsLiveData(
        application: Application,
        visibleRegion: LiveData<GeoRegion?>,
        snippetsOoiDataSource: LiveData<OoiDataSource?>
    ) : CompositeLiveData<List<OoiSnippet>?>(application) {

        private val visibleRegion = visibleRegion

        private val snippetsSource = snippetsOoiDataSource

        /**
         * The last issued query, starting with count 1. updateQuery compares new queries against
         * its query string, and every new query is built from it.
         */
        private var adsQuery = AdsCampaignQuery.builder().count(1).build()

        init {
            // A change in either source rebuilds the query from both current values.
            addSource(visibleRegion) { _: GeoRegion? ->
                OA.sharedConfiguration?.logger?.d(
                    AdsCampaignSnippetsLiveData::class.java.name,
                    "queryAdCampaignSnippets: geoRegion changed"
                )
                updateQuery(buildQuery())
            }
            addSource(snippetsOoiDataSource) { _: OoiDataSource? ->
                OA.sharedConfiguration?.logger?.d(
                    AdsCampaignSnippetsLiveData::class.java.name,
                    "queryAdCampaignSnippets: dataSource changed"
                )
                updateQuery(buildQuery())
            }
        }

        private fun buildQuery(): AdsCampaignQuery? {
            val regionId = visibleRegion.value?.id

            // Any source that is not a FilterSearchQuery, including none, yields null, which
            // updateQuery treats as clearing.
            val filterSearchQuery = snippetsSource.value as? FilterSearchQuery ?: return null
            val filterQueryX = filterSearchQuery
                .queryAs<FilterQueryX?>()

            // OOI types the filter cannot map to a raw value are dropped, and an empty result
            // becomes null.
            val types = filterQueryX?.types
                ?.mapNotNull { it.asOoiType()?.mRawValue }
                ?.takeIf { it.isNotEmpty() }

            // Example: categories [a, b] with types [x] give type "a,b"; no categories with types
            // [x, y] give "x,y"; neither gives a null type.
            val categories = filterSearchQuery.queryAs<FilterQuery?>()?.categories
                ?.takeIf { it.isNotEmpty() }

            // Categories take precedence over the OOI types of the filter
            return adsQuery.newBuilder()
                .regionId(regionId)
                .type(categories?.joinToString(",") ?: types?.joinToString(","))
                .build()
        }

        private fun updateQuery(query: AdsCampaignQuery?) {
            // Without a query or a zone, any running request is cancelled and non-null snippets
            // are cleared, while adsQuery is left unchanged.
            if (query == null || query.zone == null) {
                OA.sharedConfiguration?.logger?.d(
                    AdsCampaignSnippetsLiveData::class.java.name,
                    "queryAdCampaignSnippets: early exit, newQuery or zone is null. ${query == null}"
                )
                oax.cancel()
                if (hasNonNullValue()) {
                    value = null
                }
                return
            }

            // An identical query string leaves the running request and the current snippets
            // untouched.
            if (query.asQueryString() == adsQuery.asQueryString()) {
                OA.sharedConfiguration?.logger?.d(
                    AdsCampaignSnippetsLiveData::class.java.name,
                    "queryAdCampaignSnippets: early exit, since queryString did not change: ${query.asQueryString()}"
                )
                return
            }

            // The previous query's request is cancelled before clearing, so observers see null
            // while the new query loads.
            oax.cancel()

            if (hasNonNullValue()) {
                value = null
            }

            // Stored before the request, so later source changes that produce this same query are
            // skipped.
            adsQuery = query

            OA.sharedConfiguration?.logger?.d(
                AdsCampaignSnippetsLiveData::class.java.name,
                "queryAdCampaignSnippets: querying new ads with ${query.asQueryString()}"
            )

            // The response may be null, and it is published as it is.
            oax.adsCampaign()
                .findAdSnippets(adsQuery)
                .async { snippets ->
                    value = snippets

                    OA.sharedConfiguration?.logger?.d(
                        AdsCampaignSnippetsLiveData::class.java.name,
                        "queryAdCampaignSnippets: received ${snippets?.size} new ads for ${query.asQueryString()}"
                    )
                }
        }
    }

    companion object {
        private const val STATE_VIEW_MODEL_GEOREGION = "state_view_model_geo_region"

        /**
         * True, if the new query differs significantly from the old one.
         *
         * That is the case if the intersection covers at least the whole old area,
         * or if less than 70% of the old area is still covered.
         */
        private fun isSignificantChange(newQuery: RegionsQuery, query: RegionsQuery?): Boolean {
            // Nothing to compare it against
            if (query?.boundingBox == null) {
                return true
            }

            val oldBoundingBox = query.boundingBox ?: return true
            val newBoundingBox = newQuery.boundingBox
            val intersection = oldBoundingBox.intersect(newBoundingBox)

            // There is no intersecting area
            if (intersection == null) {
                return true
            }

            val intersectionArea = GeoDistances.boundsArea(BoundingBoxBounds.toBounds(intersection))
            val oldArea = GeoDistances.boundsArea(BoundingBoxBounds.toBounds(oldBoundingBox))

            // Example: with an old area of 100, an intersection of 100 (the new box contains the
            // old one) gives true, 80 gives 0.8 and false, and 60 gives 0.6 and true.
            return intersectionArea >= oldArea || intersectionArea / oldArea < 0.7
        }
    }
}
