package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A base map the project offers. Its members are kept as read.
 */
@JsonDeserialize(builder = BaseMap.Builder.class)
public class BaseMap extends IdObject {

    /**
     * How the map is drawn.
     */
    public enum MapType {
        @JsonProperty("vector") VECTOR("vector"),
        @JsonProperty("raster") RASTER("raster");

        public final String mRawValue;

        MapType(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * A vector tile source of the map.
     */
    public enum Source {
        @JsonProperty("osm") OSM("osm"),
        @JsonProperty("oac") OAC("oac"),
        @JsonProperty("swisstopo") SWISSTOPO("swisstopo"),
        @JsonProperty("ign") IGN("ign");

        public final String mRawValue;

        Source(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private BaseMap(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, BaseMap> {

        public Builder() {
        }

        public Builder(BaseMap src) {
            super(src);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public BaseMap build() {
            return new BaseMap(this);
        }
    }
}
