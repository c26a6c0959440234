/*
 * Keeps the synced list of ids that the current user blocks, and adds or removes entries through
 * block and unblock. block writes a new entry into the local sync engine, refreshes the cached ids
 * and sends a create broadcast. unblock removes an entry through the base repository's
 * deleteByIds. createObjectOnServer and deleteObjectOnServer carry entries to the server through
 * the social block and unblock endpoints, and after each success they invalidate the cached remote
 * objects for that id. Reading back mirrors the blockers list: fetchAllIds pulls ids with
 * timestamps, and fetchObjectsFromServer rebuilds objects locally from the ids.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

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

public class SocialBlockingRepository extends Repository<IdObject> {

	public SocialBlockingRepository(OAX oa, Logger logger) {
		super(oa, Type.SOCIAL_BLOCKING, logger);
	}

	// region Public APIs

	/**
	 * Blocks a user by id or {@link IdObject}.
	 *
	 * @param identifiable id or {@link IdObject} to block
	 * @return request resolving to true if the block was stored
	 */
	public BaseRequest<Boolean> block(Identifiable identifiable) {
		String id = SyncUtils.getBackendId(identifiable);

		// A missing id or a local-only id cannot be blocked on the server, so the request resolves
		// to false at once and the sync engine is never touched.
		if (id == null || SyncUtils.isLocalId(id)) {
			return new ResultRequest<>(false);
		}

		// A fresh id from the sync engine is stored on the object as "localId" next to the backend
		// id, and the same value goes out with the backend id in the create broadcast.
		String localId = getSyncEngine().generateId();
		IdObject idObject = IdObject.builder().id(id).set("localId", localId).build();

		BaseRequest<IdObject> request = getOA().util().block(() -> {
			String timestamp = TimestampUtils.iso8601Timestamp();
			ObjectNode objectNode = getDbJson().asJson(idObject);
			// The same JSON is passed as both object nodes, with null as the first argument and
			// the current time as timestamp; a null return means the engine stored nothing.
			ObjectNode resultObjectNode = getSyncEngine().create(null, objectNode, objectNode, timestamp);

			if (resultObjectNode != null) {
				// Runs only when the engine returned a stored node, so a failed create neither
				// refreshes the cached ids nor sends a broadcast; the cache is refreshed before
				// the broadcast goes out.
				refreshCachedIds();
				sendCreateBroadcast(localId, id);

				return getDbJson().fromJson(resultObjectNode, IdObject.class);
			}

			return null;
		});

		// Turns the request's IdObject into a Boolean: the lambda returns null when the engine
		// create failed, and that becomes false.
		return new TransformOptionalRequest<IdObject, Boolean>(request) {
			@Override
			public Boolean to(IdObject object) {
				return object != null;
			}
		};
	}

	/**
	 * Unblocks a user specified by it's id/object by removing it from the blocked users.
	 * Returns true if successful.
	 *
	 * @param identifiable id or {@link IdObject} to unblock
	 * @return request resolving to true if the user was unblocked
	 */
	public BaseRequest<Boolean> unblock(Identifiable identifiable) {
		// Wraps the single id in a list for deleteByIds; the chained request resolves to true only
		// when the returned list of deleted ids is non-null and non-empty.
		BaseRequest<List<String>> request = deleteByIds(CollectionUtils.wrap(identifiable.getId()));

		if (request != null) {
			return new ChainedOptionalRequest<List<String>, Boolean>(request) {
				@Override
				public BaseRequest<Boolean> with(List<String> response) {
					return new ResultRequest<>(response != null && !response.isEmpty());
				}
			};
		} else {
			// deleteByIds can return null, and then the result is false without any further
			// request.
			return new ResultRequest<>(false);
		}
	}

	// endregion

	// region Overrides of Repository

	@Override
	public Class<IdObject> getObjectClass() {
		return IdObject.class;
	}

	@Override
	public boolean supportsImages() {
		return false;
	}

	@Override
	public BaseRequest<IdObject> create(IdObject item) {
		getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
		throw new UnsupportedOperationException("create() is not available for this repository");
	}

	@Override
	public IdObject createBlocking(IdObject item) {
		throw new UnsupportedOperationException("create() is not available for this repository");
	}

	@Override
	public IdObject newItem(Bundle bundle) {
		getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
		throw new UnsupportedOperationException("newItem() is not available for this repository");
	}

	@Override
	public BaseRequest<IdObject> update(IdObject item) {
		getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
		throw new UnsupportedOperationException("update() is not available for this repository");
	}

	@Override
	public IdObject updateBlocking(IdObject item) {
		throw new UnsupportedOperationException("update() is not available for this repository");
	}

	@Override
	public SyncData<ResultObject> createObjectOnServer(ObjectNode objectNode, String localUpdatedAt) {
		// path("id") yields a missing node when the field is absent, and asText(null) then gives
		// null, so an object without an id is skipped with CONTINUE_WITH_OBJECT_ERROR and no
		// server call is made.
		String id = objectNode.path("id").asText(null);

		if (id == null) {
			return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		CommunityResult<Boolean> result = getOA().communityX().social().block(id).sync();

		// Success needs a non-null result whose data is present and true and whose error is null;
		// a result carrying false falls through to the last branch.
		if (result != null && result.getData() != null && result.getData() && result.getError() == null) {
			getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): successfully created/blocked");

			// Changed remote objects have to be invalidated
			invalidateCachedObjects(id);

			// The block endpoint answers only with a Boolean, so the stored JSON is returned as
			// both object nodes together with the caller's localUpdatedAt.
			return SyncData.create(new ResultObject(id, objectNode, objectNode, localUpdatedAt), null);
		} else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
			getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");

			return SyncData.create(null, SyncError.NOT_LOGGED_IN);
		} else {
			// Despite the log text, every other outcome, including a null result or data false, is
			// returned as NETWORK_ERROR.
			getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): error UNKNOWN_ERROR -> continue");

			return SyncData.create(null, SyncError.NETWORK_ERROR);
		}
	}

	@Override
	public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode objectNode, List<SyncPatch> patches, String localUpdatedAt) {
		// Returns CONTINUE_WITH_OBJECT_ERROR with no data instead of throwing, unlike update() and
		// updateBlocking() above.
		getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for blockedUsers");
		return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
	}

	@Override
	public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode objectNode) {
		// Uses the same success test as createObjectOnServer; on success the result carries the id
		// with null as its second value, and the cached remote objects for the id are invalidated
		// first.
		CommunityResult<Boolean> result = getOA().communityX().social().unblock(id).sync();

		if (result != null && result.getData() != null && result.getData() && result.getError() == null) {
			getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted/unblocked");

			// Changed remote objects have to be invalidated
			invalidateCachedObjects(id);

			return SyncData.create(new DeleteResultObject(id, null), null);
		} else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");

			return SyncData.create(null, SyncError.NOT_LOGGED_IN);
		} else {
			// Any outcome other than a confirmed unblock or NOT_LOGGED_IN, a null result included,
			// is returned as NETWORK_ERROR.
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");

			return SyncData.create(null, SyncError.NETWORK_ERROR);
		}
	}

	@Override
	public boolean prioritizeLocalDeletesOverRemoteUpdates() {
		return true;
	}

	@Override
	public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> operations) {
		// Returns a null SyncError, the value the success paths here pass as their error, and
		// ignores the queued operations.
		return null;
	}

	@Override
	public SyncData<List<ResultIdObject>> fetchAllIds() {
		// Follows the same mapping as the blockers list, but loads the ids this user blocks: data
		// becomes a timestamped id list, NOT_LOGGED_IN maps to its own error, and anything else
		// maps to NETWORK_ERROR.
		CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadBlockingIds().sync();

		if (result != null && result.getData() != null) {
			IdListAnswer idListAnswer = result.getData();
			List<ResultIdObject> ids = new ArrayList<>();

			for (IdObject idObject : idListAnswer.getContents()) {
				String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
				// An entry without a last-modified time gets the fixed marker, so its id is still
				// reported.
				if (lastModifiedAt == null) {
					lastModifiedAt = "missing_timestamp";
				}

				ids.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
			}

			getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids (ids = " + convertIdList(ids) + ")");

			return new SyncData<>(ids, null);
		} else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");

			return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
		} else {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");

			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}
	}

	@Override
	public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
		List<ResultObject> resultObjects = new ArrayList<>();

		for (String id : ids) {
			// No request is sent: each id becomes an IdObject holding only that id, and its JSON
			// serves as both object nodes with the current time; an empty id list gives an empty
			// result with no error.
			IdObject idObject = IdObject.builder().id(id).build();
			ObjectNode objectNode = getDbJson().asJson(idObject);

			resultObjects.add(new ResultObject(idObject.getId(), objectNode, objectNode, TimestampUtils.iso8601Timestamp()));
		}

		getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");

		return SyncData.create(resultObjects, null);
	}

	// endregion

	/**
	 * Returns true if the user is blocking the given id/object.
	 *
	 * @param identifiable id or {@link IdObject}
	 * @return true if the given id/object is in the list of all blocking id's
	 */
	public boolean isBlocking(Identifiable identifiable) {
		// Checks the backend id derived from the argument against the ids held by the base
		// Repository; block refreshes those cached ids after a successful local create.
		return super.hasId(SyncUtils.getBackendId(identifiable));
	}

	// region Responses

	private void invalidateCachedObjects(final String backendId) {
		// Changed objects have to be invalidated for the given id
		getOA().communityX().synchronization().invalidateCachedOoi(backendId).sync();
	}

	// endregion
}
