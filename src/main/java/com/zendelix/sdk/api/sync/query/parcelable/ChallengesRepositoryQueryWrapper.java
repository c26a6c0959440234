/*
 * Makes a ChallengesRepositoryQuery Parcelable by delegating to BaseRepositoryQueryWrapper.
 * writeParcel emits only the fields that writeBaseData handles, and readParcel rebuilds a query
 * from a fresh builder filled by fillWithBaseData, so only those base fields survive the round
 * trip.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;

/**
 * Parcelable wrapper for ChallengesRepositoryQuery.
 */
class ChallengesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ChallengesRepositoryQuery> {

  private ChallengesRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public ChallengesRepositoryQueryWrapper(ChallengesRepositoryQuery query) {
    super(query);
  }

  /**
   * Must consume the parcel in exactly the order writeParcel produced it. A new builder is created
   * on every call, so no state carries over between reads.
   */
  @Override
  public ChallengesRepositoryQuery readParcel(Parcel parcel) {
    final ChallengesRepositoryQuery.Builder builder = ChallengesRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(ChallengesRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<ChallengesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ChallengesRepositoryQueryWrapper>() {
    @Override
    public ChallengesRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new ChallengesRepositoryQueryWrapper(source);
    }

    @Override
    public ChallengesRepositoryQueryWrapper[] newArray(int size) {
      return new ChallengesRepositoryQueryWrapper[size];
    }
  };
}
