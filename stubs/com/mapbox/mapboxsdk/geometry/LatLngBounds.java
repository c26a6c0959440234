// Stand-in for MapLibre's LatLngBounds (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): plain bounds math.
package com.mapbox.mapboxsdk.geometry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds implements Parcelable {
    public final double latitudeNorth;
    public final double latitudeSouth;
    public final double longitudeEast;
    public final double longitudeWest;

    public LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        latitudeNorth = northLatitude;
        longitudeEast = eastLongitude;
        latitudeSouth = southLatitude;
        longitudeWest = westLongitude;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        if (Double.isNaN(latNorth) || Double.isNaN(latSouth) || Double.isNaN(lonEast) || Double.isNaN(lonWest)) {
            throw new IllegalArgumentException("latitude and longitude must not be NaN");
        }
        // Only NaN and the north-south order are checked here, while MapLibre's from also rejects
        // latitudes outside -90 to 90 and infinite longitudes.
        if (latNorth < latSouth) {
            throw new IllegalArgumentException("latNorth cannot be less than latSouth");
        }
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    /** Bounds of the web mercator tile z/x/y. */
    public static LatLngBounds from(int z, int x, int y) {
        return new LatLngBounds(tileLat(z, y), tileLon(z, x + 1), tileLat(z, y + 1), tileLon(z, x));
    }

    private static double tileLat(int z, int y) {
        double n = Math.PI - 2.0 * Math.PI * y / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))));
    }

    private static double tileLon(int z, int x) {
        return x / Math.pow(2.0, z) * 360.0 - 180.0;
    }

    public LatLng getCenter() {
        double lon = longitudeWest <= longitudeEast ? (longitudeEast + longitudeWest) / 2
                : new LatLng(0, (longitudeEast + longitudeWest + 360.0) / 2).wrap().getLongitude();
        return new LatLng((latitudeNorth + latitudeSouth) / 2, lon);
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLonWest() {
        return longitudeWest;
    }

    public LatLng getSouthWest() {
        return new LatLng(latitudeSouth, longitudeWest);
    }

    public LatLng getNorthEast() {
        return new LatLng(latitudeNorth, longitudeEast);
    }

    public LatLng getSouthEast() {
        return new LatLng(latitudeSouth, longitudeEast);
    }

    public LatLng getNorthWest() {
        return new LatLng(latitudeNorth, longitudeWest);
    }

    public double getLatitudeSpan() {
        return Math.abs(latitudeNorth - latitudeSouth);
    }

    public double getLongitudeSpan() {
        double span = Math.abs(longitudeEast - longitudeWest);
        return longitudeEast >= longitudeWest ? span : 360.0 - span;
    }

    public boolean isEmptySpan() {
        return getLongitudeSpan() == 0.0 || getLatitudeSpan() == 0.0;
    }

    public LatLng[] toLatLngs() {
        return new LatLng[]{getNorthEast(), getSouthWest()};
    }

    private boolean containsLongitude(double lon) {
        return longitudeWest <= longitudeEast ? lon >= longitudeWest && lon <= longitudeEast
                : lon >= longitudeWest || lon <= longitudeEast;
    }

    public boolean contains(LatLng latLng) {
        double lat = latLng.getLatitude();
        return lat <= latitudeNorth && lat >= latitudeSouth && containsLongitude(latLng.getLongitude());
    }

    public LatLngBounds intersect(LatLngBounds box) {
        return intersect(box.latitudeNorth, box.longitudeEast, box.latitudeSouth, box.longitudeWest);
    }

    public LatLngBounds intersect(double northLat, double eastLon, double southLat, double westLon) {
        double north = Math.min(latitudeNorth, northLat), south = Math.max(latitudeSouth, southLat);
        double east = Math.min(longitudeEast, eastLon), west = Math.max(longitudeWest, westLon);
        return north >= south && east >= west ? new LatLngBounds(north, east, south, west) : null;
    }

    static LatLngBounds fromLatLngs(List<? extends LatLng> latLngs) {
        double north = -90, south = 90, east = -Double.MAX_VALUE, west = Double.MAX_VALUE;
        for (LatLng l : latLngs) {
            north = Math.max(north, l.getLatitude());
            south = Math.min(south, l.getLatitude());
            east = Math.max(east, l.getLongitude());
            west = Math.min(west, l.getLongitude());
        }
        return new LatLngBounds(north, east, south, west);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds b = (LatLngBounds) o;
        return latitudeNorth == b.latitudeNorth && latitudeSouth == b.latitudeSouth
                && longitudeEast == b.longitudeEast && longitudeWest == b.longitudeWest;
    }

    @Override
    public int hashCode() {
        return (int) ((latitudeNorth + 90) + ((latitudeSouth + 90) * 1000) + ((longitudeEast + 180) * 1000000)
                + ((longitudeWest + 180) * 1000000000));
    }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitudeNorth);
        out.writeDouble(longitudeEast);
        out.writeDouble(latitudeSouth);
        out.writeDouble(longitudeWest);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };

    public static final class Builder {
        private final List<LatLng> latLngList = new ArrayList<>();

        public LatLngBounds build() {
            // With fewer than two points this stub throws IllegalStateException, where MapLibre
            // throws its own InvalidLatLngBoundsException.
            if (latLngList.size() < 2) {
                throw new IllegalStateException("Cannot create a LatLngBounds from " + latLngList.size()
                        + " items");
            }
            return fromLatLngs(latLngList);
        }

        public Builder includes(List<LatLng> latLngs) {
            latLngList.addAll(latLngs);
            return this;
        }

        public Builder include(LatLng latLng) {
            latLngList.add(latLng);
            return this;
        }
    }
}
