package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import com.zendelix.sdk.BaseRequest;

import java.util.List;

/**
 * The user's own images. A new image keeps the uri of its data under localUri until the server
 * has it.
 */
public class ImagesRepository extends Repository<Image> {

  public ImagesRepository(OAX oa, Logger logger) {
    super(oa, Type.IMAGES, logger);
  }

  @Override
  public Class<Image> getObjectClass() {
    return Image.class;
  }

  @Override
  public boolean supportsImages() {
    return false;
  }

  @Override
  public boolean allowEmptyIdListFromServer() {
    return true;
  }

  public String getCachedUriForId(String id) {
    for (com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject object : getSyncEngine().loadJsonsByLocalIds(java.util.Collections.singletonList(id), false)) {
      return object.getJson().path("localUri").asText(null);
    }
    return null;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(getOA().communityX().synchronization().loadImageIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(getOA().communityX().synchronization().loadImages(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return stored(getOA().communityX().synchronization().createImage(null, json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(getOA().communityX().synchronization().updateImage(null, id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    final com.zendelix.sdk.objects.community.CommunityResult<?> result = getOA().communityX().synchronization().deleteImage(null, id).sync();
    if (result != null && result.getData() != null) {
      return SyncData.create(new DeleteResultObject(id, null), null);
    }
    return SyncData.create(null, result != null && result.getError() != null ? SyncError.NOT_LOGGED_IN : SyncError.NETWORK_ERROR);
  }

  /**
   * Stores the images, new ones as new objects; gives whether any was stored.
   */
  public BaseRequest<Boolean> createOrUpdateImages(List<Image> images) {
    return getOA().util().block(() -> {
      boolean stored = false;
      for (Image image : images) {
        final String localId = SyncUtils.getLocalId(image);
        stored |= (localId != null && getSyncEngine().doesObjectExist(localId) ? updateBlocking(image) : createBlocking(image)) != null;
      }
      return stored;
    });
  }
}
