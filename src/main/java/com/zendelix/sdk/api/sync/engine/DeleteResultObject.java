package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The backend id of an object deleted on the server, with the server's answer if any.
 */
public class DeleteResultObject {

  private final String mId;
  private final ObjectNode mJson;

  public DeleteResultObject(String id, ObjectNode json) {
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
