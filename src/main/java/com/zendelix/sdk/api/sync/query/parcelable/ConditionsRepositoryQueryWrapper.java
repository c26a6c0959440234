/*
 * Parcelable adapter for a ConditionsRepositoryQuery. The public constructor wraps an existing
 * query, the private one is reached only through CREATOR when a parcel is unmarshalled, and both
 * end in BaseRepositoryQueryWrapper. Only base query fields are written and read.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;

/**
 * Parcelable wrapper for ConditionsRepositoryQuery.
 */
class ConditionsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ConditionsRepositoryQuery> {

  private ConditionsRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public ConditionsRepositoryQueryWrapper(ConditionsRepositoryQuery query) {
    super(query);
  }

  /**
   * Reads the same base fields that writeParcel wrote, in the same order. Adding a field means
   * changing both methods together, otherwise later reads shift.
   */
  @Override
  public ConditionsRepositoryQuery readParcel(Parcel parcel) {
    final ConditionsRepositoryQuery.Builder builder = ConditionsRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(ConditionsRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<ConditionsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ConditionsRepositoryQueryWrapper>() {
    @Override
    public ConditionsRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new ConditionsRepositoryQueryWrapper(source);
    }

    @Override
    public ConditionsRepositoryQueryWrapper[] newArray(int size) {
      return new ConditionsRepositoryQueryWrapper[size];
    }
  };
}
