/*
 * Syncs the user's images with the community server, including the bytes behind a local uri.
 * newItem records the uri from its extras in mLocalUris under the new local id, asNewJson moves it
 * into the stored JSON as localUri, and createObjectOnServer later reads the bytes behind that uri
 * and sends them Base64-encoded as data. So newItem must run before the item's first asNewJson for
 * the uri to be kept. After each sync every stored image is loaded and handed to
 * RepositoryManager.notifyUpdatedImages.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import com.zendelix.sdk.BaseRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's own images. A new image keeps the uri of its data under localUri until the server
 * has it.
 */
public class ImagesRepository extends Repository<Image> {

  /**
   * Local id to uri, filled by newItem and emptied by asNewJson; an image created without newItem
   * never gets a localUri.
   */
  private final Map<String, String> mLocalUris = new ConcurrentHashMap<>();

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
    // The loop returns on its first element, so this is the localUri of the first object found for
    // the id, or null when none matches; asText(null) also gives null when the JSON has no
    // localUri.
    for (com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject object : getSyncEngine().loadJsonsByLocalIds(java.util.Collections.singletonList(id), false)) {
      return object.getJson().path("localUri").asText(null);
    }
    return null;
  }

  /**
   * A new image with a local id for the data at the uri given as "image_uri"; not yet stored.
   */
  @Override
  public Image newItem(Bundle extras) {
    final Image image = Image.builder().id(getSyncEngine().generateId()).type(OoiType.IMAGE).build();
    // A null bundle or missing key leaves no entry, so the image is later stored without localUri.
    final String uri = extras != null ? extras.getString("image_uri") : null;
    if (uri != null) {
      mLocalUris.put(image.getId(), uri);
    }
    return image;
  }

  @Override
  protected ObjectNode asNewJson(Image item) {
    final ObjectNode json = super.asNewJson(item);
    // remove rather than get makes the uri single-use: only the first new JSON built for this id
    // carries it.
    final String uri = mLocalUris.remove(item.getId());
    return uri != null ? json.put("localUri", uri) : json;
  }

  /**
   * Objects that show an uploaded image by its local id take its server id, and are synced again.
   */
  @Override
  public void syncDidFinish(int pid, SyncTrigger trigger, SyncError error) {
    super.syncDidFinish(pid, trigger, error);
    // All images are loaded with an empty query and blocking; a null list skips the notification.
    final List<Image> images = load(com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery.builder().build()).sync();
    if (images != null) {
      RepositoryManager.instance(getContext()).notifyUpdatedImages(images, true);
    }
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
    final String uri = json.path("localUri").asText(null);
    // When there is no localUri or no bytes could be read, the JSON is sent unchanged, without
    // data.
    final byte[] data = uri != null ? StreamUtils.getBytesFromUri(getContext(), Uri.parse(uri)) : null;
    // The data field is put on a deep copy, so the json the engine passed in is left unchanged.
    // Example: the bytes 1, 2, 3 are sent as "AQID", with no line breaks because of NO_WRAP.
    final ObjectNode body = data != null ? json.deepCopy().put("data", Base64.encodeToString(data, Base64.NO_WRAP)) : json;
    return stored(getOA().communityX().synchronization().createImage(null, body), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(getOA().communityX().synchronization().updateImage(null, id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    final com.zendelix.sdk.objects.community.CommunityResult<?> result = getOA().communityX().synchronization().deleteImage(null, id).sync();
    // Any non-null data counts as deleted, whatever its value.
    if (result != null && result.getData() != null) {
      return SyncData.create(new DeleteResultObject(id, null), null);
    }
    // A result carrying an error maps to NOT_LOGGED_IN; a null result, or one with neither data
    // nor error, maps to NETWORK_ERROR.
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
        // An image is updated only when its local id is already in the engine, otherwise created.
        // |= still tries every image after one succeeds; an empty list gives false.
        stored |= (localId != null && getSyncEngine().doesObjectExist(localId) ? updateBlocking(image) : createBlocking(image)) != null;
      }
      return stored;
    });
  }
}
