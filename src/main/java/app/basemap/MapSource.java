/*
 * Defines the map source kinds that are read from JSON by their "type" field and merged into a map
 * style tree. addSources is the entry point. It drops any old "raster-hybrid" source and lets each
 * source write into the style's "sources" object and "layers" array. It then prunes vector sources
 * whose keys are not known names and strips clustering options from the map icons source. The
 * enums supply the raw strings that this pruning compares against.
 */
package app.basemap;

import app.geo.bounds.LayerType;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.project.map.BaseMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jackson picks the subclass from the existing "type" property, and because visible is set, that
 * property is still passed to the subclass. The NoClass default makes an unknown type read as null
 * instead of failing.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        defaultImpl = NoClass.class,
        property = "type",
        visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "vector", value = VectorSource.class),
        @JsonSubTypes.Type(name = "raster", value = RasterSource.class),
        @JsonSubTypes.Type(name = "satellite", value = SatelliteSource.class),
})
public abstract class MapSource {

    public static VectorSource createVector(List<VectorSource.VectorSourceType> types) {
        return new VectorSource(types);
    }

    // Returns the base type, unlike createVector; a null position becomes BOTTOM in the
    // constructor.
    public static MapSource createRaster(RasterSource.LayerPosition layerPosition, List<RasterSource.TileSource> sources) {
        return new RasterSource(layerPosition, sources);
    }

    public static RasterSource.TileSource createTileSource(String name,
                                                           int minZoom,
                                                           int maxZoom,
                                                           List<String> templateUrls,
                                                           String tileListUrlString) {
        return new RasterSource.TileSource(name, minZoom, maxZoom, templateUrls, tileListUrlString);
    }

    public static MapSource createSatellite(String accessToken) {
        return new SatelliteSource(accessToken);
    }

    /**
     * Adds the given sources to the style and removes unreferenced vector sources.
     * <p>
     * A satellite source is added as 'raster-hybrid'.
     */
    public static void addSources(ObjectNode style, List<MapSource> sources) {
        if (sources == null || sources.isEmpty() || style == null) {
            return;
        }

        final JsonNode sourcesNode = style.path("sources");
        final JsonNode layersNode = style.path("layers");
        // Nothing changes when the style lacks a "sources" object or a "layers" array, since
        // path() yields a missing node rather than null for absent keys.
        if (!sourcesNode.isObject() || !layersNode.isArray()) {
            return;
        }

        final ObjectNode sourcesObject = (ObjectNode) sourcesNode;
        final ArrayNode layersArray = (ArrayNode) layersNode;

        // Removed before the sources run so a satellite source from an earlier pass does not
        // linger; only a SatelliteSource with a token puts it back.
        sourcesObject.remove("raster-hybrid");

        for (MapSource source : sources) {
            source.addLayers(sourcesObject, layersArray);
        }

        // Remove unreferenced vector sources.
        final Set<String> sourceNames = BaseSourceKey.collectAllNames();
        sourceNames.addAll(BaseSourceKey.collectNonVectorNames());

        for (Iterator<Map.Entry<String, JsonNode>> it = sourcesObject.fields(); it.hasNext(); ) {
            final Map.Entry<String, JsonNode> entry = it.next();

            // Only sources whose "type" is exactly "vector" can be pruned here; the entry is
            // dropped through the iterator so removal is possible while walking fields().
            if (SourceType.VECTOR.mRawValue.equals(entry.getValue().path("type").asText(""))) {
                if (!sourceNames.contains(entry.getKey())) {
                    it.remove();
                    continue;
                }
            }

            final JsonNode value = entry.getValue();
            if (value.isObject()) {
                stripClusterOptions(entry.getKey(), (ObjectNode) value);
            }
        }
    }

    // Acts only on the source whose key is the map icons layer id; any other name leaves the node
    // untouched.
    public static void stripClusterOptions(String name, ObjectNode objectNode) {
        if (LayerType.GEOJSON_MAP_ICONS.getId().equals(name)) {
            objectNode.remove("cluster");
            objectNode.remove("clusterMaxZoom");
            objectNode.remove("clusterRadius");
        }
    }

    /**
     * Maps the base map sources to vector source types, skipping unknown ones.
     */
    public static List<VectorSource.VectorSourceType> toStyleSourceKeys(List<BaseMap.Source> sources) {
        // The list must not be null; unknown raw values are dropped, so the result can be shorter
        // than the input.
        final List<VectorSource.VectorSourceType> result = new ArrayList<>();

        for (BaseMap.Source source : sources) {
            final VectorSource.VectorSourceType vectorSourceType = VectorSource.VectorSourceType.fromRawValue(source.mRawValue);
            if (vectorSourceType != null) {
                result.add(vectorSourceType);
            }
        }

        return result;
    }

    public abstract SourceType getType();

    // Each subclass writes its own entries into the style's sources object and layers array;
    // addSources calls this in list order.
    public abstract void addLayers(ObjectNode sources, ArrayNode layers);

    public enum SourceType {
        @JsonProperty("vector")
        VECTOR("vector"),
        @JsonProperty("raster")
        RASTER("raster"),
        @JsonProperty("satellite")
        SATELLITE("satellite");

        public final String mRawValue;

        SourceType(String raw) {
            mRawValue = raw;
        }
    }

    // Holds the fixed source keys that addSources never prunes.
    public enum BaseSourceKey {
        BASE("base"),
        RASTER_HYBRID("raster-hybrid");

        public final String mRawValue;

        BaseSourceKey(String raw) {
            mRawValue = raw;
        }

        /**
         * Collects ids from LayerType rather than from this enum, keeping the source of each
         * non-vector layer type.
         */
        public static Set<String> collectNonVectorNames() {
            final Set<String> keys = new HashSet<>();
            for (LayerType value : LayerType.values()) {
                if (!value.isVector()) {
                    keys.add(value.getId());
                }
            }
            return keys;
        }

        public static Set<String> collectAllNames() {
            final Set<String> keys = new HashSet<>();
            for (BaseSourceKey key : BaseSourceKey.values()) {
                keys.add(key.mRawValue);
            }
            return keys;
        }
    }
}
