/*
 * Parcel round trip for an ImagesRepositoryQuery. writeParcel writes the base query data, and
 * readParcel reads that data into ImagesRepositoryQuery.builder() and builds a new query from
 * those fields, not the original object.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;

/**
 * Parcelable wrapper for ImagesRepositoryQuery.
 */
class ImagesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ImagesRepositoryQuery> {

  private ImagesRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public ImagesRepositoryQueryWrapper(ImagesRepositoryQuery query) {
    super(query);
  }

  @Override
  public ImagesRepositoryQuery readParcel(Parcel parcel) {
    final ImagesRepositoryQuery.Builder builder = ImagesRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(ImagesRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Creator that Android calls to unmarshal wrappers. The parcel goes to the private constructor
   * and on to the base class.
   */
  public static final Parcelable.Creator<ImagesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ImagesRepositoryQueryWrapper>() {
    @Override
    public ImagesRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new ImagesRepositoryQueryWrapper(source);
    }

    @Override
    public ImagesRepositoryQueryWrapper[] newArray(int size) {
      return new ImagesRepositoryQueryWrapper[size];
    }
  };
}
