/*
 * Immutable holder that pairs an id with a timestamp string and a force-update flag.
 */
package com.zendelix.sdk.api.sync.store.objects;

public class ResultIdObject {

  private final String mId;

  private final String mTimestamp;

  private final boolean mForceUpdate;

  public ResultIdObject(String id, String timestamp) {
    // The two-argument form sets forceUpdate to false.
    this(id, timestamp, false);
  }

  public ResultIdObject(String id, String timestamp, boolean forceUpdate) {
    mId = id;
    mTimestamp = timestamp;
    mForceUpdate = forceUpdate;
  }

  public boolean forceUpdate() {
    return mForceUpdate;
  }

  public String getId() {
    return mId;
  }

  public String getTimestamp() {
    return mTimestamp;
  }
}
