/*
 * Parcel transport for a StarredBasketsRepositoryQuery. Both directions go through the base class
 * helpers, writeBaseData for writing and fillWithBaseData for reading into a fresh builder, so the
 * query is rebuilt from its base fields alone.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;

/**
 * Parcelable wrapper for StarredBasketsRepositoryQuery.
 */
class StarredBasketsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<StarredBasketsRepositoryQuery> {

  private StarredBasketsRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public StarredBasketsRepositoryQueryWrapper(StarredBasketsRepositoryQuery query) {
    super(query);
  }

  @Override
  public StarredBasketsRepositoryQuery readParcel(Parcel parcel) {
    final StarredBasketsRepositoryQuery.Builder builder = StarredBasketsRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(StarredBasketsRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Static creator that Android needs for every Parcelable. createFromParcel uses the private
   * Parcel constructor, and newArray allocates an array of the requested size filled with nulls.
   */
  public static final Parcelable.Creator<StarredBasketsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<StarredBasketsRepositoryQueryWrapper>() {
    @Override
    public StarredBasketsRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new StarredBasketsRepositoryQueryWrapper(source);
    }

    @Override
    public StarredBasketsRepositoryQueryWrapper[] newArray(int size) {
      return new StarredBasketsRepositoryQueryWrapper[size];
    }
  };
}
