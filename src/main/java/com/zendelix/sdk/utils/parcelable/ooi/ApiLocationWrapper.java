/*
 * Writes an ApiLocation to a parcel as a presence flag followed by three doubles, and reads it
 * back in the same order; the private parcel constructor runs readParcel through the base class,
 * and CREATOR is how Android rebuilds the wrapper.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for an ApiLocation: latitude, longitude and, when set, the altitude.
 */
public class ApiLocationWrapper extends BaseParcelableWrapper<ApiLocation> {

    public ApiLocationWrapper(ApiLocation location) {
        super(location);
    }

    private ApiLocationWrapper(Parcel source) {
        super(source);
    }

    @Override
    public ApiLocation readParcel(Parcel source) {
        // A leading 0 means null was written and nothing else follows.
        if (source.readInt() == 0) {
            return null;
        }
        double latitude = source.readDouble();
        double longitude = source.readDouble();
        double altitude = source.readDouble();
        // NaN marks a location written without altitude, so it comes back without one: 47.1, 11.2,
        // NaN uses the two-argument constructor.
        return Double.isNaN(altitude) ? new ApiLocation(latitude, longitude) : new ApiLocation(latitude, longitude, altitude);
    }

    @Override
    public void writeParcel(ApiLocation location, Parcel dest, int flags) {
        dest.writeInt(location == null ? 0 : 1);
        if (location != null) {
            dest.writeDouble(location.getLatitude());
            dest.writeDouble(location.getLongitude());
            // Every non-null location writes exactly three doubles, so the reader can rely on a
            // fixed layout.
            dest.writeDouble(location.hasAltitude() ? location.getAltitude() : Double.NaN);
        }
    }

    public static final Parcelable.Creator<ApiLocationWrapper> CREATOR = new Parcelable.Creator<ApiLocationWrapper>() {
        @Override
        public ApiLocationWrapper createFromParcel(Parcel source) {
            return new ApiLocationWrapper(source);
        }

        @Override
        public ApiLocationWrapper[] newArray(int size) {
            return new ApiLocationWrapper[size];
        }
    };
}
