package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.TimestampUtils;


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

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Image> owner() {
    return RepositoryManager.instance(getOA().getContext()).getImages();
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
