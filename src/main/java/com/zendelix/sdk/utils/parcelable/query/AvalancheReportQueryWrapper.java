/*
 * Carries an AvalancheReportQuery across a parcel: one byte says whether a query is present, then
 * QueryParcels writes its parameter map, and reading replays those parameters onto a new builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for AvalancheReportQuery.
 */
public class AvalancheReportQueryWrapper extends BaseParcelableWrapper<AvalancheReportQuery> {

    public AvalancheReportQueryWrapper(AvalancheReportQuery query) {
        super(query);
    }

    private AvalancheReportQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public AvalancheReportQuery readParcel(Parcel source) {
        // Reads the presence byte first; for 0 it returns null without reading further, otherwise
        // the query is rebuilt only from its stored parameters.
        return source.readByte() == 0 ? null : QueryParcels.readParameters(source, AvalancheReportQuery.builder()).build();
    }

    @Override
    public void writeParcel(AvalancheReportQuery query, Parcel dest, int flags) {
        dest.writeByte((byte) (query == null ? 0 : 1));
        // Parameters are written only for a non-null query, matching the reader's check.
        if (query != null) {
            QueryParcels.writeParameters(query, dest);
        }
    }

    public static final Parcelable.Creator<AvalancheReportQueryWrapper> CREATOR = new Parcelable.Creator<AvalancheReportQueryWrapper>() {
        @Override
        public AvalancheReportQueryWrapper createFromParcel(Parcel source) {
            return new AvalancheReportQueryWrapper(source);
        }

        @Override
        public AvalancheReportQueryWrapper[] newArray(int size) {
            return new AvalancheReportQueryWrapper[size];
        }
    };
}
