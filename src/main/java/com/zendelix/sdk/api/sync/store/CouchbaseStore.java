/*
 * Keeps a sync engine's local data for one repository in SQLite tables plus loose files. The
 * tables hold objects (local JSON, snippet, server copy and sync state), media and blobs (bytes
 * stored as files and recorded as file URIs), a FIFO queue, key-value pairs, recently updated and
 * deleted id lists, and settings. Object queries filter state and parent in SQL and everything
 * else in Java on the parsed JSON. Deleting objects by local id only sets state 'deleted', whereas
 * deleting by backend id, trimming and resetting remove rows. deleteUnusedMediaAndBlobs removes
 * orphaned media and any file that no row references.
 */
package com.zendelix.sdk.api.sync.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The {@link SyncEngineStore} of one repository in its own SQLite database (sync_NAME.db); media
 * and blob data lie in files under files/sync/NAME.
 */
public class CouchbaseStore implements SyncEngineStore {

  /**
   * One helper per database path, shared by every store opened with the same name, so they all use
   * the same writable database. The map is read and filled only while synchronized on itself.
   */
  private static final Map<String, SQLiteOpenHelper> HELPERS = new HashMap<>();

  /**
   * Run once by onCreate on a fresh database. The helper is version 1 and onUpgrade does nothing,
   * so editing these statements affects only databases created afterwards. Object, media and blob
   * timestamps are TEXT, while updated_ids and deleted_ids hold millisecond numbers from now().
   */
  private static final String[] TABLES = {
    "CREATE TABLE objects (local_id TEXT PRIMARY KEY, backend_id TEXT, parent_id TEXT, json TEXT, snippet TEXT, local_ts TEXT, server_json TEXT, server_ts TEXT, state TEXT)",
    "CREATE TABLE media (local_id TEXT PRIMARY KEY, backend_id TEXT, parent_id TEXT, type TEXT, json TEXT, data_uri TEXT, state TEXT, ts TEXT)",
    "CREATE TABLE blobs (subtype TEXT, backend_id TEXT, metadata TEXT, data_uri TEXT, ts TEXT, PRIMARY KEY (subtype, backend_id))",
    "CREATE TABLE queue (seq INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, tag TEXT, json TEXT)",
    "CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT)",
    "CREATE TABLE updated_ids (id TEXT PRIMARY KEY, ts INTEGER)",
    "CREATE TABLE deleted_ids (id TEXT PRIMARY KEY, ts INTEGER)",
    "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)"
  };

  /**
   * syncObject reads these columns by index (local_id is 0 through state at 7), so their order and
   * that method must change together.
   */
  private static final String OBJECT_COLUMNS = "local_id, backend_id, parent_id, json, local_ts, server_json, server_ts, state";

  private final SQLiteDatabase mDb;
  /**
   * Holds the media and blob files. It is created on the first writeFile and scanned by
   * deleteUnusedMediaAndBlobs.
   */
  private final File mDir;

  public CouchbaseStore(Context context, String name) {
    // For the name "tours", the database is sync_tours.db in the app's database directory and the
    // files go to files/sync/tours.
    final String path = context.getDatabasePath("sync_" + name + ".db").getAbsolutePath();
    synchronized (HELPERS) {
      SQLiteOpenHelper helper = HELPERS.get(path);
      if (helper == null) {
        // Built with the application context because the helper stays cached in the static map
        // beyond the context passed in.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "sync_" + name + ".db", null, 1) {
          @Override
          public void onCreate(SQLiteDatabase db) {
            for (String table : TABLES) {
              db.execSQL(table);
            }
          }

          // Never called while the version stays 1, as passed above.
          @Override
          public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          }
        };
        HELPERS.put(path, helper);
      }
      // Opening here runs onCreate on first use, so every table exists before any method below
      // runs.
      mDb = helper.getWritableDatabase();
    }
    mDir = new File(context.getFilesDir(), "sync" + File.separator + name);
  }

  // <editor-fold desc="helpers">

  private static String text(JsonNode json) {
    // A null node is stored as SQL NULL.
    return json != null ? json.toString() : null;
  }

  private static ObjectNode json(String text) {
    // Returns null for SQL NULL, for unparseable text and for JSON that is not an object. For
    // example, "[1,2]" parses to an array, the cast fails and null comes back, so every caller
    // must allow null.
    if (text == null) {
      return null;
    }
    try {
      return (ObjectNode) ObjectMappers.getSharedMapper().readTree(text);
    }
    catch (IOException | ClassCastException e) {
      return null;
    }
  }

  private static String now() {
    // Epoch milliseconds as a decimal string. The removeRecently...Ids methods compare stored
    // values against currentTimeMillis minus an age.
    return String.valueOf(System.currentTimeMillis());
  }

  private static String placeholders(int count) {
    // A char array of count-1 NUL characters has each one replaced by ",?". Count 3 gives "?,?,?",
    // count 1 gives "?", and 0 gives an empty string.
    return count == 0 ? "" : "?" + new String(new char[count - 1]).replace("\0", ",?");
  }

  private List<String> strings(String sql, String... args) {
    // Collects column 0 of each row in cursor order. A NULL value becomes a null element, so the
    // list can be non-empty while holding null.
    final List<String> result = new ArrayList<>();
    try (Cursor c = mDb.rawQuery(sql, args)) {
      while (c.moveToNext()) {
        result.add(c.getString(0));
      }
    }
    return result;
  }

  private Map<String, String> pairs(String sql, String... args) {
    // The first column is the key. A repeated key keeps its first position but takes the last
    // row's value.
    final Map<String, String> result = new LinkedHashMap<>();
    try (Cursor c = mDb.rawQuery(sql, args)) {
      while (c.moveToNext()) {
        result.put(c.getString(0), c.getString(1));
      }
    }
    return result;
  }

  private static SyncObject syncObject(Cursor c) {
    // The argument order differs from the column order: backend_id (1) comes before local_id (0).
    // Both JSON columns go through json(), so invalid JSON arrives as null.
    return new SyncObject(c.getString(1), c.getString(0), c.getString(2), json(c.getString(3)), c.getString(4),
      json(c.getString(5)), c.getString(6), SyncObject.State.fromValue(c.getString(7)));
  }

  private List<SyncObject> objects(String where, List<String> args) {
    // where is pasted into the SQL text, so it must be built by this class; values go only through
    // args.
    final List<SyncObject> result = new ArrayList<>();
    try (Cursor c = mDb.rawQuery("SELECT " + OBJECT_COLUMNS + " FROM objects WHERE " + where, args.toArray(new String[0]))) {
      while (c.moveToNext()) {
        result.add(syncObject(c));
      }
    }
    return result;
  }

  private List<SyncObject> objectsByIds(String column, List<String> ids, boolean includeDeleted) {
    // Runs one query per id, so results follow the id order and an id matching several rows
    // contributes all of them. Without includeDeleted, deleted rows are skipped.
    final List<SyncObject> result = new ArrayList<>();
    for (String id : ids) {
      for (SyncObject object : objects(column + " = ?" + (includeDeleted ? "" : " AND state != 'deleted'"), Collections.singletonList(id))) {
        result.add(object);
      }
    }
    return result;
  }

  private List<SyncDatabaseObject> databaseObjects(String column, List<String> ids, boolean includeDeleted, boolean snippet) {
    final List<SyncDatabaseObject> result = new ArrayList<>();
    for (String id : ids) {
      try (Cursor c = mDb.rawQuery("SELECT local_id, backend_id, json, snippet, state, local_ts FROM objects WHERE " + column + " = ?"
        + (includeDeleted ? "" : " AND state != 'deleted'"), new String[] {id})) {
        while (c.moveToNext()) {
          // snippet selects column 3 instead of the json column 2. A row whose chosen column is
          // NULL or not a JSON object is dropped, so objects without a snippet are absent from
          // snippet lookups.
          final ObjectNode json = json(c.getString(snippet ? 3 : 2));
          if (json != null) {
            result.add(new SyncDatabaseObject(c.getString(1), c.getString(0), json, SyncObject.State.fromValue(c.getString(4)), c.getString(5)));
          }
        }
      }
    }
    return result;
  }

  private String writeFile(InputStream data) {
    // Null data writes nothing and returns null. Callers tell this apart from a failed write by
    // checking data themselves.
    if (data == null) {
      return null;
    }
    mDir.mkdirs();
    // Random UUID names keep media and blob files from clashing in the shared directory.
    final File file = new File(mDir, UUID.randomUUID().toString());
    // The input stream is closed too. On IOException, including a directory that cannot be
    // written, the partial file is deleted and null is returned. On success the method returns a
    // file URI string, the same form that deleteUnusedMediaAndBlobs compares against.
    try (InputStream in = data; OutputStream out = new FileOutputStream(file)) {
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    }
    catch (IOException e) {
      file.delete();
      return null;
    }
    return Uri.fromFile(file).toString();
  }

  private static void deleteFile(String dataUri) {
    // Turns a stored file URI back into a path. Null URIs and failed deletions are ignored.
    if (dataUri != null) {
      final String path = Uri.parse(dataUri).getPath();
      if (path != null) {
        new File(path).delete();
      }
    }
  }

  private boolean deleteMediaWhere(String where, String... args) {
    // The file URIs are read before the rows are deleted, because the rows hold them. The result
    // reports whether any media row was deleted.
    for (String uri : strings("SELECT data_uri FROM media WHERE " + where, args)) {
      deleteFile(uri);
    }
    return mDb.delete("media", where, args) > 0;
  }

  private boolean putSetting(String key, String value) {
    // A null value deletes the key, so getString afterwards returns null.
    if (value == null) {
      return removeSetting(key);
    }
    final ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value);
    return mDb.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
  }

  private boolean addIds(String table, List<String> ids) {
    // All ids in one call share one timestamp. Re-adding an id replaces its row and so refreshes
    // its age. The result is true whatever the inserts return.
    final String ts = now();
    for (String id : ids) {
      final ContentValues values = new ContentValues();
      values.put("id", id);
      values.put("ts", ts);
      mDb.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    return true;
  }

  private boolean removeIds(String table, List<String> ids) {
    // Deletes one id at a time. Ids that were not present are not reported, and the result is
    // always true.
    for (String id : ids) {
      mDb.delete(table, "id = ?", new String[] {id});
    }
    return true;
  }

  /**
   * Reads a property of a stored object by a path such as localId, json.point[0] or
   * snippetJson.category.icon.url.
   */
  private static JsonNode property(ObjectNode json, ObjectNode snippet, String path) {
    // Paths beginning with "snippetJson." start at the snippet and all others start at json. query
    // passes the snippet as json for keys it wants read from the snippet.
    JsonNode node = path.startsWith("snippetJson.") ? snippet : json;
    // For "json.point[0]" the prefix is stripped, leaving the single part "point[0]". bracket is
    // 5, so the node becomes json.path("point"), and the loop then parses "0" between '[' and ']'
    // and steps to element 0.
    for (String part : path.replaceFirst("^(snippetJson|json)\\.", "").split("\\.")) {
      final int bracket = part.indexOf('[');
      // path() never returns null. A missing step yields a missing node, so a chain over absent
      // fields ends in a missing node instead of throwing. A non-numeric index throws
      // NumberFormatException.
      node = node.path(bracket >= 0 ? part.substring(0, bracket) : part);
      for (int i = bracket; i >= 0; i = part.indexOf('[', i + 1)) {
        node = node.path(Integer.parseInt(part.substring(i + 1, part.indexOf(']', i))));
      }
    }
    return node;
  }

  private static double[] doubles(JsonNode node) {
    // A missing or scalar node has size 0 and gives an empty array.
    final double[] values = new double[node.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = node.get(i).asDouble();
    }
    return values;
  }

  /**
   * Whether one of the boxes holds the object: its bbox property [[w, s], [e, n]] intersects the
   * box, or its point property [lng, lat] lies in it. True without boxes.
   */
  private static boolean inBoxes(SyncEngineObjectStoreQuery query, ObjectNode json, ObjectNode snippet) {
    // Without box filters, every object passes.
    if (query.mIntersectBoundingBoxProperties.isEmpty() && query.mContainedInBoundingBoxProperties.isEmpty()) {
      return true;
    }
    // Any single hit across both maps returns true, so box filters combine with OR.
    for (Map.Entry<String, BoundingBox> entry : query.mIntersectBoundingBoxProperties.entrySet()) {
      final JsonNode bbox = property(json, snippet, entry.getKey());
      // Only a bbox with exactly two elements is turned into a box; any other size is skipped
      // rather than failing.
      final BoundingBox box = bbox.size() == 2 ? BoundingBox.create(new double[][] {doubles(bbox.get(0)), doubles(bbox.get(1))}) : null;
      if (box != null && box.intersects(entry.getValue())) {
        return true;
      }
    }
    for (Map.Entry<String, BoundingBox> entry : query.mContainedInBoundingBoxProperties.entrySet()) {
      final JsonNode point = property(json, snippet, entry.getKey());
      // Points are [longitude, latitude], so [11.5, 48.1] is checked as longitude 11.5 and
      // latitude 48.1. A point with fewer than two elements never matches.
      if (point.size() >= 2 && entry.getValue().contains(ApiLocation.builder().longitude(point.get(0).asDouble()).latitude(point.get(1).asDouble()).build())) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsAny(JsonNode node, Set<String> values) {
    // An array matches when any element's text is in values; for example, ["a","b"] against {"b"}
    // is true.
    if (node.isArray()) {
      for (JsonNode element : node) {
        if (values.contains(element.asText())) {
          return true;
        }
      }
      return false;
    }
    // A missing node never matches. A scalar matches on its text, so a JSON null matches the value
    // "null".
    return !node.isMissingNode() && values.contains(node.asText());
  }
  // </editor-fold>

  // <editor-fold desc="objects">

  @Override
  public boolean addObject(String backendId, String localId, String parentId, ObjectNode json, ObjectNode snippetJson, String timestamp) {
    // New rows start in state NEW with no server JSON or server timestamp; restoreObjects later
    // relies on server_json being NULL to identify never-synced objects. CONFLICT_IGNORE leaves an
    // existing local_id untouched.
    final ContentValues values = new ContentValues();
    values.put("local_id", localId);
    values.put("backend_id", backendId);
    values.put("parent_id", parentId);
    values.put("json", text(json));
    values.put("snippet", text(snippetJson));
    values.put("local_ts", timestamp);
    values.put("state", SyncObject.State.NEW.mValue);
    return mDb.insertWithOnConflict("objects", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
  }

  @Override
  public boolean updateObject(String localId, ObjectNode json, ObjectNode snippetJson, String timestamp) {
    final ContentValues values = new ContentValues();
    values.put("json", text(json));
    values.put("snippet", text(snippetJson));
    values.put("local_ts", timestamp);
    // Runs first so that a synced or syncing object becomes UPDATED and is listed by
    // getUnsyncedObjectIds. A NEW row keeps its state, and neither statement touches deleted rows.
    // The return value reflects only the content update below.
    mDb.execSQL("UPDATE objects SET state = ? WHERE local_id = ? AND state IN ('synced', 'syncing')",
      new Object[] {SyncObject.State.UPDATED.mValue, localId});
    return mDb.update("objects", values, "local_id = ? AND state != 'deleted'", new String[] {localId}) > 0;
  }

  @Override
  public boolean setSyncObject(String backendId, String localId, ObjectNode json, ObjectNode snippetJson, String localTimestamp,
                               ObjectNode serverJson, String serverTimestamp) {
    // Updates the row with this local_id, or inserts one, and marks it SYNCED. parent_id is not
    // among the values, so an update keeps the old parent and an insert leaves it NULL.
    final ContentValues values = new ContentValues();
    values.put("local_id", localId);
    values.put("backend_id", backendId);
    values.put("json", text(json));
    values.put("snippet", text(snippetJson));
    values.put("local_ts", localTimestamp);
    values.put("server_json", text(serverJson));
    values.put("server_ts", serverTimestamp);
    values.put("state", SyncObject.State.SYNCED.mValue);
    if (mDb.update("objects", values, "local_id = ?", new String[] {localId}) > 0) {
      return true;
    }
    return mDb.insert("objects", null, values) != -1;
  }

  @Override
  public boolean updateSyncObjectState(String backendId, SyncObject.State state) {
    // Matches every row with this backend id, deleted ones included.
    final ContentValues values = new ContentValues();
    values.put("state", state.mValue);
    return mDb.update("objects", values, "backend_id = ?", new String[] {backendId}) > 0;
  }

  @Override
  public boolean updateSyncObjectBackendId(String backendId, String newBackendId) {
    // Only object rows get the new id; media rows keep the old id in backend_id and parent_id.
    final ContentValues values = new ContentValues();
    values.put("backend_id", newBackendId);
    return mDb.update("objects", values, "backend_id = ?", new String[] {backendId}) > 0;
  }

  @Override
  public Map<String, SyncObject> getSyncObjects(List<String> backendIds) {
    // Keyed by getId(), in request order. Deleted objects are left out, and of several objects
    // sharing a key only the last is kept.
    final Map<String, SyncObject> result = new LinkedHashMap<>();
    for (SyncObject object : objectsByIds("backend_id", backendIds, false)) {
      result.put(object.getId(), object);
    }
    return result;
  }

  @Override
  public SyncObject getDeletedSyncObject(String backendId) {
    final List<SyncObject> objects = objects("backend_id = ? AND state = 'deleted'", Collections.singletonList(backendId));
    return objects.isEmpty() ? null : objects.get(0);
  }

  @Override
  public List<ResultIdObject> getLocalSyncIds() {
    final List<ResultIdObject> result = new ArrayList<>();
    // Goes through pairs(), so a backend id on several live rows appears once, with the last row's
    // local_ts.
    for (Map.Entry<String, String> entry : pairs("SELECT backend_id, local_ts FROM objects WHERE state != 'deleted'").entrySet()) {
      result.add(new ResultIdObject(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  @Override
  public List<String> getUnsyncedObjectIds() {
    // Rows in NEW, UPDATED and SYNCING state count. A deleted row counts only while its backend id
    // is listed in deleted_ids, and UNION removes duplicates.
    return strings("SELECT local_id FROM objects WHERE state IN ('new', 'updated', 'syncing')"
      + " UNION SELECT local_id FROM objects WHERE state = 'deleted' AND backend_id IN (SELECT id FROM deleted_ids)");
  }

  @Override
  public boolean hasBackendId(String backendId) {
    return !strings("SELECT local_id FROM objects WHERE backend_id = ? AND state != 'deleted'", backendId).isEmpty();
  }

  @Override
  public List<String> getBackendIds() {
    return strings("SELECT backend_id FROM objects WHERE state != 'deleted'");
  }

  @Override
  public List<String> getLocalIds() {
    return strings("SELECT local_id FROM objects WHERE state != 'deleted'");
  }

  @Override
  public Map<String, String> getBackendLocalIdMapping(List<String> backendIds) {
    // Takes the first local id per backend id, deleted rows included. Backend ids without any row
    // are left out of the map.
    final Map<String, String> result = new LinkedHashMap<>();
    for (String backendId : backendIds) {
      final List<String> localIds = strings("SELECT local_id FROM objects WHERE backend_id = ?", backendId);
      if (!localIds.isEmpty()) {
        result.put(backendId, localIds.get(0));
      }
    }
    return result;
  }

  @Override
  public Map<String, String> getMappedLocalIds(List<String> backendIds) {
    return getBackendLocalIdMapping(backendIds);
  }

  @Override
  public Map<String, String> getMappedBackendIds(List<String> localIds) {
    // Deleted rows count too. A row whose backend_id is NULL maps its local id to null, because
    // the list then holds one null.
    final Map<String, String> result = new LinkedHashMap<>();
    for (String localId : localIds) {
      final List<String> backendIds = strings("SELECT backend_id FROM objects WHERE local_id = ?", localId);
      if (!backendIds.isEmpty()) {
        result.put(localId, backendIds.get(0));
      }
    }
    return result;
  }

  @Override
  public List<SyncDatabaseObject> getObjectsByBackendIds(List<String> backendIds, boolean includeDeleted) {
    // Reads the full JSON by backend id; the snippet variants below read the snippet column
    // instead.
    return databaseObjects("backend_id", backendIds, includeDeleted, false);
  }

  @Override
  public List<SyncDatabaseObject> getObjectsByLocalIds(List<String> localIds, boolean includeDeleted) {
    return databaseObjects("local_id", localIds, includeDeleted, false);
  }

  @Override
  public List<SyncDatabaseObject> getSnippetObjectsByBackendIds(List<String> backendIds, boolean includeDeleted) {
    return databaseObjects("backend_id", backendIds, includeDeleted, true);
  }

  @Override
  public List<SyncDatabaseObject> getSnippetObjectsByLocalIds(List<String> localIds, boolean includeDeleted) {
    return databaseObjects("local_id", localIds, includeDeleted, true);
  }

  @Override
  public boolean deleteObjectsAndRelatedMediaByLocalIds(List<String> localIds) {
    boolean deleted = false;
    // Soft delete: the row stays with state DELETED so that restoreObjects can revive it. Its
    // media rows and files, found by parent_id equal to the local id, are removed at once. The
    // result reports object rows only.
    for (String localId : localIds) {
      final ContentValues values = new ContentValues();
      values.put("state", SyncObject.State.DELETED.mValue);
      deleted |= mDb.update("objects", values, "local_id = ?", new String[] {localId}) > 0;
      deleteMediaWhere("parent_id = ?", localId);
    }
    return deleted;
  }

  @Override
  public boolean deleteObjectsAndRelatedMediaByBackendIds(List<String> backendIds) {
    boolean deleted = false;
    // Hard delete. Local ids are read before the rows are deleted, because media may name either
    // the local or the backend id as parent. A backend id with no object row leaves its media
    // untouched.
    for (String backendId : backendIds) {
      for (String localId : strings("SELECT local_id FROM objects WHERE backend_id = ?", backendId)) {
        deleteMediaWhere("parent_id = ? OR parent_id = ?", localId, backendId);
      }
      deleted |= mDb.delete("objects", "backend_id = ?", new String[] {backendId}) > 0;
    }
    return deleted;
  }

  @Override
  public boolean trimToObjectCount(int maxCount, boolean keepUnsynced) {
    // LIMIT -1 OFFSET maxCount skips the newest maxCount rows (ordered by local_ts as text, then
    // rowid) and returns the rest. With 10 rows and maxCount 7, the 3 oldest are deleted along
    // with their media. With keepUnsynced, only SYNCED rows are counted and removed.
    final List<String> localIds = strings("SELECT local_id FROM objects" + (keepUnsynced ? " WHERE state = 'synced'" : "")
      + " ORDER BY local_ts DESC, rowid DESC LIMIT -1 OFFSET ?", String.valueOf(maxCount));
    for (String localId : localIds) {
      deleteMediaWhere("parent_id = ?", localId);
      mDb.delete("objects", "local_id = ?", new String[] {localId});
    }
    return !localIds.isEmpty();
  }

  @Override
  public boolean restoreObjects(List<String> localIds) {
    boolean restored = false;
    for (String localId : localIds) {
      // Only rows that are currently deleted are revived; other ids are skipped.
      final List<String> backendIds = strings("SELECT backend_id FROM objects WHERE local_id = ? AND state = 'deleted'", localId);
      if (backendIds.isEmpty()) {
        continue;
      }
      // Never-synced rows (no server JSON) go back to NEW and others to UPDATED. local_ts is
      // refreshed so the row sorts as newest.
      mDb.execSQL("UPDATE objects SET state = CASE WHEN server_json IS NULL THEN 'new' ELSE 'updated' END, local_ts = ? WHERE local_id = ?",
        new Object[] {com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp(), localId});
      // Clears the pending deletion, so getUnsyncedObjectIds no longer lists the row as a
      // deletion.
      removeIds("deleted_ids", backendIds);
      restored = true;
    }
    return restored;
  }

  @Override
  public IdListResponse queryLocalIds(SyncEngineObjectStoreQuery query) {
    final List<String> ids = new ArrayList<>();
    // Runs the full query without paging to learn the total, then pages the ids in Java.
    for (SyncEngineObjectStoreQueryResult result : query(query.newBuilder().startIndex(-1).count(-1).build())) {
      ids.add(result.getString(query.mUseBackendIds ? "id" : "localId"));
    }
    // With 25 matches, start 20 and count 10, start is 20 and end is min(30, 25) = 25, giving 5
    // ids and a total of 25. A start beyond the matches clamps to their size and yields an empty
    // page.
    final int start = Math.min(query.mStartIndex == -1 ? 0 : query.mStartIndex, ids.size());
    final int end = query.mCount == -1 ? ids.size() : Math.min(start + query.mCount, ids.size());
    return new IdListResponse.Simple(new ArrayList<>(ids.subList(start, end)), start, end - start, ids.size());
  }

  @Override
  public List<SyncEngineObjectStoreQueryResult> query(SyncEngineObjectStoreQuery query) {
    final List<SyncEngineObjectStoreQueryResult> results = new ArrayList<>();
    final List<String> args = new ArrayList<>();
    final StringBuilder where = new StringBuilder();
    // Without explicit states, deleted rows are hidden. With explicit states, only rows in those
    // states pass, and deleted rows are included only if requested.
    if (query.mStates.isEmpty()) {
      where.append("state != 'deleted'");
    }
    else {
      where.append("state IN (").append(placeholders(query.mStates.size())).append(")");
      for (SyncObject.State state : query.mStates) {
        args.add(state.mValue);
      }
    }
    if (query.mParentId != null) {
      where.append(" AND parent_id = ?");
      args.add(query.mParentId);
    }
    final List<ObjectNode[]> matches = new ArrayList<>();
    // Newest first by local_ts, then rowid. This order holds unless an ordering property is given.
    try (Cursor c = mDb.rawQuery("SELECT local_id, backend_id, snippet, json FROM objects WHERE " + where
      + " ORDER BY local_ts DESC, rowid DESC", args.toArray(new String[0]))) {
      while (c.moveToNext()) {
        final String localId = c.getString(0);
        final String backendId = c.getString(1);
        // Included and excluded ids match either the local or the backend id. An empty include set
        // means no restriction.
        if (!query.mIncludedIds.isEmpty() && !query.mIncludedIds.contains(localId) && !query.mIncludedIds.contains(backendId)) {
          continue;
        }
        if (query.mExcludedIds.contains(localId) || query.mExcludedIds.contains(backendId)) {
          continue;
        }
        // Rows whose JSON is missing or not an object are skipped without notice.
        final ObjectNode json = json(c.getString(3));
        if (json == null) {
          continue;
        }
        // Written into the parsed copy so that paths such as "localId" resolve during filtering
        // and the results can read it back.
        json.put("localId", localId);
        final ObjectNode parsedSnippet = json(c.getString(2));
        // Without a snippet, snippet paths and the title search read the full JSON.
        final ObjectNode snippet = parsedSnippet != null ? parsedSnippet : json;
        boolean keep = inBoxes(query, json, snippet);
        // Each required value must be present on its own, so values combine with AND: tags ["a"]
        // fails a requirement of {"a","b"}.
        for (Map.Entry<String, Set<String>> entry : query.mRequiredValues.entrySet()) {
          for (String value : entry.getValue()) {
            // Keys starting with "json." read from the full JSON. All other keys, with or without
            // "snippetJson.", read from the snippet.
            keep &= containsAny(property(entry.getKey().startsWith("json.") ? json : snippet, snippet, entry.getKey()), Collections.singleton(value));
          }
        }
        for (Map.Entry<String, Set<String>> entry : query.mForbiddenValues.entrySet()) {
          // Forbidden values reject on any hit, so tags ["x"] fail a ban on {"x","y"}.
          keep &= !containsAny(property(entry.getKey().startsWith("json.") ? json : snippet, snippet, entry.getKey()), entry.getValue());
        }
        for (Map.Entry<String, List<String>> entry : query.mAnyOfStringProperties.entrySet()) {
          // The property's text must be in the list. A missing property yields null, which passes
          // only if the list holds null. "localId" is taken from the row directly.
          keep &= entry.getValue().contains(entry.getKey().equals("localId") ? localId : property(json, snippet, entry.getKey()).asText(null));
        }
        if (query.mText != null && !query.mText.isEmpty()) {
          // Matches a case-insensitive substring of the title. An object without a title fails any
          // non-empty search.
          keep &= snippet.path("title").asText("").toLowerCase(Locale.ROOT).contains(query.mText.toLowerCase(Locale.ROOT));
        }
        if (keep) {
          // Set after filtering, overwriting any "id" in the JSON with the backend id.
          json.put("id", backendId);
          matches.add(new ObjectNode[] {json, snippet});
        }
      }
    }
    if (query.mOrderingProperty != null) {
      // Values are compared as text, so "10" sorts before "9", and a missing value ("") comes
      // first in ascending order. List.sort is stable, so ties keep the newest-first order.
      final java.util.Comparator<ObjectNode[]> order = java.util.Comparator.comparing(m -> property(m[0], m[1], query.mOrderingProperty).asText(""));
      matches.sort(query.mOrderingDescending ? order.reversed() : order);
    }
    // A negative start counts as 0, and count -1 means all. For example, 12 matches with start 10
    // and count 5 give matches 10 and 11.
    final int start = Math.max(query.mStartIndex, 0);
    for (ObjectNode[] match : matches.subList(Math.min(start, matches.size()),
      query.mCount == -1 ? matches.size() : Math.min(start + query.mCount, matches.size()))) {
      final SyncEngineObjectStoreQueryResult.Builder builder = SyncEngineObjectStoreQueryResult.builder()
        .stringProperty("localId", match[0].path("localId").asText())
        .stringProperty("id", match[0].path("id").asText());
      for (String property : query.mSelectedDoubleProperties) {
        final JsonNode value = property(match[0], match[1], property);
        // Non-numeric or missing values become null.
        builder.doubleProperty(property, value.isNumber() ? value.asDouble() : null);
      }
      for (String property : query.mSelectedStringProperties) {
        final JsonNode value = property(match[0], match[1], property);
        // Missing values and JSON null give null, scalars give their text, and objects or arrays
        // give their JSON text.
        builder.stringProperty(property, value.isMissingNode() || value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString());
      }
      results.add(builder.build());
    }
    return results;
  }
  // </editor-fold>

  // <editor-fold desc="media">

  @Override
  public boolean addMedia(SyncMedia.Type type, String backendId, String localId, String parentId, ObjectNode json, InputStream data, String timestamp) {
    // Type and state are stored with name(), the form that media() reads back with valueOf.
    final ContentValues values = new ContentValues();
    values.put("local_id", localId);
    values.put("backend_id", backendId);
    values.put("parent_id", parentId);
    values.put("type", type.name());
    values.put("json", text(json));
    // The file is written before the row. If data was given but could not be written, no row is
    // added. Replacing a row with the same local_id leaves its old file on disk until
    // deleteUnusedMediaAndBlobs runs.
    final String dataUri = writeFile(data);
    if (data != null && dataUri == null) {
      return false;
    }
    values.put("data_uri", dataUri);
    values.put("state", SyncMedia.State.NEW.name());
    values.put("ts", timestamp);
    return mDb.insertWithOnConflict("media", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
  }

  @Override
  public boolean updateMedia(String localId, String backendId, ObjectNode json, SyncMedia.State state, String timestamp) {
    final ContentValues values = new ContentValues();
    // A null backendId keeps the stored one. json and state are always overwritten, and data_uri
    // is never changed here.
    if (backendId != null) {
      values.put("backend_id", backendId);
    }
    values.put("json", text(json));
    values.put("state", state.name());
    values.put("ts", timestamp);
    return mDb.update("media", values, "local_id = ?", new String[] {localId}) > 0;
  }

  @Override
  public boolean deleteMedia(String localId, String backendId) {
    // localId takes precedence. When deleting by backend id, every matching row and its file is
    // removed.
    if (localId != null) {
      return deleteMediaWhere("local_id = ?", localId);
    }
    return backendId != null && deleteMediaWhere("backend_id = ?", backendId);
  }

  @Override
  public boolean deleteMediaByParentId(String parentId, boolean onlySynced) {
    // parentId may be a parent's local id or, through the objects table, its backend id.
    // onlySynced limits deletion to SYNCED media.
    final String state = onlySynced ? " AND state = '" + SyncMedia.State.SYNCED.name() + "'" : "";
    return deleteMediaWhere("(parent_id = ? OR parent_id IN (SELECT local_id FROM objects WHERE backend_id = ?))" + state, parentId, parentId);
  }

  private List<SyncMedia> media(String where, String... args) {
    final List<SyncMedia> result = new ArrayList<>();
    // Type and state go through valueOf, so the stored text must be an enum name.
    try (Cursor c = mDb.rawQuery("SELECT type, backend_id, local_id, parent_id, json, data_uri, state, ts FROM media WHERE " + where, args)) {
      while (c.moveToNext()) {
        result.add(new SyncMedia(SyncMedia.Type.valueOf(c.getString(0)), c.getString(1), c.getString(2), c.getString(3),
          json(c.getString(4)), c.getString(5), SyncMedia.State.valueOf(c.getString(6)), c.getString(7)));
      }
    }
    return result;
  }

  @Override
  public SyncMedia getMedia(String localId) {
    final List<SyncMedia> media = media("local_id = ?", localId);
    return media.isEmpty() ? null : media.get(0);
  }

  @Override
  public List<SyncMedia> getMediaByBackendId(String backendId) {
    return media("backend_id = ?", backendId);
  }

  @Override
  public List<String> getMediaBackendIds(SyncMedia.Type type) {
    return type == null ? strings("SELECT backend_id FROM media") : strings("SELECT backend_id FROM media WHERE type = ?", type.name());
  }

  @Override
  public List<String> getMediaLocalIds(SyncMedia.Type type, String parentLocalId) {
    final List<String> result = new ArrayList<>();
    // Loads every media row and filters in Java. A null type or parent means no filter on that
    // field.
    for (SyncMedia media : media("1 = 1")) {
      if ((type == null || media.getType() == type) && (parentLocalId == null || parentLocalId.equals(media.getParentId()))) {
        result.add(media.getLocalId());
      }
    }
    return result;
  }

  @Override
  public List<String> getUnsyncedMediaIds(SyncMedia.Type type) {
    // Returns only NEW media of the given type, so type must be non-null.
    return strings("SELECT local_id FROM media WHERE type = ? AND state = ?", type.name(), SyncMedia.State.NEW.name());
  }

  @Override
  public List<String> getParentIdsOfUnsyncedMedia() {
    return strings("SELECT DISTINCT parent_id FROM media WHERE state = ?", SyncMedia.State.NEW.name());
  }

  @Override
  public void deleteUnusedMediaAndBlobs() {
    // First removes media whose parent is neither a live object's local id nor its backend id,
    // together with their files. Media without a parent are kept.
    deleteMediaWhere("parent_id IS NOT NULL AND parent_id NOT IN (SELECT local_id FROM objects WHERE state != 'deleted')"
      + " AND parent_id NOT IN (SELECT backend_id FROM objects WHERE state != 'deleted')");
    // Then deletes any file in the directory whose file URI no media or blob row holds, such as
    // files left behind by replaced rows.
    final List<String> used = strings("SELECT data_uri FROM media WHERE data_uri IS NOT NULL UNION SELECT data_uri FROM blobs WHERE data_uri IS NOT NULL");
    final File[] files = mDir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (!used.contains(Uri.fromFile(file).toString())) {
          file.delete();
        }
      }
    }
  }
  // </editor-fold>

  // <editor-fold desc="blobs">

  @Override
  public boolean addBlob(String subtype, String backendId, ObjectNode metadata, InputStream data, String timestamp) {
    // The new file is written before the old blob is removed, so a failed write keeps the previous
    // blob. The key (subtype, backend_id) allows one blob per pair.
    final String dataUri = writeFile(data);
    if (data != null && dataUri == null) {
      return false;
    }
    deleteBlob(subtype, backendId);
    final ContentValues values = new ContentValues();
    values.put("subtype", subtype);
    values.put("backend_id", backendId);
    values.put("metadata", text(metadata));
    values.put("data_uri", dataUri);
    values.put("ts", timestamp);
    return mDb.insert("blobs", null, values) != -1;
  }

  @Override
  public boolean deleteBlob(String subtype, String backendId) {
    for (String uri : strings("SELECT data_uri FROM blobs WHERE subtype = ? AND backend_id = ?", subtype, backendId)) {
      deleteFile(uri);
    }
    return mDb.delete("blobs", "subtype = ? AND backend_id = ?", new String[] {subtype, backendId}) > 0;
  }

  @Override
  public SyncBlob getBlob(String subtype, String backendId) {
    try (Cursor c = mDb.rawQuery("SELECT metadata, data_uri, ts FROM blobs WHERE subtype = ? AND backend_id = ?", new String[] {subtype, backendId})) {
      // Returns the first row or null. Metadata that is not a JSON object comes back as null.
      return c.moveToNext() ? new SyncBlob(subtype, backendId, json(c.getString(0)), c.getString(1), c.getString(2)) : null;
    }
  }
  // </editor-fold>

  // <editor-fold desc="key-value pairs, recently updated and deleted ids">

  @Override
  public boolean addUpdatedId(String id) {
    return addIds("updated_ids", Collections.singletonList(id));
  }

  @Override
  public boolean addUpdatedIds(List<String> idList) {
    return addIds("updated_ids", idList);
  }

  @Override
  public boolean addLocalDeletedId(String id) {
    return addIds("deleted_ids", Collections.singletonList(id));
  }

  @Override
  public boolean addLocalDeletedIds(List<String> idList) {
    return addIds("deleted_ids", idList);
  }

  @Override
  public List<KeyValuePair> getKeyValuePairs() {
    final List<KeyValuePair> result = new ArrayList<>();
    for (Map.Entry<String, String> entry : pairs("SELECT key, value FROM kv").entrySet()) {
      result.add(new KeyValuePair(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  @Override
  public List<String> recentlyUpdatedIds() {
    return strings("SELECT id FROM updated_ids");
  }

  @Override
  public List<String> recentlyLocalDeletedIds() {
    return strings("SELECT id FROM deleted_ids");
  }

  @Override
  public boolean removeRecentlyLocalDeletedId(String localId) {
    return removeIds("deleted_ids", Collections.singletonList(localId));
  }

  @Override
  public boolean removeRecentlyLocalDeletedIds(long deletedOlderThan) {
    // Deletes entries older than the given age in milliseconds. With now at 1000000000000 and an
    // age of 86400000, rows with ts below 999913600000 are removed.
    mDb.delete("deleted_ids", "ts < ?", new String[] {String.valueOf(System.currentTimeMillis() - deletedOlderThan)});
    return true;
  }

  @Override
  public boolean removeRecentlyUpdatedIds(long deletedOlderThan) {
    mDb.delete("updated_ids", "ts < ?", new String[] {String.valueOf(System.currentTimeMillis() - deletedOlderThan)});
    return true;
  }

  @Override
  public boolean removeRecentlyLocalDeletedIds(List<String> localIds) {
    return removeIds("deleted_ids", localIds);
  }

  @Override
  public boolean removeRecentlyUpdatedIds(List<String> localId) {
    return removeIds("updated_ids", localId);
  }

  @Override
  public boolean setKeyValuePairs(List<KeyValuePair> keyValuePairs) {
    // Each key is replaced if present, and the result is always true.
    for (KeyValuePair pair : keyValuePairs) {
      final ContentValues values = new ContentValues();
      values.put("key", pair.getKey());
      values.put("value", pair.getValue());
      mDb.insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    return true;
  }

  @Override
  public boolean removeValuesForKeys(List<String> keys) {
    boolean removed = false;
    for (String key : keys) {
      // The result is true if at least one key existed.
      removed |= mDb.delete("kv", "key = ?", new String[] {key}) > 0;
    }
    return removed;
  }
  // </editor-fold>

  // <editor-fold desc="queue">

  @Override
  public boolean addObjectsToQueue(List<FifoQueueObject> queueObjects) {
    // Stops at the first failed insert and returns false; rows inserted before it stay.
    for (FifoQueueObject object : queueObjects) {
      final ContentValues values = new ContentValues();
      values.put("key", object.getKey());
      values.put("tag", object.getTag().name());
      values.put("json", text(object.getJson()));
      if (mDb.insert("queue", null, values) == -1) {
        return false;
      }
    }
    return true;
  }

  @Override
  public List<FifoQueueObject> getObjectsFromQueue(Tag tag) {
    final List<FifoQueueObject> result = new ArrayList<>();
    // seq increases with each insert, so objects come back first in, first out for each tag.
    try (Cursor c = mDb.rawQuery("SELECT key, json FROM queue WHERE tag = ? ORDER BY seq", new String[] {tag.name()})) {
      while (c.moveToNext()) {
        result.add(new FifoQueueObject(c.getString(0), tag, json(c.getString(1))));
      }
    }
    return result;
  }

  @Override
  public boolean removeObjectsFromQueue(String key, Tag tag) {
    // Removes every entry with this key and tag, not just the oldest.
    return mDb.delete("queue", "key = ? AND tag = ?", new String[] {key, tag.name()}) > 0;
  }
  // </editor-fold>

  // <editor-fold desc="settings">

  @Override
  public String getTimestamp(String key) {
    // Timestamps share the settings table under a "ts_" prefix, so getTimestamp("a") and
    // getString("ts_a") read the same row.
    return getString("ts_" + key);
  }

  @Override
  public boolean putTimestamp(String key, String value) {
    return putSetting("ts_" + key, value);
  }

  @Override
  public int getInt(String key, int defaultValue) {
    final String value = getString(key);
    // A stored value that is not an integer, such as one written by putString, makes parseInt
    // throw.
    return value != null ? Integer.parseInt(value) : defaultValue;
  }

  @Override
  public boolean putInt(String key, int value) {
    return putSetting(key, String.valueOf(value));
  }

  @Override
  public String getString(String key) {
    final List<String> values = strings("SELECT value FROM settings WHERE key = ?", key);
    return values.isEmpty() ? null : values.get(0);
  }

  @Override
  public boolean putString(String key, String value) {
    return putSetting(key, value);
  }

  @Override
  public boolean removeSetting(String key) {
    // Always returns true, whether or not the key existed.
    mDb.delete("settings", "key = ?", new String[] {key});
    return true;
  }
  // </editor-fold>

  @Override
  public void inBatch(Runnable runnable) {
    // If the runnable throws, the transaction ends without being marked successful, its changes
    // roll back, and the exception propagates.
    mDb.beginTransaction();
    try {
      runnable.run();
      mDb.setTransactionSuccessful();
    }
    finally {
      mDb.endTransaction();
    }
  }

  @Override
  public void compactDb() {
    // SQLite cannot VACUUM inside a transaction, so this must not be called from inBatch.
    mDb.execSQL("VACUUM");
  }

  @Override
  public boolean resetAll(boolean safe) {
    inBatch(() -> {
      // Safe mode keeps NEW objects and the media whose parent local id is still present. Deleted
      // objects go along with everything else that is not NEW, and media without a parent stay,
      // because NULL NOT IN yields no match.
      if (safe) {
        mDb.delete("objects", "state != 'new'", null);
        mDb.delete("media", "parent_id NOT IN (SELECT local_id FROM objects)", null);
      }
      else {
        mDb.delete("objects", null, null);
        mDb.delete("media", null, null);
      }
      // Both modes empty the blobs, queue, key-value pairs, id lists and settings.
      for (String table : new String[] {"blobs", "queue", "kv", "updated_ids", "deleted_ids", "settings"}) {
        mDb.delete(table, null, null);
      }
    });
    // Runs after the transaction to delete the files of removed media and blobs.
    deleteUnusedMediaAndBlobs();
    return true;
  }
}
