package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object with the time it was last changed (ISO 8601).
 */
public class JsonWithTimestamp {

  private final ObjectNode mJson;
  private final String mTimestamp;

  public JsonWithTimestamp(ObjectNode json, String timestamp) {
    mJson = json;
    mTimestamp = timestamp;
  }

  public ObjectNode getJson() {
    return mJson;
  }

  public String getTimestamp() {
    return mTimestamp;
  }
}
