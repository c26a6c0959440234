/*
 * Syncs team activities with the community synchronization module. The five server overrides each
 * send one request through sync() and hand it to the base class helpers. The participation actions
 * share participate, which maps a local id to a backend id and answers false at once when there is
 * none. Otherwise participate runs the server call and requests a sync of this type when the
 * server answers true. Two loadTeamActivities overloads query the stored activities, with or
 * without caching options.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.List;

/**
 * The user's own teamactivities (TeamActivity), synced with the community server.
 */
public class TeamActivitiesRepository extends Repository<TeamActivity> {

  public TeamActivitiesRepository(OAX oa, Logger logger) {
    super(oa, Type.TEAM_ACTIVITIES, logger);
  }

  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  /**
   * A new team activity with a local id, not yet stored.
   */
  @Override
  public TeamActivity newItem(android.os.Bundle extras) {
    // The extras are not read; the type is set here, so the new object is a TEAM_ACTIVITY from the
    // start.
    return TeamActivity.builder().id(getSyncEngine().generateId()).type(com.zendelix.sdk.objects.ooi.snippet.OoiType.TEAM_ACTIVITY).build();
  }

  @Override
  public Class<TeamActivity> getObjectClass() {
    return TeamActivity.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadTeamActivityIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadTeamActivities(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // The operation timestamp stays local; stored receives it with the server's answer.
    return stored(sync().createTeamActivity(json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // The module gets the id and the full server object; the timestamp goes to stored.
    return stored(sync().updateTeamActivity(id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return deleted(id, sync().deleteTeamActivity(id));
  }

  public PageableRequest<TeamActivity> loadTeamActivities(RepositoryQuery query) {
    return loadObjects(query, null);
  }

  /**
   * Runs a participation on the server with the backend id of the object; on success the next
   * sync brings the changed object. An object not yet on the server gives false: it takes its
   * participants along when it is created.
   */
  private BaseRequest<Boolean> participate(String id, java.util.function.Function<String, BaseRequest<CommunityResult<Boolean>>> action) {
    // An id that is already a backend id passes unchanged; only a local id is mapped through the
    // sync engine.
    final String backendId = SyncUtils.isLocalId(id) ? getSyncEngine().mapLocalIdToBackendId(id) : id;
    if (backendId == null) {
      // Answers false without any server call and without requesting a sync.
      return new ResultRequest<>(false);
    }
    return getOA().util().after(action.apply(backendId), result -> {
      // A null result, null data or false all count as not done, so no sync is requested.
      final boolean done = result != null && Boolean.TRUE.equals(result.getData());
      if (done) {
        // Only this repository's own type, TEAM_ACTIVITIES, is requested, not the rest of the
        // authority.
        RepositoryManager.instance(getContext()).requestSync(getType());
      }
      return done;
    });
  }

  public BaseRequest<Boolean> join(String id) {
    return participate(id, sync()::joinTeamActivity);
  }

  public BaseRequest<Boolean> leave(String id) {
    return participate(id, sync()::leaveTeamActivity);
  }

  /**
   * Withdraws the user from the team activity.
   */
  public BaseRequest<Boolean> cancel(String id) {
    // Uses leaveTeamActivity, the same server call that leave uses.
    return participate(id, sync()::leaveTeamActivity);
  }

  public BaseRequest<Boolean> request(String id) {
    return participate(id, sync()::requestToJoinTeamActivity);
  }

  public BaseRequest<Boolean> accept(String id) {
    return participate(id, sync()::acceptInvitationToTeamActivity);
  }

  public BaseRequest<Boolean> reject(String id) {
    return participate(id, sync()::rejectInvitationToTeamActivity);
  }

  public BaseRequest<Boolean> invite(String id, List<String> userIds) {
    // The lambda captures userIds and sends them with the mapped backend id; when the id cannot be
    // mapped, no call is made.
    return participate(id, backendId -> sync().inviteToTeamActivity(backendId, userIds));
  }

  public PageableRequest<TeamActivity> loadTeamActivities(RepositoryQuery query, CachingOptions cachingOptions) {
    // Passes the caching options on to loadObjects; the one-argument overload passes null instead.
    return loadObjects(query, cachingOptions);
  }
}
