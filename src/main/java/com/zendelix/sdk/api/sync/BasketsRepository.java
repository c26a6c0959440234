package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;

import android.content.Context;

import app.pages.PageHelper;

import de.geomobile.tourinfo.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The user's own baskets (Basket), synced with the community server.
 */
public class BasketsRepository extends Repository<Basket> {

  public BasketsRepository(OAX oa, Logger logger) {
    super(oa, Type.BASKETS, logger);
  }

  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  @Override
  public Class<Basket> getObjectClass() {
    return Basket.class;
  }

  /**
   * A new basket with a local id, the lists' category and the title given as "title", not yet stored.
   */
  @Override
  public Basket newItem(android.os.Bundle extras) {
    return Basket.builder().id(getSyncEngine().generateId()).category(listCategory()).title(extras != null ? extras.getString("title") : null).build();
  }

  /**
   * The category of a list made here: a list snippet without one is dropped as invalid.
   */
  private Category listCategory() {
    return Category.builder().id(OoiType.BASKET.mRawValue).ooiType(OoiType.BASKET).title(getContext().getString(R.string.lists)).build();
  }

  @Override
  public boolean supportsImages() {
    return false;
  }
  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadBasketIds());
  }

  /**
   * A predefined list the server made for the user names its local id (BasketId); the first time it comes, it is stored under that id.
   */
  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    final SyncData<List<ResultObject>> result = fetchObjects(sync().loadBaskets(backendIds));
    for (ResultObject object : result.getData() != null ? result.getData() : Collections.<ResultObject>emptyList()) {
      final String localId = object.getJson().path("localId").asText();
      if (BasketId.asBasketId(localId) != null && storedJson(localId) == null) {
        getSyncEngine().create(null, object.getJson().deepCopy(), object.getSnippetJson().deepCopy(), object.getTimestamp());
      }
    }
    return result;
  }

  /**
   * Creates the basket on the server; one created ahead by a list holding it (see withBackendIds) is updated under its server id.
   */
  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    final String backendId = getSyncEngine().mapLocalIdToBackendId(json.path("localId").asText());
    return SyncUtils.isLocalId(backendId) ? created(withBackendIds(json), operationTimestamp) : updateObjectOnServer(backendId, json, null, operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(sync().updateBasket(id, withBackendIds(serverObject)), operationTimestamp);
  }

  /**
   * Creates the basket on the server and gives the store its server id at once, as a later list of the same upload may hold it.
   */
  private SyncData<ResultObject> created(ObjectNode json, String operationTimestamp) {
    final SyncData<ResultObject> result = stored(sync().createBasket(json), operationTimestamp);
    if (result.getData() != null) {
      getSyncEngine().updateSyncObjectId(json.path("localId").asText(), result.getData().getId());
    }
    return result;
  }

  /**
   * The basket's JSON with the server ids of the lists among its items; a list made here and not on the server yet is created first.
   */
  private ObjectNode withBackendIds(ObjectNode json) {
    for (JsonNode item : json.path("items")) {
      final String id = item.path("id").asText();
      String backendId = getSyncEngine().mapLocalIdToBackendId(id);
      final ObjectNode ahead = id.equals(backendId) ? storedJson(id) : null;
      if (ahead != null) {
        created(ahead, null);
        backendId = getSyncEngine().mapLocalIdToBackendId(id);
      }
      if (backendId != null) {
        ((ObjectNode) item).put("id", backendId);
      }
    }
    return json;
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return deleted(id, sync().deleteBasket(id));
  }

  /**
   * The user's predefined baskets, by their fixed local ids.
   */
  public enum BasketId {
    DEFAULT("default"),
    MY_MAP("my_map"),
    DONE("done"),
    PLANNED("planned"),
    RECENTLY_VIEWED("recently_viewed");

    private final String mLocalId;

    BasketId(String name) {
      mLocalId = SyncEngine.generateId(Type.BASKETS, name);
    }

    public String getLocalId() {
      return mLocalId;
    }

    /** The local ids of all fixed baskets. */
    public static List<String> allLocalIds() {
      List<String> ids = new java.util.ArrayList<>();
      for (BasketId basketId : values()) ids.add(basketId.mLocalId);
      return ids;
    }

    public static BasketId asBasketId(String id) {
      for (BasketId basketId : values()) {
        if (basketId.mLocalId.equals(id)) {
          return basketId;
        }
      }
      return null;
    }
  }

  /**
   * Changes of the items of a basket, kept as {"id": ...} objects in its JSON.
   */
  public static final class Utils {

    public enum BasketOp {
      ADD,
      REMOVE,
      TOGGLE,
      SET
    }

    private Utils() {
    }

    public static Basket updateItems(Context context, Basket basket, BasketOp op, String... ooiIds) {
      final DbJson dbJson = new DbJson();
      final ObjectNode json = dbJson.asJson(basket);
      apply(json, op, ooiIds);
      return dbJson.fromJson(json, Basket.class);
    }

    static void apply(ObjectNode json, BasketOp op, String... ooiIds) {
      final ArrayNode items = json.withArray("items");
      if (op == BasketOp.SET) {
        items.removeAll();
      }
      for (String ooiId : ooiIds) {
        final int index = indexOf(items, ooiId);
        if (index >= 0 && op != BasketOp.ADD && op != BasketOp.SET) {
          items.remove(index);
        }
        else if (index < 0 && op != BasketOp.REMOVE) {
          items.addObject().put("id", ooiId);
        }
      }
    }

    static int indexOf(JsonNode items, String ooiId) {
      for (int i = 0; i < items.size(); i++) {
        if (ooiId.equals(items.get(i).path("id").asText())) {
          return i;
        }
      }
      return -1;
    }
  }

  private ObjectNode storedJson(String basketId) {
    final List<SyncDatabaseObject> objects = SyncUtils.isLocalId(basketId)
      ? getSyncEngine().loadJsonsByLocalIds(Collections.singletonList(basketId), false)
      : getSyncEngine().loadJsonsByBackendIds(Collections.singletonList(basketId), false);
    return objects.isEmpty() ? null : objects.get(0).getJson();
  }

  /**
   * Changes the items of the basket; a predefined basket is created on its first change.
   */
  public BaseRequest<Basket> updateItems(String basketId, Utils.BasketOp op, String... ooiIds) {
    return getOA().util().block(() -> {
      final ObjectNode json = storedJson(basketId);
      if (json == null) {
        final BasketId predefined = BasketId.asBasketId(basketId);
        if (predefined == null) {
          return null;
        }
        final ObjectNode created = getDbJson().asJson(IdObject.builder().id(basketId).set("localId", basketId).build());
        created.put("type", "list").put("title", PageHelper.getTitleForId(getContext(), basketId, null)).set("category", getDbJson().asJson(listCategory()));
        Utils.apply(created, op, ooiIds);
        return createBlocking(getDbJson().fromJson(created, Basket.class));
      }
      Utils.apply(json, op, ooiIds);
      return updateBlocking(getDbJson().fromJson(json, Basket.class));
    });
  }

  public boolean isContainedIn(String basketId, String ooiId) {
    final ObjectNode json = ooiId != null ? storedJson(basketId) : null;
    return json != null && Utils.indexOf(json.path("items"), ooiId) >= 0;
  }

  /**
   * Whether the content is in any basket but the ones given.
   */
  public boolean isContainedInAny(String ooiId, String... exceptBasketIds) {
    final List<String> excluded = Arrays.asList(exceptBasketIds);
    for (SyncDatabaseObject object : getSyncEngine().loadJsonsByLocalIds(getSyncEngine().loadLocalIds(), false)) {
      if (!excluded.contains(object.getLocalId()) && !excluded.contains(object.getId())
        && Utils.indexOf(object.getJson().path("items"), ooiId) >= 0) {
        return true;
      }
    }
    return false;
  }

  public PageableRequest<BasketSnippet> loadBasketSnippets(RepositoryQuery query) {
    return loadObjects(query, null, BasketSnippet.class, true);
  }
}
