/*
 * Builds a Mapbox camera position that frames a geographic bounds inside the visible map area.
 * create projects the corners of the bounds to screen pixels with the map's current projection,
 * flips y so it grows upward, and measures the pixel extent. Dividing the space left after padding
 * by that extent gives a scale, which is turned into a clamped zoom and optionally capped by
 * maxZoom. The midpoint of the padded box is projected back to a LatLng as the target, with tilt
 * and bearing reset to zero.
 */
package app.geo.bounds;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.utils.MathUtils;

import camera.CameraPositionFactory;

/**
 * A factory for a camera position with its boundaries adjusted to be confined in a geographical bounding box.
 */
public class BoundsCameraPosition implements CameraPositionFactory {

    /**
     * Fixed at construction; padding holds pixels with left, top, right and bottom on the matching
     * RectF sides.
     */
    public final LatLngBounds bounds;
    public final RectF padding;
    @Nullable
    public final Double maxZoom;

    /**
     * The array must hold at least four entries in left, top, right, bottom order, or indexing
     * throws.
     */
    public BoundsCameraPosition(LatLngBounds bounds, int[] padding, @Nullable Double maxZoom) {
        this(bounds, new RectF(padding[0], padding[1], padding[2], padding[3]), maxZoom);
    }

    public BoundsCameraPosition(LatLngBounds bounds, int left, int top, int right, int bottom, @Nullable Double maxZoom) {
        this(bounds, new int[]{ left, top, right, bottom }, maxZoom);
    }

    public BoundsCameraPosition(LatLngBounds bounds, RectF padding, @Nullable Double maxZoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.maxZoom = maxZoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public RectF getPadding() {
        return padding;
    }

    @Override
    public CameraPosition create(MapboxMap map) {
        Projection projection = map.getProjection();
        UiSettings screenSize = map.getUiSettings();
        int[] contentPadding = map.getPadding(); // left, top, right, bottom
        RectF padding = getPadding();
        // Caller padding is added to the map's own content padding, so the fitted area leaves room
        // for both.
        RectF actualPadding = new RectF(
                padding.left + contentPadding[0],
                padding.top + contentPadding[1],
                padding.right + contentPadding[2],
                padding.bottom + contentPadding[3]
        );

        PointF geoBoundsMin = new PointF(+Float.MAX_VALUE, +Float.MAX_VALUE);
        PointF geoBoundsMax = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
        float screenHeight = screenSize.getHeight();
        // Tracking min and max over every corner gives the screen-space extent, whatever order
        // toLatLngs returns the corners in.
        for (LatLng boundsCorner : getBounds().toLatLngs()) {
            PointF screenPoint = projection.toScreenLocation(boundsCorner);
            geoBoundsMin.x = Math.min(geoBoundsMin.x, screenPoint.x);
            geoBoundsMax.x = Math.max(geoBoundsMax.x, screenPoint.x);
            // Mapbox's y axis starts on top (and not at the bottom)
            geoBoundsMin.y = Math.min(geoBoundsMin.y, screenHeight - screenPoint.y);
            geoBoundsMax.y = Math.max(geoBoundsMax.y, screenHeight - screenPoint.y);
        }

        // Find the scale that fits the border.
        float geoBoundsWidth = geoBoundsMax.x - geoBoundsMin.x;
        float geoBoundsHeight = geoBoundsMax.y - geoBoundsMin.y;
        // Example: a width of 1000 with left and right padding of 50 each and bounds 450 pixels
        // wide gives 900 / 450 = 2. A height of 800 with top and bottom padding of 100 each and
        // bounds 200 pixels high gives 600 / 200 = 3. The smaller value, 2, is kept so that both
        // axes fit.
        float widthScale = (screenSize.getWidth() - actualPadding.left - actualPadding.right) / geoBoundsWidth;
        float heightScale = (screenSize.getHeight() - actualPadding.top - actualPadding.bottom) / geoBoundsHeight;
        float scale = widthScale < heightScale ? widthScale : heightScale;
        // The zoom computed for the scale is clamped to the map's own minimum and maximum zoom
        // levels.
        double zoom = MathUtils.clamp(projection.calculateZoom(scale), map.getMinZoomLevel(), map.getMaxZoomLevel());
        // A null or negative maxZoom disables the cap.
        if (maxZoom != null && maxZoom >= 0) {
            zoom = Math.min(zoom, maxZoom);
        }

        // Only the caller's padding, divided by scale, shifts the center here. Top padding is
        // added to max y because y was flipped to grow upward.
        PointF maxScreenPoint = new PointF(
                geoBoundsMax.x + padding.right / scale,
                geoBoundsMax.y + padding.top / scale);
        PointF minScreenPoint = new PointF(
                geoBoundsMin.x - padding.left / scale,
                geoBoundsMin.y - padding.bottom / scale);

        PointF screenCenterPoint = new PointF(
                (maxScreenPoint.x + minScreenPoint.x) / 2,
                (maxScreenPoint.y + minScreenPoint.y) / 2);
        // Back to screen-y.
        screenCenterPoint.y = screenHeight - screenCenterPoint.y;

        // The y value was flipped back just before this, because fromScreenLocation takes Mapbox's
        // top-down screen coordinates.
        LatLng centerGeoPoint = projection.fromScreenLocation(screenCenterPoint);

        return new CameraPosition.Builder()
                .target(centerGeoPoint)
                .zoom(zoom)
                .tilt(0.0)
                .bearing(0.0)
                .build();
    }
}
