/*
 * Parcels an AdsCampaignQuery as a presence byte followed by its parameters in the QueryParcels
 * count-then-pairs layout, and rebuilds it by feeding those pairs into a fresh builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for AdsCampaignQuery.
 */
public class AdsCampaignQueryWrapper extends BaseParcelableWrapper<AdsCampaignQuery> {

    public AdsCampaignQueryWrapper(AdsCampaignQuery query) {
        super(query);
    }

    private AdsCampaignQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public AdsCampaignQuery readParcel(Parcel source) {
        // Byte 0 means null was written and no parameters follow; otherwise every stored key-value
        // pair is set on AdsCampaignQuery.builder() before build().
        return source.readByte() == 0 ? null : QueryParcels.readParameters(source, AdsCampaignQuery.builder()).build();
    }

    @Override
    public void writeParcel(AdsCampaignQuery query, Parcel dest, int flags) {
        // The flag comes first, so a null query takes one byte and the reader knows whether
        // parameters follow.
        dest.writeByte((byte) (query == null ? 0 : 1));
        if (query != null) {
            QueryParcels.writeParameters(query, dest);
        }
    }

    public static final Parcelable.Creator<AdsCampaignQueryWrapper> CREATOR = new Parcelable.Creator<AdsCampaignQueryWrapper>() {
        @Override
        public AdsCampaignQueryWrapper createFromParcel(Parcel source) {
            return new AdsCampaignQueryWrapper(source);
        }

        @Override
        public AdsCampaignQueryWrapper[] newArray(int size) {
            return new AdsCampaignQueryWrapper[size];
        }
    };
}
