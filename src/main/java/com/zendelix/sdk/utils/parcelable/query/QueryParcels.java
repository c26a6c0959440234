/*
 * Shared by the query wrappers: a pair count, then each parameter as a key string and a value
 * string, read back onto a builder in that order.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;

import com.zendelix.sdk.api.GetQuery;

import java.util.Map;

/**
 * Writes a query's parameters to a parcel and reads them back into a builder.
 */
public final class QueryParcels {

    private QueryParcels() {
    }

    public static void writeParameters(GetQuery query, Parcel dest) {
        final Map<String, String> parameters = query.getParameters();
        dest.writeInt(parameters.size());
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static <B extends GetQuery.GetQueryBuilder<B, ?>> B readParameters(Parcel source, B builder) {
        // Reads the count first and loops that many times: a count of 2 reads two keys and two
        // values, and 0 leaves the builder untouched.
        for (int i = source.readInt(); i > 0; i--) {
            builder.set(source.readString(), source.readString());
        }
        return builder;
    }
}
