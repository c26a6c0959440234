/*
 * Keeps foreign tasks in the shared foreign-content base under the FOREIGN_TASKS type and id
 * cache, with the user's task repository as owner. Updating copies the task with its
 * lastModifiedAt refreshed and hands the local id, full JSON and snippet JSON to the sync engine.
 * The returned node is turned back into a Task.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.TimestampUtils;


/**
 * The concrete repository for saved foreign Tasks.
 */
public class ForeignTasksRepository extends ForeignContentRepository<Task> {

  public ForeignTasksRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_TASKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TASKS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Task> getObjectClass() {
    return Task.class;
  }

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Task> owner() {
    return RepositoryManager.instance(getOA().getContext()).getTasks();
  }

  @Override
  public Task updateBlocking(@NonNull Task object) {
    // Returns null without writing when the task is not syncable or its id belongs to a different
    // repository type.
    if (SyncUtils.isSyncable(object) && Repository.Type.fromId(object.getId()) == getType()) {
      // Unlike ForeignPoisRepository, this keeps the workflow state unchanged.
      Meta.Builder oldMetaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();

      // A missing meta or timestamp falls back to an empty builder.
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

      // Broadcasting happens only once the engine has returned a stored object, using both its
      // local and backend ids.
      Task updatedTask = (rawTask != null) ? getDbJson().fromJson(rawTask, Task.class) : null;
      if (updatedTask != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedTask), SyncUtils.getBackendId(updatedTask));
      }

      return updatedTask;
    }
    return null;
  }
}
