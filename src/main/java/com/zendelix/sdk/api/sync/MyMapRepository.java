/*
 * Keeps this device's copies of contents put on My Map, stored under their backend ids;
 * syncShouldStart is false, the two fetch calls answer empty lists and create, update and delete
 * answer CONTINUE_WITH_OBJECT_ERROR, so nothing reaches a server. addOoi turns any Identifiable
 * into an OoiDetailed with a new local id and stores it unless its backend id is already present;
 * removeOoi deletes by backend id.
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
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies of the contents the user put on My Map, found by their backend ids. The objects stay on this device: no sync with a server is started.
 */
public class MyMapRepository extends Repository<OoiDetailed> {

  public MyMapRepository(OAX oa, Logger logger) {
    super(oa, Type.MY_MAP, logger);
  }

  @Override
  public Class<OoiDetailed> getObjectClass() {
    return OoiDetailed.class;
  }

  @Override
  public boolean syncShouldStart(SyncTrigger trigger) {
    return false;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return SyncData.create(new ArrayList<>(), null);
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return SyncData.create(new ArrayList<>(), null);
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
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

  @Override
  public boolean supportsImages() {
    return false;
  }

  public BaseRequest<Boolean> addOoi(Identifiable ooi) {
    // The backend id is read on the caller's thread, before the blocking work.
    final String id = SyncUtils.getBackendId(ooi);
    return getOA().util().block(() -> {
      // A content already present under this backend id is not added twice; the answer is then
      // false.
      if (hasId(id)) {
        return false;
      }
      final ObjectNode json = getDbJson().asJson(ooi);
      // The id field is overwritten with the backend id and localId with a freshly generated one,
      // so any local id in the input is not reused.
      json.put("id", id).put("localId", getSyncEngine().generateId());
      // The JSON round trip is what turns the Identifiable into an OoiDetailed; true only when
      // createBlocking returns an object.
      return createBlocking(getDbJson().fromJson(json, OoiDetailed.class)) != null;
    });
  }

  public BaseRequest<Boolean> removeOoi(Identifiable ooi) {
    // True when deleteByIds reports at least one removed id; a null or empty list means nothing
    // matched.
    return getOA().util().after(deleteByIds(CollectionUtils.wrap(SyncUtils.getBackendId(ooi))), ids -> ids != null && !ids.isEmpty());
  }
}
