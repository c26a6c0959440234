/*
 * Backs saved foreign tracks with the foreign-content base using the FOREIGN_TRACKS type and id
 * cache, and defers to the user's track repository as owner. An update rebuilds the track with a
 * refreshed lastModifiedAt in its Meta and sends it to the sync engine as full and snippet JSON.
 * It returns the stored track parsed back from the engine's node.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.TimestampUtils;


/**
 * The concrete repository for saved foreign Tracks.
 */
public class ForeignTracksRepository extends ForeignContentRepository<Track> {

  public ForeignTracksRepository(@NonNull OAX oa, @NonNull Logger logger) {
    super(oa, Repository.Type.FOREIGN_TRACKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TRACKS_ID_CACHE, logger);
  }

  @NonNull
  @Override
  public Class<Track> getObjectClass() {
    return Track.class;
  }

  /** Diff rules and server calls come from the user's own repository of this kind. */
  @Override
  protected Repository<Track> owner() {
    return RepositoryManager.instance(getOA().getContext()).getTracks();
  }

  @Override
  public Track updateBlocking(@NonNull Track object) {
    // Tracks that are not syncable, or whose id resolves to another repository type, are skipped
    // and the caller receives null.
    if (SyncUtils.isSyncable(object) && Repository.Type.fromId(object.getId()) == getType()) {
      Meta.Builder oldMetaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();

      Timestamp.Builder oldTimestampBuilder =
              object.getMeta() != null && object.getMeta().getTimestamp() != null
              ? object.getMeta().getTimestamp().newBuilder()
              : Timestamp.builder();

      // Only lastModifiedAt is replaced, so the workflow state and other meta fields carry over.
      Meta newMeta = oldMetaBuilder
              .timestamp(oldTimestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
              .build();

      Track newTrack = object.newBuilder().meta(newMeta).build();

      ObjectNode rawTrack = getSyncEngine().update(
              SyncUtils.getLocalId(newTrack),
              getDbJson().asJson(newTrack),
              getDbJson().asSnippetJson(newTrack));

      // The broadcast uses the ids of the stored track and is skipped when the engine returns
      // null.
      Track updatedTrack = (rawTrack != null) ? getDbJson().fromJson(rawTrack, Track.class) : null;
      if (updatedTrack != null) {
        sendUpdateBroadcast(SyncUtils.getLocalId(updatedTrack), SyncUtils.getBackendId(updatedTrack));
      }

      return updatedTrack;
    }
    return null;
  }
}
