/*
 * Mirrors the list of users who follow the current account into the sync engine as bare id records
 * that can only be removed. The engine gets the server's follower ids with their last-modified
 * timestamps from fetchAllIds, and fetchObjectsFromServer turns each id into a minimal JSON record
 * built locally, with no download. Local creates and updates are refused, so the only change sent
 * to the server is deleteObjectOnServer, which removes a follower and then invalidates that user's
 * cached data. Sync is skipped whenever the sync_social_disabled resource flag is true.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.geomobile.tourinfo.R;

public class SocialFollowersRepository extends Repository<IdObject> {

    public SocialFollowersRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.SOCIAL_FOLLOWERS, syncLogger);
    }

    @Override
    public Class<IdObject> getObjectClass() {
        return IdObject.class;
    }

    /**
     * Queue entries are ignored: nothing is sent and null is returned as the error for every tag.
     */
    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @Nullable String localId, @NonNull List<ObjectNode> queueEntries) {
        // noop
        return null;
    }

    @Override
    public boolean supportsImages() {
        // disable images
        return false;
    }

    @Override
    public boolean allowEmptyIdListFromServer() {
        // an empty id list from the server is valid
        return true;
    }

    /**
     * Returns true, so this repository asks the sync engine to favour pending local deletes over
     * incoming server changes for the same id.
     */
    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    public boolean isFollower(@NonNull IdObject identifiable) {
        // Answers only from the ids this repository already holds via hasId, using the object's
        // backend id, so the result reflects the last synced state and no request is made.
        return hasId(SyncUtils.getBackendId(identifiable));
    }

    // ---------------------------------------------------------------------------------------------
    // SYNC
    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @NonNull String operationTimestamp) {
        // noop
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer must not be called for the followers");
        // A create is never sent to the server: it is logged and answered with no result and
        // CONTINUE_WITH_OBJECT_ERROR rather than an exception.
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @Nullable ObjectNode serverObject, @NonNull List<SyncPatch> changesets, @NonNull String operationTimestamp) {
        // noop
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for the followers");
        // Updates are refused the same way as creates, with no result and
        // CONTINUE_WITH_OBJECT_ERROR.
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode serverObject) {
        // Blocks on the removal request for this follower id, and the outcome is sorted into one
        // of three cases below.
        CommunityResult<Boolean> result = getOA().community().social()
                .removeFollower(id)
                .sync();

        // Success needs all four checks: a non-null result, non-null data, data equal to TRUE, and
        // no error. For example, data FALSE with no error fails the first branch, is not
        // NOT_LOGGED_IN, and so ends in the NETWORK_ERROR branch.
        if (result != null && result.getData() != null && result.getData() && result.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted/removed follower");

            // Invalidate the cached objects of this user
            invalidateCachedObjects(id);

            // The delete result carries only the removed id; its second argument is null.
            return SyncData.create(new DeleteResultObject(id, null), null);

        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            // NOT_LOGGED_IN is the only error that gets its own SyncError; every other failure
            // goes to the branch below.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            // Stop sync if not logged in.
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);

        } else {
            // Reached for a null result, null or FALSE data, or any error other than
            // NOT_LOGGED_IN; the log says UNKNOWN_ERROR while the returned code is NETWORK_ERROR.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads the follower ids synchronously. Unlike the delete path, success here only needs
        // non-null data, so an error set alongside data is not checked.
        CommunityResult<IdListAnswer> result = getOA().communityX()
                .synchronization()
                .loadFollowerIds()
                .sync();

        if (result != null && result.getData() != null) { // IdListAnswer != null
            IdListAnswer answer = result.getData();
            List<ResultIdObject> resultIdObjects = new ArrayList<>();
            // An empty contents list gives an empty result list, which allowEmptyIdListFromServer
            // above accepts as a valid answer.
            for (IdObject idObject : answer.getContents()) {
                String timestamp = SyncUtils.getLastModifiedAt(idObject);
                // A missing timestamp becomes the fixed marker "missing_timestamp", so a
                // ResultIdObject never receives null; all ids without a timestamp then share this
                // same value.
                if (timestamp == null) {
                    timestamp = "missing_timestamp";
                }
                ResultIdObject resultIdObject = new ResultIdObject(idObject.getId(), timestamp);
                resultIdObjects.add(resultIdObject);
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + resultIdObjects.size() + " ids (ids = " + convertIdList(resultIdObjects) + ")");
            return new SyncData<>(resultIdObjects, null);

        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);

        } else { // Generic error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // No request is made: each id is wrapped in a bare IdObject, serialized, and passed as
        // both JSON arguments of ResultObject with the current ISO 8601 time. For example, ids
        // ["a", "b"] give two ResultObjects whose JSON holds only those ids; an empty list gives
        // an empty result with no error.
        List<ResultObject> result = new ArrayList<>();
        for (String id : ids) {
            IdObject idObject = IdObject.builder()
                    .id(id)
                    .build();
            ObjectNode json = getDbJson().asJson(idObject);
            ResultObject resultObject = new ResultObject(idObject.getId(), json, json, TimestampUtils.iso8601Timestamp());
            result.add(resultObject);
        }
        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + result.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
        return SyncData.create(result, null);
    }

    @Override
    public boolean syncShouldStart(@NonNull SyncTrigger syncTrigger) {
        // The resource flag is read on every call and checked first, so when it is true sync never
        // starts, whatever the trigger; otherwise the base class decides.
        if (getOA().getContext().getResources().getBoolean(R.bool.sync_social_disabled)) {
            return false;
        }
        return super.syncShouldStart(syncTrigger);
    }

    // ---------------------------------------------------------------------------------------------

    private void invalidateCachedObjects(@NonNull String userId) {
        // Runs synchronously and ignores what the request returns, so a failed invalidation does
        // not change the outcome of the delete that called it.
        getOA().communityX()
                .synchronization()
                .invalidateCachedOoi(userId)
                .sync();
    }

    // ---------------------------------------------------------------------------------------------
    // THE FOLLOWING METHODS ARE NOT AVAILABLE FOR THIS REPOSITORY
    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public BaseRequest<IdObject> create(@NonNull IdObject idObject) {
        // create, createBlocking, newItem, update and updateBlocking all throw
        // UnsupportedOperationException; the non-blocking ones and newItem log the error before
        // throwing.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject createBlocking(@NonNull IdObject idObject) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @NonNull
    @Override
    public IdObject newItem(@Nullable Bundle arguments) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<IdObject> update(@NonNull IdObject idObject) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject updateBlocking(@NonNull IdObject idObject) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }
}
