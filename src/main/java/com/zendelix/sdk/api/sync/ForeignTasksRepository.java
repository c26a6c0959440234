package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * The concrete repository for saved foreign Tasks.
 */
public class ForeignTasksRepository extends ForeignContentRepository<Task> {

  /**
   * Binds this repository to the FOREIGN_TASKS type and to its own cached set of ids.
   */
  public ForeignTasksRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_TASKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TASKS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Task> getObjectClass() {
    return Task.class;
  }

  /**
   * Diff rules come from the task repository, so foreign tasks are diffed by the same keys as own
   * tasks.
   */
  @Override
  public Set<String> whitelistedArrayKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getTasks().whitelistedArrayKeysForDiff();

  }

  @Override
  public Set<String> blacklistedKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getTasks().blacklistedKeysForDiff();
  }

  @Nullable
  @Override
  public SyncError handleQueue(
          @NonNull SyncEngineQueueStore.Tag tag,
          @NonNull String id,
          @NonNull List<ObjectNode> rawObjects) {
    // Always returns null: no queued entry is handled here, and none is reported as an error.
    return null;
  }

  /**
   * This and the following server calls are forwarded unchanged to the task repository.
   */
  @NonNull
  @Override
  public SyncData<ResultObject> updateObjectOnServer(
          @NonNull String localId,
          @Nullable ObjectNode serverObject,
          @NonNull List<SyncPatch> data,
          @Nullable String etag) {
    return RepositoryManager.instance(getOA().getContext()).getTasks().updateObjectOnServer(
            localId,
            serverObject,
            data,
            etag);
  }

  @NonNull
  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(
          @NonNull String backendId,
          @NonNull ObjectNode object) {
    return RepositoryManager.instance(getOA().getContext()).getTasks().deleteObjectOnServer(
            backendId,
            object);
  }

  @NonNull
  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> backendIds) {
    return RepositoryManager.instance(getOA().getContext()).getTasks().fetchObjectsFromServer(backendIds);
  }

  @Override
  public boolean prioritizeLocalDeletesOverRemoteUpdates() {
    return RepositoryManager.instance(getOA().getContext()).getTasks().prioritizeLocalDeletesOverRemoteUpdates();
  }

  /**
   * Stores a changed foreign task locally with a fresh lastModifiedAt. Returns null without
   * touching the sync engine when the task is not syncable or its id maps to another repository
   * type.
   */
  @Override
  public Task updateBlocking(@NonNull Task object) {
    if (SyncUtils.isSyncable(object) && Repository.Type.fromId(object.getId()) == getType()) {
      // Building from the existing meta keeps its other fields, workflow included. A missing meta
      // starts from an empty builder.
      Meta.Builder oldMetaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();

      // Only lastModifiedAt is replaced; the other timestamp fields are kept.
      Timestamp.Builder oldTimestampBuilder =
              object.getMeta() != null && object.getMeta().getTimestamp() != null
              ? object.getMeta().getTimestamp().newBuilder()
              : Timestamp.builder();

      Meta newMeta = oldMetaBuilder
              .timestamp(oldTimestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
              .build();

      Task newTask = object.newBuilder().meta(newMeta).build();

      ObjectNode rawTask = getSyncEngine().update(
              SyncUtils.getLocalId(newTask),
              getDbJson().asJson(newTask),
              getDbJson().asSnippetJson(newTask));

      // A null from the engine yields null and no broadcast. The broadcast carries the ids of the
      // stored result, not of the input.
      Task updatedTask = (rawTask != null) ? getDbJson().fromJson(rawTask, Task.class) : null;
      if (updatedTask != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedTask), SyncUtils.getBackendId(updatedTask));
      }

      return updatedTask;
    }
    return null;
  }
}
