/*
 * Saves a map camera position to private shared preferences and rebuilds it later.
 * saveCameraPosition writes latitude, longitude, zoom, bearing, tilt and padding as six string
 * entries, or removes all six when given null. loadCameraPosition reads the same keys back through
 * a chain of nullable lets. The companion keys are the only link between the two methods, so they
 * must stay matched.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

internal class CameraPositionStore(private val context: Context) {
    /**
     * Opened once in init from the "map_settings" file in private mode; both methods read and
     * write through this instance.
     */
    private val preferences: SharedPreferences

    init {
        this.preferences = context.getSharedPreferences("map_settings", Context.MODE_PRIVATE)
    }

    /**
     * Returns null as soon as any of the six entries is missing or fails to parse as a Double, so
     * a partly written or cleared store never yields a half-filled position.
     */
    fun loadCameraPosition(): CameraPosition? {
        return preferences.getString(LAST_CAMERA_POSITION_LATITUDE, null)
            ?.toDoubleOrNull()
            ?.let { latitude ->
                preferences.getString(LAST_CAMERA_POSITION_LONGITUDE, null)
                    ?.toDoubleOrNull()
                    ?.let { longitude ->
                        preferences.getString(LAST_CAMERA_POSITION_ZOOM, null)
                            ?.toDoubleOrNull()
                            ?.let { zoom ->
                                preferences.getString(LAST_CAMERA_POSITION_BEARING, null)
                                    ?.toDoubleOrNull()
                                    ?.let { bearing ->
                                        preferences.getString(LAST_CAMERA_POSITION_TILT, null)
                                            ?.toDoubleOrNull()
                                            ?.let {
                                                // Padding is one comma-separated string; entries
                                                // that fail to parse are dropped before the size
                                                // check, so "0.0,x,10.0,0.0,5.0" still gives four
                                                // values, while "0.0,10.0" gives null.
                                                preferences.getString(LAST_CAMERA_POSITION_PADDING, null)?.let { padding ->
                                                    // Convert string padding to DoubleArray
                                                    padding.split(",")
                                                        .mapNotNull { it.toDoubleOrNull() } // Filter invalid numbers
                                                        .toDoubleArray().takeIf { it.size == 4 } // Padding needs four values
                                                        ?.let { paddingArray ->
                                                            CameraPosition.Builder()
                                                                .target(LatLng(latitude, longitude))
                                                                .zoom(zoom)
                                                                .bearing(bearing)
                                                                .tilt(it)
                                                                .padding(paddingArray)
                                                                .build()
                                                        }
                                                }
                                            }
                                    }
                            }
                    }
            }
    }

    /**
     * Passing null clears the saved position, after which loadCameraPosition returns null.
     */
    fun saveCameraPosition(cameraPosition: CameraPosition?) {
        if (cameraPosition != null) {
            // Convert DoubleArray to comma-separated string
            val paddingString = cameraPosition.padding.joinToString(",") { it.toString() }

            preferences.edit()
                .putString(LAST_CAMERA_POSITION_LATITUDE, cameraPosition.target.latitude.toString())
                .putString(LAST_CAMERA_POSITION_LONGITUDE, cameraPosition.target.longitude.toString())
                .putString(LAST_CAMERA_POSITION_ZOOM, cameraPosition.zoom.toString())
                .putString(LAST_CAMERA_POSITION_BEARING, cameraPosition.bearing.toString())
                .putString(LAST_CAMERA_POSITION_TILT, cameraPosition.tilt.toString())
                .putString(LAST_CAMERA_POSITION_PADDING, paddingString)
                .apply()
        } else {
            // All six keys are removed in one edit, so no partial set is left behind.
            preferences.edit()
                .remove(LAST_CAMERA_POSITION_LATITUDE)
                .remove(LAST_CAMERA_POSITION_LONGITUDE)
                .remove(LAST_CAMERA_POSITION_ZOOM)
                .remove(LAST_CAMERA_POSITION_BEARING)
                .remove(LAST_CAMERA_POSITION_TILT)
                .remove(LAST_CAMERA_POSITION_PADDING)
                .apply()
        }
    }

    /**
     * Keys under which each part of the position is stored in "map_settings".
     */
    companion object {
        private const val LAST_CAMERA_POSITION_LATITUDE = "last_camera_position_latitude"
        private const val LAST_CAMERA_POSITION_LONGITUDE = "last_camera_position_longitude"
        private const val LAST_CAMERA_POSITION_ZOOM = "last_camera_position_zoom"
        private const val LAST_CAMERA_POSITION_BEARING = "last_camera_position_bearing"
        private const val LAST_CAMERA_POSITION_TILT = "last_camera_position_tilt"
        private const val LAST_CAMERA_POSITION_PADDING = "last_camera_position_padding"
    }
}
