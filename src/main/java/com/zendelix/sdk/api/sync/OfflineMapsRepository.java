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
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;

import java.util.List;

/**
 * The offline map areas of the user, kept in the profile on the server.
 */
public class OfflineMapsRepository extends Repository<OfflineMap> {

  public OfflineMapsRepository(OAX oa, Logger logger) {
    super(oa, Type.OFFLINE_MAPS, logger);
  }

  @Override
  public Class<OfflineMap> getObjectClass() {
    return OfflineMap.class;
  }

  @Override
  public boolean supportsImages() {
    return false;
  }

  @Override
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  private static SyncError error(CommunityResult<Boolean> result) {
    if (result == null) {
      return SyncError.NETWORK_ERROR;
    }
    return result.getError() != null ? SyncError.NOT_LOGGED_IN : SyncError.CONTINUE_WITH_OBJECT_ERROR;
  }

  private SyncData<ResultObject> stored(BaseRequest<CommunityResult<Boolean>> request, ObjectNode json, String operationTimestamp) {
    final CommunityResult<Boolean> result = request.sync();
    if (result != null && Boolean.TRUE.equals(result.getData())) {
      return SyncData.create(new ResultObject(json.path("id").asText(), json, json, operationTimestamp), null);
    }
    return SyncData.create(null, error(result));
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(getOA().communityX().synchronization().loadOfflineMapIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(getOA().communityX().synchronization().loadOfflineMaps(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return stored(getOA().communityX().synchronization().createOfflineMap(json), json, operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(getOA().communityX().synchronization().updateOfflineMap(id, serverObject), serverObject, operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    final CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteOfflineMap(id).sync();
    if (result != null && Boolean.TRUE.equals(result.getData())) {
      return SyncData.create(new DeleteResultObject(id, null), null);
    }
    return SyncData.create(null, error(result));
  }
}
