// Stand-in for MapLibre's Style (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps the style's URI and
// the layers, sources and images added to it; it fetches and draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final Builder builder;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;

    Style(Builder builder) {
        this.builder = builder;
    }

    public String getUri() {
        return builder.styleUri;
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources.values());
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            // MapLibre throws its CannotAddSourceException when the id is taken, while this stub
            // throws a plain RuntimeException with its own message.
            throw new RuntimeException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    /** A source still used by a layer stays, as in MapLibre. */
    public boolean removeSource(String id) {
        for (Layer layer : layers) if (id.equals(layer.getSourceId())) return false;
        return sources.remove(id) != null;
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    public void addLayerBelow(Layer layer, String below) {
        int i = indexOf(below);
        addLayerAt(layer, i < 0 ? layers.size() : i);
    }

    public void addLayerAbove(Layer layer, String above) {
        int i = indexOf(above);
        addLayerAt(layer, i < 0 ? layers.size() : i + 1);
    }

    public void addLayerAt(Layer layer, int index) {
        // MapLibre throws CannotAddLayerException for a layer id already in the style, while this
        // stub throws a plain RuntimeException.
        if (indexOf(layer.getId()) >= 0) throw new RuntimeException("Layer " + layer.getId() + " already exists");
        layers.add(Math.max(0, Math.min(layers.size(), index)), layer);
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getId().equals(id)) return i;
        return -1;
    }

    public Layer getLayer(String id) {
        int i = indexOf(id);
        return i < 0 ? null : layers.get(i);
    }

    @SuppressWarnings("unchecked")
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String id) {
        int i = indexOf(id);
        return i >= 0 && layers.remove(i) != null;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    void clear() {
        fullyLoaded = false;
    }

    void onDidFinishLoadingStyle() {
        fullyLoaded = true;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String styleUri;

        public Builder fromUri(String uri) {
            styleUri = uri;
            return this;
        }

        public String getUri() {
            return styleUri;
        }
    }
}
