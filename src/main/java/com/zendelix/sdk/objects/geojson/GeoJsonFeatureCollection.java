/*
 * Models a GeoJSON FeatureCollection as an immutable value built through its Builder, which
 * Jackson also uses for deserialization. The features list is passed through
 * CollectionUtils.safeCopy on build and on newBuilder. Coordinates, timestamps and any bbox not
 * given explicitly are gathered across the features by GeoJsonUtils. Unrecognised JSON keys are
 * kept in an additional-fields map through the any-setter and any-getter.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonDeserialize(builder = GeoJsonFeatureCollection.Builder.class)
public class GeoJsonFeatureCollection implements GeoJson
{
    private final Type mType;
    private final BoundingBox mBbox;
    private final List<GeoJsonFeature> mFeatures;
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
        // An empty features list is still valid, but a null list is not.
        return mType == Type.FEATURE_COLLECTION && mFeatures != null;
    }

    @JsonIgnore
    public boolean isEmpty()
    {
        // This has a precondition: the features list must be non-null, as isValid requires. Unlike
        // GeoJsonFeature.isEmpty, this method checks neither validity nor whether the features
        // themselves have geometry.
        return mFeatures.isEmpty();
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
        // Returns the first coordinate gathered across all features, or null when there is none.
        return (coordinates != null && coordinates.size() > 0) ? coordinates.get(0) : null;
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates()
    {
        return GeoJsonUtils.joinedCoordinates(mFeatures);
    }

    @Override
    @JsonIgnore
    public List<Long> joinedTimestamps()
    {
        return GeoJsonUtils.joinedTimestamps(mFeatures);
    }

    private GeoJsonFeatureCollection(Builder builder)
    {
        mType = builder.mType;
        mBbox = builder.mBbox;
        mFeatures = CollectionUtils.safeCopy(builder.mFeatures);
        // An empty map is stored as null, so getAdditionalFields falls back to a fresh empty map.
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
        // An explicit bbox wins, otherwise one is gathered from the features on every call. Only
        // the explicit box is written to JSON, through getBboxArray.
        return (mBbox == null) ? GeoJsonUtils.bbox(mFeatures) : mBbox;
    }

    public Object get(String key)
    {
        return getAdditionalFields().get(key);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields()
    {
        // A fresh map is returned when nothing is stored, so writes to it are discarded.
        return mAdditionalFields == null ? new HashMap<String, Object>() : mAdditionalFields;
    }

    @JsonProperty("bbox")
    public double[] getBboxArray()
    {
        return (mBbox == null) ? null : mBbox.asFlatArray();
    }

    public List<GeoJsonFeature> getFeatures()
    {
        return mFeatures;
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
        private List<GeoJsonFeature> mFeatures;

        public Map<String, Object> mAdditionalFields;

        public Builder()
        {
            // Defaulting the type here means JSON without "type" still deserializes as a
            // FEATURE_COLLECTION.
            type(Type.FEATURE_COLLECTION);
        }

        public Builder(GeoJsonFeatureCollection geoJsonFeatureCollection)
        {
            this.mType = geoJsonFeatureCollection.mType;
            this.mBbox = geoJsonFeatureCollection.mBbox;
            // The source's list goes through safeCopy again, both here and in build.
            this.mFeatures = CollectionUtils.safeCopy(geoJsonFeatureCollection.mFeatures);
            this.mAdditionalFields = (geoJsonFeatureCollection.mAdditionalFields == null || geoJsonFeatureCollection.mAdditionalFields.isEmpty()
                    ? null
                    : new HashMap<>(geoJsonFeatureCollection.mAdditionalFields));
        }

        @JsonAnySetter
        public GeoJsonFeatureCollection.Builder set(String key, Object value)
        {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            // A null value removes the key instead of storing null.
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

        @JsonProperty("features")
        public Builder features(List<GeoJsonFeature> features)
        {
            // The list is kept as given until build passes it through safeCopy.
            this.mFeatures = features;
            return this;
        }

        public GeoJsonFeatureCollection build()
        {
            return new GeoJsonFeatureCollection(this);
        }
    }
}
