/*
 * Keeps the challenges the user signed up for in step with the server. Signing up and leaving are
 * sent at once as requests that answer true or false from the server's reply. On the sync side,
 * challenges are only fetched: creates and updates are refused with CONTINUE_WITH_OBJECT_ERROR,
 * and a local delete becomes leaving the challenge. mForceUpdateIds links the parts:
 * forceUpdateOnNextSync and tryPoiCheckin add backend ids to it, and fetchAllIds takes each listed
 * id out as it flags it, so every mark forces one fetch.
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
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;

import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The challenges the user signed up for. Signing up and leaving go to the server at once; the
 * sync then brings the list up to date.
 */
public class ChallengesRepository extends Repository<Challenge> {

  /**
   * Backend ids marked for a forced fetch. An id stays here until a fetchAllIds whose server list
   * contains it, so ids the server does not list are never cleared.
   */
  private final Set<String> mForceUpdateIds = Collections.synchronizedSet(new HashSet<>());

  public ChallengesRepository(OAX oa, Logger logger) {
    super(oa, Type.CHALLENGES, logger);
  }

  @Override
  public Class<Challenge> getObjectClass() {
    return Challenge.class;
  }

  @Override
  public boolean supportsImages() {
    return false;
  }

  @Override
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  /**
   * True when the server's answer and its data are both non-null; the challenge's own id is sent
   * here, not its backend id.
   */
  public BaseRequest<Boolean> signup(Challenge challenge) {
    return getOA().util().after(getOA().communityX().synchronization().signupChallenge(challenge.getId()),
      result -> result != null && result.getData() != null);
  }

  /**
   * True only when the server's data is Boolean TRUE; a false or null answer gives false.
   */
  public BaseRequest<Boolean> leave(Challenge challenge) {
    return getOA().util().after(getOA().communityX().synchronization().leaveChallenge(SyncUtils.getBackendId(challenge)),
      result -> result != null && Boolean.TRUE.equals(result.getData()));
  }

  /**
   * The next sync fetches the challenge again even if its timestamp is unchanged.
   */
  public void forceUpdateOnNextSync(String challengeId) {
    mForceUpdateIds.add(challengeId);
  }

  public PageableRequest<Challenge> loadChallenges(RepositoryQuery query) {
    return loadObjects(query, null);
  }

  public PageableRequest<Challenge> loadChallenges(RepositoryQuery query, CachingOptions cachingOptions) {
    return loadObjects(query, cachingOptions);
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    final SyncData<List<ResultIdObject>> ids = fetchIds(getOA().communityX().synchronization().loadChallengeIds());
    // When the id call gives no data, its result goes back unchanged with its error, and no mark
    // is consumed.
    if (ids.getData() == null) {
      return ids;
    }
    final List<ResultIdObject> result = new ArrayList<>();
    for (ResultIdObject id : ids.getData()) {
      // remove both reports and clears the mark, so the flag holds once. For example, an id marked
      // by a check-in gets true on this fetch and false on the next.
      result.add(new ResultIdObject(id.getId(), id.getTimestamp(), mForceUpdateIds.remove(id.getId())));
    }
    // No error here, since the server's data was present.
    return SyncData.create(result, null);
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(getOA().communityX().synchronization().loadChallenges(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // Challenges are never created on the server through the sync; the engine gets
    // CONTINUE_WITH_OBJECT_ERROR for that object.
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    // A local delete is sent as leaving the challenge, with the backend id the engine passes in.
    return deleted(id, getOA().communityX().synchronization().leaveChallenge(id));
  }

  /**
   * Checks the user in at the POIs of the challenges reached; gives the first challenge whose
   * progress the server took, with the participant the server answered; the next sync fetches it again.
   */
  public BaseRequest<Challenge> tryPoiCheckin(List<Pair<Challenge, List<OoiSnippet>>> poiChallenges, ApiLocation location) {
    // Runs as one blocking unit: each pair's progress call is made with sync(), one after another.
    return getOA().util().block(() -> {
      Challenge checkedIn = null;
      for (Pair<Challenge, List<OoiSnippet>> poiChallenge : poiChallenges) {
        final ArrayNode poiIds = ObjectMappers.getSharedMapper().createArrayNode();
        for (OoiSnippet poi : poiChallenge.second) {
          poiIds.add(poi.getId());
        }
        final String backendId = SyncUtils.getBackendId(poiChallenge.first);
        final CommunityResult<ChallengeParticipant> result = getOA().communityX().synchronization()
          .updatePoiChallengeProgress(backendId, poiIds).sync();
        // Each accepted challenge is marked, but only the first is returned. For example, with
        // three pairs where the second and third are accepted, both are marked and the second
        // comes back with its participant.
        if (result != null && result.getData() != null) {
          forceUpdateOnNextSync(backendId);
          if (checkedIn == null) {
            checkedIn = poiChallenge.first.newBuilder().challengeParticipant(result.getData()).build();
          }
        }
      }
      // A sync is requested only when at least one check-in was accepted; otherwise the result is
      // null, also for an empty list.
      if (checkedIn != null) {
        RepositoryManager.instance(getContext()).requestSync(getType());
      }
      return checkedIn;
    });
  }
}
