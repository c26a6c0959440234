/*
 * Connects the sync engine to the community synchronization module for social groups. The five
 * server overrides (fetch ids, fetch objects, create, update, delete) each send one request
 * through sync() and hand it to the base class helpers fetchIds, fetchObjects, stored or deleted.
 * The membership actions join, leave, request, accept, reject and invite all go through
 * participate. participate turns a local id into a backend id, runs the server call and, when the
 * server answers true, requests a sync of this repository type. Queries go to the base
 * loadObjects.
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
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.List;

/**
 * The user's own socialgroups (SocialGroup), synced with the community server.
 */
public class SocialGroupsRepository extends Repository<SocialGroup> {

  public SocialGroupsRepository(OAX oa, Logger logger) {
    super(oa, Type.SOCIAL_GROUPS, logger);
  }

  private CommunitySynchronizationModule sync() {
    // Looked up on each call, so the repository holds no module reference of its own.
    return getOA().communityX().synchronization();
  }

  /**
   * A new social group with a local id, not yet stored.
   */
  @Override
  public SocialGroup newItem(android.os.Bundle extras) {
    // The id from the sync engine is a local id, which marks the group as not yet on the server;
    // the extras are not read.
    return SocialGroup.builder().id(getSyncEngine().generateId()).type(com.zendelix.sdk.objects.ooi.snippet.OoiType.SOCIAL_GROUP).build();
  }

  @Override
  public Class<SocialGroup> getObjectClass() {
    return SocialGroup.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadSocialGroupIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadSocialGroups(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // The operation timestamp is not sent to the server; it goes to stored along with the server's
    // answer.
    return stored(sync().createSocialGroup(json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // The module gets the id and the full server object; the timestamp goes to stored with the
    // answer.
    return stored(sync().updateSocialGroup(id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return deleted(id, sync().deleteSocialGroup(id));
  }

  /**
   * Runs a participation on the server with the backend id of the object; on success the next
   * sync brings the changed object.
   */
  private BaseRequest<Boolean> participate(String id, java.util.function.Function<String, BaseRequest<CommunityResult<Boolean>>> action) {
    // An id that is already a backend id passes unchanged; only a local id is mapped through the
    // sync engine.
    final String backendId = SyncUtils.isLocalId(id) ? getSyncEngine().mapLocalIdToBackendId(id) : id;
    return getOA().util().after(action.apply(backendId), result -> {
      // A null result, null data or false all count as not done, so the caller gets false and no
      // sync is requested.
      final boolean done = result != null && Boolean.TRUE.equals(result.getData());
      if (done) {
        // The sync is requested only for this repository's own type, SOCIAL_GROUPS, not for the
        // other types of the authority.
        RepositoryManager.instance(getContext()).requestSync(getType());
      }
      return done;
    });
  }

  public BaseRequest<Boolean> join(String id) {
    return participate(id, sync()::joinSocialGroup);
  }

  public BaseRequest<Boolean> leave(String id) {
    return participate(id, sync()::leaveSocialGroup);
  }

  public BaseRequest<Boolean> request(String id) {
    return participate(id, sync()::requestAccessToSocialGroup);
  }

  public BaseRequest<Boolean> accept(String id) {
    return participate(id, sync()::acceptInvitationToSocialGroup);
  }

  public BaseRequest<Boolean> reject(String id) {
    return participate(id, sync()::rejectInvitationToSocialGroup);
  }

  public BaseRequest<Boolean> invite(String id, List<String> userIds) {
    // The lambda captures userIds and sends them with the backend id that participate passes in.
    return participate(id, backendId -> sync().inviteToSocialGroup(backendId, userIds));
  }

  public PageableRequest<SocialGroup> loadSocialGroups(RepositoryQuery query) {
    // Passes no caching options, so loadObjects gets null.
    return loadObjects(query, null);
  }

  public PageableRequest<SocialGroup> loadSocialGroups(RepositoryQuery query, CachingOptions cachingOptions) {
    return loadObjects(query, cachingOptions);
  }
}
