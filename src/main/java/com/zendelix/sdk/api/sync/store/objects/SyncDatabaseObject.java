/*
 * Immutable holder of one stored object: its backend id, local id, JSON, sync state and timestamp,
 * each set once in the constructor and returned unchanged by its getter.
 */
package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A stored object's JSON with its ids, state and local timestamp.
 */
public class SyncDatabaseObject {

  private final String mId;
  private final String mLocalId;
  /**
   * Kept by reference rather than copied, so changes made to the node elsewhere show through
   * getJson.
   */
  private final ObjectNode mJson;
  private final SyncObject.State mState;
  private final String mTimestamp;

  public SyncDatabaseObject(String id, String localId, ObjectNode json, SyncObject.State state, String timestamp) {
    mId = id;
    mLocalId = localId;
    mJson = json;
    mState = state;
    mTimestamp = timestamp;
  }

  public String getId() {
    return mId;
  }

  public String getLocalId() {
    return mLocalId;
  }

  public ObjectNode getJson() {
    return mJson;
  }

  public SyncObject.State getState() {
    return mState;
  }

  public String getTimestamp() {
    return mTimestamp;
  }
}
