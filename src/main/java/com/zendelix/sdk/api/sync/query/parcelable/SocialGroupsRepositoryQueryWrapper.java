/*
 * Makes a SocialGroupsRepositoryQuery Parcelable without any fields specific to it. Only the base
 * data is written by writeBaseData and read back by fillWithBaseData into a
 * SocialGroupsRepositoryQuery builder. CREATOR and the private constructor recreate the wrapper on
 * the receiving side.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;

/**
 * Parcelable wrapper for SocialGroupsRepositoryQuery.
 */
class SocialGroupsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<SocialGroupsRepositoryQuery> {

  private SocialGroupsRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public SocialGroupsRepositoryQueryWrapper(SocialGroupsRepositoryQuery query) {
    super(query);
  }

  /**
   * Reads from the current parcel position, so the data there must be laid out exactly as
   * writeParcel wrote it.
   */
  @Override
  public SocialGroupsRepositoryQuery readParcel(Parcel parcel) {
    final SocialGroupsRepositoryQuery.Builder builder = SocialGroupsRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(SocialGroupsRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<SocialGroupsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<SocialGroupsRepositoryQueryWrapper>() {
    @Override
    public SocialGroupsRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new SocialGroupsRepositoryQueryWrapper(source);
    }

    @Override
    public SocialGroupsRepositoryQueryWrapper[] newArray(int size) {
      return new SocialGroupsRepositoryQueryWrapper[size];
    }
  };
}
