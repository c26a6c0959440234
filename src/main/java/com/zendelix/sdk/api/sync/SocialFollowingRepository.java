/*
 * Keeps the set of users the current account follows in the sync engine, and lets the app follow
 * and unfollow them. follow writes a new record locally through the sync engine and reports
 * whether it was stored; createObjectOnServer sends such records with the follow call and then
 * invalidates that user's cached data. unfollow deletes the local record by id, and
 * deleteObjectOnServer sends the matching unfollow. Server state comes in through fetchAllIds and
 * fetchObjectsFromServer, which builds minimal records from ids alone; updates are never sent, and
 * sync is skipped when the sync_social_disabled resource flag is true.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.geomobile.tourinfo.R;

public class SocialFollowingRepository extends Repository<IdObject> {

    public SocialFollowingRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.SOCIAL_FOLLOWING, syncLogger);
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

    /**
     * Returns true, so this repository asks the sync engine to favour pending local deletes over
     * incoming server changes for the same id.
     */
    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    public boolean isFollowing(@NonNull Identifiable identifiable) {
        // Answers only from the ids this repository already holds via hasId, using the object's
        // backend id; no request is made.
        return hasId(SyncUtils.getBackendId(identifiable));
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public BaseRequest<Boolean> follow(@NonNull Identifiable identifiable) {
        // A null id, or one that SyncUtils reports as local, means the user has no backend
        // identifier yet, so the request finishes at once with false and nothing is stored.
        String userId = SyncUtils.getBackendId(identifiable);
        if (userId == null || SyncUtils.isLocalId(userId)) {
            // cannot follow an user without a backend identifier
            return new ResultRequest<>(false);
        }

        // The record holds the backend user id as its id and a freshly generated id under
        // "localId". The same local id is also sent with the create broadcast.
        String localId = getSyncEngine().generateId();
        IdObject idObject = IdObject.builder()
                .id(userId)
                .set("localId", localId)
                .build();

        // The storing work is wrapped in a request by util().block. It passes the same JSON twice
        // and a fresh ISO 8601 timestamp to the engine's create, with null as the first argument.
        BaseRequest<IdObject> request = getOA().util().block(() -> {
            String timestamp = TimestampUtils.iso8601Timestamp();
            ObjectNode json = getDbJson().asJson(idObject);
            ObjectNode objectNode = getSyncEngine().create(null, json, json, timestamp);
            // A null node from the engine means nothing was stored, so the cached ids are left
            // alone and no broadcast is sent. On success, refreshCachedIds runs before the
            // broadcast.
            if (objectNode != null) {
                refreshCachedIds();
                sendCreateBroadcast(localId, userId);
                return getDbJson().fromJson(objectNode, IdObject.class);
            } else {
                return null;
            }
        });
        // Turns the stored object into a Boolean: true when a record came back, false when the
        // engine returned null.
        return new TransformOptionalRequest<IdObject, Boolean>(request) {
            @Nullable
            @Override
            public Boolean to(@Nullable IdObject value) {
                return value != null;
            }
        };
    }

    @NonNull
    public BaseRequest<Boolean> unfollow(@NonNull Identifiable identifiable) {
        // Deletes the record whose id is identifiable.getId(). If deleteByIds gives no request,
        // the result is false straight away.
        BaseRequest<List<String>> request = deleteByIds(CollectionUtils.wrap(identifiable.getId()));
        if (request != null) {
            return new ChainedOptionalRequest<List<String>, Boolean>(request) {
                @Override
                public BaseRequest<Boolean> with(@Nullable List<String> list) {
                    // True only for a non-empty id list. For example, ["id"] after one removed
                    // record gives true, while null or [] gives false.
                    return new ResultRequest<>(list != null && !list.isEmpty());
                }
            };
        } else {
            return new ResultRequest<>(false);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SYNC
    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @NonNull String operationTimestamp) {
        // Reads the user id from the JSON "id" field. asText(null) gives null when the field is
        // missing or JSON null, and such a record is refused with CONTINUE_WITH_OBJECT_ERROR
        // before any request is made.
        String userId = json.path("id").asText(null);

        if (userId == null) {
            return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        CommunityResult<Boolean> result = getOA().communityX().social()
                .follow(userId)
                .sync();

        // Success needs a non-null result, data equal to TRUE and no error; data FALSE with no
        // error ends in the NETWORK_ERROR branch.
        if (result != null && result.getData() != null && result.getData() && result.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + userId + "): successfully created/followed");

            // Invalidate the cached objects of the followed user
            invalidateCachedObjects(userId);

            // Success -> the local version is used as server version
            return SyncData.create(new ResultObject(userId, json, json, operationTimestamp), null);

        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            // Unlike the delete paths, the create failures below are logged at debug level, not
            // error level.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + userId + "): error NOT_LOGGED_IN");
            // Stop sync if not logged in.
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);

        } else {
            // Reached for a null result, null or FALSE data, or any error other than
            // NOT_LOGGED_IN; the log says UNKNOWN_ERROR while the returned code is NETWORK_ERROR.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + userId + "): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @Nullable ObjectNode serverObject, @NonNull List<SyncPatch> changesets, @NonNull String operationTimestamp) {
        // noop
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for socialFollowing");
        // A follow record has nothing to update, so updates are refused with no result and
        // CONTINUE_WITH_OBJECT_ERROR.
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode serverObject) {
        // Blocks on the unfollow request. The user's cached data is invalidated only after a
        // confirmed TRUE answer with no error.
        CommunityResult<Boolean> result = getOA().communityX().social()
                .unfollow(id)
                .sync();

        if (result != null && result.getData() != null && result.getData() && result.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted/unfollowed");

            // Invalidate the cached objects of the unfollowed user
            invalidateCachedObjects(id);

            return SyncData.create(new DeleteResultObject(id, null), null);

        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            // Stop sync if not logged in.
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);

        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");
            // Reached for a null result, null or FALSE data, or any error other than
            // NOT_LOGGED_IN; all of these are reported as NETWORK_ERROR.
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads the followed user ids synchronously. Success only needs non-null data, so an error
        // set alongside data is not checked.
        CommunityResult<IdListAnswer> result = getOA().communityX()
                .synchronization()
                .loadFollowingIds()
                .sync();

        if (result != null && result.getData() != null) { // IdListAnswer != null
            IdListAnswer answer = result.getData();
            List<ResultIdObject> resultIdObjects = new ArrayList<>();
            for (IdObject idObject : answer.getContents()) {
                String timestamp = SyncUtils.getLastModifiedAt(idObject);
                // A missing timestamp becomes the fixed marker "missing_timestamp", so a
                // ResultIdObject never receives null; all ids without a timestamp share this
                // value.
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
        // No request is made: each id becomes a bare IdObject whose serialized JSON is used as
        // both JSON arguments, stamped with the current ISO 8601 time. For example, ["u1"] gives
        // one ResultObject with JSON holding only "u1".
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
        // starts; otherwise the base class decides.
        if (getOA().getContext().getResources().getBoolean(R.bool.sync_social_disabled)) {
            return false;
        }
        return super.syncShouldStart(syncTrigger);
    }

    // ---------------------------------------------------------------------------------------------

    private void invalidateCachedObjects(@NonNull String userId) {
        // Runs synchronously and ignores what the request returns, so a failed invalidation does
        // not change the outcome of the follow or unfollow that called it.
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
        // Records are created only through follow. create, createBlocking, newItem, update and
        // updateBlocking all throw UnsupportedOperationException, and the non-blocking ones and
        // newItem log first.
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
