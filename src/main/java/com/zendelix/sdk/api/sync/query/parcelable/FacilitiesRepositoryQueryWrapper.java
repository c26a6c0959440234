/*
 * Lets a FacilitiesRepositoryQuery be written to and recreated from a Parcel. writeParcel stores
 * just the base query fields, while readParcel starts a new FacilitiesRepositoryQuery builder,
 * lets fillWithBaseData populate it from the parcel, and builds the result.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;

/**
 * Parcelable wrapper for FacilitiesRepositoryQuery.
 */
class FacilitiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<FacilitiesRepositoryQuery> {

  private FacilitiesRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public FacilitiesRepositoryQueryWrapper(FacilitiesRepositoryQuery query) {
    super(query);
  }

  @Override
  public FacilitiesRepositoryQuery readParcel(Parcel parcel) {
    final FacilitiesRepositoryQuery.Builder builder = FacilitiesRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(FacilitiesRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Android requires this static creator on every Parcelable. It recreates a wrapper through the
   * private Parcel constructor, which passes the parcel on to the base class.
   */
  public static final Parcelable.Creator<FacilitiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<FacilitiesRepositoryQueryWrapper>() {
    @Override
    public FacilitiesRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new FacilitiesRepositoryQueryWrapper(source);
    }

    @Override
    public FacilitiesRepositoryQueryWrapper[] newArray(int size) {
      return new FacilitiesRepositoryQueryWrapper[size];
    }
  };
}
