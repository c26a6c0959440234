// Stand-in for MapLibre's LatLng (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): a plain geographic point.
package com.mapbox.mapboxsdk.geometry;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LatLng implements Parcelable {
    static final double EARTH_RADIUS = 6378137.0;
    private double latitude;
    private double longitude;
    private double altitude = 0.0;

    public LatLng() {
    }

    public LatLng(double latitude, double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public LatLng(double latitude, double longitude, double altitude) {
        this(latitude, longitude);
        this.altitude = altitude;
    }

    public LatLng(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    public LatLng(LatLng other) {
        this(other.latitude, other.longitude, other.altitude);
    }

    public void setLatitude(double latitude) {
        if (Double.isNaN(latitude)) throw new IllegalArgumentException("latitude must not be NaN");
        if (Math.abs(latitude) > 90.0) throw new IllegalArgumentException("latitude must be between -90 and 90");
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        if (Double.isNaN(longitude)) throw new IllegalArgumentException("longitude must not be NaN");
        if (Double.isInfinite(longitude)) throw new IllegalArgumentException("longitude must not be infinite");
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public LatLng wrap() {
        double lon = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return new LatLng(latitude, longitude == 180.0 ? 180.0 : lon);
    }

    /** Great-circle distance in meters. */
    public double distanceTo(LatLng other) {
        if (latitude == other.latitude && longitude == other.longitude) return 0.0;
        double a1 = Math.toRadians(latitude), a2 = Math.toRadians(longitude);
        double b1 = Math.toRadians(other.latitude), b2 = Math.toRadians(other.longitude);
        double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
        double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
        double t3 = Math.sin(a1) * Math.sin(b1);
        return EARTH_RADIUS * Math.acos(Math.min(1.0, t1 + t2 + t3));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;
        LatLng l = (LatLng) o;
        return Double.compare(l.latitude, latitude) == 0 && Double.compare(l.longitude, longitude) == 0
                && Double.compare(l.altitude, altitude) == 0;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(latitude);
        int r = (int) (t ^ (t >>> 32));
        t = Double.doubleToLongBits(longitude);
        r = 31 * r + (int) (t ^ (t >>> 32));
        t = Double.doubleToLongBits(altitude);
        return 31 * r + (int) (t ^ (t >>> 32));
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        public LatLng createFromParcel(Parcel in) {
            return new LatLng(in.readDouble(), in.readDouble(), in.readDouble());
        }

        public LatLng[] newArray(int size) {
            return new LatLng[size];
        }
    };
}
