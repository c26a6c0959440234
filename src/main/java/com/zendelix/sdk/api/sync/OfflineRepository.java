/*
 * Holds contents saved for offline use on this device only: syncShouldStart is false, the fetch
 * calls answer empty lists and create, update and delete answer CONTINUE_WITH_OBJECT_ERROR, so no
 * object is sent to a server. The extra methods read the sync engine's stores directly: getBlob
 * gives a stored blob by kind and id, and the two has methods check the stored media backend ids
 * of the image or document type.
 */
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
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.objects.IdObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Contents saved for offline use, with their images and documents as media. The objects stay on this device: no sync with a server is started.
 */
public class OfflineRepository extends Repository<IdObject> {

  public OfflineRepository(OAX oa, Logger logger) {
    super(oa, Type.OFFLINE, logger);
  }

  @Override
  public Class<IdObject> getObjectClass() {
    // Objects are read back as IdObject, so contents of different kinds share this repository.
    return IdObject.class;
  }

  @Override
  public boolean syncShouldStart(SyncTrigger trigger) {
    return false;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return SyncData.create(new ArrayList<>(), null);
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return SyncData.create(new ArrayList<>(), null);
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
  }

  /**
   * The blob of the given kind (for example "navigation") stored with an offline content.
   */
  public BaseRequest<SyncBlob> getBlob(String id, String subtype) {
    // The engine takes the subtype first and the id second, the reverse of this method's
    // parameters.
    return getOA().util().block(() -> getSyncEngine().getBlob(subtype, id));
  }

  public boolean hasOfflineImageId(String id) {
    // The full set of image backend ids is loaded on each call and then searched for the id.
    return getSyncEngine().loadMediaBackendIds(SyncMedia.Type.IMAGE).contains(id);
  }

  public boolean hasOfflineDocumentId(String id) {
    // Same check as for images, against the backend ids of stored documents.
    return getSyncEngine().loadMediaBackendIds(SyncMedia.Type.DOCUMENT).contains(id);
  }
}
