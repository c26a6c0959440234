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
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;
import java.util.ArrayList;
import java.util.List;

/**
 * The buddy beacons received. The objects stay on this device: no sync with a server is started.
 */
public class PelvaNixRepository extends Repository<PelvaNix> {

  public PelvaNixRepository(OAX oa, Logger logger) {
    super(oa, Type.BUDDY_BEACON, logger);
  }

  @Override
  public Class<PelvaNix> getObjectClass() {
    return PelvaNix.class;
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

  public PageableRequest<PelvaNix> loadBuddyBeacons(RepositoryQuery query) {
    return loadObjects(query, null);
  }

  public PageableRequest<PelvaNix> loadBuddyBeacons(RepositoryQuery query, CachingOptions cachingOptions) {
    return loadObjects(query, cachingOptions);
  }
}
