/*
 * Holds the geometry being picked on a map, an undo/redo history of at most 25 entries, and the
 * detail data of the OOI being edited. startPicking creates and registers the GeoJson LiveData
 * once; updateGeoJson, clearGeoJson, undo and redo then change its value, keeping earlier values
 * on the two stacks. buildSnippets turns a valid picked point into a location snippet. Both
 * LiveData objects are unregistered in onCleared.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toPoint
import app.format2.FormatterFactory
import app.livedata.BroadcastLiveData
import app.livedata.BroadcastOoiDetailLiveData
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.Validatable
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.modules.GeometryPickerFragment
import de.geomobile.tourinfo.R
import java.util.Stack
import java.util.UUID

class GeoJsonEditViewModel(application: Application) : AndroidViewModel(application) {
    enum class MapAction {
        SET_POINT
    }

    var geoJsonData: BroadcastLiveData<GeoJson>? = null
    var ooiData: BroadcastOoiDetailLiveData? = null

    /**
     * Provides a history for undo/redo. Always contains states _before_ the current `value` of [geoJsonData].
     *
     * @see pushHistory
     */
    val undoStack = Stack<HistoryEntry>()
    val redoStack = Stack<HistoryEntry>()
    var pickerType: GeometryPickerFragment.PickerType? = null

    /**
     * Only the point picker offers an action; any other picker type, or none, yields an empty
     * list.
     */
    fun getActions(): List<MapAction> = if (pickerType == GeometryPickerFragment.PickerType.POINT) {
        listOf(MapAction.SET_POINT)
    } else {
        emptyList()
    }

    /**
     * Adds the current `value` of [geoJsonData] (if present) to the history for undo/redo and clears the redo
     * history.
     */
    fun pushHistory() {
        geoJsonData?.value?.let { geoJson ->
            undoStack.push(HistoryEntry(geoJson))
            redoStack.clear()

            // only the last 25 history entries are kept
            while (undoStack.size > 25) {
                // Stack pushes at the end, so removeAt(0) drops the oldest entry; a 26th push
                // removes the bottom entry and leaves 25.
                undoStack.removeAt(0)
            }
        }
    }

    fun updateGeoJson(geoJson: GeoJson, withHistory: Boolean = true) {
        if (withHistory) {
            pushHistory()
        }
        // Before startPicking has set geoJsonData, both the history push and this assignment do
        // nothing.
        geoJsonData?.value = geoJson
    }

    fun undo() {
        if (canUndo()) {
            val entry = undoStack.pop()
            if (entry != null) {
                // The current value moves to the redo stack before the popped entry replaces it; a
                // null current value is not pushed, so after undoing from a cleared state there is
                // no redo entry for the empty state.
                geoJsonData?.value?.let { redoStack.push(HistoryEntry(it)) }
                geoJsonData?.value = entry.geoJson
            }
        }
    }

    /**
     * Removes the last entry from the redo history and sets [geoJsonData]'s `value` to it.
     */
    fun redo() {
        if (canRedo()) {
            val entry = redoStack.pop()
            if (entry != null) {
                // Mirrors undo: the current value goes back on the undo stack, and a null current
                // value is not saved.
                geoJsonData?.value?.let { undoStack.push(HistoryEntry(it)) }
                geoJsonData?.value = entry.geoJson
            }
        }
    }

    fun clearGeoJson() {
        // Clearing an already empty value records no history entry.
        if (geoJsonData?.value != null) {
            pushHistory()
            geoJsonData?.value = null
        }
    }

    fun canUndo(): Boolean {
        return undoStack.size > 0
    }

    fun canRedo(): Boolean {
        return redoStack.size > 0
    }

    fun hasValidGeoJson(): Boolean {
        val value: Validatable? = geoJsonData?.value
        // Also requires at least one undo entry, so an initial geometry that was never changed
        // counts as not valid even if it passes isValid.
        return canUndo() && value != null && value.isValid
    }

    fun loadOoi(id: String, ooiType: OoiType?, appId: String? = null): LiveData<OoiDetailed> {
        // As in startPicking, the first LiveData is kept, so later calls with another id or type
        // still return the original one.
        return ooiData ?: return BroadcastOoiDetailLiveData(getApplication(), id, ooiType, appId).also {
            it.register()
            ooiData = it
        }
    }

    fun startPicking(pickerType: GeometryPickerFragment.PickerType, extras: Bundle?): LiveData<GeoJson> {
        // Once created, later calls return the existing LiveData and ignore the new pickerType and
        // extras.
        if (geoJsonData != null) {
            return geoJsonData!!
        }
        this.pickerType = pickerType
        return PointLiveData(pickerType, extras, getApplication()).also {
            geoJsonData = it
            it.register()
        }
    }

    override fun onCleared() {
        super.onCleared()
        geoJsonData?.unregister()
        ooiData?.unregister()
    }

    fun buildSnippets(): List<OoiSnippet> {
        val list: MutableList<OoiSnippet> = ArrayList()
        if (pickerType == GeometryPickerFragment.PickerType.POINT) {
            val point = geoJsonData?.value?.point
            if (point != null && point.isValid) {
                // The same random UUID becomes both the snippet id and its category id, so each
                // call produces fresh ids.
                val id = UUID.randomUUID().toString()
                val title = FormatterFactory.create(getApplication()).createCoordinateFormatter()
                    .setCoordinates(point.latitude, point.longitude)
                    .formatDefault()
                list.add(
                    OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
                        .id(id)
                        .title(title)
                        .point(point)
                        .category(
                            Category.builder().id(id)
                                .ooiType(OoiType.OTHER)
                                .title(getApplication<Application>().resources.getString(R.string.manually_waypoint))
                                .build()
                        )
                        .build()
                )
            }
        }
        return list
    }

    class PointLiveData(
        private val pickerType: GeometryPickerFragment.PickerType?,
        private val bundle: Bundle?,
        application: Application
    ) : BroadcastLiveData<GeoJson>(application, null) {
        override fun onUpdate() {
            var location: ApiLocation? = null
            // A location from the bundle's "location" entry is used only while there is no value
            // yet and the picker is for points; in every other case, including an existing value,
            // value is replaced by a Point built without coordinates.
            if (value == null && pickerType == GeometryPickerFragment.PickerType.POINT) {
                if (bundle != null) {
                    location = BundleUtils.getApiLocation(bundle, "location")
                }
                if (location != null && location.isValid) {
                    value = location.toPoint()
                    return
                }
            }
            value = Point.builder().build()
        }
    }

    /**
     * Snapshot of one GeoJson value, as kept on the undo and redo stacks.
     */
    class HistoryEntry(val geoJson: GeoJson)

    companion object {
    }
}
