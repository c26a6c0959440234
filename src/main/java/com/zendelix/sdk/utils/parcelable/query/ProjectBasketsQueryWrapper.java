/*
 * Serializes a ProjectBasketsQuery into a parcel through its parameter map alone, prefixed by a
 * byte that marks null, and restores it by setting each stored pair on
 * ProjectBasketsQuery.builder().
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for ProjectBasketsQuery.
 */
public class ProjectBasketsQueryWrapper extends BaseParcelableWrapper<ProjectBasketsQuery> {

    public ProjectBasketsQueryWrapper(ProjectBasketsQuery query) {
        super(query);
    }

    private ProjectBasketsQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public ProjectBasketsQuery readParcel(Parcel source) {
        // A query with parameters a=1 and b=2 reads as byte 1, count 2, then two key-value pairs,
        // and is rebuilt with both set.
        return source.readByte() == 0 ? null : QueryParcels.readParameters(source, ProjectBasketsQuery.builder()).build();
    }

    @Override
    public void writeParcel(ProjectBasketsQuery query, Parcel dest, int flags) {
        dest.writeByte((byte) (query == null ? 0 : 1));
        // Written only when non-null, so a null query takes a single zero byte.
        if (query != null) {
            QueryParcels.writeParameters(query, dest);
        }
    }

    public static final Parcelable.Creator<ProjectBasketsQueryWrapper> CREATOR = new Parcelable.Creator<ProjectBasketsQueryWrapper>() {
        @Override
        public ProjectBasketsQueryWrapper createFromParcel(Parcel source) {
            return new ProjectBasketsQueryWrapper(source);
        }

        @Override
        public ProjectBasketsQueryWrapper[] newArray(int size) {
            return new ProjectBasketsQueryWrapper[size];
        }
    };
}
