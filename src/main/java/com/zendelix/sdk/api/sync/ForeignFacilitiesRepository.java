package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.utils.TimestampUtils;


/**
 * The concrete repository for saved foreign facilities.
 */
public class ForeignFacilitiesRepository extends ForeignContentRepository<Facility> {

  /**
   * Binds this repository to the FOREIGN_TOURS type and to its own cached set of ids.
   */
  public ForeignFacilitiesRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_FACILITIES, RepositoryManager.StringSetSyncSetting.FOREIGN_FACILITIES_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Facility> getObjectClass() {
    return Facility.class;
  }

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Facility> owner() {
    return RepositoryManager.instance(getOA().getContext()).getFacilities();
  }

  /**
   * Stores a changed foreign facility locally with a fresh lastModifiedAt. Returns null without
   * touching the sync engine when the facility is not syncable or its id maps to another repository
   * type.
   */
  @Override
  public Facility updateBlocking(@NonNull Facility object) {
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

      Facility newFacility = object.newBuilder().meta(newMeta).build();

      ObjectNode rawFacility = getSyncEngine().update(
              SyncUtils.getLocalId(newFacility),
              getDbJson().asJson(newFacility),
              getDbJson().asSnippetJson(newFacility));

      // A null from the engine yields null and no broadcast. The broadcast carries the ids of the
      // stored result, not of the input.
      Facility updatedFacility = (rawFacility != null) ? getDbJson().fromJson(rawFacility, Facility.class) : null;
      if (updatedFacility != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedFacility), SyncUtils.getBackendId(updatedFacility));
      }

      return updatedFacility;
    }
    return null;
  }
}
