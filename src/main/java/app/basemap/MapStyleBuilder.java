/*
 * Filters a map style tree down to the layers of the chosen style groups and adds a few fixed
 * layers. filterLayers builds the set of wanted groups from the style's permanent groups, the
 * overlays and the base group, and injects a background layer. It then walks the layers array and
 * drops each layer that is not an object, lacks an id or a "metadata.groups" array, or shares no
 * group with that set. Surviving layers are made visible and the map icons layer gets its overlap
 * settings. Finally the custom map layers are cloned.
 */
package app.basemap;

import app.geo.bounds.LayerType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MapStyleBuilder {

    public enum StyleGroup {
        NONE,
        BASE,
        HYBRID,
        REDUCED,
        TOPO,
        ;

        /**
         * Locale.ENGLISH keeps the lowering independent of the device locale; HYBRID gives
         * "hybrid", the string matched against layer groups.
         */
        public String lowerName() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    public static void filterLayers(ObjectNode style,
                                    BaseMapStyle.Name selectedMapStyle,
                                    List<BaseMapOverlay> availableOverlays,
                                    List<BaseMapOverlay> localWeatherOverlays,
                                    StyleGroup baseStyleGroup) {
        Set<String> styleGroups = new HashSet<>();

        // JSON null entries in "permanentgroups" are skipped, since asText(null) then returns the
        // null default.
        JsonNode permanentGroupsNode = style.path("metadata").path("permanentgroups");
        if (permanentGroupsNode.isArray()) {
            for (JsonNode node : permanentGroupsNode) {
                String permanentGroup = node.asText(null);
                if (permanentGroup != null) {
                    styleGroups.add(permanentGroup);
                }
            }
        }

        // Only fixed overlays available on the selected style add their names; changeable ones are
        // not added here, while local weather overlays below are added whether changeable or not.
        for (BaseMapOverlay overlay : availableOverlays) {
            if (overlay.isAvailableOnMapStyle(selectedMapStyle)) {
                if (!overlay.isChangeable()) {
                    styleGroups.add(overlay.getOverlayName().mRawValue);
                }
            }
        }

        for (BaseMapOverlay localWeatherOverlay : localWeatherOverlays) {
            if (localWeatherOverlay.isAvailableOnMapStyle(selectedMapStyle)) {
                styleGroups.add(localWeatherOverlay.getOverlayName().mRawValue);
            }
        }

        if (baseStyleGroup != StyleGroup.NONE) {
            styleGroups.add(baseStyleGroup.lowerName());
        }

        // Hybrid also keeps layers tagged "raster". With HYBRID selected and group HYBRID, the set
        // holds "hybrid" and "raster" besides the permanent groups, so a layer tagged only
        // ["base"] is removed.
        if (selectedMapStyle == BaseMapStyle.Name.HYBRID) {
            styleGroups.add("raster");
        }

        JsonNode layersNode = style.path("layers");
        if (layersNode.isArray()) {
            final ArrayNode arrayNode = (ArrayNode) layersNode;

            // Inject a local background layer for the BASE and REDUCED groups.
            insertBackgroundLayer(arrayNode);

            // Remove all layers that aren't corresponding to one of the styleGroups.
            for (Iterator<JsonNode> i = layersNode.iterator(); i.hasNext(); ) {
                JsonNode node = i.next();
                if (!node.isObject()) {
                    i.remove();
                    continue;
                }

                ObjectNode objectNode = (ObjectNode) node;

                // Remove all layers without metadata.groups field or id
                JsonNode groupsNode = objectNode.path("metadata").path("groups");
                final String layerId = objectNode.path("id").asText("");
                // isArray() already excludes a missing node; a layer with an empty groups array is
                // also dropped, because containsAnyGroup then finds nothing.
                if (groupsNode.isMissingNode() || !groupsNode.isArray() || layerId.isEmpty()) {
                    i.remove();
                    continue;
                }

                if (!containsAnyGroup(groupsNode, styleGroups)) {
                    i.remove();
                    continue;
                }

                // Force the layer to be visible.
                JsonNode layoutNode = objectNode.path("layout");
                // Layers without a layout object are kept, but their visibility is not set.
                if (layoutNode.isObject()) {
                    ObjectNode layoutObjectNode = (ObjectNode) layoutNode;
                    layoutObjectNode.put("visibility", "visible");
                }
                // Adjust the overlap settings of the map icons layer.
                adjustIconLayer(objectNode);
            }

            // Clone the 'geojson-mymap' and 'geojson-map-icons' layers onto the 'geojson-mymap-custom' source.
            duplicateCustomLayers(arrayNode);
        }
    }

    /**
     * When several layers share an id, the last one found is copied. The icons copy is inserted
     * only if the 'geojson-mymap' copy exists, and each copy goes in at the index recorded during
     * the scan, which puts the first copy right before its original.
     */
    public static void duplicateCustomLayers(ArrayNode arrayNode) {
        ObjectNode myMapLayer = null;
        int myMapLayerIndex = -1;
        ObjectNode iconsLayer = null;
        int iconsLayerIndex = -1;
        for (int index = 0; index < arrayNode.size(); index++) {
            final JsonNode node = arrayNode.get(index);

            if (node.path("id").asText().equals("geojson-mymap") && node.isObject()) {
                // A deep copy lets the clone's id and source change without altering the original
                // layer.
                myMapLayer = ((ObjectNode) node).deepCopy();
                myMapLayer.set("id", new TextNode("geojson-mymap-custom"));
                myMapLayer.set("source", new TextNode("geojson-mymap-custom"));
                myMapLayerIndex = index;
            }

            if (node.path("id").asText().equals("geojson-map-icons") && node.isObject()) {
                iconsLayer = ((ObjectNode) node).deepCopy();
                iconsLayer.set("id", new TextNode("geojson-mymap-custom-icons"));
                iconsLayer.set("source", new TextNode("geojson-mymap-custom"));
                iconsLayerIndex = index;
            }
        }

        if (myMapLayer != null) {
            arrayNode.insert(myMapLayerIndex, myMapLayer);
            if (iconsLayer != null) {
                arrayNode.insert(iconsLayerIndex, iconsLayer);
            }
        }
    }

    /**
     * Entries that are not text compare as empty strings; the first match ends the scan.
     */
    public static boolean containsAnyGroup(JsonNode groupsNode, Set<String> styleGroups) {
        for (JsonNode groupNode : groupsNode) {
            final String group = groupNode.asText("");
            if (styleGroups.contains(group)) {
                return true;
            }
        }
        return false;
    }

    public static void insertBackgroundLayer(ArrayNode arrayNode) {
        final ObjectMapper objectMapper = ObjectMappers.getSharedMapper();

        ObjectNode background = objectMapper.createObjectNode()
                .put("id", "injected_local_background")
                .put("type", "background");
        ObjectNode paint = objectMapper.createObjectNode().put("background-color", "#F9FBF5");
        background.set("paint", paint);

        ArrayNode groups = objectMapper.createArrayNode().add(StyleGroup.BASE.lowerName()).add(StyleGroup.REDUCED.lowerName());
        ObjectNode metadata = objectMapper.createObjectNode();
        metadata.set("groups", groups);
        background.set("metadata", metadata);
        // Index 0 puts it beneath every other layer, since style layers draw in array order.
        arrayNode.insert(0, background);
    }


    public static void adjustIconLayer(ObjectNode node) {
        final String layerId = node.path("id").asText();
        // Only the map icons layer with a layout object is changed: edge avoidance is removed,
        // icons may overlap, and symbols draw in source order rather than by screen position.
        if (LayerType.GEOJSON_MAP_ICONS.getId().equals(layerId)) {
            JsonNode layoutNode = node.path("layout");
            if (layoutNode.isObject()) {
                ObjectNode layoutObjectNode = (ObjectNode) layoutNode;
                layoutObjectNode.remove("symbol-avoid-edges");
                layoutObjectNode.put("icon-allow-overlap", true);
                layoutObjectNode.put("symbol-z-order", "source");
            }
        }
    }
}
