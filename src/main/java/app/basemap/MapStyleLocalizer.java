package app.basemap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Helper class for localizing MapStyle
 */
public class MapStyleLocalizer {

    /**
     * Localizes the text-field of style layers according to the
     * selected language, the supported style languages and the
     * fallback language.
     */
    public static void localizeLayers(ObjectNode style, String selectedLanguage, String fallbackLanguage) {
        // For example, languages ["de","en"], selected "fr", fallback "en" gives "en", so every
        // "name_de}" becomes "name_en}".
        final String language = resolveLanguage(style, selectedLanguage, fallbackLanguage);

        applyTextField(style, language);
    }

    /**
     * Resolves the language - the selected, the fallback or the style's first language - against the supported languages.
     */
    public static String resolveLanguage(ObjectNode style, String selectedLanguage, String fallbackLanguage) {
        // Without a non-empty metadata.languages array the fallback is returned unchanged, even if
        // unsupported.
        String language = fallbackLanguage;
        JsonNode metadataNode = style.path("metadata").path("languages");

        if (metadataNode.isArray() && metadataNode.size() > 0) {
            boolean fallbackLanguageIsSupported = false;
            for (JsonNode languageNode : metadataNode) {
                final String mapBoxLanguage = languageNode.asText("");
                // Once found, the flag stays true for the rest of the loop.
                if (fallbackLanguageIsSupported || mapBoxLanguage.equalsIgnoreCase(fallbackLanguage)) {
                    fallbackLanguageIsSupported = true;
                }
                // A supported selected language wins at once and is returned in the caller's
                // spelling, not the style's.
                if (mapBoxLanguage.equalsIgnoreCase(selectedLanguage)) {
                    return selectedLanguage;
                }
            }
            // If the fallback language is not in the list of supported languages,
            // use the first item in the list.
            if (!fallbackLanguageIsSupported) {
                // With fallback "it" and languages ["de","en"] this gives "de"; a non-value first
                // entry keeps the fallback.
                language = metadataNode.get(0).asText(fallbackLanguage);
            }
        }

        return language;
    }

    public static void applyTextField(ObjectNode style, String language) {
        JsonNode layersNode = style.path("layers");

        if (layersNode.isArray()) {
            for (JsonNode layerNode : layersNode) {
                JsonNode layoutNode = layerNode.path("layout");
                if (layoutNode.isObject()) {
                    final ObjectNode layout = (ObjectNode) layoutNode;
                    final String textField = layout.path("text-field").asText("");

                    // Only placeholders ending in "name_de}" are rewritten, all occurrences at
                    // once; "{name_de}" with "en" becomes "{name_en}".
                    if (textField.contains("name_de}")) {
                        layout.put("text-field", textField.replace("name_de}", "name_".concat(language).concat("}")));
                    }
                }
            }
        }
    }
}
