/*
 * Syncs the user's offline map areas with the community server. Create and update answer only a
 * Boolean, so stored checks it and then reads the map back through fetchObjectsFromServer to hand
 * the server's copy to the engine, while error turns a failed answer into a SyncError.
 * loadOfflineMaps reads every map in the local store, and loadOfflineIdCollection builds from
 * given maps a lookup from content id to the id of the map holding it, expanding related baskets
 * into their items.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline map areas of the user, kept in the profile on the server.
 */
public class OfflineMapsRepository extends Repository<OfflineMap> {

  public OfflineMapsRepository(OAX oa, Logger logger) {
    super(oa, Type.OFFLINE_MAPS, logger);
  }

  @Override
  public Class<OfflineMap> getObjectClass() {
    return OfflineMap.class;
  }

  @Override
  public boolean supportsImages() {
    return false;
  }

  @Override
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  /**
   * A null result is NETWORK_ERROR, one with an error NOT_LOGGED_IN, and any other failure, for
   * example false data without error, CONTINUE_WITH_OBJECT_ERROR.
   */
  private static SyncError error(CommunityResult<Boolean> result) {
    if (result == null) {
      return SyncError.NETWORK_ERROR;
    }
    return result.getError() != null ? SyncError.NOT_LOGGED_IN : SyncError.CONTINUE_WITH_OBJECT_ERROR;
  }

  /**
   * Create and update answer only whether the server stored the map, so the stored map (with the
   * server's timestamps) is read again.
   */
  private SyncData<ResultObject> stored(BaseRequest<CommunityResult<Boolean>> request, ObjectNode json) {
    final CommunityResult<Boolean> result = request.sync();
    // Only an explicit TRUE counts as stored; null or FALSE data fails.
    if (result == null || !Boolean.TRUE.equals(result.getData())) {
      return SyncData.create(null, error(result));
    }
    // The id to read back is taken from the JSON that was sent: the new json on create, the
    // serverObject on update.
    final SyncData<List<ResultObject>> read = fetchObjectsFromServer(Collections.singletonList(json.path("id").asText()));
    if (read.getData() == null || read.getData().isEmpty()) {
      // The server stored the map but it could not be read back: the read's own error is passed
      // on, or CONTINUE_WITH_OBJECT_ERROR when it had none.
      return SyncData.create(null, read.getError() != null ? read.getError() : SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }
    // One id was asked for, so only the first object is used.
    return SyncData.create(read.getData().get(0), null);
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(getOA().communityX().synchronization().loadOfflineMapIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(getOA().communityX().synchronization().loadOfflineMaps(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return stored(getOA().communityX().synchronization().createOfflineMap(json), json);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(getOA().communityX().synchronization().updateOfflineMap(id, serverObject), serverObject);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    final CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteOfflineMap(id).sync();
    if (result != null && Boolean.TRUE.equals(result.getData())) {
      return SyncData.create(new DeleteResultObject(id, null), null);
    }
    return SyncData.create(null, error(result));
  }

  /**
   * The offline maps stored here.
   */
  public BaseRequest<List<OfflineMap>> loadOfflineMaps() {
    return getOA().util().block(() -> {
      final List<OfflineMap> maps = new ArrayList<>();
      // loadLocalIds gives every local id, so all maps in the store are read.
      for (SyncDatabaseObject object : getSyncEngine().loadJsonsByLocalIds(getSyncEngine().loadLocalIds(), false)) {
        maps.add(getDbJson().fromJson(object.getJson(), OfflineMap.class));
      }
      return maps;
    });
  }

  /**
   * Which of the maps holds which content: the related object of each map and, for a related
   * list, the list's items (loaded from the server).
   */
  public BaseRequest<OfflineIdCollection> loadOfflineIdCollection(List<OfflineMap> offlineMaps) {
    return getOA().util().block(() -> {
      final Map<String, String> mapIds = new HashMap<>();
      final Map<String, String> lists = new HashMap<>();
      for (OfflineMap map : offlineMaps) {
        final RelatedOoi related = map.getRelatedObject();
        // Maps without a related object or related id add nothing.
        if (related != null && related.getId() != null) {
          // If two maps relate to the same content, the later one in the list wins, since put
          // overwrites.
          mapIds.put(related.getId(), map.getId());
          if (related.getType() == OoiType.BASKET) {
            lists.put(related.getId(), map.getId());
          }
        }
      }
      // The server is asked only when some map relates to a basket; a null answer counts as no
      // baskets.
      final List<? extends BasketSnippet> baskets = lists.isEmpty() ? null : getOA().contents().loadBasketSnippets(new ArrayList<>(lists.keySet())).sync();
      for (BasketSnippet basket : baskets != null ? baskets : new ArrayList<BasketSnippet>()) {
        for (IdObject item : basket.getItems() != null ? basket.getItems() : new ArrayList<IdObject>()) {
          // putIfAbsent keeps a direct relation over a basket item, and for an item in several
          // baskets the first basket processed wins. Example: map M1 relates to basket B holding
          // content X, map M2 relates to X itself; X maps to M2 whatever the order of the maps.
          mapIds.putIfAbsent(item.getId(), lists.get(basket.getId()));
        }
      }
      return new OfflineIdCollection(mapIds);
    });
  }

  /**
   * The offline map of each content held by one.
   */
  public static class OfflineIdCollection {

    /**
     * Content id to map id; the map given to the constructor is held as is, not copied.
     */
    private final Map<String, String> mMapIds;

    public OfflineIdCollection(Map<String, String> mapIds) {
      mMapIds = mapIds;
    }

    /**
     * The id of the offline map holding the content, or null.
     */
    public String getMapId(String ooiId) {
      return mMapIds.get(ooiId);
    }
  }
}
