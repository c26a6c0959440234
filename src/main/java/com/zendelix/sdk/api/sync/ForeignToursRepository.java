/*
 * Handles saved foreign tours on top of the foreign-content base, with the user's tour repository
 * as owner. Its blocking update stamps a fresh lastModifiedAt into the tour's Meta and persists
 * full and snippet JSON via the sync engine, keyed by the local id. The engine's reply is parsed
 * into the returned Tour.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.utils.TimestampUtils;


/**
 * The concrete repository for saved foreign Tours.
 */
public class ForeignToursRepository extends ForeignContentRepository<Tour> {

  public ForeignToursRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_TOURS, RepositoryManager.StringSetSyncSetting.FOREIGN_TOURS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Tour> getObjectClass() {
    return Tour.class;
  }

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Tour> owner() {
    return RepositoryManager.instance(getOA().getContext()).getTours();
  }

  @Override
  public Tour updateBlocking(@NonNull Tour object) {
    // The guard rejects unsyncable tours and ids of another repository type, returning null
    // without touching storage.
    if (SyncUtils.isSyncable(object) && Repository.Type.fromId(object.getId()) == getType()) {
      // Builders copied from the existing meta and timestamp keep every other field, and absent
      // ones start empty.
      Meta.Builder oldMetaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();

      Timestamp.Builder oldTimestampBuilder =
              object.getMeta() != null && object.getMeta().getTimestamp() != null
              ? object.getMeta().getTimestamp().newBuilder()
              : Timestamp.builder();

      Meta newMeta = oldMetaBuilder
              .timestamp(oldTimestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
              .build();

      Tour newTour = object.newBuilder().meta(newMeta).build();

      ObjectNode rawTour = getSyncEngine().update(
              SyncUtils.getLocalId(newTour),
              getDbJson().asJson(newTour),
              getDbJson().asSnippetJson(newTour));

      // A null reply from the engine means null is returned and no update broadcast is sent.
      Tour updatedTour = (rawTour != null) ? getDbJson().fromJson(rawTour, Tour.class) : null;
      if (updatedTour != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedTour), SyncUtils.getBackendId(updatedTour));
      }

      return updatedTour;
    }
    return null;
  }
}
