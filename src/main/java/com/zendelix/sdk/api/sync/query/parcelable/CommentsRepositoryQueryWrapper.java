/*
 * Carries a CommentsRepositoryQuery across an Android Parcel. The two overrides mirror each other:
 * writeParcel writes the base query fields through writeBaseData, and readParcel reads them back
 * into CommentsRepositoryQuery.builder() through fillWithBaseData before building.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;

/**
 * Parcelable wrapper for CommentsRepositoryQuery.
 */
class CommentsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<CommentsRepositoryQuery> {

  private CommentsRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public CommentsRepositoryQueryWrapper(CommentsRepositoryQuery query) {
    super(query);
  }

  @Override
  public CommentsRepositoryQuery readParcel(Parcel parcel) {
    final CommentsRepositoryQuery.Builder builder = CommentsRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(CommentsRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Android requires a public static CREATOR on every Parcelable to rebuild instances.
   * createFromParcel hands the parcel to the private constructor, and newArray only allocates an
   * empty array.
   */
  public static final Parcelable.Creator<CommentsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<CommentsRepositoryQueryWrapper>() {
    @Override
    public CommentsRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new CommentsRepositoryQueryWrapper(source);
    }

    @Override
    public CommentsRepositoryQueryWrapper[] newArray(int size) {
      return new CommentsRepositoryQueryWrapper[size];
    }
  };
}
