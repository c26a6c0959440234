/*
 * Wraps a TasksRepositoryQuery so it can be parcelled. writeParcel writes the base query fields,
 * and readParcel restores them into a new TasksRepositoryQuery builder before building.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;

/**
 * Parcelable wrapper for TasksRepositoryQuery.
 */
class TasksRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TasksRepositoryQuery> {

  private TasksRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  /**
   * Wraps an existing query so it can be written.
   */
  public TasksRepositoryQueryWrapper(TasksRepositoryQuery query) {
    super(query);
  }

  /**
   * Only base fields are read, matching writeParcel.
   */
  @Override
  public TasksRepositoryQuery readParcel(Parcel parcel) {
    final TasksRepositoryQuery.Builder builder = TasksRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    return builder.build();
  }

  @Override
  public void writeParcel(TasksRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * The entry point Android uses to recreate a wrapper. The parcel goes through the private
   * constructor to the base class.
   */
  public static final Parcelable.Creator<TasksRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TasksRepositoryQueryWrapper>() {
    @Override
    public TasksRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new TasksRepositoryQueryWrapper(source);
    }

    @Override
    public TasksRepositoryQueryWrapper[] newArray(int size) {
      return new TasksRepositoryQueryWrapper[size];
    }
  };
}
