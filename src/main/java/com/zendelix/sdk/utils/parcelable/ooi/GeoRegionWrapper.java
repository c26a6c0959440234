/*
 * Carries a GeoRegion through a parcel as one JSON string made by the shared object mapper, and
 * parses it back on read; the parcel constructor calls readParcel through the base class, and
 * CREATOR rebuilds wrappers.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.io.IOException;

/**
 * Parcelable wrapper for a GeoRegion, kept as its JSON.
 */
public class GeoRegionWrapper extends BaseParcelableWrapper<GeoRegion> {

    public GeoRegionWrapper(GeoRegion region) {
        super(region);
    }

    private GeoRegionWrapper(Parcel source) {
        super(source);
    }

    @Override
    public GeoRegion readParcel(Parcel source) {
        final String json = source.readString();
        try {
            // A null string stands for a null region, and JSON that fails with an IOException
            // while parsing also yields null instead of an exception.
            return json == null ? null : ObjectMappers.getSharedMapper().readValue(json, GeoRegion.class);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void writeParcel(GeoRegion region, Parcel dest, int flags) {
        try {
            // A serialization failure still writes one null string, so the reader finds the layout
            // it expects and returns a null region.
            dest.writeString(region == null ? null : ObjectMappers.getSharedMapper().writeValueAsString(region));
        } catch (IOException e) {
            dest.writeString(null);
        }
    }

    public static final Parcelable.Creator<GeoRegionWrapper> CREATOR = new Parcelable.Creator<GeoRegionWrapper>() {
        @Override
        public GeoRegionWrapper createFromParcel(Parcel source) {
            return new GeoRegionWrapper(source);
        }

        @Override
        public GeoRegionWrapper[] newArray(int size) {
            return new GeoRegionWrapper[size];
        }
    };
}
