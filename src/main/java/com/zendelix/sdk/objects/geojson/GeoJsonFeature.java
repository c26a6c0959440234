/*
 * Models a GeoJSON Feature as an immutable value that can be made only through its nested Builder,
 * which Jackson also uses when reading JSON. JSON keys with no matching setter go through the
 * builder's any-setter into an additional-fields map, and the any-getter writes them back out, so
 * they survive a read-write round trip. Properties are held as a Jackson ObjectNode, deep-copied
 * on build and on newBuilder, so editing a builder never changes a built feature's properties.
 * Coordinate and bounding box queries go to the geometry, while timestamps are parsed from a
 * "times" entry in the properties.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
@JsonDeserialize(builder = GeoJsonFeature.Builder.class)
public class GeoJsonFeature implements GeoJson
{
    private final Type mType;
    private final BoundingBox mBbox;
    private final GeoJsonGeometry<?> mGeometry;
    private final ObjectNode mProperties;
    private final Map<String, Object> mAdditionalFields;

    @Override
    public void apply(GeoJsonAction action)
    {
        action.handle(this);
    }

    @Override
    @JsonIgnore
    public boolean isValid()
    {
        // Properties may be null and still count as valid, but a feature with no geometry is
        // invalid even when its type is right.
        return mType == Type.FEATURE && mGeometry != null;
    }

    @Override
    @JsonIgnore
    public String asJson()
    {
        // On a serialization failure the stack trace is printed and null is returned instead of
        // throwing, so callers must handle null.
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
        // Returns the first coordinate of the geometry, or null when the geometry yields none.
        return (coordinates != null && coordinates.size() > 0) ? coordinates.get(0) : null;
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates()
    {
        // A raw List is used because the geometry's element type is a wildcard here. A missing
        // geometry, or a null list from it, becomes a new empty list, so callers never receive
        // null.
        List list = (mGeometry == null) ? null : mGeometry.joinedCoordinates();
        return (list == null) ? new ArrayList<ApiLocation>() : list;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    @JsonIgnore
    public List<Long> joinedTimestamps()
    {
        List list = new ArrayList<>();
        // Example: properties {"times":[10,20]} give [10, 20]. Any exception, including the one
        // thrown when properties are null, is caught and printed, and the initial empty list is
        // returned.
        ObjectReader reader = ObjectMappers.getSharedMapper().readerFor(new TypeReference<List<Long>>() {});
        try {
            list = reader.readValue(mProperties.get("times"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private GeoJsonFeature(Builder builder)
    {
        mType = builder.mType;
        mBbox = builder.mBbox;
        mGeometry = builder.mGeometry;
        // The deep copy keeps later addProperty or removeProperty calls on the same builder from
        // changing this feature.
        mProperties = (builder.mProperties != null) ? builder.mProperties.deepCopy() : null;
        // An empty map is stored as null, and getAdditionalFields then hands out a fresh empty
        // map.
        mAdditionalFields = (builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty() ? null : new HashMap<>(builder.mAdditionalFields));
    }

    public static Builder builder()
    {
        return new Builder();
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
        // An explicit bbox takes priority, otherwise the geometry's bbox is used. getBbox is
        // ignored by Jackson, and getBboxArray writes only the explicit box, so a bbox taken from
        // the geometry is never serialized with the feature.
        return (mBbox == null) ? ((mGeometry == null) ? null : mGeometry.getBbox()) : mBbox;
    }

    public Object get(String key)
    {
        return getAdditionalFields().get(key);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields()
    {
        // When nothing is stored, each call returns a new empty map, so anything put into it is
        // lost. When fields exist, the stored map itself is returned.
        return mAdditionalFields == null ? new HashMap<String, Object>() : mAdditionalFields;
    }

    @JsonProperty("bbox")
    public double[] getBboxArray()
    {
        return (mBbox == null) ? null : mBbox.asFlatArray();
    }

    public GeoJsonGeometry<?> getGeometry()
    {
        return mGeometry;
    }

    public ObjectNode getProperties()
    {
        return mProperties;
    }

    @JsonIgnore
    public boolean isEmpty()
    {
        // An invalid feature counts as empty. Because isValid is checked first, mGeometry is
        // non-null by the time isEmpty is called on it.
        return !isValid() || mGeometry.isEmpty();
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    @SuppressWarnings("unchecked")
    public static final class Builder
    {
        private Type mType;
        private BoundingBox mBbox;
        private GeoJsonGeometry<?> mGeometry;
        private ObjectNode mProperties;

        public Map<String, Object> mAdditionalFields;

        public Builder()
        {
            // Jackson builds through this constructor, so JSON without a "type" key still produces
            // a FEATURE.
            type(Type.FEATURE);
        }

        public Builder(GeoJsonFeature feature)
        {
            this.mType = feature.mType;
            this.mBbox = feature.mBbox;
            this.mGeometry = feature.mGeometry;
            // The copy keeps edits made through this builder from reaching the source feature's
            // properties.
            this.mProperties = (feature.mProperties != null) ? feature.mProperties.deepCopy() : null;
            this.mAdditionalFields = (feature.mAdditionalFields == null || feature.mAdditionalFields.isEmpty() ? null : new HashMap<>(feature.mAdditionalFields));
        }

        @JsonAnySetter
        public Builder set(String key, Object value)
        {
            // The map is created even when the call only removes a key, so a null value is how a
            // field is dropped.
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            if (value == null) {
                mAdditionalFields.remove(key);
            }
            else {
                mAdditionalFields.put(key, value);
            }

            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type)
        {
            this.mType = type;
            return this;
        }

        public Builder bbox(BoundingBox bbox)
        {
            this.mBbox = bbox;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(double[] bboxArray)
        {
            this.mBbox = BoundingBox.create(bboxArray);
            return this;
        }

        public Builder bbox(double[][] bboxArray)
        {
            this.mBbox = BoundingBox.create(bboxArray);
            return this;
        }

        @JsonProperty("geometry")
        public Builder geometry(GeoJsonGeometry<?> geometry)
        {
            this.mGeometry = geometry;
            return this;
        }

        @JsonProperty("properties")
        public Builder properties(ObjectNode properties)
        {
            // The node is kept by reference, so later addProperty calls also change the caller's
            // node until build copies it.
            this.mProperties = properties;
            return this;
        }

        public Builder addProperty(String key, String value)
        {
            if (mProperties == null) {
                // The node is created lazily, so a builder that never gets properties builds a
                // feature whose properties are null.
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }
            mProperties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, int value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }
            mProperties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, double value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }
            mProperties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, float value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }
            mProperties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, long value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }
            mProperties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, boolean value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }
            mProperties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, JsonNode value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }
            // JsonNode values need set rather than put. Any existing value under the key is
            // replaced.
            mProperties.set(key, value);
            return this;
        }

        public Builder removeProperty(String key)
        {
            if (mProperties != null) {
                // Removing from a builder that has no properties does nothing.
                mProperties.remove(key);
            }
            return this;
        }

        public GeoJsonFeature build()
        {
            // build can be called more than once, and each feature gets its own deep copy of the
            // properties.
            return new GeoJsonFeature(this);
        }
    }
}
