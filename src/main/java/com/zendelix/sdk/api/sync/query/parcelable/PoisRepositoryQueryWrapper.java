/*
 * Sends a PoisRepositoryQuery through a Parcel by storing only its base query fields. writeParcel
 * writes them with writeBaseData, and readParcel restores them into a new PoisRepositoryQuery
 * builder and builds.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;

/**
 * Parcelable wrapper for PoisRepositoryQuery.
 */
class PoisRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<PoisRepositoryQuery> {

  private PoisRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public PoisRepositoryQueryWrapper(PoisRepositoryQuery query) {
    super(query);
  }

  @Override
  public PoisRepositoryQuery readParcel(Parcel parcel) {
    final PoisRepositoryQuery.Builder builder = PoisRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  /**
   * The flags are passed on unchanged to writeBaseData.
   */
  @Override
  public void writeParcel(PoisRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Android looks up this static field to recreate wrappers. newArray only allocates, and
   * createFromParcel routes the parcel to the private constructor.
   */
  public static final Parcelable.Creator<PoisRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PoisRepositoryQueryWrapper>() {
    @Override
    public PoisRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new PoisRepositoryQueryWrapper(source);
    }

    @Override
    public PoisRepositoryQueryWrapper[] newArray(int size) {
      return new PoisRepositoryQueryWrapper[size];
    }
  };
}
