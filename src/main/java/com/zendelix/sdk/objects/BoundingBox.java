/*
 * Holds a box as two corner locations and converts it between several array shapes: the flat
 * [west, south, east, north] form, the nested [[west, south], [east, north]] form, and JSON. The
 * nested Serializer and Deserializer handle JSON, and the Deserializer reuses the two create
 * factories. Queries such as contains, intersect and the spans read the corners directly and
 * compare against the south-west corner as the lower bound. The Builder collects corners, either
 * set directly or fitted around a list of points, and widens them by a padding in meters when
 * build is called. The corners are final, so a changed box comes from newBuilder or a new
 * instance.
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
import java.util.List;

/**
 * A box given by its south-west and north-east corners. In JSON it is [[swLng, swLat], [neLng,
 * neLat]]; a flat GeoJSON bbox [west, south, east, north] is read as well.
 */
@JsonSerialize(using = BoundingBox.Serializer.class)
@JsonDeserialize(using = BoundingBox.Deserializer.class)
public class BoundingBox implements Validatable, Serializable {

    /**
     * Approximate length of one degree of latitude in meters; build divides the padding by it, so
     * 111320 m of padding widens the box by one degree of latitude.
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    /**
     * Corners are kept as given; the constructors neither reorder nor check them, and isValid is
     * where their presence and latitude order are tested.
     */
    private final ApiLocation mSouthWest;
    private final ApiLocation mNorthEast;

    /**
     * Takes latitude before longitude for each corner, the reverse of the longitude-first array
     * forms, which is why the create factories swap indexes.
     */
    public BoundingBox(double southWestLatitude, double southWestLongitude, double northEastLatitude, double northEastLongitude) {
        this(new ApiLocation(southWestLatitude, southWestLongitude), new ApiLocation(northEastLatitude, northEastLongitude));
    }

    public BoundingBox(ApiLocation southWest, ApiLocation northEast) {
        mSouthWest = southWest;
        mNorthEast = northEast;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies the corners into a fresh Builder with padding at zero, so building it unchanged gives
     * a box with the same corners.
     */
    public Builder newBuilder() {
        return new Builder().southWest(mSouthWest).northEast(mNorthEast);
    }

    /**
     * From a flat GeoJSON bbox [west, south, east, north] (a 3D one has six values); null for
     * anything else.
     */
    public static BoundingBox create(double[] bbox) {
        if (bbox == null || (bbox.length != 4 && bbox.length != 6)) {
            return null;
        }
        // A 3D bbox holds its altitudes at indexes 2 and 5; half is 2 or 3, so the north-east
        // longitude sits at half and its latitude at half + 1. Example: [10, 50, 0, 11, 51, 0]
        // gives half 3, south-west (50, 10) and north-east (51, 11).
        int half = bbox.length / 2;
        return new BoundingBox(bbox[1], bbox[0], bbox[half + 1], bbox[half]);
    }

    /**
     * From two positions [[west, south], [east, north]]; null for anything else.
     */
    public static BoundingBox create(double[][] bbox) {
        if (bbox == null || bbox.length != 2 || bbox[0] == null || bbox[1] == null || bbox[0].length < 2 || bbox[1].length < 2) {
            return null;
        }
        // Positions are longitude first, so index 1 is the latitude; values past the second, such
        // as an altitude, are ignored.
        return new BoundingBox(bbox[0][1], bbox[0][0], bbox[1][1], bbox[1][0]);
    }

    public ApiLocation getSouthWest() {
        return mSouthWest;
    }

    public ApiLocation getNorthEast() {
        return mNorthEast;
    }

    public ApiLocation getCenter() {
        // Midpoint by plain averaging of each coordinate; corners (50, 10) and (52, 14) give (51,
        // 12).
        return new ApiLocation((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2,
                (mSouthWest.getLongitude() + mNorthEast.getLongitude()) / 2);
    }

    /**
     * [west, south, east, north]
     */
    public double[] asFlatArray() {
        // Longitude first, the same order create(double[]) reads.
        return new double[]{mSouthWest.getLongitude(), mSouthWest.getLatitude(), mNorthEast.getLongitude(), mNorthEast.getLatitude()};
    }

    public boolean contains(ApiLocation point) {
        // All four comparisons are inclusive, so points on an edge count as inside; a null point
        // never does.
        return point != null
                && point.getLatitude() >= mSouthWest.getLatitude() && point.getLatitude() <= mNorthEast.getLatitude()
                && point.getLongitude() >= mSouthWest.getLongitude() && point.getLongitude() <= mNorthEast.getLongitude();
    }

    /**
     * Whether the other box lies wholly inside this one.
     */
    public boolean contains(BoundingBox other) {
        // Two corners suffice because a box is fixed by its extremes: if both lie inside, every
        // point between them does too.
        return other != null && contains(other.mSouthWest) && contains(other.mNorthEast);
    }

    /**
     * Whether the box has no extent: both corners are the same point.
     */
    public boolean isEmptySpan() {
        // Exact double equality, so corners that differ by any rounding amount count as having
        // extent.
        return mSouthWest.getLatitude() == mNorthEast.getLatitude() && mSouthWest.getLongitude() == mNorthEast.getLongitude();
    }

    public double getLatitudeSpan() {
        // North minus south in degrees; 50 to 52.5 gives 2.5.
        return mNorthEast.getLatitude() - mSouthWest.getLatitude();
    }

    public double getLongitudeSpan() {
        return mNorthEast.getLongitude() - mSouthWest.getLongitude();
    }

    public boolean intersects(BoundingBox other) {
        // Boxes that only touch at an edge count as intersecting, because intersect accepts a
        // zero-width overlap.
        return intersect(other) != null;
    }

    /**
     * The overlapping part of both boxes, or null when they do not overlap.
     */
    public BoundingBox intersect(BoundingBox other) {
        if (other == null) {
            return null;
        }
        // Per axis the overlap runs from the larger lower bound to the smaller upper bound.
        // Example: latitudes 0..10 and 5..20 give 5..10, while 0..4 and 5..20 give south 5 above
        // north 4 and so null.
        double south = Math.max(mSouthWest.getLatitude(), other.mSouthWest.getLatitude());
        double west = Math.max(mSouthWest.getLongitude(), other.mSouthWest.getLongitude());
        double north = Math.min(mNorthEast.getLatitude(), other.mNorthEast.getLatitude());
        double east = Math.min(mNorthEast.getLongitude(), other.mNorthEast.getLongitude());
        return south <= north && west <= east ? new BoundingBox(south, west, north, east) : null;
    }

    @Override
    public boolean isValid() {
        // Needs both corners present and valid themselves, and the south-west latitude not above
        // the north-east one; longitudes are not compared here.
        return mSouthWest != null && mNorthEast != null && mSouthWest.isValid() && mNorthEast.isValid()
                && mSouthWest.getLatitude() <= mNorthEast.getLatitude();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundingBox)) return false;
        BoundingBox other = (BoundingBox) o;
        // Compares corner by corner through ApiLocation.equals, matching hashCode, which combines
        // the same two corner hashes.
        return mSouthWest.equals(other.mSouthWest) && mNorthEast.equals(other.mNorthEast);
    }

    @Override
    public int hashCode() {
        return 31 * mSouthWest.hashCode() + mNorthEast.hashCode();
    }

    @Override
    public String toString() {
        return "BoundingBox{" + mSouthWest + ", " + mNorthEast + "}";
    }

    /**
     * Mutable collector of corners and padding; build creates a new box each time and leaves the
     * builder usable.
     */
    public static final class Builder {

        private ApiLocation mSouthWest;
        private ApiLocation mNorthEast;
        private double mPadding;

        public Builder southWest(ApiLocation southWest) {
            mSouthWest = southWest;
            return this;
        }

        public Builder northEast(ApiLocation northEast) {
            mNorthEast = northEast;
            return this;
        }

        /**
         * Sets both corners to the smallest box around the points; null points are skipped. With
         * no points the corners are cleared.
         */
        public Builder points(List<ApiLocation> points) {
            // Clears the corners first, so a call replaces earlier corners instead of extending
            // them; with no non-null points build returns null.
            mSouthWest = null;
            mNorthEast = null;
            if (points != null) {
                for (ApiLocation point : points) {
                    if (point == null) {
                        continue;
                    }
                    // The first point sets both corners; later points widen them by per-axis min
                    // and max. Example: (50, 10) then (52, 8) give south-west (50, 8) and
                    // north-east (52, 10).
                    if (mSouthWest == null) {
                        mSouthWest = point;
                        mNorthEast = point;
                    } else {
                        mSouthWest = new ApiLocation(Math.min(mSouthWest.getLatitude(), point.getLatitude()), Math.min(mSouthWest.getLongitude(), point.getLongitude()));
                        mNorthEast = new ApiLocation(Math.max(mNorthEast.getLatitude(), point.getLatitude()), Math.max(mNorthEast.getLongitude(), point.getLongitude()));
                    }
                }
            }
            return this;
        }

        /**
         * Widens the box by the given distance in meters on every side when it is built.
         */
        public Builder padding(double meters) {
            mPadding = meters;
            return this;
        }

        /**
         * Null unless both corners are known.
         */
        public BoundingBox build() {
            if (mSouthWest == null || mNorthEast == null) {
                return null;
            }
            // Latitude padding is a fixed number of degrees, but a degree of longitude shrinks
            // with the cosine of the middle latitude, so the same meters need more degrees.
            // Example: 1113.2 m at a middle latitude of 60 gives dLat 0.01 and dLng 0.02, since
            // cos 60 is 0.5.
            double dLat = mPadding / METERS_PER_DEGREE;
            double cos = Math.cos(Math.toRadians((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2));
            // Near a pole the cosine approaches zero and the division would grow without bound, so
            // below 1e-9 no longitude padding is added.
            double dLng = cos > 1e-9 ? mPadding / (METERS_PER_DEGREE * cos) : 0;
            // Latitudes are clamped to -90..90 after padding; longitudes are neither wrapped nor
            // clamped.
            return new BoundingBox(Math.max(-90, mSouthWest.getLatitude() - dLat), mSouthWest.getLongitude() - dLng,
                    Math.min(90, mNorthEast.getLatitude() + dLat), mNorthEast.getLongitude() + dLng);
        }
    }

    /**
     * Writes the nested form, longitude first in each position; the Deserializer reads this form
     * back through create(double[][]).
     */
    public static class Serializer extends JsonSerializer<BoundingBox> {

        @Override
        public void serialize(BoundingBox value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartArray();
            gen.writeArray(new double[]{value.mSouthWest.getLongitude(), value.mSouthWest.getLatitude()}, 0, 2);
            gen.writeArray(new double[]{value.mNorthEast.getLongitude(), value.mNorthEast.getLatitude()}, 0, 2);
            gen.writeEndArray();
        }
    }

    public static class Deserializer extends JsonDeserializer<BoundingBox> {

        @Override
        public BoundingBox deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the whole value as a tree, so its shape can be checked before a factory is
            // chosen.
            JsonNode node = p.getCodec().readTree(p);
            if (!node.isArray()) {
                // Non-array JSON, such as an object, gives null instead of an exception.
                return null;
            }
            // Two nested arrays are read as corner positions; path gives a missing node for an
            // absent index, which asDouble turns into 0.
            if (node.size() == 2 && node.get(0).isArray() && node.get(1).isArray()) {
                return create(new double[][]{{node.get(0).path(0).asDouble(), node.get(0).path(1).asDouble()},
                        {node.get(1).path(0).asDouble(), node.get(1).path(1).asDouble()}});
            }
            // Any other array is read as a flat bbox, and create returns null for lengths other
            // than 4 and 6.
            double[] flat = new double[node.size()];
            for (int i = 0; i < flat.length; i++) {
                flat[i] = node.get(i).asDouble();
            }
            return create(flat);
        }
    }
}
