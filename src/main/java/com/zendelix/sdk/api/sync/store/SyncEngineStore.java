package com.zendelix.sdk.api.sync.store;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.keyvalue.SyncEngineKeyValueStore;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Local storage of one repository for the sync engine: the objects with their local and server
 * copies, their media, blobs, the key-value pairs of the last sync, the queue and settings.
 * Objects are found by backend id or by local id; a new object's backend id is its local id until
 * the server gives it one.
 */
public interface SyncEngineStore extends SyncEngineKeyValueStore, SyncEngineQueueStore {

  // objects

  boolean addObject(String backendId, String localId, String subtype, ObjectNode json, ObjectNode snippetJson, String timestamp);

  /**
   * Replaces the local copy of the object; a synced object becomes updated.
   */
  boolean updateObject(String localId, ObjectNode json, ObjectNode snippetJson, String timestamp);

  /**
   * Stores the object of the local id as synced, with its backend id and both copies.
   */
  boolean setSyncObject(String backendId, String localId, ObjectNode json, ObjectNode snippetJson, String localTimestamp,
                        ObjectNode serverJson, String serverTimestamp);

  boolean updateSyncObjectState(String backendId, SyncObject.State state);

  boolean updateSyncObjectBackendId(String backendId, String newBackendId);

  /**
   * By backend id, the objects not deleted.
   */
  Map<String, SyncObject> getSyncObjects(List<String> backendIds);

  SyncObject getDeletedSyncObject(String backendId);

  /**
   * Backend id and local timestamp of every object not deleted.
   */
  List<ResultIdObject> getLocalSyncIds();

  List<String> getUnsyncedObjectIds();

  boolean hasBackendId(String backendId);

  List<String> getBackendIds();

  List<String> getLocalIds();

  Map<String, String> getBackendLocalIdMapping(List<String> backendIds);

  Map<String, String> getMappedLocalIds(List<String> backendIds);

  Map<String, String> getMappedBackendIds(List<String> localIds);

  List<SyncDatabaseObject> getObjectsByBackendIds(List<String> backendIds, boolean includeDeleted);

  List<SyncDatabaseObject> getObjectsByLocalIds(List<String> localIds, boolean includeDeleted);

  List<SyncDatabaseObject> getSnippetObjectsByBackendIds(List<String> backendIds, boolean includeDeleted);

  List<SyncDatabaseObject> getSnippetObjectsByLocalIds(List<String> localIds, boolean includeDeleted);

  /**
   * Marks the objects deleted; they stay until deleted by backend id or restored.
   */
  boolean deleteObjectsAndRelatedMediaByLocalIds(List<String> localIds);

  boolean deleteObjectsAndRelatedMediaByBackendIds(List<String> backendIds);

  boolean restoreObjects(List<String> localIds);

  /**
   * Deletes the objects beyond the newest maxCount; keepUnsynced spares those not synced.
   */
  boolean trimToObjectCount(int maxCount, boolean keepUnsynced);

  IdListResponse queryLocalIds(SyncEngineObjectStoreQuery query);

  List<SyncEngineObjectStoreQueryResult> query(SyncEngineObjectStoreQuery query);

  // media

  boolean addMedia(SyncMedia.Type type, String backendId, String localId, String parentId, ObjectNode json, InputStream data, String timestamp);

  boolean updateMedia(String localId, String backendId, ObjectNode json, SyncMedia.State state, String timestamp);

  boolean deleteMedia(String localId, String backendId);

  boolean deleteMediaByParentId(String parentId, boolean onlySynced);

  SyncMedia getMedia(String localId);

  List<SyncMedia> getMediaByBackendId(String backendId);

  List<String> getMediaBackendIds(SyncMedia.Type type);

  List<String> getMediaLocalIds(SyncMedia.Type type, String parentLocalId);

  List<String> getUnsyncedMediaIds(SyncMedia.Type type);

  List<String> getParentIdsOfUnsyncedMedia();

  void deleteUnusedMediaAndBlobs();

  // blobs

  boolean addBlob(String subtype, String backendId, ObjectNode metadata, InputStream data, String timestamp);

  boolean deleteBlob(String subtype, String backendId);

  SyncBlob getBlob(String subtype, String backendId);

  // settings

  String getTimestamp(String key);

  boolean putTimestamp(String key, String value);

  int getInt(String key, int defaultValue);

  boolean putInt(String key, int value);

  String getString(String key);

  boolean putString(String key, String value);

  boolean removeSetting(String key);

  // database

  void inBatch(Runnable runnable);

  void compactDb();

  /**
   * Deletes everything; a safe reset keeps the objects never synced.
   */
  boolean resetAll(boolean safe);
}
