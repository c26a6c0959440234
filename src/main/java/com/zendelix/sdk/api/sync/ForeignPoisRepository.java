/*
 * Stores foreign POIs through the shared foreign-content base, fixing the repository type and
 * id-cache setting and borrowing behaviour from the user's POI repository. An update rebuilds the
 * POI's Meta with a new lastModifiedAt and may reset its workflow state. It then writes full and
 * snippet JSON through the sync engine, parses the stored result and broadcasts its ids.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.utils.TimestampUtils;


import de.geomobile.tourinfo.R;

/**
 * The concrete repository for saved foreign POIs.
 */
public class ForeignPoisRepository extends ForeignContentRepository<Poi> {

  public ForeignPoisRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_POIS, RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Poi> getObjectClass() {
    return Poi.class;
  }

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Poi> owner() {
    return RepositoryManager.instance(getOA().getContext()).getPois();
  }

  @Override
  public Poi updateBlocking(@NonNull Poi object) {
    // Objects that fail the sync check, or whose id maps to another repository type, are ignored
    // and null is returned.
    if (SyncUtils.isSyncable(object) && Repository.Type.fromId(object.getId()) == getType()) {
      Meta.Builder oldMetaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();

      // When the resource flag disables the sync workflow, every update forces the workflow state
      // back to NEW.
      if (!getOA().getContext().getResources().getBoolean(R.bool.sync_workflow_enabled)) {
        oldMetaBuilder.workflow(Meta.WorkflowState.NEW);
      }

      // Reusing the existing timestamp keeps its other fields, so only lastModifiedAt changes.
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

      // A null engine result yields null and no broadcast.
      Poi updatedPoi = (rawPoi != null) ? getDbJson().fromJson(rawPoi, Poi.class) : null;
      if (updatedPoi != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedPoi), SyncUtils.getBackendId(updatedPoi));
      }
      return updatedPoi;
    }
    return null;
  }
}
