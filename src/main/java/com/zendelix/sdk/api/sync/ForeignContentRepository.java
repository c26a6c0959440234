package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Content of other users that the user keeps and edits, e.g. as a member of an organisation. The
 * backend ids kept are stored in an id cache setting; the server gives their timestamps.
 */
public abstract class ForeignContentRepository<T extends Identifiable> extends Repository<T> {

  private final RepositoryManager.StringSetSyncSetting mIdCache;

  protected ForeignContentRepository(OAX oa, Type type, RepositoryManager.StringSetSyncSetting idCache, Logger logger) {
    super(oa, type, logger);
    mIdCache = idCache;
  }

  private RepositoryManager manager() {
    return RepositoryManager.instance(getOA().getContext());
  }

  /** The user's own repository of this kind, which diff rules and server calls are forwarded to. */
  protected abstract Repository<T> owner();

  @Override
  public Set<String> whitelistedArrayKeysForDiff() {
    return owner().whitelistedArrayKeysForDiff();
  }

  @Override
  public Set<String> blacklistedKeysForDiff() {
    return owner().blacklistedKeysForDiff();
  }

  /** Always null: no queued entry is handled here, and none is reported as an error. */
  @Override
  public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> rawObjects) {
    return null;
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String localId, ObjectNode serverObject, List<SyncPatch> data, String etag) {
    return owner().updateObjectOnServer(localId, serverObject, data, etag);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode object) {
    return owner().deleteObjectOnServer(backendId, object);
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return owner().fetchObjectsFromServer(backendIds);
  }

  @Override
  public boolean prioritizeLocalDeletesOverRemoteUpdates() {
    return owner().prioritizeLocalDeletesOverRemoteUpdates();
  }

  @Override
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  /**
   * Keeps an object of another user; its backend id goes into the id cache.
   */
  @Override
  public T createBlocking(T item) {
    final String backendId = SyncUtils.getBackendId(item);
    if (backendId != null && !SyncUtils.isLocalId(backendId)) {
      final Set<String> ids = new HashSet<>(manager().get(mIdCache));
      ids.add(backendId);
      manager().set(mIdCache, ids);
    }
    return super.createBlocking(item);
  }

  /**
   * The stored copy of the object, or a copy of the server's stored here for editing.
   */
  public BaseRequest<T> prepareEdit(String id) {
    return getOA().util().block(() -> {
      final T stored = load(id).sync();
      if (stored != null) {
        return stored;
      }
      final SyncData<List<ResultObject>> fetched = fetchObjectsFromServer(CollectionUtils.wrap(id));
      if (fetched.getData() == null || fetched.getData().isEmpty()) {
        return null;
      }
      final ObjectNode json = fetched.getData().get(0).getJson();
      json.put("localId", getSyncEngine().generateId());
      return createBlocking(getDbJson().fromJson(json, getObjectClass()));
    });
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    final List<String> ids = new ArrayList<>(manager().get(mIdCache));
    if (ids.isEmpty()) {
      return SyncData.create(new ArrayList<>(), null);
    }
    return fetchIds(getOA().communityX().synchronization().loadTimestamps(ids));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": foreign content is not created on the server");
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }
}
