/*
 * Adapts the tasks to the sync engine through the CMS add-on of the community module. The server
 * overrides each send one cms() request and pass it to the base class helpers fetchIds,
 * fetchObjects, stored or deleted. newItem builds an unsaved task from the editor's extras, and
 * loadTasks queries the stored tasks. An empty id list from the server is allowed for this type.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule;
import com.zendelix.sdk.objects.ooi.verbose.Task;

import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;

import java.util.List;

/**
 * The tasks of the user's logon organisation, synced through the CMS part of the community.
 */
public class TasksRepository extends Repository<Task> {

  public TasksRepository(OAX oa, Logger logger) {
    super(oa, Type.TASKS, logger);
  }

  private CmsCommunityAddonModule cms() {
    // Looked up on each call, so the repository holds no module reference of its own.
    return getOA().communityX().cms();
  }

  /**
   * A new task with a local id, not yet stored, for the content given as "relatedOois" and with
   * the "dateOfInspection" and "is_open" of the editor's initial arguments.
   */
  @Override
  public Task newItem(android.os.Bundle extras) {
    // A missing "is_open" key reads as false, as Bundle.getBoolean does. With null extras the date
    // is null and isOpen is false, while the related oois are read through BundleUtils under the
    // "relatedOois" key.
    return Task.builder().id(getSyncEngine().generateId()).forContentList(com.zendelix.sdk.utils.BundleUtils.getRelatedOois(extras, "relatedOois"))
      .dateOfInspection(extras != null ? extras.getString("dateOfInspection") : null).isOpen(extras != null && extras.getBoolean("is_open")).build();
  }

  @Override
  public Class<Task> getObjectClass() {
    return Task.class;
  }

  @Override
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(cms().loadTaskIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(cms().loadTasks(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // The operation timestamp is not sent to the server; stored receives it together with the CMS
    // answer.
    return stored(cms().createTask(json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // The CMS module gets the id and the full server object, and the timestamp goes to stored with
    // the answer.
    return stored(cms().updateTask(id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return deleted(id, cms().deleteTask(id));
  }

  public PageableRequest<Task> loadTasks(RepositoryQuery query) {
    // Passes no caching options, so loadObjects gets null.
    return loadObjects(query, null);
  }
}
