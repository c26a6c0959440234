/*
 * Keeps the signed-in user's profile as a single synced object. Every local id comes from
 * userProfileDefaultLocalId, so new profiles share one id. The server side is read through the
 * profile timestamp and profile calls. Pushing local changes is the only server write, because
 * create and delete report an error and send nothing.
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
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.User;

import java.util.List;

/**
 * The signed-in user's profile: one object, changed locally and put to the server.
 */
public class UserProfileRepository extends Repository<User> {

  public UserProfileRepository(OAX oa, Logger logger) {
    super(oa, Type.USER_PROFILE, logger);
  }

  /**
   * The local id of the one profile stored.
   */
  public static String userProfileDefaultLocalId() {
    // Built from the type and the key "default", so it is the same value on every call.
    return SyncEngine.generateId(Type.USER_PROFILE, "default");
  }

  @Override
  protected String generateLocalId() {
    // Every new item gets the same fixed id as the stored profile.
    return userProfileDefaultLocalId();
  }

  @Override
  public Class<User> getObjectClass() {
    return User.class;
  }

  @Override
  public boolean supportsImages() {
    // The profile is synced without images, so none are uploaded or kept for it.
    return false;
  }

  /**
   * Whether the id is the signed-in user's.
   */
  public boolean isLocalUser(String userId) {
    final Session session = getOA().communityX().user().getActiveSession();
    // False when there is no active session or the id is null. Otherwise the id counts if it is
    // the session's user id or one this repository holds.
    return session != null && userId != null && (userId.equals(session.getUserId()) || hasId(userId));
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    // The id list the engine compares comes from the profile timestamp call, since the server has
    // no list of profiles.
    return fetchIds(getOA().communityX().synchronization().loadProfileTimestamp());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    // loadProfile answers with one user, so after() wraps it in a one-element list for
    // fetchObjects. A null result or null data gives a null list, and the error is passed on
    // whenever there is a result.
    return fetchObjects(getOA().util().after(getOA().communityX().synchronization().loadProfile(),
      result -> new com.zendelix.sdk.objects.community.CommunityResult<List<User>>(
        result != null && result.getData() != null ? java.util.Collections.singletonList(result.getData()) : null,
        result != null ? result.getError() : null)));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // A profile is never created on the server from here: the engine gets
    // CONTINUE_WITH_OBJECT_ERROR and no result.
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // Sends the whole server object; the profile call takes no id.
    return stored(getOA().communityX().synchronization().updateProfile(serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    // Deleting is refused the same way as creating, so the server profile is never removed from
    // here.
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }
}
