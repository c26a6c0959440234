/*
 * Keeps the user's own conditions in step with the community synchronization module. Each sync
 * hook calls the matching condition endpoint and passes the call to the base class helpers
 * fetchIds, fetchObjects, stored or deleted. newItem builds a fresh, unsaved condition from an
 * optional bundle, and loadConditions queries with no caching options.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Condition;

import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;

import java.util.List;

/**
 * The user's own conditions (Condition), synced with the community server.
 */
public class ConditionsRepository extends Repository<Condition> {

  public ConditionsRepository(OAX oa, Logger logger) {
    super(oa, Type.CONDITIONS, logger);
  }

  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  /**
   * A new condition with a local id, not yet stored, linked to the content given as "parentIds".
   */
  @Override
  public Condition newItem(android.os.Bundle extras) {
    // With no bundle or no "parentIds" key, the condition gets no linked content and oois stays
    // null.
    final String parentIds = extras != null ? extras.getString("parentIds") : null;
    // The id comes from the sync engine, so the new condition has a local id until the server
    // creates it. A "parentIds" of "abc" gives one IdObject with id "abc".
    return Condition.builder().id(getSyncEngine().generateId()).type(OoiType.CONDITION)
      .oois(parentIds != null ? java.util.Collections.<IdObject>singletonList(IdObject.builder().id(parentIds).build()) : null).build();
  }

  @Override
  public Class<Condition> getObjectClass() {
    return Condition.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadConditionIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadConditions(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return stored(sync().createCondition(json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // The id and the whole serverObject are sent, and the result goes through stored with the
    // operation timestamp.
    return stored(sync().updateCondition(id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return deleted(id, sync().deleteCondition(id));
  }

  public PageableRequest<Condition> loadConditions(RepositoryQuery query) {
    return loadObjects(query, null);
  }
}
