// Stand-in for MapLibre's Marker (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): position, icon, texts and
// the info window view from the map's InfoWindowAdapter, added to the MapView above the marker.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker extends Annotation {
    private LatLng position;
    private String snippet;
    private Icon icon;
    private String title;
    private View infoWindow;
    private boolean infoWindowShown;

    Marker(LatLng position, Icon icon, String title, String snippet) {
        this.position = position;
        this.icon = icon;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        // Here only the field changes, whereas MapLibre's setter also asks the map it is on to
        // update the marker.
        this.position = position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void hideInfoWindow() {
        if (infoWindow != null && infoWindow.getParent() instanceof ViewGroup) {
            ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowShown = false;
    }

    /** Clicking the window reports to the map's OnInfoWindowClickListener and closes it unless that consumes the click. */
    public void showInfoWindow(MapboxMap mapboxMap, MapView mapView) {
        MapboxMap.InfoWindowAdapter adapter = mapboxMap.getInfoWindowAdapter();
        View view = adapter != null ? adapter.getInfoWindow(this) : null;
        infoWindowShown = true;
        // A null view, from no adapter or from the adapter itself, leaves nothing on screen yet
        // still counts as shown here, whereas MapLibre falls back to its default info window
        // showing the title and snippet.
        if (view == null) return;
        view.setOnClickListener(v -> {
            MapboxMap.OnInfoWindowClickListener listener = mapboxMap.getOnInfoWindowClickListener();
            if (listener == null || !listener.onInfoWindowClick(this)) mapboxMap.deselectMarker(this);
        });
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        mapView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measured as the map lays it out, and kept within the map's width (as MapLibre keeps its own info windows).
        view.measure(View.MeasureSpec.makeMeasureSpec(mapView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        PointF p = mapboxMap.getProjection().toScreenLocation(position);
        float iconHalf = icon != null && icon.getBitmap() != null ? icon.getBitmap().getHeight() / 2f : 0f;
        view.setX(Math.max(0f, Math.min(p.x - view.getMeasuredWidth() / 2f, mapView.getWidth() - view.getMeasuredWidth())));
        view.setY(p.y - iconHalf - view.getMeasuredHeight());
        infoWindow = view;
    }

    @Override
    public String toString() {
        return "Marker [position[" + position + "]]";
    }
}
