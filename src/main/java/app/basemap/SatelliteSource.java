/*
 * Adds the satellite imagery source under the "raster-hybrid" key, built from a Mapbox tile URL
 * that carries the access token. It adds a source only, never a layer.
 */
package app.basemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.logging.Logger2;

public class SatelliteSource extends MapSource {

    public final String accessToken;

    @JsonCreator
    public SatelliteSource(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void addLayers(ObjectNode sources, ArrayNode layers) {
        // Without a token, nothing is added and an error is logged; since addSources removes
        // "raster-hybrid" first, the style then has no such source.
        if (accessToken != null) {
            sources.set(BaseSourceKey.RASTER_HYBRID.mRawValue,
                    JsonNodeFactory.instance.objectNode()
                            .put("type", "raster")
                            .put("tileSize", 256)
                            .put("url", "https://api.mapbox.com/v4/mapbox.satellite.json?access_token=" +
                                    accessToken +
                                    "&secure"));
        } else {
            Logger2.error(SatelliteSource.class.getName(),
                    "SatelliteSource: Missing Mapbox access token. Cannot create raster-hybrid source");
        }
    }

    @Override
    public SourceType getType() {
        return SourceType.SATELLITE;
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "SatelliteSource{" +
                '}';
    }
}
