/*
 * Wraps a GastronomiesRepositoryQuery for transport in a Parcel. No type-specific fields are
 * written: writeParcel and readParcel both delegate to the shared base helpers, writeBaseData on
 * the way out and fillWithBaseData into a fresh builder on the way in, so the two must stay
 * symmetrical.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;

/**
 * Parcelable wrapper for GastronomiesRepositoryQuery.
 */
class GastronomiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<GastronomiesRepositoryQuery> {

  private GastronomiesRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  /**
   * Wraps an existing query so it can be written. The Parcel-taking constructor above is private
   * and is used only by CREATOR.
   */
  public GastronomiesRepositoryQueryWrapper(GastronomiesRepositoryQuery query) {
    super(query);
  }

  @Override
  public GastronomiesRepositoryQuery readParcel(Parcel parcel) {
    final GastronomiesRepositoryQuery.Builder builder = GastronomiesRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(GastronomiesRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<GastronomiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<GastronomiesRepositoryQueryWrapper>() {
    @Override
    public GastronomiesRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new GastronomiesRepositoryQueryWrapper(source);
    }

    @Override
    public GastronomiesRepositoryQueryWrapper[] newArray(int size) {
      return new GastronomiesRepositoryQueryWrapper[size];
    }
  };
}
