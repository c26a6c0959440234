package app.basemap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

/**
 * Selects which paint variant of a style sheet becomes the layer's 'paint'.
 */
public enum PaintVariant {
    SUMMER(""), // Uses the plain 'paint' field.
    WINTER("winter"),
    OVERLAY("overlay"),
    ;

    private final String mName;

    PaintVariant(String name) {
        mName = name;
    }

    /**
     * The style sheet provides multiple paint variants.
     * <p>
     * The variants differ by appending .&lt;name> to 'paint'
     * e.g. 'paint.winter', 'paint.overlay'
     * <p>
     * This variant's paint is moved to 'paint', then all
     * remaining variant paints are removed.
     */
    public final void applyTo(ObjectNode style) {
        // SUMMER maps to "paint", WINTER to "paint.winter".
        final String paint = mName.isEmpty() ? "paint" : "paint" + "." + mName;

        final JsonNode layersNode = style.path("layers");
        if (layersNode.isArray()) {
            for (JsonNode layerNode : layersNode) {
                if (layerNode.isObject()) {
                    ObjectNode objectNode = (ObjectNode) layerNode;

                    // Move this variant's paint to the 'paint' field
                    if (!paint.equals("paint")) {
                        final JsonNode paintSection = objectNode.remove(paint);
                        // Layers without this variant keep their plain 'paint'.
                        if (paintSection != null) {
                            objectNode.set("paint", paintSection);
                        }
                    }

                    // Remove all variant paints
                    for (Iterator<String> iterator = objectNode.fieldNames(); iterator.hasNext(); ) {
                        String name = iterator.next();
                        if (name != null && name.startsWith("paint.")) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public static void applyVariant(ObjectNode mapStyle, PaintVariant paintVariant) {
        paintVariant.applyTo(mapStyle);
    }
}
