/*
 * Immutable position with latitude, longitude and an optional altitude, made directly or through
 * the Builder, which can also start from an existing location to change it. NaN stands for no
 * altitude, and hasAltitude, toString and the serializer all go by that. distanceTo applies the
 * haversine formula on a sphere of EARTH_RADIUS. The nested serializer writes longitude first; the
 * deserializer reads that order back and also accepts an object with named fields.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;

/**
 * A WGS84 position. In JSON it is a GeoJSON position: [longitude, latitude] or [longitude,
 * latitude, altitude]. A missing altitude is NaN.
 */
@JsonSerialize(using = ApiLocation.Serializer.class)
@JsonDeserialize(using = ApiLocation.Deserializer.class)
public class ApiLocation implements Validatable, Serializable {

    /**
     * Mean earth radius in meters, the sphere on which distanceTo measures.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;

    /**
     * The two-argument form leaves the altitude NaN.
     */
    public ApiLocation(double latitude, double longitude) {
        this(latitude, longitude, Double.NaN);
    }

    public ApiLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
    }

    private ApiLocation(Builder builder) {
        this(builder.mLatitude, builder.mLongitude, builder.mAltitude);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    /**
     * NaN never equals itself, so isNaN is the only reliable test for a missing altitude.
     */
    public boolean hasAltitude() {
        return !Double.isNaN(mAltitude);
    }

    /**
     * The great-circle distance in meters; altitude is not taken into account.
     */
    public double distanceTo(ApiLocation other) {
        // Example: one degree of latitude along a meridian gives dLat 0.017453 rad and dLng 0, h =
        // sin²(0.0087266) = 7.615e-5, and 2 × 6371008.8 × asin(0.0087265) ≈ 111195 m.
        double dLat = Math.toRadians(other.mLatitude - mLatitude);
        double dLng = Math.toRadians(other.mLongitude - mLongitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(mLatitude))
                * Math.cos(Math.toRadians(other.mLatitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min(1, …) clamps sqrt(h), which rounding can push just above 1 for near-antipodal
        // points, where asin would otherwise return NaN.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    @Override
    public boolean isValid() {
        // The bounds are inclusive, and the altitude is not checked; a NaN coordinate fails every
        // comparison and so is invalid.
        return mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiLocation)) return false;
        ApiLocation other = (ApiLocation) o;
        // Double.compare, unlike ==, treats two NaN altitudes as equal and 0.0 and -0.0 as
        // different, so two locations without altitude are equal.
        return Double.compare(mLatitude, other.mLatitude) == 0 && Double.compare(mLongitude, other.mLongitude) == 0
                && Double.compare(mAltitude, other.mAltitude) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the three values as 31 × (31 × lat + lng) + alt. Double.hashCode goes by the
        // same bits as Double.compare, so the hash stays consistent with equals, including for NaN
        // altitudes.
        return 31 * (31 * Double.hashCode(mLatitude) + Double.hashCode(mLongitude)) + Double.hashCode(mAltitude);
    }

    @Override
    public String toString() {
        // For example, "ApiLocation{47.5, 11.2}", or "ApiLocation{47.5, 11.2, 800.0}" with an
        // altitude.
        return "ApiLocation{" + mLatitude + ", " + mLongitude + (hasAltitude() ? ", " + mAltitude : "") + "}";
    }

    public static final class Builder {

        private double mLatitude;
        private double mLongitude;
        /**
         * NaN by default so a builder given no altitude yields a location without one; latitude
         * and longitude default to 0.
         */
        private double mAltitude = Double.NaN;

        public Builder() {
        }

        /**
         * Copies all three values, NaN altitude included, so build() without changes gives a
         * location equal to the source.
         */
        public Builder(ApiLocation location) {
            mLatitude = location.mLatitude;
            mLongitude = location.mLongitude;
            mAltitude = location.mAltitude;
        }

        public Builder latitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        public Builder altitude(double altitude) {
            mAltitude = altitude;
            return this;
        }

        public ApiLocation build() {
            return new ApiLocation(this);
        }
    }

    public static class Serializer extends JsonSerializer<ApiLocation> {

        @Override
        public void serialize(ApiLocation value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartArray();
            // Longitude comes before latitude, the reverse of the constructor's order, so new
            // ApiLocation(47.5, 11.2) is written as [11.2,47.5].
            gen.writeNumber(value.mLongitude);
            gen.writeNumber(value.mLatitude);
            if (value.hasAltitude()) {
                gen.writeNumber(value.mAltitude);
            }
            gen.writeEndArray();
        }
    }

    /**
     * Reads a position array, or an object with lat, lng (or lon) and alt.
     */
    public static class Deserializer extends JsonDeserializer<ApiLocation> {

        @Override
        public ApiLocation deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the whole value as a tree first so its shape can be checked before a form is
            // chosen.
            JsonNode node = p.getCodec().readTree(p);
            // Index 1 is latitude and index 0 is longitude. A third element counts only if it is
            // numeric, so [11.2,47.5,null] has no altitude. Arrays shorter than two fall through
            // to the checks below.
            if (node.isArray() && node.size() >= 2) {
                return new ApiLocation(node.get(1).asDouble(), node.get(0).asDouble(),
                        node.size() > 2 && node.get(2).isNumber() ? node.get(2).asDouble() : Double.NaN);
            }
            // Needs a lat key, and lng wins over lon when both are present; with neither, the
            // result is null. Values asDouble can't read as numbers become 0, and alt is taken
            // whenever the key exists, so an alt of null gives 0 rather than NaN.
            if (node.isObject() && node.has("lat")) {
                JsonNode lng = node.has("lng") ? node.get("lng") : node.get("lon");
                return lng == null ? null : new ApiLocation(node.get("lat").asDouble(), lng.asDouble(),
                        node.has("alt") ? node.get("alt").asDouble() : Double.NaN);
            }
            // Any other shape, such as a bare number or an object without lat, yields null rather
            // than an exception.
            return null;
        }
    }
}
