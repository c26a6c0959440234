/*
 * Lets a SocialFollowersRepositoryQuery pass through an Android Parcel by wrapping it. writeParcel
 * writes only the base query data, and readParcel reads that same data back into a fresh builder,
 * so the two stay symmetric. CREATOR rebuilds a wrapper from a parcel through the private
 * constructor.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.SocialFollowersRepositoryQuery;

class SocialFollowersRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<SocialFollowersRepositoryQuery> {

  /**
   * Used only by CREATOR when Android rebuilds the wrapper from a parcel.
   */
  private SocialFollowersRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public SocialFollowersRepositoryQueryWrapper(SocialFollowersRepositoryQuery query) {
    super(query);
  }

  @Override
  public SocialFollowersRepositoryQuery readParcel(Parcel parcel) {
    final SocialFollowersRepositoryQuery.Builder builder = SocialFollowersRepositoryQuery.builder();
    // Parcel reads are positional, so this must consume exactly what writeBaseData wrote. A field
    // added in writeParcel needs a matching read here, in the same order.
    fillWithBaseData(parcel, builder);

    return builder.build();
  }

  @Override
  public void writeParcel(SocialFollowersRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  public static final Parcelable.Creator<SocialFollowersRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<SocialFollowersRepositoryQueryWrapper>() {
    @Override
    public SocialFollowersRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new SocialFollowersRepositoryQueryWrapper(source);
    }

    @Override
    public SocialFollowersRepositoryQueryWrapper[] newArray(int size) {
      return new SocialFollowersRepositoryQueryWrapper[size];
    }
  };
}
