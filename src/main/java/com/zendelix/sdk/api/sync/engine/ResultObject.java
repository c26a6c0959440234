/*
 * Carries one server object through the sync engine as four values set once by the constructor and
 * read back through plain getters, with no checks or conversion.
 */
package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An object as the server holds it: backend id, full and snippet JSON, timestamp.
 */
public class ResultObject {

  private final String mId;
  private final ObjectNode mJson;
  /**
   * A second JSON form of the same object, kept next to the full one; like every field here it
   * holds whatever the caller passed, null included.
   */
  private final ObjectNode mSnippetJson;
  private final String mTimestamp;

  public ResultObject(String id, ObjectNode json, ObjectNode snippetJson, String timestamp) {
    mId = id;
    mJson = json;
    mSnippetJson = snippetJson;
    mTimestamp = timestamp;
  }

  public String getId() {
    return mId;
  }

  public ObjectNode getJson() {
    return mJson;
  }

  public ObjectNode getSnippetJson() {
    return mSnippetJson;
  }

  public String getTimestamp() {
    return mTimestamp;
  }
}
