/*
 * Keeps a read-only synced list of the ids of users who block the current user, and answers
 * isBlocker from it. fetchAllIds loads the id list from the community synchronization service,
 * each id tagged with its last-modified timestamp. fetchObjectsFromServer then builds the matching
 * objects locally from the ids alone, with no request. Every local write method throws
 * UnsupportedOperationException, and the server-side create, update and delete hooks only log and
 * return an error result, so nothing in this class changes the list on the server.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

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
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialBlockersRepository extends Repository<IdObject> {

	public SocialBlockersRepository(OAX oa, Logger logger) {
		super(oa, Type.SOCIAL_BLOCKERS, logger);
	}

	// region Public APIs

	/**
	 * Returns true if the user is being blocked by the given id/object.
	 *
	 * @param identifiable id or {@link IdObject}
	 * @return true if the given id/object is in the list of blocker ids
	 */
	public boolean isBlocker(Identifiable identifiable) {
		// Converts the id or object to its backend id with SyncUtils and checks that id against
		// the ids the base Repository holds through hasId.
		return super.hasId(SyncUtils.getBackendId(identifiable));
	}

	// endregion

	// region Overrides of Repository

	@Override
	public Class<IdObject> getObjectClass() {
		return IdObject.class;
	}

	@Override
	public boolean allowEmptyIdListFromServer() {
		// Can be empty if the user has no blocks
		return true;
	}

	@Override
	public boolean supportsImages() {
		return false;
	}

	@Override
	public BaseRequest<IdObject> create(IdObject item) {
		// Logs an error before throwing so misuse shows up in the sync log; createBlocking,
		// newItem's sibling without logging, throws the same exception silently.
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

	/**
	 * Unlike the local write methods, the server-side hooks return a SyncData with null data and
	 * CONTINUE_WITH_OBJECT_ERROR rather than throwing, so a caller gets an error code instead of
	 * an exception.
	 */
	@Override
	public SyncData<ResultObject> createObjectOnServer(ObjectNode objectNode, String localUpdatedAt) {
		getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer must not be called for the usersBlocking");
		return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
	}

	@Override
	public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode partialObjectNode, List<SyncPatch> syncPatches, String localUpdatedAt) {
		getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for the usersBlocking");
		return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
	}

	@Override
	public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode partialObjectNode) {
		getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer must not be called for the usersBlocking");
		return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
	}

	@Override
	public boolean prioritizeLocalDeletesOverRemoteUpdates() {
		return true;
	}

	@Override
	public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> operations) {
		// Returns a null SyncError, the same value the success paths below pass as their error,
		// and leaves the queued operations untouched.
		return null;
	}

	@Override
	public SyncData<List<ResultIdObject>> fetchAllIds() {
		// sync() runs the request and waits for its CommunityResult; the branches below turn data
		// into an id list, NOT_LOGGED_IN into the matching sync error, and anything else into
		// NETWORK_ERROR.
		CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadBlockerIds().sync();

		if (result != null && result.getData() != null) {
			IdListAnswer idListAnswer = result.getData();
			List<ResultIdObject> ids = new ArrayList<>();

			for (IdObject idObject : idListAnswer.getContents()) {
				String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
				// Each id must be paired with a timestamp string, so an entry without one gets the
				// fixed marker and is still reported rather than dropped.
				if (lastModifiedAt == null) {
					lastModifiedAt = "missing_timestamp";
				}

				ids.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
			}

			// Logs the count and the ids as rendered by convertIdList, so an empty block list
			// shows as zero ids and not as an error.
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
			// Entries carry nothing but an id, so each object is rebuilt from its id alone, turned
			// into JSON by the repository's mapper and passed as both object nodes, stamped with
			// the current time. For ids ["u1", "u2"], this gives two ResultObjects whose JSON
			// holds only their id; an empty list gives an empty list with no error.
			IdObject idObject = IdObject.builder().id(id).build();
			ObjectNode objectNode = getDbJson().asJson(idObject);

			resultObjects.add(new ResultObject(idObject.getId(), objectNode, objectNode, TimestampUtils.iso8601Timestamp()));
		}

		getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");

		return SyncData.create(resultObjects, null);
	}

	// endregion

	private void invalidateCachedObjects(String backendId) {
		getOA().communityX().synchronization().invalidateCachedOoi(backendId).sync();
	}
}
