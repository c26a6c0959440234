package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

import de.geomobile.tourinfo.R;

/**
 * The concrete repository for saved foreign POIs.
 */
public class ForeignPoisRepository extends ForeignContentRepository<Poi> {

  /**
   * Binds this repository to the FOREIGN_POIS type and to its own cached set of ids.
   */
  public ForeignPoisRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_POIS, RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Poi> getObjectClass() {
    return Poi.class;
  }

  /**
   * Diff rules come from the POI repository, so foreign POIs are diffed by the same keys as own
   * POIs.
   */
  @Override
  public Set<String> whitelistedArrayKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getPois().whitelistedArrayKeysForDiff();

  }

  @Override
  public Set<String> blacklistedKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getPois().blacklistedKeysForDiff();
  }

  @Override
  public SyncError handleQueue(
          @NonNull SyncEngineQueueStore.Tag tag,
          @NonNull String id,
          @NonNull List<ObjectNode> rawObjects) {
    // Always returns null: no queued entry is handled here, and none is reported as an error.
    return null;
  }

  /**
   * This and the following server calls are forwarded unchanged to the POI repository.
   */
  @NonNull
  @Override
  public SyncData<ResultObject> updateObjectOnServer(
          @NonNull String localId,
          @Nullable ObjectNode serverObject,
          @NonNull List<SyncPatch> data,
          @Nullable String etag) {
    return RepositoryManager.instance(getOA().getContext()).getPois().updateObjectOnServer(
            localId,
            serverObject,
            data,
            etag);
  }

  @NonNull
  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(
          @NonNull String backendId,
          @NonNull ObjectNode object) {
    return RepositoryManager.instance(getOA().getContext()).getPois().deleteObjectOnServer(
            backendId,
            object);
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> backendIds) {
    return RepositoryManager.instance(getOA().getContext()).getPois().fetchObjectsFromServer(backendIds);
  }

  @Override
  public boolean prioritizeLocalDeletesOverRemoteUpdates() {
    return RepositoryManager.instance(getOA().getContext()).getPois().prioritizeLocalDeletesOverRemoteUpdates();
  }

  /**
   * Stores a changed foreign POI locally with a fresh lastModifiedAt. Returns null without
   * touching the sync engine when the POI is not syncable or its id maps to another repository
   * type.
   */
  @Override
  public Poi updateBlocking(@NonNull Poi object) {
    if (SyncUtils.isSyncable(object) && Repository.Type.fromId(object.getId()) == getType()) {
      // Building from the existing meta keeps its other fields. A missing meta starts from an
      // empty builder.
      Meta.Builder oldMetaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();

      // When the workflow resource is false, every POI saved here is reset to workflow NEW.
      if (!getOA().getContext().getResources().getBoolean(R.bool.sync_workflow_enabled)) {
        oldMetaBuilder.workflow(Meta.WorkflowState.NEW);
      }

      // Only lastModifiedAt is replaced; the other timestamp fields are kept.
      Timestamp.Builder oldTimestampBuilder =
              object.getMeta() != null && object.getMeta().getTimestamp() != null
              ? object.getMeta().getTimestamp().newBuilder()
              : Timestamp.builder();

      Meta newMeta = oldMetaBuilder
              .timestamp(oldTimestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
              .build();

      Poi newPoi = object.newBuilder().meta(newMeta).build();

      ObjectNode rawPoi = getSyncEngine().update(
              SyncUtils.getLocalId(newPoi),
              getDbJson().asJson(newPoi),
              getDbJson().asSnippetJson(newPoi));

      // A null from the engine yields null and no broadcast. The broadcast carries the ids of the
      // stored result, not of the input.
      Poi updatedPoi = (rawPoi != null) ? getDbJson().fromJson(rawPoi, Poi.class) : null;
      if (updatedPoi != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedPoi), SyncUtils.getBackendId(updatedPoi));
      }
      return updatedPoi;
    }
    return null;
  }
}
