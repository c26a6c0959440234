/*
 * Starts a drag of a tapped snippet marker and moves the snippet to wherever the finger is lifted.
 * onMapClick resolves the tap, and an async request hands the result to onMarkerQueried. That
 * method copies the marker's style image into an ImageView over the MapView, shows a highlight
 * layer and installs a touch listener. onDragTouch then moves the image with each touch and
 * reports positions to the optional SnippetDragCallback. On lift it applies a layer for the moved
 * snippet, and on lift or cancel it clears the listener.
 */
package com.zendelix.showcase.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import app.geo.bounds.MapItems
import app.geo.bounds.TapResolver.TapResult
import app.geo.bounds.MapFeatures.waypointMarkerOverlays
import app.extensions.toApiLocation
import app.extensions.toLatLng

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

import app.util.DimensionUtils

/**
 * Lets the user drag a tapped snippet marker to a new position on the map.
 *
 * Call [onMapClick] from the map's click listener; a drag image of the tapped
 * marker then follows the touches on the map view until the finger is lifted.
 */
class SnippetMarkerDragger(
    val context: Context,
    val mapboxMap: MapboxMap,
    val mapView: MapView,
    val mapInteraction: MapBoxFragment.MapInteraction,
    val dragCallback: SnippetDragCallback?
) {

    private fun onMarkerQueried(tapResult: TapResult?) {
        if (tapResult == null) {
            return
        }

        val snippet = tapResult.snippet ?: return
        // The style image is looked up by the feature's "marker-symbol" property, so a feature
        // without it never starts a drag.
        val image = if (tapResult.feature.hasProperty("marker-symbol")) {
            tapResult.feature.getStringProperty("marker-symbol")
        } else {
            null
        } ?: return
        val imageBitmap = mapboxMap.style?.getImage(image) ?: return
        val startPoint = snippet.point
        // This check uses the start point, and a false answer aborts before any view or layer is
        // added; a null callback allows the drag.
        if (dragCallback?.isDropAllowed(snippet, startPoint.toLatLng()) == false) {
            return
        }

        val startWidth = imageBitmap.width
        val startHeight = imageBitmap.height
        val dragImageView = ImageView(context).apply {
            // Turning off force dark keeps the system from recolouring the copied marker bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }
            setImageBitmap(imageBitmap)
        }

        val selectedLayer = mapInteraction.snippetProvider.createHighlightLayer(snippet)
        mapInteraction.applyOoiLayer(selectedLayer)

        val margin = DimensionUtils.dpToPx(context, 6f)

        val projection = mapboxMap.projection
        val screenPoint = projection.toScreenLocation(startPoint.toLatLng())
        // With the pivot at the origin and the full size subtracted, the bottom-right corner sits
        // on the marker point: a 48x48 bitmap at screen point (200, 300) is placed at (152, 252).
        dragImageView.apply {
            pivotX = 0f
            pivotY = 0f
            y = screenPoint.y - startHeight
            x = screenPoint.x - startWidth
        }

        mapView.addView(dragImageView, FrameLayout.LayoutParams(imageBitmap.width, imageBitmap.height))
        // This replaces any existing touch listener, and onDragTouch returns true, so the drag
        // takes every touch until up or cancel clears it.
        mapView.setOnTouchListener { touchedView, event ->
            onDragTouch(
                dragImageView,
                startWidth, startHeight, margin,
                snippet, startPoint,
                touchedView,
                event
            )
        }
    }

    private fun onDragTouch(
        dragImageView: ImageView,
        startWidth: Int, startHeight: Int,
        margin: Int,
        snippet: OoiSnippet, startPoint: ApiLocation,
        view: View?,
        event: MotionEvent
    ): Boolean {
        val xDown: Float = event.x
        val yDown: Float = event.y
        val newX = xDown - startWidth
        val newY = yDown - startHeight
        dragImageView.apply {
            x = newX
            y = newY
        }

        val action = event.action

        when (action) {
            MotionEvent.ACTION_UP -> {
                mapView.setOnTouchListener(null)
                mapView.postDelayed({ removeDragImage(dragImageView) }, 500)

                // The drop point is the image's top-left plus the margin, not the finger: for a
                // finger at (200, 300), a 48 px image and an 18 px margin, the point at (170, 270)
                // is converted.
                val latLng = mapboxMap.projection.fromScreenLocation(PointF(newX + margin, newY + margin))
                val movedSnippet = snippet.newBuilder()
                    .point(latLng.toApiLocation())
                    .build()
                // If the moved snippet is invalid, no layer is applied and onDragEnd is not
                // called.
                if (movedSnippet.isValid) {
                    // Snippets of type OTHER are redrawn as a waypoint with marker overlays; all
                    // other types use the plain snippet layer.
                    val appliedLayer = if (snippet.type == OoiType.OTHER) {
                        mapInteraction.snippetProvider.createWaypointLayer(
                            movedSnippet,
                            waypointMarkerOverlays(context, null, movedSnippet)
                        )
                    } else {
                        mapInteraction.snippetProvider.createSnippetLayer(movedSnippet)
                    }
                    mapInteraction.applyOoiLayer(appliedLayer)

                    dragCallback?.onDragEnd(snippet, startPoint.toLatLng(), latLng)
                }
            }
            // On cancel the image is removed at once, with no layer change and no callback.
            MotionEvent.ACTION_CANCEL -> {
                mapView.setOnTouchListener(null)
                removeDragImage(dragImageView)
            }
            MotionEvent.ACTION_MOVE -> {
                // Each move reports the same offset point that a drop at this position would use.
                val latLng = mapboxMap.projection.fromScreenLocation(PointF(newX + margin, newY + margin))
                dragCallback?.onDragMove(snippet, startPoint.toLatLng(), latLng)
            }
        }

        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    fun onMapClick(mapFeatures: MapItems?, latLng: LatLng): Boolean {
        val tapResult = mapFeatures?.resolveTap(
            mapboxMap,
            latLng,
            true,
            true
        ) ?: return false

        // Returning false leaves the click to other map handlers.
        if (tapResult.hasNoMatch()) { // Bail asap
            return false
        }

        val request = tapResult.createRequest(context)
        // True is returned before the query finishes; the drag only begins once onMarkerQueried
        // receives a result.
        request.async(this::onMarkerQueried)

        return true
    }

    private fun removeDragImage(dragImageView: ImageView) {
        mapView.removeView(dragImageView)
    }

    /**
     * In every call, from is the snippet's original point, not the previous move's position.
     */
    interface SnippetDragCallback {

        fun isDropAllowed(snippet: OoiSnippet, latLng: LatLng): Boolean

        fun onDragMove(snippet: OoiSnippet, from: LatLng, to: LatLng)

        fun onDragEnd(snippet: OoiSnippet, from: LatLng, to: LatLng)
    }
}
