/*
 * Parcelable wrapper for a PurchasesRepositoryQuery. writeParcel and readParcel form a pair over
 * the same base fields: the first writes them via writeBaseData, the second reads them back via
 * fillWithBaseData into a new builder. A change to one needs the matching change to the other.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;

/**
 * Parcelable wrapper for PurchasesRepositoryQuery.
 */
class PurchasesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<PurchasesRepositoryQuery> {

  /**
   * Reached through CREATOR when a parcel is unmarshalled. The public constructor is for wrapping
   * a query before it is written.
   */
  private PurchasesRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public PurchasesRepositoryQueryWrapper(PurchasesRepositoryQuery query) {
    super(query);
  }

  @Override
  public PurchasesRepositoryQuery readParcel(Parcel parcel) {
    final PurchasesRepositoryQuery.Builder builder = PurchasesRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(PurchasesRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<PurchasesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PurchasesRepositoryQueryWrapper>() {
    @Override
    public PurchasesRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new PurchasesRepositoryQueryWrapper(source);
    }

    @Override
    public PurchasesRepositoryQueryWrapper[] newArray(int size) {
      return new PurchasesRepositoryQueryWrapper[size];
    }
  };
}
