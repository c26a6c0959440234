/*
 * Keeps the set of baskets the user starred as a repository of IdObjects whose id is the basket's
 * backend id. Starring and unstarring are local create and delete calls. The sync engine later
 * calls createObjectOnServer or deleteObjectOnServer, which star or unstar through the community
 * synchronization module and turn a failed answer into a SyncError. Fetching objects makes no
 * server call, because each entry is built from its id alone, and updates are never sent. Images
 * are not supported, an empty id list from the server is allowed, and local deletes win over
 * remote updates.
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
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * The baskets of others that the user starred.
 */
public class StarredBasketsRepository extends Repository<IdObject> {

  public StarredBasketsRepository(OAX oa, Logger logger) {
    super(oa, Type.STARRED_BASKETS, logger);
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
  public boolean prioritizeLocalDeletesOverRemoteUpdates() {
    return true;
  }

  /**
   * The starred baskets' own (backend) ids: the entries hold no more than these.
   */
  @Override
  public BaseRequest<IdListResponse> loadIds(RepositoryQuery query, CachingOptions cachingOptions) {
    // Rebuilds the query with backend ids switched on, so the ids returned are basket ids that
    // compare with SyncUtils.getBackendId.
    return super.loadIds(query.newBuilder().useBackendIds(true).build(), cachingOptions);
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(getOA().communityX().synchronization().loadStarredBasketIds());
  }

  /**
   * The id is the whole object.
   */
  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    final List<ResultObject> objects = new ArrayList<>();
    for (String id : backendIds) {
      // Nothing is read from the server here: the JSON comes from the local converter and is
      // passed twice to ResultObject, stamped with the current time.
      final ObjectNode json = getDbJson().asJson(IdObject.builder().id(id).build());
      objects.add(new ResultObject(id, json, json, com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp()));
    }
    // This fetch cannot fail, so the error is always null, even for an empty id list.
    return SyncData.create(objects, null);
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    final String id = json.path("id").asText();
    // The request is run with sync(), and its CommunityResult is inspected directly instead of
    // going through the base helpers.
    final CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().starBasket(id).sync();
    // Any non-null data counts as success; its content is not read.
    if (result != null && result.getData() != null) {
      return SyncData.create(new ResultObject(id, json, json, operationTimestamp), null);
    }
    return SyncData.create(null, error(result));
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // There is no server call for changing a star, so every update reports
    // CONTINUE_WITH_OBJECT_ERROR.
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    final CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().unstarBasket(id).sync();
    if (result != null && result.getData() != null) {
      return SyncData.create(new DeleteResultObject(id, null), null);
    }
    return SyncData.create(null, error(result));
  }

  public boolean isStarred(Identifiable basket) {
    // Looks up the basket's backend id among the ids stored in this repository.
    return hasId(SyncUtils.getBackendId(basket));
  }

  /**
   * Stars the basket locally; the sync stars it on the server.
   */
  public BaseRequest<Boolean> star(Identifiable basket) {
    final String basketId = SyncUtils.getBackendId(basket);
    // Gives false for a null id or a local id, since such a basket is not on the server. Otherwise
    // it stores an entry with the basket id as id and a fresh engine id as localId, and gives true
    // when createBlocking returns the stored object.
    return getOA().util().block(() -> basketId != null && !SyncUtils.isLocalId(basketId)
      && createBlocking(IdObject.builder().id(basketId).set("localId", getSyncEngine().generateId()).build()) != null);
  }

  public BaseRequest<Boolean> unstar(Identifiable basket) {
    // Deletes the entry by the basket's backend id and gives true when deleteByIds returns a
    // non-empty id list.
    return getOA().util().after(deleteByIds(CollectionUtils.wrap(SyncUtils.getBackendId(basket))), ids -> ids != null && !ids.isEmpty());
  }

  /**
   * Maps a failed answer to a SyncError. NOT_LOGGED_IN passes through, a null result counts as
   * NETWORK_ERROR, and any other failure, such as null data, counts as CONTINUE_WITH_OBJECT_ERROR.
   */
  private static SyncError error(CommunityResult<IdListAnswer> result) {
    if (result != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
      return SyncError.NOT_LOGGED_IN;
    }
    return result == null ? SyncError.NETWORK_ERROR : SyncError.CONTINUE_WITH_OBJECT_ERROR;
  }
}
