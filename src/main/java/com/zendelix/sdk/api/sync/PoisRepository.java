/*
 * Connects the generic repository to the community synchronization module for pois. Each server
 * hook the sync engine calls is answered by one request on that module, which the base class
 * helpers fetchIds, fetchObjects, stored and deleted run and turn into SyncData. New pois take
 * their id from the sync engine and carry the POI ooi type.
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
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Poi;

import java.util.List;

/**
 * The user's own pois (Poi), synced with the community server.
 */
public class PoisRepository extends Repository<Poi> {

  public PoisRepository(OAX oa, Logger logger) {
    super(oa, Type.POIS, logger);
  }

  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  /**
   * A new poi with a local id, not yet stored.
   */
  @Override
  public Poi newItem(android.os.Bundle extras) {
    return Poi.builder().id(getSyncEngine().generateId()).type(OoiType.POI).build();
  }

  @Override
  public Class<Poi> getObjectClass() {
    return Poi.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadPoiIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadPois(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // When the server's answer has a lastModifiedAt, stored uses it and operationTimestamp is only
    // the fallback.
    return stored(sync().createPoi(json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(sync().updatePoi(id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    // Success needs the server to answer true; the id passed in is the one put into the
    // DeleteResultObject.
    return deleted(id, sync().deletePoi(id));
  }
}
