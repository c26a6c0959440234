/*
 * Queue entry made of a key, a tag and a JSON payload. Jackson builds it through the @JsonCreator
 * constructor from the properties key, tag and json, and writes it back through the getters.
 */
package com.zendelix.sdk.api.sync.store.queue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;

public class FifoQueueObject {

  private final String mKey;

  private final ObjectNode mJson;

  private final SyncEngineQueueStore.Tag mTag;

  @JsonCreator
  public FifoQueueObject(@JsonProperty("key") String key, @JsonProperty("tag") SyncEngineQueueStore.Tag tag,
                         @JsonProperty("json") ObjectNode json) {
    mKey = key;
    mTag = tag;
    mJson = json;
  }

  @Override
  public String toString() {
    try {
      // Renders the entry as JSON with the shared mapper. If serialization throws, the stack trace
      // is printed and the default object string with a failure note is returned instead.
      return ObjectMappers.getSharedMapper().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }

    return super.toString() + "- (toString() failed)";
  }

  /**
   * NON_EMPTY leaves json out of the output when it is null or has no fields.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public ObjectNode getJson() {
    return mJson;
  }

  public String getKey() {
    return mKey;
  }

  public SyncEngineQueueStore.Tag getTag() {
    return mTag;
  }
}
