/*
 * Base class that keeps the objects of one type in a SyncEngine and converts them to and from its
 * stored JSON, in a full and a snippet form, through one DbJson. Local edits go to the engine
 * first, then refresh the in-memory id cache and send a local broadcast. During a sync the engine
 * calls the abstract server hooks, which subclasses build with the fetchIds, fetchObjects, stored
 * and deleted helpers that map a CommunityResult to SyncData or a SyncError. Most public
 * operations run inside a BaseRequest made by getOA().util().block. Broadcast builds the intents,
 * and the filters that let listeners follow those changes.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A repository keeps the user's objects of one type in local storage and syncs them with the
 * server through its {@link SyncEngine}. Objects are created, changed and deleted locally first;
 * the server calls are made during the sync.
 */
public abstract class Repository<T extends Identifiable> {

  /**
   * The repository types; local ids are the identifier, a colon and a uuid.
   */
  public enum Type {
    PURCHASES("purchases"),
    USER_PROFILE("user_profile"),
    CHALLENGES("challenges"),
    TOURS("tours"),
    FOREIGN_TOURS("foreign_tours"),
    TRACKS("tracks"),
    FOREIGN_TRACKS("foreign_tracks"),
    FACILITIES("facilities"),
    FOREIGN_FACILITIES("foreign_facilities"),
    COMMENTS("comments"),
    CONDITIONS("conditions"),
    FOREIGN_CONDITIONS("foreign_conditions"),
    POIS("pois"),
    FOREIGN_POIS("foreign_pois"),
    GASTRONOMIES("gastronomies"),
    FOREIGN_GASTRONOMIES("foreign_gastronomies"),
    TASKS("tasks"),
    FOREIGN_TASKS("foreign_tasks"),
    BASKETS("baskets"),
    FOREIGN_BASKETS("foreign_baskets"),
    STARRED_BASKETS("starred_baskets"),
    CONTENT_REACH("content_reach"),
    OFFLINE("offline"),
    OFFLINE_MAPS("offline_maps"),
    MY_MAP("my_map"),
    IMAGES("images"),
    FOREIGN_IMAGES("foreign_images"),
    BUDDY_BEACON("buddy_beacon"),
    SOCIAL_BLOCKING("social_blocking"),
    SOCIAL_BLOCKERS("social_blockers"),
    SOCIAL_FOLLOWERS("social_followers"),
    SOCIAL_FOLLOWING("social_following"),
    SOCIAL_GROUPS("social_groups"),
    TEAM_ACTIVITIES("team_activities");

    /**
     * The identifier prefixes local ids, which is how fromId reads them, and it ends every
     * broadcast action of the type.
     */
    public final String mIdentifier;

    Type(String identifier) {
      mIdentifier = identifier;
    }

    public String getIdentifier() {
      return mIdentifier;
    }

    /**
     * Linear search over all constants; an unknown identifier gives null, and so does null,
     * because equals on a non-null identifier is false.
     */
    public static Type fromIdentifier(String identifier) {
      for (Type type : values()) {
        if (type.mIdentifier.equals(identifier)) {
          return type;
        }
      }
      return null;
    }

    /**
     * The type of a local id, or null for a backend id.
     */
    public static Type fromId(String id) {
      // Example: "tours:abc" has its colon at 5, so the lookup is fromIdentifier("tours") and
      // gives TOURS. An id with no colon, or with one at 0, gives null without a lookup, and an
      // unknown prefix gives null from the lookup.
      final int colon = id != null ? id.indexOf(':') : -1;
      return colon > 0 ? fromIdentifier(id.substring(0, colon)) : null;
    }
  }

  /**
   * Local broadcasts sent when objects of a type are created, updated or deleted; the extras
   * carry the local and the backend id, and so does the data ("local/backend"). A filter for "*"
   * matches all ids of the type, one for an id only an object with that local or backend id;
   * both match a broadcast without ids (the whole type, as after a sync).
   */
  public static final class Broadcast {
    public static final String EXTRA_LOCAL_ID = "local_id";
    public static final String EXTRA_BACKEND_ID = "backend_id";
    private static final String SCHEME = "oax-sync";

    private Broadcast() {
    }

    /**
     * Example: operation "UPDATE" for TOURS gives "com.zendelix.sdk.api.sync.UPDATE.tours".
     */
    private static String action(String operation, Type type) {
      return "com.zendelix.sdk.api.sync." + operation + "." + type.mIdentifier;
    }

    private static Intent intent(String operation, Type type, String localId, String backendId) {
      final Intent intent = new Intent(action(operation, type)).putExtra(EXTRA_LOCAL_ID, localId).putExtra(EXTRA_BACKEND_ID, backendId);
      // A broadcast with neither id carries no data; otherwise the data is the "oax-sync" scheme
      // with "local/backend" as its scheme-specific part.
      return localId == null && backendId == null ? intent : intent.setData(Uri.fromParts(SCHEME, localId + "/" + backendId, null));
    }

    private static IntentFilter filter(String operation, Type type, String id) {
      final IntentFilter filter = new IntentFilter(action(operation, type));
      // The empty scheme lets intents without data match, so the whole-type broadcast sent after a
      // sync also reaches filters made for one id.
      filter.addDataScheme("");
      filter.addDataScheme(SCHEME);
      if (!"*".equals(id)) {
        filter.addDataSchemeSpecificPart(id + "/", PatternMatcher.PATTERN_PREFIX);
        filter.addDataSchemeSpecificPart(".*/" + id, PatternMatcher.PATTERN_SIMPLE_GLOB);
      }
      return filter;
    }

    public static Intent createCreateIntentFor(Type type, String id) {
      // The same id is given as both local and backend id, so a filter for that id matches either
      // way.
      return intent("CREATE", type, id, id);
    }

    public static Intent createUpdateIntentFor(Type type, String id) {
      return intent("UPDATE", type, id, id);
    }

    public static Intent createDeleteIntentFor(Type type, String id) {
      return intent("DELETE", type, id, id);
    }

    public static IntentFilter createCreateIntentFilterFor(Type type, String id) {
      return filter("CREATE", type, id);
    }

    public static IntentFilter createUpdateIntentFilterFor(Type type, String id) {
      return filter("UPDATE", type, id);
    }

    public static IntentFilter createDeleteIntentFilterFor(Type type, String id) {
      return filter("DELETE", type, id);
    }
  }

  private final OAX mOA;
  private final Type mType;
  private final Logger mSyncLogger;
  private final SyncEngine mSyncEngine;
  private final DbJson mDbJson = new DbJson();
  /**
   * Union of the local and backend ids of the stored objects. refreshCachedIds replaces it as a
   * whole, and volatile lets hasId on any thread see the newest set without locking.
   */
  private volatile Set<String> mCachedIds = Collections.emptySet();
  /**
   * Parent ids of documents made by newDocument, keyed by the document's local id, until
   * createDocument removes them.
   */
  private final Map<String, String> mDocumentParents = new ConcurrentHashMap<>();

  protected Repository(OAX oa, Type type, Logger syncLogger) {
    mOA = oa;
    mType = type;
    mSyncLogger = syncLogger;
    // The engine is given this repository, so it can reach the settings and server hooks below.
    mSyncEngine = new SyncEngine(oa.getContext(), this);
  }

  public OAX getOA() {
    return mOA;
  }

  public Context getContext() {
    return mOA.getContext();
  }

  public Type getType() {
    return mType;
  }

  public Logger getSyncLogger() {
    return mSyncLogger;
  }

  public SyncEngine getSyncEngine() {
    return mSyncEngine;
  }

  DbJson getDbJson() {
    return mDbJson;
  }

  public abstract Class<T> getObjectClass();

  /**
   * A new local id for an object of this repository.
   */
  protected String generateLocalId() {
    return SyncEngine.generateId(mType, UUID.randomUUID().toString());
  }

  public void lazyInit() {
    mSyncEngine.lazyInit();
  }

  // <editor-fold desc="settings of the sync">

  public boolean supportsImages() {
    return true;
  }

  public boolean shouldCacheIdsInMemory() {
    return true;
  }

  public boolean allowEmptyIdListFromServer() {
    return false;
  }

  public boolean prioritizeLocalDeletesOverRemoteUpdates() {
    return false;
  }

  public int objectsBatchSize() {
    return 50;
  }

  public Set<String> whitelistedArrayKeysForDiff() {
    return new HashSet<>();
  }

  public Set<String> blacklistedKeysForDiff() {
    // A new set is built on every call, so a caller may add to it; by default only "meta" is left
    // out of diffs.
    return new HashSet<>(CollectionUtils.wrap("meta"));
  }

  public boolean syncShouldStart(SyncTrigger trigger) {
    return true;
  }

  public void syncDidStart(int pid, SyncTrigger trigger) {
    mSyncLogger.d(getClass().getSimpleName(), mType.mIdentifier + ": sync started by " + trigger + " in process " + pid);
  }

  public void syncDidFinish(int pid, SyncTrigger trigger, SyncError error) {
    mSyncLogger.d(getClass().getSimpleName(), mType.mIdentifier + ": sync finished, error: " + error);
    // The cache is rebuilt whatever the error, so hasId reflects what the engine stored during
    // this run.
    if (shouldCacheIdsInMemory()) {
      refreshCachedIds();
    }
    // The engine stores what it pulled without the per-object broadcasts of local edits, so the
    // type's listeners hear of it here.
    if (error == null) {
      sendUpdateBroadcast(null, null);
    }
  }

  /**
   * Runs the whole sync of this repository; media are uploaded except in a re-sync.
   */
  public SyncError sync(SyncTrigger trigger, boolean isReSyncHappening) {
    // Example: a re-sync passes false for media even when images are supported, and so does any
    // sync of a repository whose supportsImages is false.
    return mSyncEngine.sync(trigger, supportsImages() && !isReSyncHappening);
  }

  public SyncError sync(SyncTrigger trigger) {
    return sync(trigger, false);
  }

  public void cancelSync() {
    mSyncEngine.cancelSync();
  }
  // </editor-fold>

  // <editor-fold desc="server side, called by the sync engine">

  public abstract SyncData<List<ResultIdObject>> fetchAllIds();

  public abstract SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds);

  public abstract SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp);

  public abstract SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp);

  public abstract SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject);

  public SyncData<MediaResultObject> createImageOnServer(String parentId, ObjectNode json, byte[] data, String timestamp) {
    return createMediaOnServer(parentId, json, data, timestamp, true);
  }

  public SyncData<MediaResultObject> createDocumentOnServer(String parentId, ObjectNode json, byte[] data, String timestamp) {
    return createMediaOnServer(parentId, json, data, timestamp, false);
  }

  /**
   * Uploads an image or document of a synced object of this repository under the object's id, its file as Base64 in "data".
   */
  private SyncData<MediaResultObject> createMediaOnServer(String parentId, ObjectNode json, byte[] data, String timestamp, boolean image) {
    // A parent without a backend id yet, either unmapped or mapped only to a local id, gets
    // CONTINUE_WITH_OBJECT_ERROR and no request is made.
    final String ooiId = mSyncEngine.mapLocalIdToBackendId(parentId);
    if (ooiId == null || SyncUtils.isLocalId(ooiId)) {
      return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }
    // deepCopy keeps the caller's JSON free of the Base64 payload; NO_WRAP puts it on one line
    // with no line breaks.
    final ObjectNode body = json.deepCopy().put("data", Base64.encodeToString(data, Base64.NO_WRAP));
    final SyncData<ResultObject> stored = image ? stored(mOA.communityX().synchronization().createImage(ooiId, body), timestamp) : stored(mOA.communityX().synchronization().createDocument(ooiId, body), timestamp);
    // On success only the id and the full JSON of the answer are kept; the snippet and timestamp
    // that stored built are dropped.
    return stored.getData() == null ? SyncData.create(null, stored.getError()) : SyncData.create(new MediaResultObject(stored.getData().getId(), stored.getData().getJson()), null);
  }

  public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String key, List<ObjectNode> queueEntries) {
    return null;
  }

  public List<FilterSuggestion> generateSuggestions(IdListResponse idListResponse, RepositoryQuery query) {
    return null;
  }

  /**
   * The last change of a JSON object: meta.timestamp.lastModifiedAt, else lastModifiedAt.
   */
  static String lastModifiedAt(JsonNode json) {
    // path and asText(null) give null instead of throwing when a level is missing or null; for
    // example {"lastModifiedAt":"x"} with no meta gives "x".
    final String timestamp = json.path("meta").path("timestamp").path("lastModifiedAt").asText(null);
    return timestamp != null ? timestamp : json.path("lastModifiedAt").asText(null);
  }

  private static SyncError error(CommunityResult<?> result) {
    // Only NOT_LOGGED_IN maps to its own error; a null result and every other error count as
    // NETWORK_ERROR.
    return result != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.NETWORK_ERROR;
  }

  ObjectNode asSnippetJson(Object object) {
    // Detailed oois have a separate snippet form; any other object uses its full JSON as its
    // snippet.
    return object instanceof OoiDetailed ? mDbJson.asSnippetJson((OoiDetailed) object) : mDbJson.asJson(object);
  }

  ResultObject asResultObject(String id, Object object, String timestamp) {
    final ObjectNode json = mDbJson.asJson(object);
    // With no id given, the object's own "id" is used, and with no timestamp its lastModifiedAt;
    // either can still end up null.
    return new ResultObject(id != null ? id : json.path("id").asText(null), json, asSnippetJson(object),
      timestamp != null ? timestamp : lastModifiedAt(json));
  }

  /**
   * The ids of a server list with their timestamps.
   */
  protected SyncData<List<ResultIdObject>> fetchIds(BaseRequest<CommunityResult<IdListAnswer>> request) {
    final CommunityResult<IdListAnswer> result = request.sync();
    // A null result or missing data is a failure, logged and returned as the mapped error with no
    // ids.
    if (result == null || result.getData() == null) {
      mSyncLogger.e(getClass().getSimpleName(), mType.mIdentifier + ": fetchAllIds(): error " + error(result));
      return SyncData.create(null, error(result));
    }
    final List<ResultIdObject> ids = new ArrayList<>();
    for (IdObject idObject : result.getData().getContents()) {
      final String timestamp = SyncUtils.getLastModifiedAt(idObject);
      // A missing timestamp becomes the fixed text "missing_timestamp", so every ResultIdObject
      // has a non-null timestamp.
      ids.add(new ResultIdObject(idObject.getId(), timestamp != null ? timestamp : "missing_timestamp"));
    }
    return SyncData.create(ids, null);
  }

  protected <V> SyncData<List<ResultObject>> fetchObjects(BaseRequest<CommunityResult<List<V>>> request) {
    final CommunityResult<List<V>> result = request.sync();
    if (result == null || result.getData() == null) {
      return SyncData.create(null, error(result));
    }
    final List<ResultObject> objects = new ArrayList<>();
    for (V object : result.getData()) {
      // Null entries in the server list are skipped, so there can be fewer results than ids
      // requested.
      if (object != null) {
        objects.add(asResultObject(null, object, null));
      }
    }
    return SyncData.create(objects, null);
  }

  /** The stored JSON (a path as a local db string) as the server reads it, with the path as an object. */
  protected ObjectNode serverJson(ObjectNode json) {
    // Round trip through the object class: DbJson reads the stored form, and the shared Jackson
    // mapper writes it back as a plain ObjectNode.
    return ObjectMappers.getSharedMapper().convertValue(mDbJson.fromJson(json, getObjectClass()), ObjectNode.class);
  }

  /**
   * The object as the server stored it after a create or update.
   */
  protected <V> SyncData<ResultObject> stored(BaseRequest<CommunityResult<SyncAnswer<V>>> request, String operationTimestamp) {
    final CommunityResult<SyncAnswer<V>> result = request.sync();
    if (result == null || result.getData() == null || result.getData().getContent() == null) {
      // A result that has no error but no content is a per-object error; a missing result or a
      // reported error goes through error(), e.g. NOT_LOGGED_IN.
      return SyncData.create(null, result != null && result.getError() == null ? SyncError.CONTINUE_WITH_OBJECT_ERROR : error(result));
    }
    final SyncAnswer<V> answer = result.getData();
    // The server's lastModifiedAt is preferred, so the operation's own time only fills in when the
    // answer has none.
    final String timestamp = answer.getLastModifiedAt() != null ? answer.getLastModifiedAt() : operationTimestamp;
    return SyncData.create(asResultObject(answer.getId(), answer.getContent(), timestamp), null);
  }

  protected SyncData<DeleteResultObject> deleted(String id, BaseRequest<CommunityResult<Boolean>> request) {
    final CommunityResult<Boolean> result = request.sync();
    // Only TRUE counts as deleted; false or null data with no error gives
    // CONTINUE_WITH_OBJECT_ERROR.
    if (result != null && Boolean.TRUE.equals(result.getData())) {
      return SyncData.create(new DeleteResultObject(id, null), null);
    }
    return SyncData.create(null, result != null && result.getError() == null ? SyncError.CONTINUE_WITH_OBJECT_ERROR : error(result));
  }

  protected String convertIdList(List<ResultIdObject> ids) {
    final List<String> list = new ArrayList<>();
    for (ResultIdObject id : ids) {
      list.add(id.getId());
    }
    // List.toString formats ids "a" and "b" as "[a, b]".
    return list.toString();
  }
  // </editor-fold>

  // <editor-fold desc="local objects">

  /**
   * A new object with a local id, not yet stored.
   */
  public T newItem(Bundle extras) {
    // Goes through IdObject's JSON, so the new T has only its id set.
    final ObjectNode json = mDbJson.asJson(IdObject.builder().id(mSyncEngine.generateId()).build());
    return mDbJson.fromJson(json, getObjectClass());
  }

  public T createBlocking(T item) {
    final String timestamp = TimestampUtils.iso8601Timestamp();
    final ObjectNode json = asNewJson(item);
    // When the id is still local, it is also copied to "localId" unless the JSON already has one.
    if (SyncUtils.isLocalId(json.path("id").asText(null)) && !json.has("localId")) {
      json.put("localId", json.path("id").asText());
    }
    final ObjectNode snippetJson = asSnippetJson(item);
    final ObjectNode stored = mSyncEngine.create(parentIdOf(item), json, snippetJson, timestamp);
    // A null from the engine means nothing was stored, so no cache refresh or broadcast follows.
    if (stored == null) {
      return null;
    }
    // The cache is refreshed before the broadcast, so a listener that calls hasId already sees the
    // new object.
    refreshCachedIds();
    sendCreateBroadcast(stored.path("localId").asText(), stored.path("id").asText());
    return mDbJson.fromJson(stored, getObjectClass());
  }

  /**
   * The JSON a new object is stored with.
   */
  protected ObjectNode asNewJson(T item) {
    return mDbJson.asJson(item);
  }

  /**
   * The id of the object this one belongs to, e.g. the commented object of a comment.
   */
  protected String parentIdOf(T item) {
    return null;
  }

  public BaseRequest<T> create(T item) {
    return mOA.util().block(() -> createBlocking(item));
  }

  public T updateBlocking(T item) {
    final ObjectNode json = mDbJson.asJson(item);
    // The item's local id wins; otherwise its "id" is taken as a backend id and mapped, and an
    // unknown id ends with null.
    final String localId = SyncUtils.getLocalId(item) != null ? SyncUtils.getLocalId(item) : mSyncEngine.mapBackendIdToLocalId(json.path("id").asText(null));
    if (localId == null) {
      return null;
    }
    // Both the full and the snippet JSON carry the resolved localId, whichever way it was found.
    json.put("localId", localId);
    final ObjectNode snippetJson = asSnippetJson(item);
    snippetJson.put("localId", localId);
    final ObjectNode stored = mSyncEngine.update(localId, json, snippetJson);
    if (stored == null) {
      return null;
    }
    sendUpdateBroadcast(localId, stored.path("id").asText(null));
    return mDbJson.fromJson(stored, getObjectClass());
  }

  public BaseRequest<T> update(T item) {
    return mOA.util().block(() -> updateBlocking(item));
  }

  /**
   * Updates a stored object; gives null, and sends nothing, for an object not stored here.
   */
  public BaseRequest<T> tryUpdate(T item) {
    // Unlike update, this checks that the object exists first, so an unknown item gets no request
    // at all.
    final String localId = SyncUtils.getLocalId(item) != null ? SyncUtils.getLocalId(item) : mSyncEngine.mapBackendIdToLocalId(SyncUtils.getBackendId(item));
    return localId != null && mSyncEngine.doesObjectExist(localId) ? update(item) : null;
  }

  public BaseRequest<T> delete(T item) {
    return mOA.util().block(() -> {
      final String localId = SyncUtils.getLocalId(item) != null ? SyncUtils.getLocalId(item) : mSyncEngine.mapBackendIdToLocalId(item.getId());
      // The item is returned only when exactly this one object was deleted.
      return localId != null && deleteBlocking(CollectionUtils.wrap(localId)).size() == 1 ? item : null;
    });
  }

  /**
   * Deletes by local or backend ids; gives the local ids deleted.
   */
  public BaseRequest<List<String>> deleteByIds(List<String> ids) {
    return mOA.util().block(() -> deleteBlocking(ids));
  }

  private List<String> deleteBlocking(List<String> ids) {
    final List<String> localIds = new ArrayList<>();
    for (String id : ids) {
      // Each id may be local or backend; ids that can't be resolved or aren't found are skipped,
      // so the result can be shorter than ids.
      final String localId = SyncUtils.isLocalId(id) ? id : mSyncEngine.mapBackendIdToLocalId(id);
      if (localId != null && mSyncEngine.doesObjectExist(localId)) {
        localIds.add(localId);
      }
    }
    // If the engine reports failure, nothing is broadcast and the list is empty, even when some
    // ids were valid.
    if (localIds.isEmpty() || !mSyncEngine.deleteObjectsAndRelatedMedia(localIds)) {
      return new ArrayList<>();
    }
    refreshCachedIds();
    // One delete broadcast for each entry of the engine's local-to-backend map.
    for (Map.Entry<String, String> entry : mSyncEngine.mapLocalIdsToBackendIds(localIds).entrySet()) {
      sendDeleteBroadcast(entry.getKey(), entry.getValue());
    }
    return localIds;
  }

  public BaseRequest<Boolean> restoreByIds(List<String> localIds) {
    return mOA.util().block(() -> {
      // Restoring sends no broadcast; only the id cache is rebuilt.
      final boolean restored = mSyncEngine.restoreObjects(localIds);
      refreshCachedIds();
      return restored;
    });
  }

  /**
   * The object stored under the local or backend id.
   */
  public BaseRequest<T> load(String id) {
    return mOA.util().block(() -> {
      // The form of the id chooses the lookup, and false leaves deleted objects out.
      final List<SyncDatabaseObject> objects = SyncUtils.isLocalId(id)
        ? mSyncEngine.loadJsonsByLocalIds(Collections.singletonList(id), false)
        : mSyncEngine.loadJsonsByBackendIds(Collections.singletonList(id), false);
      return objects.isEmpty() ? null : mDbJson.fromJson(objects.get(0).getJson(), getObjectClass());
    });
  }

  /**
   * The properties the query selects of the stored objects it matches.
   */
  public List<SyncEngineObjectStoreQueryResult> rawQuery(SyncEngineObjectStoreQuery query) {
    return mSyncEngine.query(query);
  }

  /**
   * The local (or with useBackendIds the backend) ids matching the query.
   */
  public BaseRequest<IdListResponse> loadIds(RepositoryQuery query, CachingOptions cachingOptions) {
    return mOA.util().block(() -> mSyncEngine.queryLocalIds(query));
  }

  public BaseRequest<List<T>> load(RepositoryQuery query) {
    return mOA.util().block(() -> {
      final IdListResponse ids = mSyncEngine.queryLocalIds(query);
      // A null id list from the engine is treated as no matches.
      return loadByIds(ids != null ? ids.getIds() : new ArrayList<>(), query, getObjectClass(), false);
    });
  }

  /**
   * The objects matching the query, page by page.
   */
  public PageableRequest<T> loadObjects(RepositoryQuery query, CachingOptions cachingOptions) {
    return loadObjects(query, cachingOptions, getObjectClass(), false);
  }

  /**
   * The objects matching the query as the given class, from their full or their snippet JSON.
   */
  protected <S extends Identifiable> PageableRequest<S> loadObjects(RepositoryQuery query, CachingOptions cachingOptions,
                                                                    Class<S> type, boolean snippets) {
    // query must not be null here; its mCount sets the page size, and each page first loads ids
    // with newBlockQuery(count, startIndex), then the objects for those ids.
    return RequestFactory.createChainedPagerRequest(query.mCount,
      ids -> mOA.util().block(() -> loadByIds(ids, query, type, snippets)),
      (count, startIndex) -> loadIds(query.newBlockQuery(count, startIndex), cachingOptions));
  }

  private <S> List<S> loadByIds(List<String> ids, RepositoryQuery query, Class<S> type, boolean snippets) {
    final List<S> result = new ArrayList<>();
    // Deleted objects are loaded only when the query asks for the DELETED state; a null query sets
    // both flags to false.
    final boolean includeDeleted = query != null && query.mSyncStates.contains(SyncObject.State.DELETED);
    final boolean backendIds = query != null && query.mUseBackendIds;
    // The four combinations pick snippet or full JSON, looked up by backend or by local ids.
    final List<SyncDatabaseObject> objects = snippets
      ? (backendIds ? mSyncEngine.loadSnippetsJsonsByBackendIds(ids, includeDeleted) : mSyncEngine.loadSnippetsJsonsByLocalIds(ids, includeDeleted))
      : (backendIds ? mSyncEngine.loadJsonsByBackendIds(ids, includeDeleted) : mSyncEngine.loadJsonsByLocalIds(ids, includeDeleted));
    for (SyncDatabaseObject object : objects) {
      result.add(mDbJson.fromJson(object.getJson(), type));
    }
    return result;
  }

  /**
   * The number of objects stored.
   */
  public BaseRequest<Integer> getCountRequest() {
    // Counts every local id the engine lists; no query filter applies.
    return mOA.util().block(() -> mSyncEngine.loadLocalIds().size());
  }

  /**
   * Whether an object with this local or backend id is stored (and not deleted).
   */
  public boolean hasId(String id) {
    if (id == null) {
      return false;
    }
    // With the cache on, both kinds of id are found in one set without touching the store, but
    // only as fresh as the last refreshCachedIds.
    if (shouldCacheIdsInMemory()) {
      return mCachedIds.contains(id);
    }
    return SyncUtils.isLocalId(id) ? mSyncEngine.doesObjectExist(id) : mSyncEngine.containsBackendId(id);
  }

  public void refreshCachedIds() {
    // A new set is filled and then swapped in, so readers never see it half built.
    final Set<String> ids = new HashSet<>(mSyncEngine.loadLocalIds());
    ids.addAll(mSyncEngine.loadBackendIds());
    mCachedIds = ids;
  }

  public void reset() {
    mSyncEngine.reset();
    // The cache is rebuilt from the store as it is after the reset.
    refreshCachedIds();
  }

  public void safeReset() {
    mSyncEngine.safeReset();
    refreshCachedIds();
  }
  // </editor-fold>

  // <editor-fold desc="images">

  /**
   * Drops deleted images (local id to backend id) from the stored objects' image lists; gives
   * whether any object changed.
   */
  public boolean notifyDeletedImages(Map<String, String> imageIds) {
    // Both local and backend image ids are matched, so an image is dropped whichever of its ids an
    // object holds.
    final Set<String> ids = new HashSet<>(imageIds.keySet());
    ids.addAll(imageIds.values());
    boolean changed = false;
    for (SyncDatabaseObject object : mSyncEngine.loadJsonsByLocalIds(mSyncEngine.loadLocalIds(), false)) {
      final ObjectNode json = object.getJson();
      boolean objectChanged = false;
      // Either key may hold an array, whose matching entries are removed, or a single image node,
      // which is removed whole.
      for (String key : new String[] {"images", "primaryImage"}) {
        final JsonNode node = json.path(key);
        if (node.isArray()) {
          // Walking backwards keeps the indexes not yet visited valid; removing entry 2 of 4
          // leaves entries 0 and 1 where they were.
          for (int i = node.size() - 1; i >= 0; i--) {
            if (ids.contains(node.get(i).path("id").asText())) {
              ((com.fasterxml.jackson.databind.node.ArrayNode) node).remove(i);
              objectChanged = true;
            }
          }
        }
        else if (ids.contains(node.path("id").asText(null))) {
          json.remove(key);
          objectChanged = true;
        }
      }
      if (objectChanged) {
        // Each changed object is written on its own; the result is true if any write succeeded.
        changed |= updateStoredJson(object.getLocalId(), json);
      }
    }
    return changed;
  }

  /**
   * Replaces the stored copies of updated images in the objects' image lists and primary images.
   */
  public boolean notifyUpdatedImages(List<Image> images) {
    boolean changed = false;
    // Every stored object that is not deleted is read and checked against every image.
    for (SyncDatabaseObject object : mSyncEngine.loadJsonsByLocalIds(mSyncEngine.loadLocalIds(), false)) {
      final ObjectNode json = object.getJson();
      boolean objectChanged = false;
      for (Image image : images) {
        final JsonNode node = json.path("images");
        for (int i = 0; node.isArray() && i < node.size(); i++) {
          // All entries with the image's id are replaced, not just the first.
          if (image.getId().equals(node.get(i).path("id").asText())) {
            ((com.fasterxml.jackson.databind.node.ArrayNode) node).set(i, mDbJson.asJson(image));
            objectChanged = true;
          }
        }
        if (image.getId().equals(json.path("primaryImage").path("id").asText())) {
          json.set("primaryImage", mDbJson.asJson(image));
          objectChanged = true;
        }
      }
      if (objectChanged) {
        changed |= updateStoredJson(object.getLocalId(), json);
      }
    }
    return changed;
  }

  private boolean updateStoredJson(String localId, ObjectNode json) {
    // The snippet is rebuilt from the edited full JSON, so both stored forms stay in step.
    final ObjectNode snippetJson = asSnippetJson(mDbJson.fromJson(json, getObjectClass()));
    snippetJson.put("localId", localId);
    // True only when the engine stored the update.
    return mSyncEngine.update(localId, json, snippetJson) != null;
  }
  // </editor-fold>

  // <editor-fold desc="documents">

  /**
   * A new document with a local id for the file at the uri, for the object with the given id; not
   * yet stored (see {@link #createDocument}).
   */
  public Document newDocument(String uri, String parentId) {
    final String localId = mSyncEngine.generateId();
    // The parent is kept only in memory here, so createDocument must be called on this same
    // instance with the document's id unchanged.
    mDocumentParents.put(localId, parentId);
    // The title is the last path segment of the uri; a uri ending in /docs/report.pdf gives
    // "report.pdf".
    return Document.builder().id(localId).type(OoiType.DOCUMENT).title(Uri.parse(uri).getLastPathSegment()).url(uri).build();
  }

  /**
   * Stores a document made by {@link #newDocument} with a copy of its file, to be uploaded with
   * the next sync; null for another document, and the request gives null when the object or the
   * file can't be found.
   */
  public BaseRequest<Document> createDocument(Document document) {
    // The parent is removed before anything else is checked, so a second call for the same
    // document gives null.
    final String parentId = mDocumentParents.remove(document.getId());
    if (parentId == null) {
      return null;
    }
    return mOA.util().block(() -> {
      // parentId may be local or backend; a backend id with no local mapping ends with null.
      final String parentLocalId = SyncUtils.isLocalId(parentId) ? parentId : mSyncEngine.mapBackendIdToLocalId(parentId);
      if (parentLocalId == null) {
        return null;
      }
      // try-with-resources closes the stream even when createMedia fails; any exception is logged
      // and gives null.
      try (InputStream data = getContext().getContentResolver().openInputStream(Uri.parse(document.getUrl()))) {
        final ObjectNode json = mSyncEngine.createMedia(SyncMedia.Type.DOCUMENT, parentLocalId, mDbJson.asJson(document), data);
        return json != null ? mDbJson.fromJson(json, Document.class) : null;
      }
      catch (Exception e) {
        mSyncLogger.e(getClass().getSimpleName(), mType.mIdentifier + ": createDocument(): " + e);
        return null;
      }
    });
  }
  // </editor-fold>

  // <editor-fold desc="broadcasts">

  protected void sendCreateBroadcast(String localId, String backendId) {
    send(Broadcast.intent("CREATE", mType, localId, backendId));
  }

  protected void sendUpdateBroadcast(String localId, String backendId) {
    send(Broadcast.intent("UPDATE", mType, localId, backendId));
  }

  protected void sendDeleteBroadcast(String localId, String backendId) {
    send(Broadcast.intent("DELETE", mType, localId, backendId));
  }

  private void send(Intent intent) {
    // LocalBroadcastManager delivers only to receivers registered with it in this process.
    LocalBroadcastManager.getInstance(mOA.getContext()).sendBroadcast(intent);
  }
  // </editor-fold>
}
