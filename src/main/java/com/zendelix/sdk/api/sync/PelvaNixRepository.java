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
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * The buddy beacons of the buddies the user follows: the last message of each, synced from the
 * server. Following starts with a share link; unfollowing deletes the beacon, and the sync tells
 * the server.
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
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(getOA().pelvaNix().fetchFollowingIds());
  }

  /**
   * The last message of each buddy as the buddy's beacon, dated by the message.
   */
  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    final CommunityResult<List<PelvaNixMessage>> result = getOA().pelvaNix().fetchLastLocations(backendIds).sync();
    if (result == null || result.getData() == null) {
      return SyncData.create(null, result != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.NETWORK_ERROR);
    }
    final List<ResultObject> objects = new ArrayList<>();
    for (PelvaNixMessage message : result.getData()) {
      if (message.getBuddy() != null) {
        final String id = message.getBuddy().getId();
        objects.add(asResultObject(id, PelvaNix.builder().id(id).message(message).build(), message.getMessageDateTime()));
      }
    }
    return SyncData.create(objects, null);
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
    return deleted(id, getOA().pelvaNix().unfollow(CollectionUtils.wrap(id)));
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

  /**
   * Follows the owner of the share link; true when the server accepted the link.
   */
  public BaseRequest<Boolean> followUsingShareLink(String url) {
    return getOA().util().block(() -> {
      final CommunityResult<Boolean> result = getOA().pelvaNix().followUsingShareLink(url).sync();
      return result != null && Boolean.TRUE.equals(result.getData());
    });
  }

  /**
   * Stops following the buddies of the beacons (local or backend ids); true when any was removed.
   */
  public BaseRequest<Boolean> unfollow(List<String> ids) {
    return getOA().util().block(() -> {
      final List<String> deleted = deleteByIds(ids).sync();
      return deleted != null && !deleted.isEmpty();
    });
  }
}
