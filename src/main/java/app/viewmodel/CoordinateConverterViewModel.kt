/*
 * Backs a coordinate converter with four independent flows. The first converts a point to
 * coordinate items and keeps its W3W text. The second turns a W3W text into a point through a
 * single coordinate suggestion. The third formats one point in several grids, in an order the
 * caller gives. The fourth loads grid names once. Results reach observers through read-only
 * LiveData fields backed by private MutableLiveData, and private callbacks decide which results
 * change a value and which leave it as it was. onCleared unregisters the grid name loader and
 * cancels this view model's OAX instance.
 */
package app.viewmodel

import android.app.Application
import androidx.annotation.MainThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.format.CoordinateFormat
import app.format2.CoordinateFormatter
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.platformdata.CoordinateGrid
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.Suggestion

/**
 * Converts and formats coordinates, resolves W3W addresses to points and loads the names of the
 * available coordinate grids
 */
class CoordinateConverterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This view model's own instance; convertCoordinate and suggestW3w send their requests through
     * it, and onCleared cancels it.
     */
    private val oax: OAX = OAX(application)

    /**
     * Fallback grid names for postGridNames when no grid list comes back; three entries are plain
     * strings rather than enum raw values, and the formatCoordinates branches match those same
     * strings.
     */
    private val coordinateTypes =
        arrayOf(
            CoordinatesItem.Type.DD.mRawValue,
            CoordinatesItem.Type.DMS.mRawValue,
            CoordinatesItem.Type.UTM.mRawValue,
            "british",
            "osigrid",
            "swiss",
            CoordinatesItem.Type.W3W.mRawValue,
        )

    private val w3wResult = MutableLiveData<String?>()
    val w3wText: LiveData<String?> = w3wResult

    private val pointResult = MutableLiveData<ApiLocation?>()
    val convertedPoint: LiveData<ApiLocation?> = pointResult

    private var coordinateGridNames: BroadcastLiveData<List<String>>? = null

    private val formattedResult = MutableLiveData<List<Pair<String, String?>>?>(null)

    val formattedCoordinates: LiveData<List<Pair<String, String?>>?> = formattedResult

    override fun onCleared() {
        super.onCleared()

        coordinateGridNames?.unregister()

        oax.cancel()
    }

    fun convertCoordinate(point: ApiLocation) {
        val request = oax.platformData().convertCoordinate(point)
        request.async { result ->
            onConvertedItems(result)
        }
    }

    /**
     * Only a null list clears the W3W text. A list without a W3W item leaves the previous text in
     * place, and among several W3W items the first one wins.
     */
    private fun onConvertedItems(coordinatesItems: List<CoordinatesItem>?) {
        if (coordinatesItems == null) {
            w3wResult.value = null
        } else {
            val item = coordinatesItems.firstOrNull() { it.type == CoordinatesItem.Type.W3W }
            if (item != null) {
                w3wResult.value = item.value
            }
        }
    }

    /**
     * count(1) asks for a single suggestion, since onSuggestionResult reads only the first.
     */
    fun suggestW3w(coordinateW3W: String) {
        val query = SuggestQuery.builder()
            .query(coordinateW3W)
            .type(Suggestion.Type.COORDINATE)
            .count(1)
            .build()
        val request = oax.search().suggest(query)
        request.async { result ->
            onSuggestionResult(result)
        }
    }

    /**
     * A null or empty result clears the point. A first suggestion that is not a
     * CoordinateSuggestion, or that is not valid, keeps the earlier point.
     */
    private fun onSuggestionResult(result: List<Suggestion>?) {
        if (result.isNullOrEmpty()) {
            pointResult.value = null
        } else {
            val suggestion = result.first() as? CoordinateSuggestion
            if (suggestion != null) {
                if (suggestion.isValid()) {
                    pointResult.value = suggestion.point
                }
            }
        }
    }

    /**
     * Builds one (type, text) pair for each recognised entry of coordinatesListOrder, in the
     * caller's order. W3W and unknown strings fall into the else branch and get no pair. Example:
     * an order of DMS, W3W and swiss yields two pairs, DMS then swiss. Only DD uses
     * formatAutoDefault; every other grid uses formatDefault.
     */
    fun formatCoordinates(coordinatesListOrder: List<String>, formatter: CoordinateFormatter?) {
        if (coordinatesListOrder.isEmpty() || formatter == null) {
            formattedResult.value = null
        }
        val result = mutableListOf<Pair<String, String?>>()
        coordinatesListOrder.forEach { coordinatesType ->
            when (coordinatesType) {
                CoordinatesItem.Type.DD.mRawValue -> {
                    // When formatter is null the ?. chain leaves formatted null, and the pair is
                    // still added with a null text.
                    val formatted = formatter?.setType(CoordinateFormat.DECIMAL)?.formatAutoDefault()
                    result.add(Pair(coordinatesType, formatted))
                }
                CoordinatesItem.Type.DMS.mRawValue -> {
                    val formatted = formatter?.setType(CoordinateFormat.GEOGRAPHIC)?.formatDefault()
                    result.add(Pair(coordinatesType, formatted))
                }
                CoordinatesItem.Type.UTM.mRawValue -> {
                    val formatted = formatter?.setType(CoordinateFormat.UTM)?.formatDefault()
                    result.add(Pair(coordinatesType, formatted))
                }
                "british" -> {
                    val formatted = formatter?.setType(CoordinateFormat.BRITISH_GRID)?.formatDefault()
                    result.add(Pair(coordinatesType, formatted))
                }
                "osigrid" -> {
                    val formatted = formatter?.setType(CoordinateFormat.IRISH_GRID)?.formatDefault()
                    result.add(Pair(coordinatesType, formatted))
                }
                "swiss" -> {
                    val formatted = formatter?.setType(CoordinateFormat.SWISS_LV95)?.formatDefault()
                    result.add(Pair(coordinatesType, formatted))
                }
                else -> {
                }
            }
        }
        // Set once after the loop, so observers receive the whole list in one update.
        formattedResult.value = result
    }

    /**
     * Later calls return the cached loader, so grid names load at most once per view model.
     */
    fun getCoordinateGridNames(): LiveData<List<String>> {
        coordinateGridNames?.also {
            return it
        }

        // A local class, so it can read the view model's coordinateTypes.
        class Loader : BroadcastLiveData<List<String>>(getApplication()) {

            override fun onUpdate() {
                val request = oax.platformData().loadCoordinateGrids()
                request.async { result ->
                    postGridNames(result)
                }
            }

            /**
             * Any non-null result replaces the fallback entirely, even an empty list.
             */
            @MainThread
            private fun postGridNames(result: List<CoordinateGrid>?) {
                // without a result from the server, fall back to the built-in coordinate types
                val gridNames = result?.map { it.name } ?: coordinateTypes.toList()
                value = gridNames
            }

        }

        // Registered at once and kept, so onCleared can unregister it.
        return Loader()
            .also { loader ->
                loader.register()
                coordinateGridNames = loader
            }
    }

}
