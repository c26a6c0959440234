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
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * The concrete repository for saved foreign gastronomies.
 */
public class ForeignGastronomiesRepository extends ForeignContentRepository<Gastronomy> {

  /**
   * Binds this repository to the FOREIGN_TOURS type and to its own cached set of ids.
   */
  public ForeignGastronomiesRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_GASTRONOMIES, RepositoryManager.StringSetSyncSetting.FOREIGN_GASTROS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Gastronomy> getObjectClass() {
    return Gastronomy.class;
  }

  /**
   * Diff rules come from the gastronomy repository, so foreign gastronomies are diffed by the same keys as own
   * gastronomys.
   */
  @Override
  public Set<String> whitelistedArrayKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getGastronomies().whitelistedArrayKeysForDiff();

  }

  @Override
  public Set<String> blacklistedKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getGastronomies().blacklistedKeysForDiff();
  }

  @Nullable
  @Override
  public SyncError handleQueue(
          @NonNull SyncEngineQueueStore.Tag tag,
          @NonNull String id,
          @NonNull List<ObjectNode> rawObjects) {
    // Always returns null: no queued entry is handled here, and none is reported as an error.
    return null;
  }

  /**
   * This and the following server calls are forwarded unchanged to the gastronomy repository.
   */
  @NonNull
  @Override
  public SyncData<ResultObject> updateObjectOnServer(
          @NonNull String localId,
          @Nullable ObjectNode serverObject,
          @NonNull List<SyncPatch> data,
          @Nullable String etag) {
    return RepositoryManager.instance(getOA().getContext()).getGastronomies().updateObjectOnServer(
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
    return RepositoryManager.instance(getOA().getContext()).getGastronomies().deleteObjectOnServer(
            backendId,
            object);
  }

  @NonNull
  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> backendIds) {
    return RepositoryManager.instance(getOA().getContext()).getGastronomies().fetchObjectsFromServer(backendIds);
  }

  @Override
  public boolean prioritizeLocalDeletesOverRemoteUpdates() {
    return RepositoryManager.instance(getOA().getContext()).getGastronomies().prioritizeLocalDeletesOverRemoteUpdates();
  }

  /**
   * Stores a changed foreign gastronomy locally with a fresh lastModifiedAt. Returns null without
   * touching the sync engine when the gastronomy is not syncable or its id maps to another repository
   * type.
   */
  @Override
  public Gastronomy updateBlocking(@NonNull Gastronomy object) {
    if (SyncUtils.isSyncable(object) && Repository.Type.fromId(object.getId()) == getType()) {
      // Building from the existing meta keeps its other fields, workflow included. A missing meta
      // starts from an empty builder.
      Meta.Builder oldMetaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();

      // Only lastModifiedAt is replaced; the other timestamp fields are kept.
      Timestamp.Builder oldTimestampBuilder =
              object.getMeta() != null && object.getMeta().getTimestamp() != null
              ? object.getMeta().getTimestamp().newBuilder()
              : Timestamp.builder();

      Meta newMeta = oldMetaBuilder
              .timestamp(oldTimestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
              .build();

      Gastronomy newGastronomy = object.newBuilder().meta(newMeta).build();

      ObjectNode rawGastronomy = getSyncEngine().update(
              SyncUtils.getLocalId(newGastronomy),
              getDbJson().asJson(newGastronomy),
              getDbJson().asSnippetJson(newGastronomy));

      // A null from the engine yields null and no broadcast. The broadcast carries the ids of the
      // stored result, not of the input.
      Gastronomy updatedGastronomy = (rawGastronomy != null) ? getDbJson().fromJson(rawGastronomy, Gastronomy.class) : null;
      if (updatedGastronomy != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedGastronomy), SyncUtils.getBackendId(updatedGastronomy));
      }

      return updatedGastronomy;
    }
    return null;
  }
}
