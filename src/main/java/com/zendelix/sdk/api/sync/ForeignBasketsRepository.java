package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.utils.TimestampUtils;


/**
 * The concrete repository for saved foreign baskets.
 */
public class ForeignBasketsRepository extends ForeignContentRepository<Basket> {

  /**
   * Binds this repository to the FOREIGN_TOURS type and to its own cached set of ids.
   */
  public ForeignBasketsRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_BASKETS, RepositoryManager.StringSetSyncSetting.FOREIGN_BASKETS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Basket> getObjectClass() {
    return Basket.class;
  }

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Basket> owner() {
    return RepositoryManager.instance(getOA().getContext()).getBaskets();
  }

  /**
   * Stores a changed foreign basket locally with a fresh lastModifiedAt. Returns null without
   * touching the sync engine when the basket is not syncable or its id maps to another repository
   * type.
   */
  @Override
  public Basket updateBlocking(@NonNull Basket object) {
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

      Basket newBasket = object.newBuilder().meta(newMeta).build();

      ObjectNode rawBasket = getSyncEngine().update(
              SyncUtils.getLocalId(newBasket),
              getDbJson().asJson(newBasket),
              getDbJson().asSnippetJson(newBasket));

      // A null from the engine yields null and no broadcast. The broadcast carries the ids of the
      // stored result, not of the input.
      Basket updatedBasket = (rawBasket != null) ? getDbJson().fromJson(rawBasket, Basket.class) : null;
      if (updatedBasket != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedBasket), SyncUtils.getBackendId(updatedBasket));
      }

      return updatedBasket;
    }
    return null;
  }
}
