/*
 * Parcelable wrapper for a TeamActivitiesRepositoryQuery with no extra fields. writeParcel hands
 * the query, parcel and flags to writeBaseData, and readParcel creates a builder, fills it through
 * fillWithBaseData and builds a new query.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery;

/**
 * Parcelable wrapper for TeamActivitiesRepositoryQuery.
 */
class TeamActivitiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TeamActivitiesRepositoryQuery> {

  private TeamActivitiesRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public TeamActivitiesRepositoryQueryWrapper(TeamActivitiesRepositoryQuery query) {
    super(query);
  }

  @Override
  public TeamActivitiesRepositoryQuery readParcel(Parcel parcel) {
    final TeamActivitiesRepositoryQuery.Builder builder = TeamActivitiesRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  /**
   * Writes nothing beyond the base data, so readParcel reads nothing more.
   */
  @Override
  public void writeParcel(TeamActivitiesRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Android recreates wrappers through this creator. newArray only allocates, and createFromParcel
   * calls the private constructor, which passes the parcel to the base class.
   */
  public static final Parcelable.Creator<TeamActivitiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TeamActivitiesRepositoryQueryWrapper>() {
    @Override
    public TeamActivitiesRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new TeamActivitiesRepositoryQueryWrapper(source);
    }

    @Override
    public TeamActivitiesRepositoryQueryWrapper[] newArray(int size) {
      return new TeamActivitiesRepositoryQueryWrapper[size];
    }
  };
}
