/*
 * Describes raster tile sources and writes them into a map style. Each TileSource becomes a
 * "raster" entry in the sources object, with its zoom range and tile URLs. It also gets a raster
 * layer of the same name, placed at the bottom or the top of the layers array.
 */
package app.basemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RasterSource extends MapSource {

    public enum LayerPosition {BOTTOM, TOP}

    public final List<TileSource> sources;
    public final LayerPosition layerPosition;

    @JsonCreator
    public RasterSource(@JsonProperty("layerPosition") LayerPosition layerPosition,
                        @JsonProperty("sources") List<TileSource> sources) {
        // A missing position, from JSON or the factory, defaults to BOTTOM.
        this.layerPosition = layerPosition == null ? LayerPosition.BOTTOM : layerPosition;
        this.sources = sources;
    }

    public List<TileSource> getSources() {
        return sources;
    }

    @Override
    public SourceType getType() {
        return SourceType.RASTER;
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "RasterSource{" +
                "mSources=" + sources +
                '}';
    }

    /**
     * The source list must not be null. An entry whose name is already in the style overwrites it,
     * and with duplicate names in the list the earlier one wins, since the list is walked
     * backwards.
     */
    @Override
    public void addLayers(ObjectNode sources, ArrayNode layers) {
        final List<RasterSource.TileSource> mSources = new ArrayList<>(this.sources);
        // Process the sources in reverse order.
        Collections.reverse(mSources);

        for (TileSource source : mSources) {
            final String name = TileSource.nameFrom(source);

            final ArrayNode tilesArray = JsonNodeFactory.instance.arrayNode();
            for (String tileUrl : TileSource.templateUrlsFrom(source)) {
                tilesArray.add(tileUrl);
            }

            // Tile size is fixed at 256, whatever the tile source.
            sources.set(name, JsonNodeFactory.instance.objectNode()
                    .put("type", "raster")
                    .put("minzoom", TileSource.minZoomFrom(source))
                    .put("maxzoom", TileSource.maxZoomFrom(source))
                    .put("tileSize", 256)
                    .set("tiles", tilesArray));

            final ObjectNode layer = JsonNodeFactory.instance.objectNode()
                    .put("type", "raster")
                    .put("id", name)
                    .put("source", name);
            if (layerPosition == LayerPosition.BOTTOM) {
                layers.insert(0, layer);
            } else {
                layers.add(layer);
            }
        }
    }

    /**
     * Holds one tile source as read from JSON; the "tileListUrlString" property lands in
     * tileListUrl, which addLayers does not read.
     */
    public static class TileSource {
        public final String name;
        public final int minZoom;
        public final int maxZoom;
        public final List<String> templateUrls;
        public final String tileListUrl;

        @JsonCreator
        public TileSource(@JsonProperty("name") String name,
                          @JsonProperty("minZoom") int minZoom,
                          @JsonProperty("maxZoom") int maxZoom,
                          @JsonProperty("templateUrls") List<String> templateUrls,
                          @JsonProperty("tileListUrlString") String tileListUrlString) {
            this.name = name;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.templateUrls = templateUrls;
            this.tileListUrl = tileListUrlString;
        }

        /**
         * These static accessors are how addLayers reads each field.
         */
        public static String nameFrom(TileSource source) {
            return source.name;
        }

        public static List<String> templateUrlsFrom(TileSource source) {
            return source.templateUrls;
        }

        public static int maxZoomFrom(TileSource source) {
            return source.maxZoom;
        }

        public static int minZoomFrom(TileSource source) {
            return source.minZoom;
        }

        public int getMaxZoom() {
            return maxZoom;
        }

        public int getMinZoom() {
            return minZoom;
        }

        public String getName() {
            return name;
        }

        public List<String> getTemplateUrls() {
            return templateUrls;
        }

        @Override
        @JsonIgnore
        public String toString() {
            return "Type{" +
                    "mName='" + name + '\'' +
                    ", mMinZoom=" + minZoom +
                    ", mMaxZoom=" + maxZoom +
                    ", mTemplateUrls=" + templateUrls +
                    ", mTileListUrlString=" + tileListUrl +
                    '}';
        }
    }
}
