/*
 * Parcelable wrapper around a PelvaNixRepositoryQuery that adds no fields of its own. writeParcel
 * writes the base data through writeBaseData, readParcel refills a new builder from the parcel
 * through fillWithBaseData, and CREATOR gives Android a way to recreate the wrapper.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;

/**
 * Parcelable wrapper for PelvaNixRepositoryQuery.
 */
class PelvaNixRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<PelvaNixRepositoryQuery> {

  /**
   * Used only by CREATOR.createFromParcel; the parcel is passed straight to the base class.
   */
  private PelvaNixRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public PelvaNixRepositoryQueryWrapper(PelvaNixRepositoryQuery query) {
    super(query);
  }

  /**
   * The read order mirrors writeParcel below.
   */
  @Override
  public PelvaNixRepositoryQuery readParcel(Parcel parcel) {
    final PelvaNixRepositoryQuery.Builder builder = PelvaNixRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(PelvaNixRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<PelvaNixRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PelvaNixRepositoryQueryWrapper>() {
    @Override
    public PelvaNixRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new PelvaNixRepositoryQueryWrapper(source);
    }

    @Override
    public PelvaNixRepositoryQueryWrapper[] newArray(int size) {
      return new PelvaNixRepositoryQueryWrapper[size];
    }
  };
}
