package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An image or document as uploaded: its backend id and the server's JSON.
 */
public class MediaResultObject {

  private final String mId;
  private final ObjectNode mJson;

  public MediaResultObject(String id, ObjectNode json) {
    mId = id;
    mJson = json;
  }

  public String getId() {
    return mId;
  }

  public ObjectNode getJson() {
    return mJson;
  }
}
