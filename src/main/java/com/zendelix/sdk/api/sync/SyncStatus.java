/*
 * Holds a snapshot of one authority's sync progress, with final fields; a change means building a
 * new status. A Builder collects the values, and the private constructor takes them over,
 * replacing a null map or list with an empty one. newBuilder starts a builder from an existing
 * status, so a single field can be changed, as in status.newBuilder().running(false).build().
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.api.sync.engine.SyncError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the sync of one authority: whether it runs, the repositories asked for, the one
 * running and those done, the last error, the time of the last complete sync and the ids not
 * synced per repository.
 */
public class SyncStatus {

  private final boolean mRunning;
  private final String mLastCompleteSyncTimestamp;
  private final Map<Repository.Type, List<String>> mUnsyncedObjectIds;
  private final Repository.Type mCurrentRepository;
  private final SyncError mSyncError;
  private final List<Repository.Type> mQueriedRepositories;
  private final List<Repository.Type> mDoneRepositories;

  private SyncStatus(Builder builder) {
    mRunning = builder.mRunning;
    mLastCompleteSyncTimestamp = builder.mLastCompleteSyncTimestamp;
    // Null collections become empty ones here, so readers need no null checks on the map or on the
    // two lists.
    mUnsyncedObjectIds = builder.mUnsyncedObjectIds != null ? builder.mUnsyncedObjectIds : new HashMap<>();
    mCurrentRepository = builder.mCurrentRepository;
    mSyncError = builder.mSyncError;
    mQueriedRepositories = builder.mQueriedRepositories != null ? builder.mQueriedRepositories : new ArrayList<>();
    mDoneRepositories = builder.mDoneRepositories != null ? builder.mDoneRepositories : new ArrayList<>();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The new builder gets the same map and list objects, not copies, so the old and the new status
   * share them.
   */
  public Builder newBuilder() {
    return new Builder().running(mRunning).lastCompleteSyncTimestamp(mLastCompleteSyncTimestamp)
      .unsyncedObjectIds(mUnsyncedObjectIds).currentRepository(mCurrentRepository).syncError(mSyncError)
      .queriedRepositories(mQueriedRepositories).doneRepositories(mDoneRepositories);
  }

  public boolean isRunning() {
    return mRunning;
  }

  public String getLastCompleteSyncTimestamp() {
    return mLastCompleteSyncTimestamp;
  }

  /**
   * Returns the internal map itself, so a change to it shows in this status and in any status
   * built from it.
   */
  public Map<Repository.Type, List<String>> getUnsyncedObjectIds() {
    return mUnsyncedObjectIds;
  }

  public int getUnsyncedObjectIdsCount() {
    // Sums the list sizes over all types: {TOURS: [a, b], POIS: [c]} gives 3. Each list in the map
    // must be non-null.
    int count = 0;
    for (List<String> ids : mUnsyncedObjectIds.values()) {
      count += ids.size();
    }
    return count;
  }

  public Repository.Type getCurrentRepository() {
    return mCurrentRepository;
  }

  public SyncError getSyncError() {
    return mSyncError;
  }

  public List<Repository.Type> getQueriedRepositories() {
    return mQueriedRepositories;
  }

  public List<Repository.Type> getDoneRepositories() {
    return mDoneRepositories;
  }

  /**
   * Starts with running false and every other field null; build passes null collections on for the
   * constructor to replace.
   */
  public static class Builder {
    private boolean mRunning;
    private String mLastCompleteSyncTimestamp;
    private Map<Repository.Type, List<String>> mUnsyncedObjectIds;
    private Repository.Type mCurrentRepository;
    private SyncError mSyncError;
    private List<Repository.Type> mQueriedRepositories;
    private List<Repository.Type> mDoneRepositories;

    public Builder running(boolean running) {
      mRunning = running;
      return this;
    }

    public Builder lastCompleteSyncTimestamp(String timestamp) {
      mLastCompleteSyncTimestamp = timestamp;
      return this;
    }

    public Builder unsyncedObjectIds(Map<Repository.Type, List<String>> ids) {
      mUnsyncedObjectIds = ids;
      return this;
    }

    public Builder currentRepository(Repository.Type type) {
      mCurrentRepository = type;
      return this;
    }

    public Builder syncError(SyncError error) {
      mSyncError = error;
      return this;
    }

    public Builder queriedRepositories(List<Repository.Type> types) {
      mQueriedRepositories = types;
      return this;
    }

    public Builder doneRepositories(List<Repository.Type> types) {
      mDoneRepositories = types;
      return this;
    }

    public SyncStatus build() {
      // Each call makes a new status from the builder's current values, so one builder can produce
      // several statuses.
      return new SyncStatus(this);
    }
  }
}
