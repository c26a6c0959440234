/*
 * Wraps one GeoJson together with the layer it belongs to, an optional id and a set of icon
 * states, and is built through MapFeatureBuilder, which insists on a layer and a GeoJson. When an
 * id is set, equality uses the id and the layer, so sets treat two features with the same id on
 * the same layer as one; without an id, identity is used.
 */
package app.geo.bounds;

import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Unified representation of a single {@code GeoJson} instance and
 * how it is relevant to the map display.
 */
public class MapFeature {

    public final String id;
    public final LayerType layer;
    public final GeoJson geoJson;
    public final Set<MapIcon> states;

    @Override
    public boolean equals(Object o) {
        // A feature without an id falls back to identity, so id-less features never collapse in
        // sets; a feature with an id is also never equal to one without, because Objects.equals
        // fails on the null id.
        if (this.id == null) {
            return super.equals(o);
        }

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MapFeature that = (MapFeature) o;
        return Objects.equals(this.id, that.id) && this.layer == that.layer;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: identity hash without an id, otherwise a hash of id and layer, so equal
        // features always share a hash in both cases.
        if (this.id == null) {
            return super.hashCode();
        }

        return Objects.hash(this.id, this.layer);
    }

    public static final class MapFeatureBuilder {
        public String id;
        public LayerType layer;
        public GeoJson geoJson;
        public Set<MapIcon> states;

        public MapFeatureBuilder() {
        }

        public MapFeatureBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public MapFeatureBuilder setLayer(LayerType layer) {
            this.layer = layer;
            return this;
        }

        public MapFeatureBuilder setGeoJson(GeoJson geoJson) {
            this.geoJson = geoJson;
            return this;
        }

        /**
         * Creates the set on first use, so a builder that never calls addState keeps states null;
         * repeated states collapse in the HashSet.
         */
        public MapFeatureBuilder addState(MapIcon state) {
            if (this.states == null) {
                this.states = new HashSet<MapIcon>();
            }
            this.states.add(state);

            return this;
        }

        public MapFeature build() {
            // Id and states are optional; a missing layer or GeoJson fails at once with
            // IllegalArgumentException.
            if (this.layer == null || this.geoJson == null) {
                throw new IllegalArgumentException("MapFeature must have GeoJsonLayer and GeoJson");
            }
            return new MapFeature(this);
        }

        /**
         * Backs toBuilder, taking over the feature's id, layer and GeoJson, and passing its states
         * through CollectionUtils.safeCopy.
         */
        public MapFeatureBuilder(MapFeature o) {
            this.id = MapFeature.idOf(o);
            this.layer = MapFeature.layerOf(o);
            this.geoJson = MapFeature.geoJsonOf(o);
            this.states = CollectionUtils.safeCopy(MapFeature.statesOf(o));
        }

        public static String idOf(MapFeatureBuilder b) {
            return b.id;
        }

        public static LayerType layerOf(MapFeatureBuilder b) {
            return b.layer;
        }

        public static GeoJson geoJsonOf(MapFeatureBuilder b) {
            return b.geoJson;
        }

        public static Set statesOf(MapFeatureBuilder b) {
            return b.states;
        }
    }

    /**
     * Only build() checks that layer and GeoJson are set; this constructor takes the builder's
     * values as they are.
     */
    public MapFeature(MapFeatureBuilder b) {
        this.id = MapFeatureBuilder.idOf(b);
        this.layer = MapFeatureBuilder.layerOf(b);
        this.geoJson = MapFeatureBuilder.geoJsonOf(b);
        this.states = CollectionUtils.safeCopy(MapFeatureBuilder.statesOf(b));
    }


    public static String idOf(MapFeature o) {
        return o.id;
    }

    public static LayerType layerOf(MapFeature o) {
        return o.layer;
    }

    public static GeoJson geoJsonOf(MapFeature o) {
        return o.geoJson;
    }

    public static Set statesOf(MapFeature o) {
        return o.states;
    }

    public static MapFeatureBuilder builder() {
        return new MapFeatureBuilder();
    }

    public GeoJson getGeoJson() {
        return this.geoJson;
    }

    public LayerType getLayer() {
        return this.layer;
    }

    public Set<MapIcon> getStates() {
        return this.states;
    }

    /**
     * Starts a builder from this feature's values, for making a changed copy; the fields of this
     * feature are final and stay as they are.
     */
    public MapFeatureBuilder toBuilder() {
        return new MapFeatureBuilder(this);
    }
}
