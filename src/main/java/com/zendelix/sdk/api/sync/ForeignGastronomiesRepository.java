package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.utils.TimestampUtils;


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

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Gastronomy> owner() {
    return RepositoryManager.instance(getOA().getContext()).getGastronomies();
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
