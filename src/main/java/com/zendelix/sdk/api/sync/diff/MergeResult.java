package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * The merged JSON, its timestamp and the patches that turn the server's copy into it.
 */
public class MergeResult {

  private final ObjectNode mJson;
  private final List<SyncPatch> mPatches;
  private final String mTimestamp;

  public MergeResult(ObjectNode json, List<SyncPatch> patches, String timestamp) {
    mJson = json;
    mPatches = patches;
    mTimestamp = timestamp;
  }

  public ObjectNode getJson() {
    return mJson;
  }

  public List<SyncPatch> getPatches() {
    return mPatches;
  }

  public String getTimestamp() {
    return mTimestamp;
  }
}
