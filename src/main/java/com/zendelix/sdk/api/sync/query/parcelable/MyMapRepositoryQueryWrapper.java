/*
 * Turns a MyMapRepositoryQuery into Parcelable form. Writing goes through writeBaseData only, and
 * reading builds a new query from a MyMapRepositoryQuery builder populated by fillWithBaseData, so
 * the round trip keeps just the base fields.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;

/**
 * Parcelable wrapper for MyMapRepositoryQuery.
 */
class MyMapRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<MyMapRepositoryQuery> {

  private MyMapRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public MyMapRepositoryQueryWrapper(MyMapRepositoryQuery query) {
    super(query);
  }

  /**
   * A builder is created per call and dropped after build, so each read is independent. The parcel
   * must be positioned at the start of the data that writeBaseData wrote.
   */
  @Override
  public MyMapRepositoryQuery readParcel(Parcel parcel) {
    final MyMapRepositoryQuery.Builder builder = MyMapRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(MyMapRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<MyMapRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<MyMapRepositoryQueryWrapper>() {
    @Override
    public MyMapRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new MyMapRepositoryQueryWrapper(source);
    }

    @Override
    public MyMapRepositoryQueryWrapper[] newArray(int size) {
      return new MyMapRepositoryQueryWrapper[size];
    }
  };
}
