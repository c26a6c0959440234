/*
 * Immutable record of one synced item. It holds the item's id, local id and parent id, its local
 * and server JSON with their timestamps, and a sync State. State gives each constant a lowercase
 * string, and fromValue turns such a string back into a constant.
 */
package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncObject {

  public enum State {

    NEW("new"),

    UPDATED("updated"),

    SYNCING("syncing"),

    SYNCED("synced"),

    DELETED("deleted"),

    ;

    public static State fromValue(String value) {
      // Null and any unmatched string both fall back to NEW. For example, fromValue("Synced")
      // returns NEW, because the switch compares case-sensitively.
      if (value == null) {
        return NEW;
      }

      switch (value) {
        case "updated":
          return UPDATED;
        case "synced":
          return SYNCED;
        case "syncing":
          return SYNCING;
        case "deleted":
          return DELETED;
        case "new":
        default:
          return NEW;
      }
    }

    /**
     * Each constant's mValue is one of the strings matched in fromValue, so fromValue(s.mValue)
     * returns s for every constant.
     */
    public final String mValue;

    State(String value) {
      mValue = value;
    }
  }

  private final String mId;

  private final String mLocalId;

  private final ObjectNode mLocalJson;

  private final String mLocalTimestamp;

  private final String mParentId;

  private final ObjectNode mServerJson;

  private final String mServerTimestamp;

  private final State mState;

  /**
   * parentId is the third argument, ahead of localJson, unlike the field order.
   */
  public SyncObject(String id, String localId, String parentId, ObjectNode localJson,
    String localTimestamp, ObjectNode serverJson,
    String serverTimestamp, State state) {
    mId = id;
    mLocalId = localId;
    mParentId = parentId;
    mLocalJson = localJson;
    mLocalTimestamp = localTimestamp;
    mServerJson = serverJson;
    mServerTimestamp = serverTimestamp;
    mState = state;
  }

  public String getId() {
    return mId;
  }

  public String getLocalId() {
    return mLocalId;
  }

  public ObjectNode getLocalJson() {
    return mLocalJson;
  }

  public String getLocalTimestamp() {
    return mLocalTimestamp;
  }

  public String getParentId() {
    return mParentId;
  }

  public ObjectNode getServerJson() {
    return mServerJson;
  }

  public String getServerTimestamp() {
    return mServerTimestamp;
  }

  public State getState() {
    return mState;
  }
}
