/*
 * Carries one media item as the store's getMedia and getMediaByBackendId return it, with final
 * fields set only by the constructor. Type is the filter taken by getMediaBackendIds,
 * getMediaLocalIds and getUnsyncedMediaIds, and State, NEW or SYNCED, is what updateMedia writes.
 */
package com.zendelix.sdk.api.sync.store.images;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An image or document of a stored object; the data lies in a file named by the data uri.
 */
public class SyncMedia {

  public enum Type {
    IMAGE,
    DOCUMENT
  }

  public enum State {
    NEW,
    SYNCED
  }

  private final Type mType;
  private final String mId;
  private final String mLocalId;
  /**
   * Id of the object the media belongs to; deleteMediaByParentId and getParentIdsOfUnsyncedMedia
   * work on this value.
   */
  private final String mParentId;
  private final ObjectNode mJson;
  private final String mDataUri;
  private final State mState;
  private final String mTimestamp;

  public SyncMedia(Type type, String id, String localId, String parentId, ObjectNode json, String dataUri,
                   State state, String timestamp) {
    mType = type;
    mId = id;
    mLocalId = localId;
    mParentId = parentId;
    mJson = json;
    mDataUri = dataUri;
    mState = state;
    mTimestamp = timestamp;
  }

  public Type getType() {
    return mType;
  }

  public String getId() {
    return mId;
  }

  public String getLocalId() {
    return mLocalId;
  }

  public String getParentId() {
    return mParentId;
  }

  public ObjectNode getJson() {
    return mJson;
  }

  public String getDataUri() {
    return mDataUri;
  }

  public State getState() {
    return mState;
  }

  public String getTimestamp() {
    return mTimestamp;
  }
}
