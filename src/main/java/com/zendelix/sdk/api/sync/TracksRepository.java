/*
 * Plugs tracks into the shared Repository sync engine. Each server hook forwards to the matching
 * call of the community synchronization module. The answer goes to the base class's fetchIds,
 * fetchObjects, stored or deleted helper, which turns it into SyncData. newItem builds an unsaved
 * track on the device; storing and syncing it is left to the base class.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;

/**
 * The user's own tracks (Track), synced with the community server.
 */
public class TracksRepository extends Repository<Track> {

  public TracksRepository(OAX oa, Logger logger) {
    super(oa, Type.TRACKS, logger);
  }

  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  /**
   * A new track with a local id, the root category of the track tree and a meta with its creation time, not yet stored.
   */
  @Override
  public Track newItem(android.os.Bundle extras) {
    // Waits on loadTree(...).sync() for the category, so the call lasts as long as that tree load
    // does.
    return Track.builder().id(getSyncEngine().generateId()).type(OoiType.TRACK).category(getOA().routing().loadTree(OoiType.TRACK).sync()).meta(Meta.builder().timestamp(Timestamp.builder().createdAt(TimestampUtils.iso8601Timestamp()).build()).build()).build();
  }

  @Override
  public Class<Track> getObjectClass() {
    return Track.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadTrackIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadTracks(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    // The local JSON goes through serverJson before it is sent, and stored pairs the server's
    // answer with operationTimestamp.
    return stored(sync().createTrack(serverJson(json)), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    // The whole object, converted by serverJson, is sent together with the backend id.
    return stored(sync().updateTrack(id, serverJson(serverObject)), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    // deleted ties the server's answer to the id, so the result names the removed object.
    return deleted(id, sync().deleteTrack(id));
  }
}
