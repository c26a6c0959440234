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
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * The concrete repository for saved foreign images.
 */
public class ForeignImagesRepository extends ForeignContentRepository<Image> {

  /**
   * Binds this repository to the FOREIGN_TOURS type and to its own cached set of ids.
   */
  public ForeignImagesRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_IMAGES, RepositoryManager.StringSetSyncSetting.FOREIGN_IMAGES_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Image> getObjectClass() {
    return Image.class;
  }

  /**
   * Diff rules come from the image repository, so foreign images are diffed by the same keys as own
   * images.
   */
  @Override
  public Set<String> whitelistedArrayKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getImages().whitelistedArrayKeysForDiff();

  }

  @Override
  public Set<String> blacklistedKeysForDiff() {
    return RepositoryManager.instance(getOA().getContext()).getImages().blacklistedKeysForDiff();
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
   * This and the following server calls are forwarded unchanged to the image repository.
   */
  @NonNull
  @Override
  public SyncData<ResultObject> updateObjectOnServer(
          @NonNull String localId,
          @Nullable ObjectNode serverObject,
          @NonNull List<SyncPatch> data,
          @Nullable String etag) {
    return RepositoryManager.instance(getOA().getContext()).getImages().updateObjectOnServer(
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
    return RepositoryManager.instance(getOA().getContext()).getImages().deleteObjectOnServer(
            backendId,
            object);
  }

  @NonNull
  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> backendIds) {
    return RepositoryManager.instance(getOA().getContext()).getImages().fetchObjectsFromServer(backendIds);
  }

  @Override
  public boolean prioritizeLocalDeletesOverRemoteUpdates() {
    return RepositoryManager.instance(getOA().getContext()).getImages().prioritizeLocalDeletesOverRemoteUpdates();
  }

  /**
   * Stores a changed foreign image locally with a fresh lastModifiedAt. Returns null without
   * touching the sync engine when the image is not syncable or its id maps to another repository
   * type.
   */
  @Override
  public Image updateBlocking(@NonNull Image object) {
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

      Image newImage = object.newBuilder().meta(newMeta).build();

      ObjectNode rawImage = getSyncEngine().update(
              SyncUtils.getLocalId(newImage),
              getDbJson().asJson(newImage),
              getDbJson().asSnippetJson(newImage));

      // A null from the engine yields null and no broadcast. The broadcast carries the ids of the
      // stored result, not of the input.
      Image updatedImage = (rawImage != null) ? getDbJson().fromJson(rawImage, Image.class) : null;
      if (updatedImage != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedImage), SyncUtils.getBackendId(updatedImage));
      }

      return updatedImage;
    }
    return null;
  }
}
