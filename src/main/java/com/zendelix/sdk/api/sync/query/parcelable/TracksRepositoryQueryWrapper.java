/*
 * Lets a TracksRepositoryQuery travel in a Parcel using only the base query fields. writeParcel
 * writes them via writeBaseData, and readParcel reads them into a new TracksRepositoryQuery
 * builder via fillWithBaseData, then builds.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;

/**
 * Parcelable wrapper for TracksRepositoryQuery.
 */
class TracksRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TracksRepositoryQuery> {

  private TracksRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public TracksRepositoryQueryWrapper(TracksRepositoryQuery query) {
    super(query);
  }

  @Override
  public TracksRepositoryQuery readParcel(Parcel parcel) {
    final TracksRepositoryQuery.Builder builder = TracksRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(TracksRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Android needs this creator to unmarshal wrappers. It calls the private Parcel constructor, and
   * newArray returns an array of nulls of the given size.
   */
  public static final Parcelable.Creator<TracksRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TracksRepositoryQueryWrapper>() {
    @Override
    public TracksRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new TracksRepositoryQueryWrapper(source);
    }

    @Override
    public TracksRepositoryQueryWrapper[] newArray(int size) {
      return new TracksRepositoryQueryWrapper[size];
    }
  };
}
