package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.utils.TimestampUtils;


/**
 * The concrete repository for saved foreign conditions.
 */
public class ForeignConditionsRepository extends ForeignContentRepository<Condition> {

  /**
   * Binds this repository to the FOREIGN_TOURS type and to its own cached set of ids.
   */
  public ForeignConditionsRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_CONDITIONS, RepositoryManager.StringSetSyncSetting.FOREIGN_CONDITIONS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Condition> getObjectClass() {
    return Condition.class;
  }

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Condition> owner() {
    return RepositoryManager.instance(getOA().getContext()).getConditions();
  }

  /**
   * Stores a changed foreign condition locally with a fresh lastModifiedAt. Returns null without
   * touching the sync engine when the condition is not syncable or its id maps to another repository
   * type.
   */
  @Override
  public Condition updateBlocking(@NonNull Condition object) {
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

      Condition newCondition = object.newBuilder().meta(newMeta).build();

      ObjectNode rawCondition = getSyncEngine().update(
              SyncUtils.getLocalId(newCondition),
              getDbJson().asJson(newCondition),
              getDbJson().asSnippetJson(newCondition));

      // A null from the engine yields null and no broadcast. The broadcast carries the ids of the
      // stored result, not of the input.
      Condition updatedCondition = (rawCondition != null) ? getDbJson().fromJson(rawCondition, Condition.class) : null;
      if (updatedCondition != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedCondition), SyncUtils.getBackendId(updatedCondition));
      }

      return updatedCondition;
    }
    return null;
  }
}
