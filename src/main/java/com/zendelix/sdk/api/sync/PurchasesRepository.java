/*
 * Exposes purchases to the sync engine as a read-only list of ids. fetchAllIds asks the community
 * synchronization module for the purchase ids, and fetchObjectsFromServer builds each object
 * locally from its id alone, with no further request. Images are turned off and an empty id list
 * from the server is allowed. Every create, update and delete hook answers with no data and
 * CONTINUE_WITH_OBJECT_ERROR, so nothing is ever written to the server.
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
import com.zendelix.sdk.objects.IdObject;
import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the user's purchases, read from the server.
 */
public class PurchasesRepository extends Repository<IdObject> {

  public PurchasesRepository(OAX oa, Logger logger) {
    super(oa, Type.PURCHASES, logger);
  }

  @Override
  public Class<IdObject> getObjectClass() {
    return IdObject.class;
  }

  @Override
  public boolean supportsImages() {
    return false;
  }

  @Override
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(getOA().communityX().synchronization().loadPurchaseIds());
  }

  /**
   * The id is the whole object.
   */
  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    // Output order follows backendIds, one object per id, duplicates included; an empty list gives
    // an empty result and no error.
    final List<ResultObject> objects = new ArrayList<>();
    for (String id : backendIds) {
      final ObjectNode json = getDbJson().asJson(IdObject.builder().id(id).build());
      // The same JSON is passed as both the full and the snippet form, and it is stamped with the
      // current time because an id carries no modification date.
      objects.add(new ResultObject(id, json, json, com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp()));
    }
    return SyncData.create(objects, null);
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // Purchases have no server write; this and the two hooks below answer the same way.
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }
}
