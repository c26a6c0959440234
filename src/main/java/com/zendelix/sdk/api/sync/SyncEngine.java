/*
 * Keeps one repository's objects, media and queued requests in a local store and reconciles them
 * with a server through the Repository's callbacks. sync() runs one pass in a fixed order: the
 * BEFORE queue, then syncObjects(), then optionally syncImages() and syncDocuments(), with a
 * second syncObjects() after any upload, then the AFTER queue. Once syncDidStart has run,
 * syncDidFinish is called on every exit. syncObjects() diffs three id-to-timestamp maps (the
 * key-value pairs written by the previous sync, the local sync ids and the server ids) into added
 * and removed sets. It hands separate slices of them to the remote-only, local-only, merge and
 * delete steps, and each step that stores a server answer writes its id and timestamp back as the
 * base for the next pass. The public create, update, delete, query and load methods work on the
 * same store, and a cancel flag set by cancelSync() is polled between steps.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.LocationDataSource;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.sync.diff.JsonDiffTool;
import com.zendelix.sdk.api.sync.diff.JsonWithTimestamp;
import com.zendelix.sdk.api.sync.diff.MergeResult;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.CouchbaseStore;
import com.zendelix.sdk.api.sync.store.SyncEngineStore;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.search.SearchIdListAnswer;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic sync engine, works with {@link Repository.Type} tagged objects.
 *
 * @hide
 */
public class SyncEngine {
    /**
     * Logged as an error tag under two loggers the first time a previously non-empty server id
     * list comes back empty; checkIfServerIdsAreCorrect emits it once per such episode, not on
     * each rejected list.
     */
    public static final String LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED = "sync_serverstate_ids_vanished";

    private final Context mContext;
    /**
     * Supplies the server calls, batch size, merge rules, priorities and loggers; the engine
     * itself only decides which ids go to which step and what is stored afterwards.
     */
    private final Repository<?> mRepository;
    /**
     * Not final because lazyInit() replaces it; most methods check it for null and return a
     * neutral value (null, false, an empty collection or UNKNOWN_ERROR) instead of touching the
     * store.
     */
    private SyncEngineStore mSyncEngineStore;

    /**
     * Polled between steps and inside the store batches; atomic so a flag set by cancelSync() on
     * another thread is seen by the syncing thread. sync() resets it to false when it starts.
     */
    private AtomicBoolean mSyncCancelled;
    /**
     * Optional; called only after create(), update() or updateSyncObjectState() succeeded in the
     * store, and not by any of the sync steps.
     */
    private ObjectListener mObjectListener;

    /**
     * Callbacks for local changes made through this engine; onUpdateObjectState receives only the
     * repository type and the new state, not the id of the object that changed.
     */
    public interface ObjectListener {
        void onCreateObject(@NonNull Repository.Type type, @NonNull ObjectNode object);

        void onUpdateObject(@NonNull Repository.Type type, @NonNull ObjectNode object);

        void onUpdateObjectState(@NonNull Repository.Type type, SyncObject.State state);
    }

    /**
     * The store is opened with the repository type's identifier, the same one lazyInit() uses
     * later; the cancel flag starts cleared.
     */
    public SyncEngine(Context context, @NonNull Repository<?> repository) {
        super();
        mContext = context;
        mRepository = repository;
        mSyncEngineStore = new CouchbaseStore(context, repository.getType().mIdentifier);
        mSyncCancelled = new AtomicBoolean(false);
    }

    /**
     * Refuses an empty server id list that follows a non-empty one, so one empty response is not
     * read as every object being deleted on the server. The first empty list stores a sentinel
     * timestamp, logs and is rejected; later empty lists are rejected silently until the sentinel
     * is at least 10 minutes old. Example: empty at t=0 is rejected and stamped, at t=4 min
     * rejected, at t=12 min accepted. Any accepted list stores its size and clears the sentinel.
     */
    private boolean checkIfServerIdsAreCorrect(List<ResultIdObject> serverIds) {
        final SyncSettingsKey syncSettingsKey = SyncSettingsKey.LAST_COUNT_SERVER_IDS;
        // -1 when no count was ever stored, which skips the guard entirely, for instance on the
        // very first sync or after syncObjects removed the key.
        final int lastCountServerIds = getInt(syncSettingsKey, -1);
        if (lastCountServerIds > 0 && serverIds.size() == 0) {
            final String ts = getTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND);
            if (ts == null) {
                putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, TimestampUtils.iso8601Timestamp());
                mRepository.getSyncLogger().e(getClass().getSimpleName(), LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED + " " + mRepository.getType().mIdentifier);
                mRepository.getOA().getConfiguration().getLogger().e(LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED, mRepository.getType().mIdentifier);
                return false;
            } else {
                final long t = TimestampUtils.millisFromIso8601Timestamp(ts);
                // A sentinel younger than 10 minutes keeps rejecting; an older one falls through
                // to the accepting branch below.
                if (System.currentTimeMillis() - t < TimeUnit.MINUTES.toMillis(10)) {
                    return false;
                }
            }
        }

        // An accepted empty list stores 0, and since the guard needs a positive previous count,
        // the next empty list is accepted at once.
        putInt(syncSettingsKey, serverIds.size());
        putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null);
        return true;
    }

    /**
     * Compares a current id-to-timestamp map (first) with the base from the last sync (second).
     * The first set gets ids whose timestamp differs from the base or that the base lacks; the
     * second set gets base ids missing from first. Example: first {a:T2, b:T1, c:T3} and second
     * {a:T1, b:T1, d:T1} give ({a, c}, {d}).
     */
    @NonNull
    private static Pair<Set<String>, Set<String>> extractSyncIdsFromIdTimestampList(@NonNull Map<String, String> first, @NonNull Map<String, String> second) {
        final Set<String> firstSyncIds = new LinkedHashSet<>();
        final Set<String> secondSyncIds = new LinkedHashSet<>();

        // ISO form of 0 ms since the epoch; an id carrying it in first is never put in the first
        // set, yet its presence still keeps the matching base id out of the second set.
        final String nullTimestamp = TimestampUtils.iso8601Timestamp(0L);
        for (Map.Entry<String, String> entry : second.entrySet()) {
            final String firstValue = first.get(entry.getKey());
            if (firstValue != null) {
                // Equal timestamps mean the id did not change since the last sync, so it lands in
                // neither set.
                if (!firstValue.equals(entry.getValue()) && !firstValue.equals(nullTimestamp)) {
                    firstSyncIds.add(entry.getKey());
                }
            } else {
                // Present in the base but missing from first: removed on that side since the last
                // sync.
                secondSyncIds.add(entry.getKey());
            }
        }

        // Second pass adds ids that first has and the base lacks; the LinkedHashSet keeps changed
        // ids ahead of new ones and each id only once.
        for (Map.Entry<String, String> entry : first.entrySet()) {
            final String firstKey = entry.getKey();
            final String firstValue = entry.getValue();
            if (!second.containsKey(firstKey) && !firstValue.equals(nullTimestamp)) {
                firstSyncIds.add(firstKey);
            }
        }

        return Pair.create(firstSyncIds, secondSyncIds);
    }

    /**
     * Ids the server flags for a forced update; syncObjects adds them to the server-added set even
     * when their timestamp equals the base, so they are fetched or merged again.
     */
    @NonNull
    private Set<String> findForceUpdatedIds(List<ResultIdObject> ids) {
        final Set<String> forceUpdateIds = new LinkedHashSet<>();
        for (ResultIdObject idObject : ids) {
            if (idObject.forceUpdate()) {
                forceUpdateIds.add(idObject.getId());
            }
        }
        return forceUpdateIds;
    }

    /**
     * Joins the type identifier and the uuid with a colon, e.g. identifier "x" and uuid "u1" give
     * "x:u1".
     */
    public static String generateId(@NonNull Repository.Type type, @NonNull String uuid) {
        return type.mIdentifier.concat(":").concat(uuid);
    }

    /**
     * Returns {@code null} if the process was skipped or handled without error
     */
    @Nullable
    private SyncError handleSyncQueue(SyncEngineQueueStore.Tag tag) {
        // A missing store yields UNKNOWN_ERROR, which sync() returns as the result of the whole
        // run without touching the objects.
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        // An empty queue returns before the cancel check, so a run that is already cancelled still
        // moves on to syncObjects(), which checks the flag after fetching ids.
        final List<FifoQueueObject> queueObjectList = mSyncEngineStore.getObjectsFromQueue(tag);
        if (queueObjectList.isEmpty()) {
            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        // Group by key
        final Map<String, List<ObjectNode>> queueObjectMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps keys in the order their first entry was queued and each list
        // keeps queue order. Example: entries (k1,A), (k2,B), (k1,C) become k1→[A, C] and k2→[B],
        // and k1 is handled first.
        for (FifoQueueObject queueObject : queueObjectList) {
            List<ObjectNode> values = queueObjectMap.get(queueObject.getKey());
            if (values == null) {
                values = new ArrayList<>();
            }

            // An entry without JSON is passed as an empty object node, so the repository still
            // gets one payload per queued entry.
            values.add(queueObject.getJson() != null
                    ? queueObject.getJson()
                    : ObjectMappers.getSharedMapper().createObjectNode());

            queueObjectMap.put(queueObject.getKey(), values);
        }

        // Post and remove from persistent queue
        for (Map.Entry<String, List<ObjectNode>> values : queueObjectMap.entrySet()) {
            // The repository gets all payloads of one key in one call, and its result decides
            // whether that key's entries leave the persistent queue.
            final SyncError result = mRepository.handleQueue(tag, values.getKey(), values.getValue());
            if (result != null) {
                // QUEUE_FAILED_CONTINUE_SYNC keeps this key's entries queued for a later run and
                // moves on to the next key.
                if (result == SyncError.QUEUE_FAILED_CONTINUE_SYNC) {
                    continue;
                }
                // QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY falls through to the removal below; any
                // other error stops the loop and leaves this key and all later keys queued.
                if (result != SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                    return result;
                }
            }
            // Entries are removed only after the repository handled the key; if a cancel arrived
            // meanwhile, the key's entries stay queued and SYNC_CANCELLED is returned.
            if (!mSyncCancelled.get()) {
                mSyncEngineStore.removeObjectsFromQueue(values.getKey(), tag);
            } else {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Replaces the timestamps of the fetched objects with the given timestamps (if available).
     */
    @Nullable
    private static SyncData<List<ResultObject>> harmonizeTimestamps(@Nullable SyncData<List<ResultObject>> input,
                                                                    @Nullable Map<String, String> timestamps) {
        // A null input, or one with null or empty data, is returned unchanged, so callers still
        // see its error.
        final List<ResultObject> inputList = (input != null) ? input.getData() : null;
        if (inputList == null || inputList.isEmpty()) {
            return input;
        }

        final List<ResultObject> newInputList = new ArrayList<>();
        for (ResultObject resultObject : inputList) {
            // Example: a fetched object "x" with timestamp T1 and a map holding x→T2 becomes a new
            // ResultObject with the same JSON and snippet but T2; ids absent from the map keep
            // their fetched timestamp.
            final String timestamp = timestamps != null ? timestamps.get(resultObject.getId()) : null;
            if (timestamp != null) {
                newInputList.add(new ResultObject(resultObject.getId(),
                        resultObject.getJson(),
                        resultObject.getSnippetJson(),
                        timestamp));
            } else {
                newInputList.add(resultObject);
            }
        }

        return new SyncData<>(newInputList, input.getError());
    }

    @NonNull
    private static Map<String, String> idWithTimestampListAsMap(List<ResultIdObject> input) {
        // A repeated id keeps the position of its first occurrence but the timestamp of its last.
        final Map<String, String> map = new LinkedHashMap<>();
        for (ResultIdObject obj : input) {
            map.put(obj.getId(), obj.getTimestamp());
        }
        return map;
    }

    @NonNull
    public static Map<String, String> keyValuePairsAsMap(List<KeyValuePair> input) {
        // Turns the stored key-value pairs into the base map syncObjects diffs against; a repeated
        // key keeps its first position and its last value.
        final Map<String, String> map = new LinkedHashMap<>();
        for (KeyValuePair kv : input) {
            map.put(kv.getKey(), kv.getValue());
        }
        return map;
    }

    /**
     * Returns {@code null} on success
     */
    private SyncError processDeletedObjects(@NonNull Set<String> serverAndClientRemovedIds,
                                            @NonNull Set<String> serverIdsRemoved,
                                            @NonNull Set<String> clientIdsRemoved) {
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        // With all three sets empty it returns before the cancel check and writes nothing.
        if (serverAndClientRemovedIds.isEmpty() && serverIdsRemoved.isEmpty() && clientIdsRemoved.isEmpty()) {
            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType()
                + ": Deleting "
                + clientIdsRemoved.size() + " (localIdsRemoved) objects on the server. Deleting "
                + serverIdsRemoved.size() + " (serverIdsRemoved) object locally, and clearing "
                + serverAndClientRemovedIds.size() + " (deletedLocallyAndRemotelyIds) ids which were already removed locally and remotely");

        // Objects which were removed locally, are confirmed removed from the server as well. Remove them from the sync data.
        if (!serverAndClientRemovedIds.isEmpty()) {
            // Ids gone on both sides only need their key-value entries dropped, so the next diff
            // no longer finds them in the base.
            final List<String> localIdList = new ArrayList<>(serverAndClientRemovedIds);
            mSyncEngineStore.removeValuesForKeys(localIdList);
        }

        // Objects which were removed on the server, should be removed locally as well.
        if (!serverIdsRemoved.isEmpty()) {
            final List<String> backendIdList = new ArrayList<>(serverIdsRemoved);
            // Local objects, their media and their locally-deleted markers are removed only when
            // dropping the key-value entries succeeded.
            if (mSyncEngineStore.removeValuesForKeys(backendIdList)) {
                mSyncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(backendIdList);
                mSyncEngineStore.removeRecentlyLocalDeletedIds(backendIdList);
            }
        }

        // Objects which were removed locally, and need to be deleted on the server.
        for (String backendId : clientIdsRemoved) {
            // The object's last local JSON, if the store still holds a deleted copy, is sent along
            // with the delete request; otherwise null is sent.
            final SyncObject syncObject = mSyncEngineStore.getDeletedSyncObject(backendId);
            final SyncData<DeleteResultObject> deleteResult = mRepository.deleteObjectOnServer(backendId, syncObject != null ? syncObject.getLocalJson() : null);
            if (deleteResult.getError() != null) {
                // CONTINUE_WITH_OBJECT_ERROR keeps the key-value entry and the locally-deleted
                // marker, so the id can come back as locally removed on the next sync while the
                // marker is under 90 days old; any other error ends the step.
                if (deleteResult.getError() != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                    return deleteResult.getError();
                }
            } else {
                mSyncEngineStore.removeRecentlyLocalDeletedId(backendId);

                // The server's answer may name a different id; the key-value entry is removed
                // under that id, or under backendId when the answer has no data.
                String responseId = backendId;
                if (deleteResult.getData() != null) {
                    responseId = deleteResult.getData().getId();
                }

                mSyncEngineStore.removeValuesForKeys(CollectionUtils.wrap(responseId));
            }

            // Checked after each delete request, so a cancel stops the loop after the current
            // object.
            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Returns {@code null} on success
     * <p/>
     * Created ids are created on the server, updated ids are added to the updated ids of the sync engine and
     * updated on the server. The returned objects are stored as sync objects and as key-value sync data.
     */
    private SyncError processLocalOnlyUpdates(Set<String> createdLocalIds, Set<String> updatedLocalIds) {
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        // With both sets empty it logs and returns before the cancel check.
        if (createdLocalIds.isEmpty() && updatedLocalIds.isEmpty()) {
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processLocalOnlyUpdates(): "
                    + mRepository.getType() + ": no local-only created or updated objects");
            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processLocalOnlyUpdates(): "
                + mRepository.getType() + ": uploading " + Arrays.toString(createdLocalIds.toArray()) + ", " +
                "updating " + Arrays.toString(updatedLocalIds.toArray()));

        // Using union of created and updated since we need to fetch them all from DB anyway.
        final Set<String> allNewOrUpdatedIds = CollectionUtils.union(createdLocalIds, updatedLocalIds);

        // Ids go in batches sized by objectsBatchSize(); each batch is loaded, uploaded one object
        // at a time and then written in one store batch, so a later failure leaves earlier batches
        // stored.
        for (List<String> batchOfIds : CollectionUtils.splitBy(allNewOrUpdatedIds, mRepository.objectsBatchSize())) {
            final long start0 = System.currentTimeMillis();
            // The sync objects of the whole batch are loaded at once; ids the store does not
            // return read as null below.
            final Map<String, SyncObject> allSyncObjects = mSyncEngineStore.getSyncObjects(batchOfIds);
            final long start1 = System.currentTimeMillis();

            new StringBuilder()
                    .append("processLocalOnlyUpdates(): getSyncObjects took ")
                    .append(start1 - start0);

            final List<ResultObject> objectsToStore = new ArrayList<>();
            final long start2 = System.currentTimeMillis();
            {
                for (String localId : batchOfIds) {
                    final SyncObject syncObject = allSyncObjects.get(localId);
                    // An id with no stored object or no local JSON is logged and skipped, and no
                    // request is made for it.
                    if (syncObject == null || syncObject.getLocalJson() == null) {
                        mRepository.getSyncLogger().e(getClass().getSimpleName(), mRepository.getType() + ": processLocalOnlyUpdates(): ObjectData not found for id: " + localId);
                        continue;
                    }

                    final String localIdName = syncObject.getLocalId();
                    final JsonWithTimestamp json = new JsonWithTimestamp(syncObject.getLocalJson(), syncObject.getLocalTimestamp());
                    // The request carries the backend id under "id" and the client id under
                    // "localId"; localId is written again into the answer below before it is
                    // stored.
                    json.getJson().put("id", localId);
                    // ALWAYS SET CLIENT ID!
                    json.getJson().put("localId", localIdName);

                    final SyncData<ResultObject> result;
                    // Ids in updatedLocalIds are already on the server and are updated; the others
                    // are created.
                    if (updatedLocalIds.contains(localId)) {
                        // Marked as recently updated before the request, so for the next 5 minutes
                        // a disappearance of this id from the server list counts as a possibly
                        // false delete in syncObjects.
                        mSyncEngineStore.addUpdatedId(localId);

                        // A plain update sends an empty patch list, unlike the merge step, which
                        // passes the patches produced by the three-way merge.
                        result = mRepository.updateObjectOnServer(localId, json.getJson(), new ArrayList<>(), json.getTimestamp());
                    } else {
                        result = mRepository.createObjectOnServer(json.getJson(), json.getTimestamp());
                    }
                    final ResultObject resultObject = result.getData();
                    if (result.getError() != null) {
                        if (result.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                            continue;
                        } else if (result.getError() == SyncError.CONTINUE_BUT_REMOVE_OBJECT) {
                            final List<String> backendIdsToDelete = CollectionUtils.wrap(localId);
                            if (mSyncEngineStore.removeValuesForKeys(backendIdsToDelete)) {
                                mSyncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(backendIdsToDelete);
                            }
                        } else {
                            return result.getError();
                        }
                    } else if (resultObject == null || resultObject.getJson() == null || resultObject.getSnippetJson() == null || resultObject.getTimestamp() == null) {
                        return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED;
                    } else {
                        if (!mSyncCancelled.get()) {
                            // localId is written into both server JSONs, so the stored object
                            // keeps its client id; the store batch below reads it back from the
                            // JSON.
                            resultObject.getJson().put("localId", localIdName);
                            resultObject.getSnippetJson().put("localId", localIdName);
                            objectsToStore.add(resultObject);
                        } else {
                            return SyncError.SYNC_CANCELLED;
                        }
                    }
                }
            }
            final long start3 = System.currentTimeMillis();

            new StringBuilder()
                    .append("processLocalOnlyUpdates(): Uploading objects took ")
                    .append(start3 - start2);

            final long start4 = System.currentTimeMillis();
            // One store batch per upload batch: each answer is stored with the server JSON as both
            // the server and the local copy, deleteMediaByParentId(id, true) runs for it, and its
            // id with the server timestamp becomes the base for the next diff.
            mSyncEngineStore.inBatch(new Runnable() {
                @Override
                public void run() {
                    // Update sync data in the DB
                    final List<KeyValuePair> keyValuePairs = new ArrayList<>();
                    for (ResultObject resultObject : objectsToStore) {
                        final String localId = resultObject.getJson().path("localId").asText();
                        mSyncEngineStore.setSyncObject(resultObject.getId(), localId, resultObject.getJson(), resultObject.getSnippetJson(), resultObject.getTimestamp(), resultObject.getJson(), resultObject.getTimestamp());
                        mSyncEngineStore.deleteMediaByParentId(resultObject.getId(), true);
                        keyValuePairs.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                        // On cancel the key-value pairs of the objects already stored are still
                        // written, so those objects keep a base timestamp matching their stored
                        // copy.
                        if (mSyncCancelled.get()) {
                            mSyncEngineStore.setKeyValuePairs(keyValuePairs);
                            return;
                        }
                    }
                    mSyncEngineStore.setKeyValuePairs(keyValuePairs);
                }
            });
            final long start5 = System.currentTimeMillis();

            new StringBuilder()
                    .append("processLocalOnlyUpdates(): storing final objects and updating kv+images took ")
                    .append(start5 - start4);

            // A cancel during uploading returns before the batch is written; one during the store
            // batch is caught here after the partial write.
            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Returns {@code null} on success
     */
    private SyncError processRemoteAndLocalUpdates(final Set<String> allNewOrUpdatedIds, final Map<String, String> allUpdateTimestamps) {
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        if (allNewOrUpdatedIds.isEmpty()) {
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processRemoteAndLocalUpdates(): "
                    + mRepository.getType() + ": no local-and-remote created or updated objects");
            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        // For each batch: load the sync objects, fetch the current server versions, merge each
        // with the local copy against the last stored server copy, upload the merge, then store
        // the server's answers in one store batch.
        for (List<String> batchOfObjectIds : CollectionUtils.splitBy(allNewOrUpdatedIds, mRepository.objectsBatchSize())) {

            final long start0 = System.currentTimeMillis();
            final Map<String, SyncObject> allSyncObjects = mSyncEngineStore.getSyncObjects(batchOfObjectIds);
            final long start1 = System.currentTimeMillis();

            new StringBuilder()
                    .append("processRemoteAndLocalUpdates(): getSyncObjects took ")
                    .append(start1 - start0);

            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processRemoteAndLocalUpdates(): "
                    + mRepository.getType() + ": loaded SyncObjects: "
                    + Arrays.toString(allSyncObjects.keySet().toArray()) + " for IDS " + Arrays.toString(batchOfObjectIds.toArray()));

            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processRemoteAndLocalUpdates(): "
                    + mRepository.getType() + ": Fetching " + batchOfObjectIds.size() + " updated objects from server");

            final long start2 = System.currentTimeMillis();
            // Fetched timestamps are replaced by those from the server id list, so the remote side
            // of the merge carries the timestamp fetchAllIds reported.
            final SyncData<List<ResultObject>> nullableobjectsUpdatedOrCreatedOnServer = harmonizeTimestamps(
                    mRepository.fetchObjectsFromServer(batchOfObjectIds), allUpdateTimestamps);
            final long start3 = System.currentTimeMillis();

            new StringBuilder()
                    .append("processRemoteAndLocalUpdates(): DOWNLOAD OF NEW/Updated OBJECTS[fetchObjectsFromServer] took ")
                    .append(start3 - start2);

            // A fetch error ends the whole step, CONTINUE_WITH_OBJECT_ERROR included; syncObjects
            // lets that one value pass and goes on to the delete step.
            if (nullableobjectsUpdatedOrCreatedOnServer.getError() != null) {
                mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processRemoteAndLocalUpdates(): "
                        + mRepository.getType() + ": Fetch from server aborted, error: " + nullableobjectsUpdatedOrCreatedOnServer.getError().name());
                return nullableobjectsUpdatedOrCreatedOnServer.getError();
            }

            final List<ResultObject> objectsUpdatedOrCreatedOnServer = nullableobjectsUpdatedOrCreatedOnServer.getData();
            if (objectsUpdatedOrCreatedOnServer == null) {
                mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processRemoteAndLocalUpdates(): "
                        + mRepository.getType() + ": Fetch from server aborted, resultObjects were null");
                return SyncError.UNKNOWN_ERROR;
            }

            // Indexed by id so answers match the requested ids regardless of response order; a
            // repeated id keeps the last object.
            final Map<String, ResultObject> serverObjectMap = new HashMap<>();
            for (ResultObject resultObject : objectsUpdatedOrCreatedOnServer) {
                serverObjectMap.put(resultObject.getId(), resultObject);
            }

            final List<ResultObject> objectsToStore = new ArrayList<>();

            for (String backendId : batchOfObjectIds) {
                final ResultObject resultObjectFromServer = serverObjectMap.get(backendId);
                if (resultObjectFromServer == null) {
                    // We got no object from the server, the id vanished meanwhile
                    mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": processRemoteAndLocalUpdates(): "
                            + mRepository.getType() + ": serverObject missing, id vanished -> ignoring " + backendId);
                    continue;
                }

                final JsonWithTimestamp jsonFromServer;
                // A server object lacking JSON, snippet or timestamp goes into the merge as null
                // instead of being skipped.
                if (resultObjectFromServer.getJson() != null && resultObjectFromServer.getSnippetJson() != null && resultObjectFromServer.getTimestamp() != null) {
                    jsonFromServer = new JsonWithTimestamp(resultObjectFromServer.getJson(), resultObjectFromServer.getTimestamp());
                } else {
                    jsonFromServer = null;
                }

                // The local JSON and local timestamp form the local side; the server JSON stored
                // by the last sync is the common base, or null when none was stored.
                final SyncObject syncObject = allSyncObjects.get(backendId);
                final String localId = syncObject.getLocalId();
                final JsonWithTimestamp currentSyncObjectLocalJson = new JsonWithTimestamp(syncObject.getLocalJson(), syncObject.getLocalTimestamp());
                final JsonWithTimestamp currentSyncObjectServerJson = syncObject.getServerJson() != null ? new JsonWithTimestamp(syncObject.getServerJson(), syncObject.getServerTimestamp()) : null;

                // Merge
                final long start5 = System.currentTimeMillis();
                // Three-way merge of local copy, base and fetched server copy, shaped by the
                // repository's blacklisted keys and whitelisted array keys; the result supplies
                // the merged JSON, the patches and the timestamp sent below.
                final MergeResult mergeResult = JsonDiffTool.threeWayMerge(
                        currentSyncObjectLocalJson,
                        currentSyncObjectServerJson,
                        jsonFromServer,
                        mRepository.blacklistedKeysForDiff(),
                        mRepository.whitelistedArrayKeysForDiff());
                final long start6 = System.currentTimeMillis();

                new StringBuilder()
                        .append("processRemoteAndLocalUpdates(): ")
                        .append(mRepository.getType())
                        .append("threeWayMerge took ")
                        .append(start6 - start5);

                // ALWAYS SET CLIENT ID!
                mergeResult.getJson().put("id", backendId);
                mergeResult.getJson().put("localId", localId);

                // Marked as recently updated before the upload, which keeps this id from being
                // taken as server-deleted for the next 5 minutes.
                mSyncEngineStore.addUpdatedId(backendId);
                // The merged JSON goes to the server together with the merge patches and the merge
                // timestamp.
                final SyncData<ResultObject> result = mRepository.updateObjectOnServer(backendId, mergeResult.getJson(), mergeResult.getPatches(), mergeResult.getTimestamp());
                final ResultObject resultObject = result.getData();
                if (result.getError() != null) {
                    // A per-object error skips only this id; its key-value entry keeps the old
                    // base timestamp, so the next diff compares against the same base again.
                    if (result.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                        continue;
                    } else {
                        return result.getError();
                    }
                } else if (resultObject == null || resultObject.getJson() == null || resultObject.getSnippetJson() == null || resultObject.getTimestamp() == null) {
                    return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED;
                } else {
                    if (!mSyncCancelled.get()) {
                        resultObject.getJson().put("localId", localId);
                        resultObject.getSnippetJson().put("localId", localId);
                        objectsToStore.add(resultObject);
                    } else {
                        return SyncError.SYNC_CANCELLED;
                    }
                }
            }

            final long start7 = System.currentTimeMillis();
            // Each answer is stored as both server and local copy, so the merged state becomes the
            // new base; then deleteMediaByParentId(id, true) runs and the id with its server
            // timestamp is written as a key-value pair.
            mSyncEngineStore.inBatch(new Runnable() {
                @Override
                public void run() {
                    final List<KeyValuePair> keyValuePairs = new ArrayList<>();

                    // Update sync data in the DB
                    for (ResultObject resultObject : objectsToStore) {
                        final String localId = resultObject.getJson().path("localId").asText();
                        mSyncEngineStore.setSyncObject(resultObject.getId(), localId, resultObject.getJson(), resultObject.getSnippetJson(), resultObject.getTimestamp(), resultObject.getJson(), resultObject.getTimestamp());
                        mSyncEngineStore.deleteMediaByParentId(resultObject.getId(), true);
                        keyValuePairs.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                        if (mSyncCancelled.get()) {
                            mSyncEngineStore.setKeyValuePairs(keyValuePairs);
                            return;
                        }
                    }

                    mSyncEngineStore.setKeyValuePairs(keyValuePairs);
                }
            });
            final long start8 = System.currentTimeMillis();

            new StringBuilder()
                    .append("processRemoteAndLocalUpdates(): storing final objects and updating kv+images took ")
                    .append(start8 - start7);

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Returns {@code null} on success
     */
    private SyncError processRemoteOnlyUpdates(Set<String> allNewObjectIds, final Map<String, String> allUpdateTimestamps) {
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        if (allNewObjectIds.isEmpty()) {
            mRepository.getSyncLogger().d(getClass().getSimpleName(),
                    mRepository.getType() + ": processRemoteOnlyUpdates(): " + mRepository.getType() + ": No remote-only created or updated objects");
            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        mRepository.getSyncLogger().d(getClass().getSimpleName(),
                mRepository.getType() + ": processRemoteOnlyUpdates(): " + mRepository.getType() + ": Fetching " + allNewObjectIds.size() + " new objects from server");

        // Only server data is involved here: each batch is fetched, given a local id and stored,
        // with no upload.
        for (List<String> batchOfObjectIds : CollectionUtils.splitBy(allNewObjectIds, mRepository.objectsBatchSize())) {
            final long start0 = System.currentTimeMillis();
            // Timestamps are taken from the server id list, so the stored key-value timestamp
            // equals what fetchAllIds reported and the id counts as unchanged on the next diff.
            final SyncData<List<ResultObject>> nullableresultObjects = harmonizeTimestamps(mRepository.fetchObjectsFromServer(batchOfObjectIds), allUpdateTimestamps);
            final long start1 = System.currentTimeMillis();
            final String mIdentifier = mRepository.getType().mIdentifier;

            new StringBuilder()
                    .append("processRemoteOnlyUpdates(): DOWNLOAD OF NEW OBJECTS[fetchObjectsFromServer] took ")
                    .append(start1 - start0);

            // A fetch error, CONTINUE_WITH_OBJECT_ERROR included, ends the step without storing
            // any object of this batch.
            if (nullableresultObjects.getError() != null) {
                mRepository.getSyncLogger().d(getClass().getSimpleName(),
                        mRepository.getType() + ": processRemoteOnlyUpdates(): " + mRepository.getType() + ": Fetch from server aborted, error: " + nullableresultObjects.getError().name());
                return nullableresultObjects.getError();
            }

            final List<ResultObject> resultObjects = nullableresultObjects.getData();
            if (resultObjects == null) {
                mRepository.getSyncLogger().d(getClass().getSimpleName(),
                        mRepository.getType() + ": processRemoteOnlyUpdates(): " + mRepository.getType() + ": Fetch from server aborted, resultObjects were null");
                return SyncError.UNKNOWN_ERROR;
            }

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }

            // Map all server ids to our local ids
            final Map<String, String> localIdMapping = mSyncEngineStore.getBackendLocalIdMapping(batchOfObjectIds);

            final long start2 = System.currentTimeMillis();
            // Every object the server returned is stored as returned; requested ids missing from
            // the answer are simply not stored.
            mSyncEngineStore.inBatch(new Runnable() {
                @Override
                public void run() {
                    final List<KeyValuePair> keyValuePairs = new ArrayList<>();
                    for (ResultObject resultObject : resultObjects) {

                        // An object the store already knows keeps its local id, so server changes
                        // land on the same local record.
                        String localId = localIdMapping.get(resultObject.getId());
                        if (localId == null) {
                            // No mapped local id: reuse the id if it is a local id of this repository type,
                            // otherwise generate a new one
                            if (SyncUtils.isLocalId(resultObject.getId()) && Repository.Type.fromId(resultObject.getId()) == mRepository.getType()) {
                                localId = resultObject.getId();
                            } else {
                                localId = generateId();
                            }
                        }

                        // Written before storing, so both the full JSON and the snippet carry the
                        // local id that local lookups use.
                        resultObject.getJson().put("localId", localId);
                        resultObject.getSnippetJson().put("localId", localId);

                        // Unlike the two upload steps, this step clears no media of the object.
                        mSyncEngineStore.setSyncObject(resultObject.getId(), localId, resultObject.getJson(), resultObject.getSnippetJson(), resultObject.getTimestamp(), resultObject.getJson(), resultObject.getTimestamp());
                        keyValuePairs.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                        if (mSyncCancelled.get()) {
                            mSyncEngineStore.setKeyValuePairs(keyValuePairs);
                            return;
                        }
                    }
                    mSyncEngineStore.setKeyValuePairs(keyValuePairs);
                }
            });
            final long start3 = System.currentTimeMillis();

            new StringBuilder()
                    .append("processRemoteOnlyUpdates(): STORING OF NEW OBJECTS took ")
                    .append(start3 - start2);

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Returns {@code null} if there are no documents to sync, or {@link SyncError#NEEDS_RESYNC} after the
     * documents were processed.
     */
    private SyncError syncDocuments() {
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        // Only documents not yet synced are listed; returning null for an empty list tells sync()
        // that no second syncObjects() is needed for documents.
        final List<String> syncMediaIds = mSyncEngineStore.getUnsyncedMediaIds(SyncMedia.Type.DOCUMENT);
        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + syncMediaIds.size() + " document ids to sync");
        if (syncMediaIds.isEmpty()) {
            return null;
        }

        // Each media is reloaded by id and its type checked, so a missing media or one of another
        // type is skipped.
        for (String localId : syncMediaIds) {
            final SyncMedia syncMedia = mSyncEngineStore.getMedia(localId);
            if (syncMedia == null || syncMedia.getType() != SyncMedia.Type.DOCUMENT) {
                continue;
            }

            switch (syncMedia.getState()) {
                case NEW:
                    // A NEW document needs non-empty JSON and a timestamp; otherwise it is logged,
                    // skipped and stays unsynced for later runs.
                    if (syncMedia.getJson() == null || syncMedia.getJson().size() == 0 || syncMedia.getTimestamp() == null) {
                        mRepository.getSyncLogger().e(getClass().getSimpleName(), mRepository.getType() + ": found broken document with state NEW: json and/or timestamp missing -> skip");
                        continue;
                    }

                    // The whole document is read into memory from its data URI; if that fails it
                    // is skipped and left unsynced.
                    final byte[] bytes = StreamUtils.getBytesFromUri(mContext, Uri.parse(syncMedia.getDataUri()));
                    if (bytes == null) {
                        mRepository.getSyncLogger().e(getClass().getSimpleName(), mRepository.getType() + ": failed to read document-data for document with state NEW: -> skip");
                        continue;
                    }

                    // Check if the parent actually exists, if so, we need to sync this
                    final List<String> parentBackendIds = RepositoryManager.instance(mContext).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(syncMedia.getParentId()));
                    // When the parent's local id maps to exactly one backend id, that parent is
                    // marked as recently updated, which keeps it from being taken as
                    // server-deleted for the next 5 minutes.
                    if (parentBackendIds != null && parentBackendIds.size() == 1) {
                        mSyncEngineStore.addUpdatedId(parentBackendIds.get(0));
                    }

                    // The parent is passed by its local id together with the JSON, the bytes and
                    // the stored timestamp.
                    final SyncData<MediaResultObject> result = mRepository.createDocumentOnServer(syncMedia.getParentId(), syncMedia.getJson(), bytes, syncMedia.getTimestamp());
                    final MediaResultObject resultObject = result.getData();
                    // Only CONTINUE_WITH_OBJECT_ERROR skips the document; every other error ends
                    // the media phase and sync() returns it.
                    if (result.getError() != null) {
                        if (result.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                            continue;
                        } else {
                            return result.getError();
                        }
                    } else if (resultObject != null) {
                        // On success the media row gets the server id and JSON, state SYNCED and
                        // the current time; a null answer without error leaves it unchanged.
                        mSyncEngineStore.updateMedia(syncMedia.getLocalId(), resultObject.getId(), resultObject.getJson(), SyncMedia.State.SYNCED, TimestampUtils.iso8601Timestamp());
                    }
                    if (mSyncCancelled.get()) {
                        return SyncError.SYNC_CANCELLED;
                    }
                    break;
                case SYNCED:
                    // This should not happen, log this state as an error
                    mRepository.getSyncLogger().e(getClass().getSimpleName(), mRepository.getType() + ": Error: this should not happen: trying to sync image with state SYNCED");
                    break;
            }
        }

        // NEEDS_RESYNC is returned whenever the list was non-empty, even if every document was
        // skipped, so sync() runs syncObjects() again.
        return SyncError.NEEDS_RESYNC;
    }

    /**
     * Returns {@code null} if there are no images to sync, or {@link SyncError#NEEDS_RESYNC} after the images
     * were processed, so that a re-sync makes the metadata for the images up-to-date.
     */
    private SyncError syncImages() {
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        // Only images not yet synced are listed; an empty list returns null, so no second
        // syncObjects() is needed for images.
        final List<String> syncMediaIds = mSyncEngineStore.getUnsyncedMediaIds(SyncMedia.Type.IMAGE);
        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + syncMediaIds.size() + " image ids to sync");
        if (syncMediaIds.isEmpty()) {
            return null;
        }

        for (String localId : syncMediaIds) {
            final SyncMedia syncMedia = mSyncEngineStore.getMedia(localId);
            if (syncMedia == null || syncMedia.getType() != SyncMedia.Type.IMAGE) {
                continue;
            }

            switch (syncMedia.getState()) {
                case NEW:
                    // A NEW image without non-empty JSON or timestamp is logged and skipped, as is
                    // one whose bytes cannot be read below.
                    if (syncMedia.getJson() == null || syncMedia.getJson().size() == 0 || syncMedia.getTimestamp() == null) {
                        mRepository.getSyncLogger().e(getClass().getSimpleName(), mRepository.getType() + ": found broken image with state NEW: json and/or timestamp missing -> skip");
                        continue;
                    }

                    final byte[] bytes = StreamUtils.getBytesFromUri(mContext, Uri.parse(syncMedia.getDataUri()));
                    if (bytes == null) {
                        mRepository.getSyncLogger().e(getClass().getSimpleName(), mRepository.getType() + ": failed to read image-data for image with state NEW: -> skip");
                        continue;
                    }

                    // Check if the parent actually exists, if so, we need to sync this
                    final List<String> parentBackendIds = RepositoryManager.instance(mContext).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(syncMedia.getParentId()));
                    if (parentBackendIds != null && parentBackendIds.size() == 1) {
                        mSyncEngineStore.addUpdatedId(parentBackendIds.get(0));
                    }

                    // The parent goes by its local id, with the JSON, the bytes read from the data
                    // URI and the stored timestamp.
                    final SyncData<MediaResultObject> result = mRepository.createImageOnServer(syncMedia.getParentId(), syncMedia.getJson(), bytes, syncMedia.getTimestamp());
                    final MediaResultObject resultObject = result.getData();
                    if (result.getError() != null) {
                        if (result.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                            continue;
                        } else if (result.getError() == SyncError.CONTINUE_BUT_REMOVE_OBJECT) {
                            mRepository.getSyncLogger().e(getClass().getSimpleName(),
                                    mRepository.getType() + ": Upload for image " + localId + " failed with an unrecoverable error, removing it");
                            mSyncEngineStore.deleteMedia(localId, null);
                            continue;
                        } else {
                            return result.getError();
                        }
                    } else if (resultObject != null) {
                        // Success stores the server id and JSON and marks the image SYNCED with
                        // the current time; a null answer without error leaves it as it was.
                        mSyncEngineStore.updateMedia(syncMedia.getLocalId(), resultObject.getId(), resultObject.getJson(), SyncMedia.State.SYNCED, TimestampUtils.iso8601Timestamp());
                    }
                    if (mSyncCancelled.get()) {
                        return SyncError.SYNC_CANCELLED;
                    }
                    break;
                case SYNCED:
                    // This should not happen
                    mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": Error: this should not happen: trying to sync image with state SYNCED");
                    break;
            }
        }

        // Returned for any non-empty list, even when each image was skipped, so that sync() runs
        // syncObjects() again.
        return SyncError.NEEDS_RESYNC;
    }

    /**
     * Returns {@code null} on success.
     */
    private SyncError syncObjects() {
        if (mSyncEngineStore == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        // The server's complete id list with timestamps; every set below is derived by diffing it
        // and the local ids against the stored base.
        final SyncData<List<ResultIdObject>> syncDataResultIdObjects = mRepository.fetchAllIds();
        if (syncDataResultIdObjects.getError() != null) {
            return syncDataResultIdObjects.getError();
        }

        // A response with neither error nor data counts as UNKNOWN_ERROR.
        if (syncDataResultIdObjects.getData() == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": syncDataServerIds size: " + syncDataResultIdObjects.getData().size());

        // Unless the repository allows empty id lists, an empty list after a non-empty one is
        // refused for 10 minutes, so a single empty response does not turn every base id into a
        // server-side removal.
        if (!mRepository.allowEmptyIdListFromServer()
                && !checkIfServerIdsAreCorrect(syncDataResultIdObjects.getData())) {
            return SyncError.UNKNOWN_ERROR;
        }

        // Load all backend-Ids + timestamps from the sync data. This tells us which objects
        // we have processed within the last sync.
        final Map<String, String> backendBaseIdTimestampMap = keyValuePairsAsMap(mSyncEngineStore.getKeyValuePairs());

        // Load local Ids we want to sync with the server.
        final Map<String, String> localFutureIdTimestampMap = idWithTimestampListAsMap(mSyncEngineStore.getLocalSyncIds());

        // Load all serverIds + timestamps from the backend. This tells us which ids are currently available
        final Map<String, String> backendFutureIdTimestampMap = idWithTimestampListAsMap(syncDataResultIdObjects.getData());

        // The three maps are the base (key-value pairs from the last sync), the local ids the
        // store wants synced and the server ids.
        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": baseIds size: " + backendBaseIdTimestampMap.size());
        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": localIds size: " + localFutureIdTimestampMap.size());
        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": serverIds size: " + backendFutureIdTimestampMap.size());

        // Server against base gives ids new or changed on the server and base ids the server no
        // longer lists; local against base gives ids new or changed locally and base ids missing
        // locally.
        final Pair<Set<String>, Set<String>> triedBackendAddedAndDeleted = extractSyncIdsFromIdTimestampList(backendFutureIdTimestampMap, backendBaseIdTimestampMap);
        final Pair<Set<String>, Set<String>> triedLocalAddedAndDeleted = extractSyncIdsFromIdTimestampList(localFutureIdTimestampMap, backendBaseIdTimestampMap);

        final Set<String> serverIdsAdded = triedBackendAddedAndDeleted.first;
        // Force-updated ids join the server-added set even when their timestamp matches the base.
        serverIdsAdded.addAll(findForceUpdatedIds(syncDataResultIdObjects.getData()));

        final Set<String> serverIdsRemoved = triedBackendAddedAndDeleted.second;

        final Set<String> localIdsAdded = triedLocalAddedAndDeleted.first;
        final Set<String> localIdsRemoved = triedLocalAddedAndDeleted.second;

        // Example: "a" was deleted locally and changed on the server. With local priority "a"
        // leaves serverIdsAdded and can still be deleted on the server; otherwise it leaves
        // localIdsRemoved and the server version is kept.
        if (mRepository.prioritizeLocalDeletesOverRemoteUpdates()) {
            // Remove all local-deleted ids from the server-added ids; this means that
            // any remote updates to local-deleted objects will be ignored.
            serverIdsAdded.removeAll(localIdsRemoved);
        } else {
            // Remove all server-added ids from the local-deleted ids; this means that
            // remote updates win over local deletes.
            localIdsRemoved.removeAll(serverIdsAdded);
        }

        // Entries older than 5 minutes are purged first, so only ids marked in the last 5 minutes
        // count as recently updated.
        mSyncEngineStore.removeRecentlyUpdatedIds(TimeUnit.MINUTES.toMillis(5)); // delete entries which are older than 5 minutes
        final Set<String> recentlyUpdatedIds = new HashSet<>(mSyncEngineStore.recentlyUpdatedIds());

        // Find all recently updated ids, and exclude the currently locally deleted ids from them
        recentlyUpdatedIds.removeAll(localIdsRemoved);

        // Markers live 90 days; a base id missing locally is deleted on the server only while it
        // still has a locally-deleted marker, and ids that vanished without one are not sent as
        // deletes.
        mSyncEngineStore.removeRecentlyLocalDeletedIds(TimeUnit.DAYS.toMillis(90)); // delete entries which are older than 90 days
        final Set<String> localDeletedIds = new HashSet<>(mSyncEngineStore.recentlyLocalDeletedIds());
        localIdsRemoved.retainAll(localDeletedIds);

        // Recently updated objects which were removed on the server are highly suspicious;
        // we ignore those if found
        final Set<String> possibleFalseRemoves = CollectionUtils.intersection(serverIdsRemoved, recentlyUpdatedIds);
        // Example: "b" was marked as updated 2 minutes ago and the server list lacks it; it leaves
        // serverIdsRemoved, so the local copy survives this run.
        serverIdsRemoved.removeAll(possibleFalseRemoves);

        // Server-deleted parents that still have unsynced media; used only for the log below.
        final List<String> parentIdsOfUnsyncedMedia = mSyncEngineStore.getParentIdsOfUnsyncedMedia();
        parentIdsOfUnsyncedMedia.retainAll(serverIdsRemoved);

        // Possibly false deletes are not treated as locally added ids either
        localIdsAdded.removeAll(possibleFalseRemoves);

        if (possibleFalseRemoves.size() > 0) {
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "possibly false deletes for " + Arrays.toString(possibleFalseRemoves.toArray()));
        }

        if (parentIdsOfUnsyncedMedia.size() > 0) {
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "local objects are server-deleted but have unsynced images: " + Arrays.toString(parentIdsOfUnsyncedMedia.toArray()));
        }

        // Ids added both locally and on the server are updates with conflicts
        final Set<String> localAndServerAddedButNoRemovedIds = CollectionUtils.intersection(localIdsAdded, serverIdsAdded);

        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": "
                + serverIdsAdded.size() + " serverIdsAdded, "
                + serverIdsRemoved.size() + " serverIdsRemoved, "
                + localIdsAdded.size() + " localIdsAdded, "
                + localIdsRemoved.size() + " localIdsRemoved, "
                + localAndServerAddedButNoRemovedIds.size() + " updatesWithConflicts, "
                + possibleFalseRemoves.size() + " possiblyFalseDeletes");

        // Step 1: remote updates, where no local sync data is available.
        // Just update local data.
        final Set<String> allServerIds = backendFutureIdTimestampMap.keySet();
        // Step 1 covers ids changed only on the server; ids changed on both sides are left for the
        // merge in step 3.
        final Set<String> remoteOnlyCreatedOrUpdatedIds = CollectionUtils.subtraction(serverIdsAdded, localIdsAdded);
        // The full server map is passed so fetched objects carry the id-list timestamps.
        final SyncError remoteOnlyError = processRemoteOnlyUpdates(remoteOnlyCreatedOrUpdatedIds, backendFutureIdTimestampMap);
        // CONTINUE_WITH_OBJECT_ERROR lets the run go on with the next step; any other error ends
        // syncObjects.
        if (remoteOnlyError != null && remoteOnlyError != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
            return remoteOnlyError;
        }

        // Step 2: local updates. Ids unknown to the server are created there, known ids which were not updated remotely are updated.
        final Set<String> localOnlyCreatedObjectIds = CollectionUtils.subtraction(localIdsAdded, allServerIds);
        // Example: localIdsAdded {n, u, c}, server ids {u, c, s}, serverIdsAdded {c}: n is created
        // (unknown to the server), u is a plain update (unchanged there), and c goes to the merge.
        final Set<String> updatedIdsWhichAreAlreadyLocalIds = CollectionUtils.subtraction(CollectionUtils.intersection(localIdsAdded, allServerIds), serverIdsAdded);
        final SyncError localOnlyCreatedOrUpdatedError = processLocalOnlyUpdates(localOnlyCreatedObjectIds, updatedIdsWhichAreAlreadyLocalIds);
        if (localOnlyCreatedOrUpdatedError != null && localOnlyCreatedOrUpdatedError != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
            return localOnlyCreatedOrUpdatedError;
        }

        // Step 3: Local & remote updates. Merge & sync them.
        final SyncError locallyAndRemotelyCreatedOrUpdatedError = processRemoteAndLocalUpdates(localAndServerAddedButNoRemovedIds, backendFutureIdTimestampMap);
        if (locallyAndRemotelyCreatedOrUpdatedError != null && locallyAndRemotelyCreatedOrUpdatedError != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
            return locallyAndRemotelyCreatedOrUpdatedError;
        }

        // Finally: Remove all deleted objects from the DB
        final Set<String> serverAndLocallyRemovedIds = CollectionUtils.intersection(serverIdsRemoved, localIdsRemoved);
        // Deletes run last, after all uploads, split into ids gone on both sides (base entries
        // only), gone only on the server (deleted locally) and gone only locally (deleted on the
        // server).
        final Set<String> onlyServerRemovedIds = CollectionUtils.subtraction(serverIdsRemoved, localIdsRemoved);
        final Set<String> onlyLocallyRemovedIds = CollectionUtils.subtraction(localIdsRemoved, serverIdsRemoved);
        // Unlike the earlier steps, any non-null error here is returned,
        // CONTINUE_WITH_OBJECT_ERROR included.
        final SyncError objectsRemovalError = processDeletedObjects(serverAndLocallyRemovedIds, onlyServerRemovedIds, onlyLocallyRemovedIds);
        if (objectsRemovalError != null) {
            return objectsRemovalError;
        }

        // Reset sync-failure sentinel
        final Map<String, String> currentBaseIdTimestampMap = keyValuePairsAsMap(mSyncEngineStore.getKeyValuePairs());
        // With no base entries left, the empty-list guard is reset, so an empty server id list is
        // accepted on the next run.
        if (currentBaseIdTimestampMap.isEmpty()) {
            remove(SyncSettingsKey.LAST_COUNT_SERVER_IDS);
            putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null);
        }

        return null;
    }

    /**
     * Compact the database.
     */
    public void compactDb() {
        if (mSyncEngineStore == null) return;
        mSyncEngineStore.compactDb();
    }

    /**
     * Create a new object locally in the DB and return its JSON, which carries the localId for later updating & syncing.
     */
    public ObjectNode create(@NonNull String subtype, @NonNull ObjectNode json, @NonNull ObjectNode snippetJson, @NonNull String timestamp) {
        // Ids preset in the JSON are kept; otherwise a new local id is generated and the backend
        // id defaults to it, e.g. a JSON without ids gets "id" and "localId" both set to the new
        // id L.
        if (mSyncEngineStore == null) return null;

        // Set client ID
        String localId = json.path("localId").textValue();
        if (localId == null) {
            localId = generateId();
        } else {
            new StringBuilder()
                    .append("localId preset found: ")
                    .append(localId);
        }

        String backendId = json.path("id").textValue();
        if (backendId == null) {
            backendId = localId;
        } else {
            new StringBuilder()
                    .append("id preset found: ")
                    .append(backendId);
        }
        // Both ids go into the object JSON, while the snippet gets only localId.
        json.put("id", backendId);
        json.put("localId", localId);
        snippetJson.put("localId", localId);

        // Only a successful add clears the locally-deleted marker, so a re-created id is not sent
        // as a delete by the next sync, and notifies the listener; null means the store refused
        // the object.
        if (mSyncEngineStore.addObject(backendId, localId, subtype, json, snippetJson, timestamp)) {
            // A created object is no longer marked as locally deleted
            mSyncEngineStore.removeRecentlyLocalDeletedId(backendId);

            if (mObjectListener != null) {
                mObjectListener.onCreateObject(mRepository.getType(), json);
            }

            return json;
        } else {
            return null;
        }
    }

    /**
     * Same id defaulting as create(); the media is stamped with the current time and the data
     * stream may be null.
     */
    public ObjectNode createMedia(@NonNull SyncMedia.Type type, @NonNull String parentId, @NonNull ObjectNode json, @Nullable InputStream data) {
        if (mSyncEngineStore == null) return null;

        // Set client ID
        final String currentLocalId = json.path("localId").textValue();
        final String localId = currentLocalId == null ? generateId() : currentLocalId;

        String backendId = json.path("id").textValue();
        if (backendId == null) {
            backendId = localId;
        }
        json.put("id", backendId);
        json.put("localId", localId);

        if (mSyncEngineStore.addMedia(type, backendId, localId, parentId, json, data, TimestampUtils.iso8601Timestamp())) {
            return json;
        } else {
            return null;
        }
    }

    /**
     * Deletes all local objects and related media (e.g. images) from this sync engine,
     * using the given local IDs (localIds)
     */
    public boolean deleteObjectsAndRelatedMedia(@NonNull List<String> localIds) {
        if (mSyncEngineStore == null) return false;

        // Backend ids are resolved before the local rows are deleted, and ids without a backend
        // mapping are dropped before marking.
        final List<String> backendIdList = new ArrayList<>(mapLocalIdsToBackendIds(localIds).values());
        CollectionUtils.removeNulls(backendIdList);

        mSyncEngineStore.addLocalDeletedIds(backendIdList);
        // The markers make the next syncs treat these ids as locally deleted for 90 days; the
        // returned flag reflects only the local deletion.
        return mSyncEngineStore.deleteObjectsAndRelatedMediaByLocalIds(localIds);
    }

    public void deleteUnusedMediaAndBlobs() {
        if (mSyncEngineStore == null) return;

        mSyncEngineStore.deleteUnusedMediaAndBlobs();
    }

    public boolean doesObjectExist(String id) {
        final String localId;
        // An id that looks local is used as is, otherwise it is mapped; the check then searches
        // the full local id list.
        if (SyncUtils.isLocalId(id)) {
            localId = id;
        } else {
            localId = mapBackendIdToLocalId(id);
        }

        if (localId == null) {
            return false;
        }

        return loadLocalIds().contains(localId);
    }

    public void inBatch(Runnable runnable) {
        // Runs the block in the same store batch mechanism the sync steps use; without a store the
        // runnable is not run at all.
        if (mSyncEngineStore == null) return;

        mSyncEngineStore.inBatch(runnable);
    }

    public String mapBackendIdToLocalId(String backendId) {
        // Single-id wrapper; null when the store has no mapping for the id.
        return mapBackendIdsToLocalIds(CollectionUtils.wrap(backendId)).get(backendId);
    }

    public String mapLocalIdToBackendId(String localId) {
        return mapLocalIdsToBackendIds(CollectionUtils.wrap(localId)).get(localId);
    }

    public IdListResponse queryLocalIds(RepositoryQuery query) {
        // Distance sorting is tried first; its null (no geo sort requested or no location) falls
        // back to the plain store query.
        IdListResponse result = queryLocalIdsWithGeoSpatialSorting(query);
        if (result == null) {
            result = queryLocalIds(QueryConverter.asObjectStoreQuery(query));
        }

        // Generate & add suggestions if the query has {@code generateSuggestions = true}
        if (result != null && result.getIds() != null && query != null && query.mGenerateSuggestions) {
            List<FilterSuggestion> filterSuggestions = mRepository.generateSuggestions(result, query);
            if (filterSuggestions != null && !filterSuggestions.isEmpty()) {
                // Sort the suggestions: active ones first, the others by descending count
                Collections.sort(filterSuggestions, new Comparator<FilterSuggestion>() {
                    @Override
                    public int compare(FilterSuggestion o1, FilterSuggestion o2) {
                        if (o1.isActive()) {
                            return o2.isActive() ? 0 : -1;
                        }
                        if (o2.isActive()) {
                            return 1;
                        }
                        // Counts are strings parsed as ints and the negated comparison puts higher
                        // counts first. Example: active A(3), B(10), C(5) sort as A, B, C.
                        return -Integer.compare(Integer.parseInt(o1.getCount()), Integer.parseInt(o2.getCount()));
                    }
                });
                // The answer is rebuilt only when there are suggestions, keeping the ids, total
                // count and start index of the original result.
                result = SearchIdListAnswer.builder()
                        .contents(CollectionUtils.asIdObjectList(result.getIds()))
                        .numFound(result.getTotalCount())
                        .startIndex(result.getStartIndex())
                        .filterSuggestions(filterSuggestions)
                        .build();
            }
        }

        return result;
    }

    /**
     * Full Sync workflow.
     */
    public SyncError sync(SyncTrigger trigger, boolean syncMedia) {
        // Clears any earlier cancel; once syncDidStart has run, every later return calls
        // syncDidFinish, but an aborted start calls neither.
        mSyncCancelled.set(false);

        if (!mRepository.syncShouldStart(trigger)) {
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": Sync start aborted");
            return SyncError.START_ABORTED;
        }

        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": Sync started");

        // SYNC STARTS
        final long syncStartTime = System.currentTimeMillis();
        final int pid = Process.myPid();
        mRepository.syncDidStart(pid, trigger);
        // LAST_SYNC_WITH_SERVER is written here only when absent and otherwise only at the end of
        // a fully successful run, so the wait below is measured from the last successful start.
        final String lastSync = getTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER);
        if (lastSync != null) {
            // The extra 1000 ms means consecutive syncs start at least 6 s apart, measured from
            // the stored start time. Example: the last start was 2 s ago, so diff = 1000 and the
            // sync sleeps 4000 ms. A stored time in the future is treated as the current time, so
            // the sleep is at most 6 s.
            final long diff = syncStartTime - TimestampUtils.millisFromIso8601Timestamp(lastSync) - 1000;
            if (diff < 5000) {
                try {
                    Thread.sleep(5000 - Math.max(diff, -1000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag for the caller and ends the run as cancelled.
                    Thread.currentThread().interrupt();
                    mRepository.syncDidFinish(pid, trigger, SyncError.SYNC_CANCELLED);
                    return SyncError.SYNC_CANCELLED;
                }
            }
        } else {
            // Set a timestamp
            putTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER, TimestampUtils.iso8601Timestamp(syncStartTime));
        }

        // SYNC the persistent queue BEFORE we start syncing our objects
        final SyncError error0 = handleSyncQueue(SyncEngineQueueStore.Tag.BEFORE);
        if (error0 != null) {
            mRepository.syncDidFinish(pid, trigger, error0);
            return error0;
        }

        // Any error from the object pass, including CONTINUE_WITH_OBJECT_ERROR from its delete
        // step, ends the run here.
        final SyncError error1 = syncObjects();
        if (error1 != null) {
            mRepository.syncDidFinish(pid, trigger, error1);
            return error1;
        }

        // Uploaded images and documents require a re-sync of the objects
        if (syncMedia) {

            boolean needsResyncForImages = false;
            boolean needsResyncForDocuments = false;

            // Images go first, then documents; their NEEDS_RESYNC results are collected as flags
            // instead of ending the run.
            final SyncError error2 = syncImages();
            if (error2 != null) {
                if (error2 == SyncError.NEEDS_RESYNC) {
                    needsResyncForImages = true;
                } else {
                    mRepository.syncDidFinish(pid, trigger, error2);
                    return error2;
                }
            }

            final SyncError error3 = syncDocuments();
            if (error3 != null) {
                if (error3 == SyncError.NEEDS_RESYNC) {
                    needsResyncForDocuments = true;
                } else {
                    mRepository.syncDidFinish(pid, trigger, error3);
                    return error3;
                }
            }

            // The second object pass picks up what the uploads changed on the server; parents
            // marked as recently updated during upload are kept from false deletes in it.
            if (needsResyncForImages || needsResyncForDocuments) {
                // This is sloppy, just to make sure that both documents and images are on the backend
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    mRepository.syncDidFinish(pid, trigger, SyncError.SYNC_CANCELLED);
                    return SyncError.SYNC_CANCELLED;
                }

                final SyncError error4 = syncObjects();
                if (error4 != null) {
                    mRepository.syncDidFinish(pid, trigger, error4);
                    return error4;
                }
            }
        }

        // SYNC the persistent queue AFTER we have synced our objects
        final SyncError error5 = handleSyncQueue(SyncEngineQueueStore.Tag.AFTER);
        if (error5 != null) {
            mRepository.syncDidFinish(pid, trigger, error5);
            return error5;
        }

        // We have a valid overview of the server state
        putTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER, TimestampUtils.iso8601Timestamp(syncStartTime));
        mRepository.syncDidFinish(pid, trigger, null);
        return null;
    }

    public ObjectNode update(@NonNull String subtype, @NonNull ObjectNode json, @NonNull ObjectNode snippetJson) {
        if (mSyncEngineStore == null) return null;

        // Both JSONs must carry localId; a missing one is logged and thrown as a RuntimeException
        // instead of returning null.
        if (json.path("localId").textValue() == null || snippetJson.path("localId").textValue() == null) {
            mRepository.getSyncLogger().e(getClass().getSimpleName(), "localId must not be null");
            throw new RuntimeException("localId must not be null");
        }

        // The store stamps the change with the current time; success notifies the listener and
        // returns the same json instance.
        if (mSyncEngineStore.updateObject(subtype, json, snippetJson, TimestampUtils.iso8601Timestamp())) {
            if (mObjectListener != null) {
                mObjectListener.onUpdateObject(mRepository.getType(), json);
            }

            return json;
        } else {
            return null;
        }
    }

    public ObjectNode updateMedia(String localId, ObjectNode json) {
        if (mSyncEngineStore == null) return null;

        // Sets the media back to NEW with a null backend id and a fresh timestamp, the state
        // syncImages() and syncDocuments() upload.
        if (mSyncEngineStore.updateMedia(localId, null, json, SyncMedia.State.NEW, TimestampUtils.iso8601Timestamp())) {
            return json;
        } else {
            return null;
        }
    }

    /**
     * Updates the state of a sync object and notifies the listener on success.
     */
    public boolean updateSyncObjectState(String backendId, SyncObject.State state) {
        if (mSyncEngineStore == null) return false;

        // The listener is told only when the store reports a change.
        final boolean didUpdate = mSyncEngineStore.updateSyncObjectState(backendId, state);

        if (didUpdate) {
            if (mObjectListener != null) {
                mObjectListener.onUpdateObjectState(mRepository.getType(), state);
            }
        }

        return didUpdate;
    }

    /**
     * Asks the repository for a new local id; the static overload only joins a type identifier and
     * a uuid.
     */
    public String generateId() {
        return mRepository.generateLocalId();
    }

    private IdListResponse queryLocalIds(SyncEngineObjectStoreQuery query) {
        // Without a store, an empty response with start, count and total all 0.
        return mSyncEngineStore != null ? mSyncEngineStore.queryLocalIds(query) : new IdListResponse.Simple(new ArrayList<String>(), 0, 0, 0);
    }

    @Nullable
    private IdListResponse queryLocalIdsWithGeoSpatialSorting(@Nullable RepositoryQuery repositoryQuery) {
        if (repositoryQuery == null || repositoryQuery.mFilterQuery == null) {
            return null;
        }

        final String sortedBy = repositoryQuery.mFilterQuery.getStringValue("sortedBy");
        // Only sort keys starting with "bboxcenter" or "nearby" trigger distance sorting; any
        // other key, or none, returns null.
        if (sortedBy == null || sortedBy.isEmpty() || (!sortedBy.startsWith("bboxcenter") && !sortedBy.startsWith("nearby"))) {
            return null;
        }

        // Determine the location
        ApiLocation location = null;
        if (sortedBy.startsWith("nearby")) {
            // Look for latitude/longitude information
            final double latitude = repositoryQuery.mFilterQuery.getDoubleValue(FilterQuery.ParameterName.LATITUDE.mRawValue, Double.NaN);
            final double longitude = repositoryQuery.mFilterQuery.getDoubleValue(FilterQuery.ParameterName.LONGITUDE.mRawValue, Double.NaN);
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                location = ApiLocation.builder().latitude(latitude).longitude(longitude).build();
            } else {
                final LocationDataSource locationDataSource = mRepository.getOA().getConfiguration().getLocationDataSource();
                if (locationDataSource != null) {
                    location = locationDataSource.queryLocation();
                }
            }
        } else if (sortedBy.startsWith("bboxcenter")) {
            // "bboxcenter" measures distances from the center of the filter's bounding box; no box
            // means no location.
            final BoundingBox boundingBox = repositoryQuery.mFilterQuery.getBoundingBox();
            if (boundingBox != null) {
                location = boundingBox.getCenter();
            }
        }

        // Without a location there is nothing to sort by, so the caller falls back to the plain
        // query.
        if (location == null) {
            return null;
        }

        // Fake query: get all ids from the repository
        final SyncEngineObjectStoreQuery querySortStage = QueryConverter.asObjectStoreQuery(repositoryQuery).newBuilder()
                .startIndex(-1)
                .count(-1)
                .selectedDoubleProperties(new HashSet<>(Arrays.asList("json.point[0]", "json.point[1]")))
                .build();

        // All matching ids are loaded (start and count -1) with only the two point coordinates
        // selected, since slicing can only be done after sorting.
        final List<SyncEngineObjectStoreQueryResult> allResults = query(querySortStage);

        // Store all distances (untyped)
        final List<Pair<String, Double>> localIdDistancePairs = new ArrayList<>();

        // Compute the distance of every id to the location
        for (SyncEngineObjectStoreQueryResult queryResult : allResults) {
            final String localId = queryResult.getString("localId");
            if (localId == null) {
                continue;
            }

            // point[0] is read as longitude and point[1] as latitude.
            final Double longitude = queryResult.getDouble("json.point[0]");
            final Double latitude = queryResult.getDouble("json.point[1]");
            // Objects without a usable point get Double.MAX_VALUE, which puts them after every
            // located object.
            if (longitude == null || latitude == null || Double.isNaN(longitude) || Double.isNaN(latitude)) {
                // No point in the payload: add this element at the very end
                localIdDistancePairs.add(new Pair<>(localId, Double.MAX_VALUE));
            } else {
                final ApiLocation boundingBoxCenterToCompare = ApiLocation.builder().longitude(longitude).latitude(latitude).build();
                final double distance = location.distanceTo(boundingBoxCenterToCompare);
                localIdDistancePairs.add(new Pair<>(localId, distance));
            }
        }

        // Do the sort
        Collections.sort(localIdDistancePairs, (o1, o2) -> Double.compare(o1.second, o2.second));

        // Remove all non-ids, we just store the ids
        final List<String> localIdList = new ArrayList<>();
        // Collections.sort above is stable, so ties, including all objects without a point, keep
        // the store's order.
        for (Pair<String, Double> pair : localIdDistancePairs) {
            localIdList.add(pair.first);
        }

        // Perform manual slicing of the IDs with the original query
        final int maxCount = localIdList.size();
        // A count or start of -1 means all or from 0, and both are clamped to the list size.
        // Example: 10 ids, start 8, count 5 give count 5, start 8 and subList(8, 10), so 2 ids.
        final int originalCount = Math.min(repositoryQuery.mCount == -1 ? maxCount : repositoryQuery.mCount, maxCount);
        final int originalStartIndex = Math.min(repositoryQuery.mStartIndex == -1 ? 0 : repositoryQuery.mStartIndex, maxCount);
        final List<String> slicedIdList = localIdList.subList(originalStartIndex, Math.min(originalStartIndex + originalCount, maxCount));

        // The response reports the clamped requested count, not the size of the slice, together
        // with the total number of matched ids.
        return new IdListResponse.Simple(slicedIdList, originalStartIndex, originalCount, maxCount);
    }

    /**
     * Queued entries are sent by handleSyncQueue at the start or the end of the next sync,
     * depending on their tag.
     */
    public boolean addObjectsToQueue(final List<FifoQueueObject> queueObjects) {
        if (mSyncEngineStore == null) return false;

        return mSyncEngineStore.addObjectsToQueue(queueObjects);
    }

    /**
     * Only sets the flag; a running sync stops at its next check, and the next sync() clears the
     * flag again.
     */
    public void cancelSync() {
        mSyncCancelled.set(true);
    }

    public boolean containsBackendId(String backendId) {
        return mSyncEngineStore != null && mSyncEngineStore.hasBackendId(backendId);
    }

    /**
     * The blob is stamped with the current time; false also when no store exists.
     */
    public boolean createBlob(@NonNull String subtype, @NonNull String backendId, @NonNull ObjectNode metadata, @NonNull InputStream binaryData) {
        return mSyncEngineStore != null && mSyncEngineStore.addBlob(subtype, backendId, metadata, binaryData, TimestampUtils.iso8601Timestamp());
    }

    public boolean deleteBlob(String subtype, String backendId) {
        return mSyncEngineStore != null && mSyncEngineStore.deleteBlob(subtype, backendId);
    }

    public boolean deleteMedia(String localId, String backendId) {
        return mSyncEngineStore != null && mSyncEngineStore.deleteMedia(localId, backendId);
    }

    @Nullable
    public SyncBlob getBlob(String subtype, String backendId) {
        return mSyncEngineStore != null ? mSyncEngineStore.getBlob(subtype, backendId) : null;
    }

    public final Context getContext() {
        return mContext;
    }

    @Nullable
    public SyncMedia getMedia(String localId) {
        return mSyncEngineStore != null ? mSyncEngineStore.getMedia(localId) : null;
    }

    @NonNull
    public List<SyncMedia> getMediaByBackendId(@NonNull String backendId) {
        return mSyncEngineStore != null ? mSyncEngineStore.getMediaByBackendId(backendId) : new ArrayList<>();
    }

    @Nullable
    public String getTimestamp(SyncTimestamp key) {
        return mSyncEngineStore != null ? mSyncEngineStore.getTimestamp(key.mKey) : null;
    }

    /**
     * Reopen the database.
     */
    public void lazyInit() {
        // Builds a new store for the same type identifier and replaces the field.
        mSyncEngineStore = new CouchbaseStore(mContext, mRepository.getType().mIdentifier);
    }

    public List<String> loadBackendIds() {
        return mSyncEngineStore != null ? mSyncEngineStore.getBackendIds() : new ArrayList<String>();
    }

    @NonNull
    public List<SyncDatabaseObject> loadJsonsByBackendIds(@NonNull List<String> backendIds, boolean withLocalData) {
        return mSyncEngineStore != null ? mSyncEngineStore.getObjectsByBackendIds(backendIds, withLocalData) : new ArrayList<SyncDatabaseObject>();
    }

    @NonNull
    public List<SyncDatabaseObject> loadJsonsByLocalIds(@NonNull List<String> localIds, boolean withLocalData) {
        return mSyncEngineStore != null ? mSyncEngineStore.getObjectsByLocalIds(localIds, withLocalData) : new ArrayList<SyncDatabaseObject>();
    }

    @NonNull
    public List<String> loadLocalIds() {
        return mSyncEngineStore != null ? mSyncEngineStore.getLocalIds() : new ArrayList<String>();
    }

    @NonNull
    public List<String> loadMediaBackendIds(@Nullable SyncMedia.Type type) {
        return mSyncEngineStore != null ? mSyncEngineStore.getMediaBackendIds(type) : new ArrayList<String>();
    }

    @NonNull
    public List<String> loadMediaLocalIds(@Nullable SyncMedia.Type type, @Nullable String parentLocalId) {
        return mSyncEngineStore.getMediaLocalIds(type, parentLocalId);
    }

    @NonNull
    public List<SyncDatabaseObject> loadSnippetsJsonsByBackendIds(@NonNull List<String> backendIds, boolean withLocalData) {
        return mSyncEngineStore != null ? mSyncEngineStore.getSnippetObjectsByBackendIds(backendIds, withLocalData) : new ArrayList<SyncDatabaseObject>();
    }

    @NonNull
    public List<SyncDatabaseObject> loadSnippetsJsonsByLocalIds(@NonNull List<String> localIds, boolean withLocalData) {
        return mSyncEngineStore != null ? mSyncEngineStore.getSnippetObjectsByLocalIds(localIds, withLocalData) : new ArrayList<SyncDatabaseObject>();
    }

    public List<String> loadUnsyncedObjectIds() {
        return mSyncEngineStore != null ? mSyncEngineStore.getUnsyncedObjectIds() : new ArrayList<String>();
    }

    /**
     * Without a store an empty map is returned, so each lookup reads as unmapped.
     */
    public Map<String, String> mapBackendIdsToLocalIds(List<String> backendIds) {
        return mSyncEngineStore != null ? mSyncEngineStore.getMappedLocalIds(backendIds) : new LinkedHashMap<String, String>();
    }

    public Map<String, String> mapLocalIdsToBackendIds(final List<String> localIds) {
        return mSyncEngineStore != null ? mSyncEngineStore.getMappedBackendIds(localIds) : new LinkedHashMap<String, String>();
    }

    public boolean putTimestamp(SyncTimestamp key, String value) {
        return mSyncEngineStore != null && mSyncEngineStore.putTimestamp(key.mKey, value);
    }

    public List<SyncEngineObjectStoreQueryResult> query(final SyncEngineObjectStoreQuery query) {
        return mSyncEngineStore != null ? mSyncEngineStore.query(query) : new ArrayList<SyncEngineObjectStoreQueryResult>();
    }

    /**
     * reset() and safeReset() differ only in the flag passed to resetAll.
     */
    public boolean reset() {
        return mSyncEngineStore != null && mSyncEngineStore.resetAll(false);
    }

    public boolean restoreObjects(List<String> localIds) {
        return mSyncEngineStore != null && mSyncEngineStore.restoreObjects(localIds);
    }

    public boolean safeReset() {
        return mSyncEngineStore != null && mSyncEngineStore.resetAll(true);
    }

    public void setObjectListener(ObjectListener objectListener) {
        mObjectListener = objectListener;
    }

    /**
     * Moves a sync object from one backend id to another in the store.
     */
    public boolean updateSyncObjectId(String backendId, String newBackendId) {
        return mSyncEngineStore != null && mSyncEngineStore.updateSyncObjectBackendId(backendId, newBackendId);
    }

    // <editor-fold desc="Settings">

    private int getInt(SyncSettingsKey syncSettingsKey, int defaultValue) {
        // Settings fall back to the default value, null or false when no store exists.
        return mSyncEngineStore != null ? mSyncEngineStore.getInt(syncSettingsKey.mKey, defaultValue) : defaultValue;
    }

    private String getString(SyncSettingsKey key) {
        return mSyncEngineStore != null ? mSyncEngineStore.getString(key.mKey) : null;
    }

    private boolean putInt(SyncSettingsKey syncSettingsKey, int value) {
        return mSyncEngineStore != null && mSyncEngineStore.putInt(syncSettingsKey.mKey, value);
    }

    /**
     * @return {@code true} if the setting was successfully stored.
     */
    private boolean putString(SyncSettingsKey key, String value) {
        return mSyncEngineStore != null && mSyncEngineStore.putString(key.mKey, value);
    }

    /**
     * @return {@code true} if the setting was successfully removed.
     */
    private boolean remove(SyncSettingsKey key) {
        return mSyncEngineStore != null && mSyncEngineStore.removeSetting(key.mKey);
    }
    // </editor-fold SYNC SETTINGS>

    public enum SyncSettingsKey {
        /**
         * Names under which these settings are kept in the store.
         */
        LOCAL_IDS("local_ids"),
        /**
         * Last accepted server id count, read by the empty-list guard and removed when the base
         * becomes empty.
         */
        LAST_COUNT_SERVER_IDS("last_count_server_ids");

        private final String mKey;

        SyncSettingsKey(String key) {
            mKey = key;
        }
    }

    // <editor-fold desc="Timestamps">
    public enum SyncTimestamp {
        /**
         * Start time of the last successful sync, used to space runs apart.
         */
        LAST_SYNC_WITH_SERVER("last_sync_with_server"),
        /**
         * Set when an empty server id list is first refused; cleared when a list is accepted or
         * the base becomes empty.
         */
        EMPTY_SERVER_IDS_FOUND("empty_server_ids_found");

        private final String mKey;

        SyncTimestamp(String key) {
            mKey = key;
        }
    }
    // </editor-fold Timestamps>
}
