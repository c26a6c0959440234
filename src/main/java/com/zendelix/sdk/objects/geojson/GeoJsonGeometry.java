/*
 * Abstract base for GeoJSON geometries, where T is the shape of the coordinates each subtype
 * stores. When reading JSON, Jackson chooses the subclass from the existing "type" property name
 * (Point, LineString, Polygon and their Multi forms). The property is visible, so the builder's
 * type setter receives it as well. getPoint, isEmpty and the computed bbox all depend on
 * joinedCoordinates, which this class does not define. Subclass builders extend the generic base
 * builder, whose self() keeps chained calls typed to the concrete builder.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true,
        defaultImpl = NoClass.class)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "Point", value = Point.class),
        @JsonSubTypes.Type(name = "LineString", value = LineString.class),
        @JsonSubTypes.Type(name = "Polygon", value = Polygon.class),
        @JsonSubTypes.Type(name = "MultiPoint", value = MultiPoint.class),
        @JsonSubTypes.Type(name = "MultiLineString", value = MultiLineString.class),
        @JsonSubTypes.Type(name = "MultiPolygon", value = MultiPolygon.class),
})
public abstract class GeoJsonGeometry<T> implements GeoJson
{
    private final Type mType;
    private final BoundingBox mBbox;
    private final T mCoordinates;

    private final Map<String, Object> mAdditionalFields;

    public GeoJsonGeometry(Type type, BoundingBox bbox, T coordinates, Map<String, Object> additionalFields)
    {
        this.mType = type;
        this.mBbox = bbox;
        this.mCoordinates = coordinates;
        // An empty map is stored as null, so getAdditionalFields returns a fresh empty map in that
        // case.
        this.mAdditionalFields = (additionalFields == null || additionalFields.isEmpty() ? null : new HashMap<>(additionalFields));
    }

    @JsonIgnore
    @Override
    public boolean isValid()
    {
        boolean result = false;

        // Only the six geometry types can be valid, and only with non-null coordinates. A null
        // type or a Feature type makes the geometry invalid.
        if (mType == Type.POINT
                || mType == Type.LINE_STRING
                || mType == Type.POLYGON
                || mType == Type.MULTI_POINT
                || mType == Type.MULTI_LINE_STRING
                || mType == Type.MULTI_POLYGON) {
            result = (mCoordinates != null);
        }

        return result;
    }

    @Override
    @JsonIgnore
    public String asJson()
    {
        try {
            return ObjectMappers.getSharedMapper().writeValueAsString(this);
        }
        catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @JsonIgnore
    public ApiLocation getPoint()
    {
        List<ApiLocation> coordinates = joinedCoordinates();
        // Returns the first coordinate of the geometry, or null when joinedCoordinates is empty.
        return (coordinates != null && coordinates.size() > 0) ? coordinates.get(0) : null;
    }

    @Override
    public List<Long> joinedTimestamps()
    {
        return GeometryTimestamps.extract(this);
    }

    @JsonIgnore
    public GeoJsonFeature asFeature()
    {
        // The resulting feature has null properties.
        return asFeature(null);
    }

    @JsonIgnore
    public GeoJsonFeature asFeature(ObjectNode properties)
    {
        // getBbox() computes a box when none was set, so the wrapping feature receives an explicit
        // bbox and serializes it, even though the bare geometry would not.
        return GeoJsonFeature.builder()
                .geometry(this)
                .bbox(getBbox())
                .properties(properties)
                .build();
    }

    public Object get(String key)
    {
        return getAdditionalFields().get(key);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields()
    {
        return mAdditionalFields == null ? new HashMap<String, Object>() : mAdditionalFields;
    }

    @Override
    public Type getType()
    {
        return mType;
    }

    @JsonIgnore
    @Override
    public BoundingBox getBbox()
    {
        // When no bbox is set, one is rebuilt from joinedCoordinates on every call and is not
        // cached.
        return (mBbox == null) ? BoundingBox.builder().points(joinedCoordinates()).build() : mBbox;
    }

    @JsonProperty("bbox")
    public double[] getBboxArray()
    {
        // Only an explicitly set bbox is serialized, and a computed one is omitted.
        return (mBbox == null) ? null : mBbox.asFlatArray();
    }

    public T getCoordinates()
    {
        return mCoordinates;
    }

    @JsonIgnore
    public boolean isEmpty()
    {
        // Invalid geometries, and valid ones whose joined coordinate list is empty, both count as
        // empty.
        return !isValid() || joinedCoordinates().isEmpty();
    }

    // The recursive parameter B lets the shared setters return the concrete builder type, so
    // subclass-specific calls can follow them in a chain.
    @SuppressWarnings("unchecked")
    public static abstract class GeoJsonGeometryBaseBuilder<T,
            B extends GeoJsonGeometryBaseBuilder<T, B, V>,
            V extends GeoJsonGeometry<T>>
    {
        public Type mType;
        public BoundingBox mBbox;
        public T mCoordinates;

        public Map<String, Object> mAdditionalFields;

        /**
         * This leaves the type null, so it must come from the "type" JSON key or from type().
         * Without it, isValid on the built geometry returns false.
         */
        public GeoJsonGeometryBaseBuilder()
        {

        }

        public GeoJsonGeometryBaseBuilder(Type type, T coordinates, Map<String, Object> additionalFields)
        {
            this.mType = type;
            this.mCoordinates = coordinates;
            // The additional-fields map is copied into a new HashMap, so later changes to the
            // caller's map do not reach the builder. An empty map becomes null.
            this.mAdditionalFields = (additionalFields == null || additionalFields.isEmpty() ? null : new HashMap<>(additionalFields));
        }

        @JsonAnySetter
        public B set(String key, Object value)
        {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            // A null value deletes the key, and the map is created first even when the call only
            // removes a key.
            if (value == null) {
                mAdditionalFields.remove(key);
            }
            else {
                mAdditionalFields.put(key, value);
            }

            return self();
        }

        /**
         * Each subclass returns its own builder here so that every setter in this class can chain.
         */
        public abstract B self();

        public abstract V build();

        @JsonProperty("type")
        public B type(Type type)
        {
            this.mType = type;
            return self();
        }

        public B bbox(BoundingBox bbox)
        {
            this.mBbox = bbox;
            return self();
        }

        @JsonProperty("bbox")
        public B bbox(double[] bboxArray)
        {
            this.mBbox = BoundingBox.create(bboxArray);
            return self();
        }

        public B bbox(double[][] bboxArray)
        {
            this.mBbox = BoundingBox.create(bboxArray);
            return self();
        }

        @JsonProperty("coordinates")
        public B coordinates(T coordinates)
        {
            this.mCoordinates = coordinates;
            return self();
        }
    }
}
