/*
 * Parcels a RelatedQuery as a presence byte, its id string, then its parameters through
 * QueryParcels, and rebuilds it with that id set on the builder before the parameters.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for RelatedQuery.
 */
public class RelatedQueryWrapper extends BaseParcelableWrapper<RelatedQuery> {

    public RelatedQueryWrapper(RelatedQuery query) {
        super(query);
    }

    private RelatedQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public RelatedQuery readParcel(Parcel source) {
        // The id is read inside the builder call, right after the presence byte and before the
        // parameter count, which matches the write order; changing one side means changing both.
        return source.readByte() == 0 ? null : QueryParcels.readParameters(source, RelatedQuery.builder().id(source.readString())).build();
    }

    @Override
    public void writeParcel(RelatedQuery query, Parcel dest, int flags) {
        dest.writeByte((byte) (query == null ? 0 : 1));
        if (query != null) {
            // The id goes ahead of the parameters because the reader expects it there.
            dest.writeString(query.getId());
            QueryParcels.writeParameters(query, dest);
        }
    }

    public static final Parcelable.Creator<RelatedQueryWrapper> CREATOR = new Parcelable.Creator<RelatedQueryWrapper>() {
        @Override
        public RelatedQueryWrapper createFromParcel(Parcel source) {
            return new RelatedQueryWrapper(source);
        }

        @Override
        public RelatedQueryWrapper[] newArray(int size) {
            return new RelatedQueryWrapper[size];
        }
    };
}
