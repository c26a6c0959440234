/*
 * Lets a BasketsRepositoryQuery travel in a Parcel by writing and reading only the fields shared
 * by all repository queries, because this query type has none of its own.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;

/**
 * Parcelable wrapper for BasketsRepositoryQuery.
 */
class BasketsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<BasketsRepositoryQuery> {

  private BasketsRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public BasketsRepositoryQueryWrapper(BasketsRepositoryQuery query) {
    super(query);
  }

  @Override
  public BasketsRepositoryQuery readParcel(Parcel parcel) {
    // A fresh builder is filled from the parcel, so the result is a new query whose base fields
    // match those that were written.
    final BasketsRepositoryQuery.Builder builder = BasketsRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(BasketsRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Used by the Parcel machinery to rebuild wrappers through the private Parcel constructor.
   */
  public static final Parcelable.Creator<BasketsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<BasketsRepositoryQueryWrapper>() {
    @Override
    public BasketsRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new BasketsRepositoryQueryWrapper(source);
    }

    @Override
    public BasketsRepositoryQueryWrapper[] newArray(int size) {
      return new BasketsRepositoryQueryWrapper[size];
    }
  };
}
