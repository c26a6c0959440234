/*
 * Collects Content Reach aspects in memory and moves them through the sync engine's queue to the
 * server. track() appends aspects to a list guarded by this object's monitor. flush(), which
 * track() calls once the list exceeds its limit, and sync(), before every run, take a copy, clear
 * the list and hand the copy to flushBlocking(). flushBlocking() swaps local ids for backend ids
 * and queues one entry per aspect under the aspect name. handleQueue() later receives the queued
 * entries for one name, counts them per object id and sends the resulting aspects in one track
 * request. Aspects that could not be queued go back into the list for a later attempt; the usual
 * create, update and delete operations either throw or return an error.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.contentreach.ContentReachAspect;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal class for Content Reach aspects.
 *
 * Handles the tracked aspects and queues them for sending.
 */
public class ContentReachRepository
    extends Repository<IdObject>
{
    /**
     * The check in track() uses "greater than", so the flush happens when the 201st aspect is
     * added, not at 200.
     */
    private static final int MAX_COUNT_MEMORY_ASPECTS = 200;

    /**
     * handleQueue() sends nothing and reports QUEUE_FAILED_CONTINUE_SYNC when fewer aspects than
     * this were built.
     */
    private static final int MIN_COUNT_ASPECTS_REQUEST = 1;

    /**
     * Aspects tracked but not yet queued. Every read or write happens while holding this object's
     * monitor: the synchronized methods, and the synchronized block in sync().
     */
    private final List<InternalContentReachAspect> mAspects = new ArrayList<>();

    /**
     * Available <em>aspects</em>.
     */
    public enum InternalAspect
    {
        TEASER("teaser"),

        PAGE("page"),

        APP_INSTALLED("appInstalled"),

        APP_UPDATED("appUpdated"),

        APP_STARTED("appStarted"),

        ADS_CAMPAIGN_CLICK("adscampaignClick");

        /**
         * Becomes the aspect name, which flushBlocking() passes as the first argument of each
         * FifoQueueObject.
         */
        public final String mRawValue;

        InternalAspect(String rawValue)
        {
            mRawValue = rawValue;
        }
    }

    /**
     * Creates a new Content Reach repository.
     */
    public ContentReachRepository(OAX oa, Logger logger)
    {
        super(oa, Repository.Type.CONTENT_REACH, logger);
    }

    /**
     * create(), update(), delete() and newItem() log an error and then throw; the blocking
     * variants throw without logging.
     */
    @Override
    public BaseRequest<IdObject> create(IdObject ooi)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public IdObject createBlocking(IdObject ooi)
    {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public IdObject newItem(Bundle extras)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public boolean shouldCacheIdsInMemory()
    {
        return false;
    }

    @Override
    public boolean supportsImages()
    {
        return false;
    }

    @Override
    public BaseRequest<IdObject> update(IdObject ooi)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public IdObject updateBlocking(IdObject ooi)
    {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public BaseRequest<IdObject> delete(IdObject ooi)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "delete() is not available for this repository");
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @Override
    public Class<IdObject> getObjectClass()
    {
        return IdObject.class;
    }

    /**
     * Every trigger starts a sync, and sync() is where held aspects are queued.
     */
    @Override
    public boolean syncShouldStart(SyncTrigger trigger)
    {
        return true;
    }


    /**
     * Reports no ids and no error, as fetchObjectsFromServer() does, so the engine finds no
     * objects of this type to fetch.
     */
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds()
    {
        return new SyncData<>(Collections.emptyList(), null);
    }

    /**
     * The three server write operations log and return CONTINUE_WITH_OBJECT_ERROR instead of
     * throwing, so the engine receives an error value for the object.
     */
    @Override
    public SyncData<ResultObject> updateObjectOnServer(String objectId, ObjectNode newObjectVersion, List<SyncPatch> patches, String key)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "updateObjectOnServer() is not available for this repository");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public SyncData<ResultObject> createObjectOnServer(ObjectNode objectNode, String key)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "createObjectOnServer() is not available for this repository");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(String objectId, ObjectNode objectNode)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "deleteObjectOnServer() is not available for this repository");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids)
    {
        return new SyncData<>(Collections.emptyList(), null);
    }

    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag queueTag, String uniqueQueueKey, List<ObjectNode> list)
    {
        // Count the queued entries per object id and send one aspect per id to the server.
        if (list == null || list.size() < 1) {
            // A null or empty batch sends nothing.
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
        }

        Map<String, OoiType> typeMap = new HashMap<>();
        Map<String, Integer> countMap = new HashMap<>();
        Map<String, String> timestampMap = new HashMap<>();
        OoiType ooiType;
        String ooiId;
        Integer counter;

        for (ObjectNode node : list) {
            // Entries without an id read as "", so all of them fall into one shared bucket.
            // flushBlocking() writes such entries for aspects that had no id or type.
            ooiId = node.path("id").asText("");

            // DE-DUPLE KEYS:

            counter = countMap.get(ooiId);
            if (counter == null) {
                counter = 0;
            }

            countMap.put(ooiId, counter + 1);

            // For the same id, the last non-empty timestamp in the batch wins.
            String timeStamp = node.path("timestamp").asText(null);
            if (timeStamp != null && !timeStamp.isEmpty()) {
                timestampMap.put(ooiId, timeStamp);
            }

            String type = node.path("type").asText(null);
            if (type != null) {
                // Converts the raw type string back to OoiType. For the same id, the last type
                // that converts wins.
                ooiType = ObjectMappers.getSharedMapper().convertValue(type, OoiType.class);
                if (ooiType != null) {
                    typeMap.put(ooiId, ooiType);
                }
            }
        }

        // BUILD ContentReachAspect ARRAY:
        List<ContentReachAspect> aspectList = new ArrayList<>();
        // Example: entries {id:"a"}, {id:"a"}, {} give countMap a=2 and ""=1, so two aspects are
        // built: one for "a" with count 2, and one with count 1 and no id or type.
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            ooiId = entry.getKey();
            ooiType = typeMap.get(ooiId);
            String timeStamp = timestampMap.get(ooiId);
            int count = entry.getValue();

            // An id with no usable type is sent like an idless entry: count and timestamp only,
            // with id and type left null.
            if (ooiId.isEmpty() || ooiType == null) {
                aspectList.add(new InternalContentReachAspect(uniqueQueueKey, count, null, null, timeStamp));
                continue;
            }

            aspectList.add(new InternalContentReachAspect(uniqueQueueKey, count, ooiType, ooiId, timeStamp));
        }

        if (aspectList.size() < MIN_COUNT_ASPECTS_REQUEST) {
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
        }

        String sentLogLine = getType().mIdentifier + ": Sending out aspect: " + uniqueQueueKey + ", count " + aspectList.size();
        getSyncLogger().d(getClass().getSimpleName(), sentLogLine);

        // Send to server:
        Boolean isSuccess = getOA().communityX().synchronization().track(aspectList)
            .sync();

        if (isSuccess == null) {
            String errorLogLine = getType().mIdentifier + ": NETWORK_ERROR";
            getSyncLogger().e(getClass().getSimpleName(), errorLogLine);

            return SyncError.NETWORK_ERROR;
        }

        String sentOutLogLine = getType().mIdentifier + ": Sent out aspect: " + uniqueQueueKey + ", count " + aspectList.size() + ", success?";
        getSyncLogger().d(getClass().getSimpleName(), sentOutLogLine);

        // false from the server yields QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY, true yields null,
        // meaning no error.
        return !isSuccess ? SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY : null;
    }

    /**
     * Tracks an aspect that refers to no object, such as an app start.
     */
    public synchronized void track(InternalAspect aspect) {
        track(aspect, null, null);
    }

    public synchronized void track(InternalAspect aspect, OoiType type, String ooiId)
    {
        // Stored with count -1 and the time of tracking. The count that is sent is computed later
        // in handleQueue() from the number of queued entries.
        mAspects.add(new InternalContentReachAspect(aspect, type, ooiId, TimestampUtils.iso8601Timestamp()));

        // FLUSH WHEN MORE THAN MAX_COUNT_MEMORY_ASPECTS ARE HELD IN MEMORY:
        if (mAspects.size() > MAX_COUNT_MEMORY_ASPECTS) {
            // flush() is synchronized and re-entrant, so calling it while track() holds the lock
            // does not block.
            flush();
        }
    }

    public synchronized void flush() {
        // The copy is taken and the list cleared under the lock, so new track() calls fill an
        // empty list while the copy is processed.
        final List<InternalContentReachAspect> aspectsCopy = new ArrayList<>(mAspects);
        mAspects.clear();

        // The rest runs inside the initialization callback, outside this method's lock. When it
        // runs depends on RepositoryManager.
        RepositoryManager.instance(getOA().getContext())
            .waitFullyInitialized(success -> {

                // Keep the aspects for a later flush if initialization failed:
                if (!success) {
                    addAfterFailedFlush(aspectsCopy);
                    return;
                }

                OAX oa = getOA();
                // flushBlocking() runs through block(), and async() delivers its boolean result.
                // On false the copy is appended after any aspects tracked in the meantime.
                oa.util().block(() -> flushBlocking(aspectsCopy))
                    .async(syncFlush -> {
                        if (!syncFlush) {
                            addAfterFailedFlush(aspectsCopy);
                        }
                    });
            });
    }

    /**
     * Synchronized because the flush callbacks and sync() call it outside any other locked
     * section.
     */
    private synchronized void addAfterFailedFlush(List<InternalContentReachAspect> aspectsCopy) {
        mAspects.addAll(aspectsCopy);
    }

    /**
     * Returns false when nothing was queued. That happens for an empty input, or when every aspect
     * had id and type but no backend id. flush() and sync() then put the whole copy back.
     */
    private boolean flushBlocking(List<InternalContentReachAspect> aspectsCopy) {
        // Turn the aspects into queue objects and add them to the sync engine's queue.

        // BUILD FifoQueueObject ARRAY:
        List<FifoQueueObject> fifoQueueObjects = new ArrayList<>();
        OoiType ooiType;
        String ooiId;

        // Keeps only aspects with both id and type. Keying by id leaves each local id once in the
        // lookup list, in first-seen order.
        Map<String, InternalContentReachAspect> filter = new LinkedHashMap<>();
        for (InternalContentReachAspect item : aspectsCopy) {
            if (item.getId() != null && item.getType() != null) {
                filter.put(item.getId(), item);
            }
        }

        List<String> keys = new ArrayList<>(filter.keySet());

        // Local ids with no backend id are absent from the returned map. Their aspects are dropped
        // in the loop below, not put back.
        Map<String, String> backendIdMapping = RepositoryManager.instance(getOA().getContext())
            .mapLocalIdsToBackendIds(keys);

        for (InternalContentReachAspect aspectObject : aspectsCopy) {
            // A fresh node for each aspect. Aspects without id or type keep it empty, which
            // handleQueue() later reads as id "".
            ObjectNode jsonNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
            ooiType = aspectObject.getType();
            ooiId = aspectObject.getId();
            if (ooiId != null && ooiType != null) {
                // Replace the local id with the backend id, skip aspects that have none:
                ooiId = backendIdMapping.get(ooiId);
                if (ooiId == null) {
                    continue;
                }
                jsonNode.put("id", ooiId);
                jsonNode.put("type", ooiType.mRawValue);
                jsonNode.put("timestamp", aspectObject.getTimestamp());
            }
            // The aspect name is the queue key, so handleQueue() receives one batch per aspect
            // name. Tag AFTER is used for every entry.
            fifoQueueObjects.add(new FifoQueueObject(aspectObject.getName(), SyncEngineQueueStore.Tag.AFTER, jsonNode));
        }

        // INJECT WITH ENGINE'S QUEUE-STORE
        if (fifoQueueObjects.isEmpty()) {
            return false;
        }

        // Returns the engine's own result. A false here makes flush() and sync() put the whole
        // copy back.
        return getSyncEngine().addObjectsToQueue(fifoQueueObjects);
    }

    /**
     * Queues the held aspects before the base sync runs, so they go out in the same run. The lock
     * covers only the copy, so track() does not wait for the queueing. If nothing is queued, the
     * copy is appended again, after aspects tracked in the meantime.
     */
    @Override
    public SyncError sync(SyncTrigger syncTrigger, boolean isReSyncHappening)
    {
        // Take over the items held in memory:
        List<InternalContentReachAspect> tempCopy;
        synchronized (this) {
            tempCopy = new ArrayList<>(mAspects);
            mAspects.clear();
        }

        // Queue them before the actual sync:
        if (!flushBlocking(tempCopy)) {
            addAfterFailedFlush(tempCopy);
        }

        return super.sync(syncTrigger, isReSyncHappening);
    }

    /**
     * {@link ContentReachAspect} built from an internal aspect or from queued counts.
     */
    public static class InternalContentReachAspect
        extends ContentReachAspect
    {
        /**
         * Used by track(). The aspect's raw value becomes the name, and count is fixed at -1.
         */
        public InternalContentReachAspect(InternalAspect aspect, OoiType type, String ooiId, String timestamp)
        {
            super(
                ContentReachAspect.builder()
                    .name(aspect.mRawValue)
                    .count(-1)
                    .type(type)
                    .id(ooiId)
                    .timestamp(timestamp));
        }

        /**
         * Used by handleQueue(). The queue key becomes the name, and count is the number of queued
         * entries for the id.
         */
        public InternalContentReachAspect(String name, int count, OoiType type, String ooiId, String timeStamp)
        {
            super(
                ContentReachAspect.builder()
                    .name(name)
                    .count(count)
                    .type(type)
                    .id(ooiId)
                    .timestamp(timeStamp)
            );
        }
    }
}
