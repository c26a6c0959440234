/*
 * Runs one sync pass for an authority. It takes the repository types from the request extras, or
 * the authority's defaults, syncs each repository in order, and writes progress into the manager's
 * sync status before, during and after the loop. A new last-complete timestamp is stored only when
 * the pass ends with no kept error.
 */
package com.zendelix.sdk.api.sync.framework;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncAuthority;
import com.zendelix.sdk.api.sync.SyncTrigger;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the syncs that RepositoryManager requests from the system: the repositories asked for (all
 * of the authority for a periodic sync) one after the other, keeping the sync status up to date.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

  public SyncAdapter(Context context) {
    // The true flag lets the framework mark the authority syncable by itself when a sync arrives
    // before that was set.
    super(context, true);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    final RepositoryManager manager = RepositoryManager.instance(getContext());
    // If the manager never finishes initializing, the pass ends without touching the sync status.
    if (!manager.waitFullyInitialized()) {
      return;
    }
    List<Repository.Type> types = SyncAuthority.getRepositoryTypesFromBundle("queried_repository_types", extras);
    // An empty type list in the extras marks a periodic sync, which then runs the authority's
    // default, ordered list.
    final boolean periodic = types.isEmpty();
    if (periodic) {
      types = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority);
    }
    final SyncTrigger trigger = SyncTrigger.from(extras, "sync_trigger");
    final List<Repository.Type> done = new ArrayList<>();
    SyncError error = null;
    manager.updateSyncStatus(authority, manager.getSyncStatus(authority).newBuilder().running(true).syncError(null)
      .queriedRepositories(types).doneRepositories(done).build());
    for (Repository.Type type : types) {
      final Repository<?> repository = manager.getRepositoryByType(type);
      if (repository == null) {
        // A type with no registered repository is skipped and is not counted as done.
        continue;
      }
      manager.updateSyncStatus(authority, manager.getSyncStatus(authority).newBuilder().currentRepository(type).build());
      final SyncError result = repository.sync(trigger, false);
      manager.onUpdateObjectState(type, null);
      // START_ABORTED is not counted as an error; any other result is kept, and a later error
      // overwrites an earlier one.
      if (result != null && result != SyncError.START_ABORTED) {
        error = result;
        syncResult.stats.numIoExceptions++;
        // These three results stop the pass, and the failing type is not added to done; other
        // errors let the next repository run. With types A, B, C and B failing with NETWORK_ERROR,
        // done ends as [A] and C never runs.
        if (result == SyncError.NOT_LOGGED_IN || result == SyncError.NETWORK_ERROR || result == SyncError.SYNC_CANCELLED) {
          break;
        }
      }
      done.add(type);
    }
    final String now = TimestampUtils.iso8601Timestamp();
    if (error == null) {
      manager.storeLastCompleteSyncTimestamp(authority, now);
    }
    if (periodic) {
      manager.storeLastPeriodicSyncTimestamp(authority, now);
    }
    // The timestamp is read back from the store, so after a failed pass the status still shows the
    // last successful one.
    manager.updateSyncStatus(authority, manager.getSyncStatus(authority).newBuilder().running(false).currentRepository(null)
      .syncError(error).doneRepositories(new ArrayList<>(done)).lastCompleteSyncTimestamp(manager.loadLastCompleteSyncTimestamp(authority)).build());
  }
}
