/*
 * Represents a vector tile source made of one or more source types, built by Jackson from a
 * "sources" array. The sorted raw names joined by "_" form a key that addLayers puts into the
 * style's tile URLs in place of the osm path segment, the same key OfflineMapConfig2 uses for its
 * royalty patterns.
 */
package app.basemap;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VectorSource extends MapSource {
    public final List<VectorSourceType> mSources;
    /**
     * Sorted so the key does not depend on input order: osm with oac and oac with osm both give
     * oac_osm.
     */
    public final List<String> mSourceNames;

    @JsonCreator
    public VectorSource(
            @JsonProperty("sources") List<VectorSourceType> types) {

        mSources = types;
        mSourceNames = new ArrayList<>();
        for (VectorSourceType type : types) {
            mSourceNames.add(type.mRawValue);
        }
        Collections.sort(mSourceNames);
    }

    @NonNull
    public List<VectorSourceType> getSources() {
        return mSources;
    }

    @NonNull
    public List<String> getSourceNames() {
        return mSourceNames;
    }

    @Override
    public SourceType getType() {
        return SourceType.VECTOR;
    }

    @Override
    public void addLayers(ObjectNode style, ArrayNode layers) {
        String sourceKey = TextUtils.join("_", mSourceNames);
        // A key of exactly osm, case-insensitive, needs no rewrite, so the style is left
        // unchanged.
        if (sourceKey.equalsIgnoreCase("osm"))
        {
            return;
        }
        // rewrite vector tile URLs from the default osm source to the configured sources
        for (JsonNode source : style) {
            if (source.path("type").asText("").equalsIgnoreCase("vector")) {
                JsonNode tiles = source.path("tiles");
                if (tiles.isArray()) {
                    ArrayNode tileSet = (ArrayNode) tiles;
                    // Rewritten URLs are gathered and appended after the loop, so the array
                    // changes during iteration only through iterator.remove, and they end up after
                    // any untouched URLs; ".../pbf/osm/{z}" with key oac_osm becomes
                    // ".../pbf/oac_osm/{z}".
                    List<JsonNode> additionalTiles = new ArrayList<>();
                    for (Iterator<JsonNode> tile = tileSet.iterator(); tile.hasNext(); ) {
                        String url = tile.next().asText("");
                        if (url.contains("/pbf/osm")) {
                            url = url.replace("/pbf/osm", "/pbf/" + sourceKey);
                            additionalTiles.add(JsonNodeFactory.instance.textNode(url));
                            tile.remove();
                        }
                    }
                    tileSet.addAll(additionalTiles);
                }
            }
        }
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "VectorSource{" + "mSortedSourceTypes=" + TextUtils.join("#", mSourceNames) + '}';
    }

    public enum VectorSourceType {
        @JsonProperty("osm") OSM("osm"), @JsonProperty("oac") OAC("oac"), @JsonProperty("swisstopo") SWISSTOPO("swisstopo"), @JsonProperty("ign") IGN("ign");

        public final String mRawValue;

        VectorSourceType(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Exact, case-sensitive match on the raw value; returns null for an unknown or null input.
         */
        @Nullable
        public static VectorSourceType fromRawValue(String rawValue) {
            for (VectorSourceType item : values()) {
                if (item.mRawValue.equals(rawValue)) {
                    return item;
                }
            }

            return null;
        }
    }
}
