/*
 * Common contract of the GeoJSON classes, with Jackson choosing the concrete class from the "type"
 * property. Callers use any object through these methods, or dispatch on its class with apply and
 * a GeoJsonAction. The Type enum gives each kind the same name used in the subtype mapping.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;

import java.util.List;

/**
 * A GeoJSON object: a geometry, a feature or a feature collection, told apart by "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = NoClass.class)
@JsonSubTypes({
        // EXISTING_PROPERTY with visible set keeps "type" in the data, so the subclass can read it
        // too; an unknown or missing name falls back to NoClass, which makes Jackson produce null
        // instead of failing.
        @JsonSubTypes.Type(name = "Point", value = Point.class),
        @JsonSubTypes.Type(name = "LineString", value = LineString.class),
        @JsonSubTypes.Type(name = "Polygon", value = Polygon.class),
        @JsonSubTypes.Type(name = "MultiPoint", value = MultiPoint.class),
        @JsonSubTypes.Type(name = "MultiLineString", value = MultiLineString.class),
        @JsonSubTypes.Type(name = "MultiPolygon", value = MultiPolygon.class),
        @JsonSubTypes.Type(name = "Feature", value = GeoJsonFeature.class),
        @JsonSubTypes.Type(name = "FeatureCollection", value = GeoJsonFeatureCollection.class),
})
public interface GeoJson extends Validatable {

    // Raw values must match the subtype names above; the @JsonProperty names make the enum read
    // and write the same strings.
    enum Type {
        @JsonProperty("Point") POINT("Point"),
        @JsonProperty("LineString") LINE_STRING("LineString"),
        @JsonProperty("Polygon") POLYGON("Polygon"),
        @JsonProperty("MultiPoint") MULTI_POINT("MultiPoint"),
        @JsonProperty("MultiLineString") MULTI_LINE_STRING("MultiLineString"),
        @JsonProperty("MultiPolygon") MULTI_POLYGON("MultiPolygon"),
        @JsonProperty("Feature") FEATURE("Feature"),
        @JsonProperty("FeatureCollection") FEATURE_COLLECTION("FeatureCollection");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    void apply(GeoJsonAction action);

    String asJson();

    ApiLocation getPoint();

    /**
     * All positions in order, flattened into one list.
     */
    List<ApiLocation> joinedCoordinates();

    List<Long> joinedTimestamps();

    Type getType();

    BoundingBox getBbox();
}
