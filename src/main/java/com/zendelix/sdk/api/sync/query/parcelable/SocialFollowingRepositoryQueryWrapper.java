/*
 * Wraps a SocialFollowingRepositoryQuery so it can travel through an Android Parcel. writeParcel
 * stores only the base query data, and readParcel reads that data back into a new builder. CREATOR
 * restores a wrapper through the private constructor.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.SocialFollowingRepositoryQuery;

class SocialFollowingRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<SocialFollowingRepositoryQuery> {

  /**
   * Reached only through CREATOR.createFromParcel.
   */
  private SocialFollowingRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public SocialFollowingRepositoryQueryWrapper(SocialFollowingRepositoryQuery query) {
    super(query);
  }

  @Override
  public SocialFollowingRepositoryQuery readParcel(Parcel parcel) {
    final SocialFollowingRepositoryQuery.Builder builder = SocialFollowingRepositoryQuery.builder();
    // This must read exactly what writeBaseData wrote, in the same order, because a Parcel has no
    // field names. Any extra data written later needs its read placed here.
    fillWithBaseData(parcel, builder);

    return builder.build();
  }

  @Override
  public void writeParcel(SocialFollowingRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<SocialFollowingRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<SocialFollowingRepositoryQueryWrapper>() {
    @Override
    public SocialFollowingRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new SocialFollowingRepositoryQueryWrapper(source);
    }

    @Override
    public SocialFollowingRepositoryQueryWrapper[] newArray(int size) {
      return new SocialFollowingRepositoryQueryWrapper[size];
    }
  };
}
