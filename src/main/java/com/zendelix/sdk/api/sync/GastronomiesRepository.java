/*
 * Maps each server step of the base Repository sync onto the community synchronization module's
 * gastronomy calls: listing all ids, loading objects by backend id, and creating, updating and
 * deleting one object. Each module request is passed to an inherited helper (fetchIds,
 * fetchObjects, stored or deleted), which turns it into the SyncData the sync engine expects.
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
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;

import java.util.List;

/**
 * The user's own gastronomies (Gastronomy), synced with the community server.
 */
public class GastronomiesRepository extends Repository<Gastronomy> {

  public GastronomiesRepository(OAX oa, Logger logger) {
    super(oa, Type.GASTRONOMIES, logger);
  }

  /**
   * Looked up again on every call, so each server step uses whatever module the OA instance
   * returns at that moment.
   */
  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  @Override
  public Class<Gastronomy> getObjectClass() {
    return Gastronomy.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadGastronomyIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadGastronomies(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return stored(sync().createGastronomy(json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // The patches are not sent; the server gets the whole serverObject, and the operation
    // timestamp goes to stored with the answer.
    return stored(sync().updateGastronomy(id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    // The same id goes to the server call and to deleted.
    return deleted(id, sync().deleteGastronomy(id));
  }
}
