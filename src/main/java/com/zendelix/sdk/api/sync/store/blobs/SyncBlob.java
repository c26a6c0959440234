/*
 * Carries one stored blob as the store's getBlob returns it; every field is final and set only by
 * the constructor, and the getters just hand the values back.
 */
package com.zendelix.sdk.api.sync.store.blobs;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Binary data stored for a backend id under a subtype, with its metadata.
 */
public class SyncBlob {

  private final String mSubtype;
  private final String mId;
  private final ObjectNode mMetadata;
  /**
   * Only a uri to the data is kept here, while addBlob takes the bytes as a stream.
   */
  private final String mDataUri;
  private final String mTimestamp;

  public SyncBlob(String subtype, String id, ObjectNode metadata, String dataUri, String timestamp) {
    mSubtype = subtype;
    mId = id;
    mMetadata = metadata;
    mDataUri = dataUri;
    mTimestamp = timestamp;
  }

  public String getSubtype() {
    return mSubtype;
  }

  public String getId() {
    return mId;
  }

  public ObjectNode getMetadata() {
    return mMetadata;
  }

  public String getDataUri() {
    return mDataUri;
  }

  public String getTimestamp() {
    return mTimestamp;
  }
}
