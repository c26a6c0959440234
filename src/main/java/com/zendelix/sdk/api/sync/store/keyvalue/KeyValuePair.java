package com.zendelix.sdk.api.sync.store.keyvalue;

/**
 * A backend id and the timestamp it had at the last sync.
 */
public class KeyValuePair {

  private final String mKey;
  private final String mValue;

  public KeyValuePair(String key, String value) {
    mKey = key;
    mValue = value;
  }

  public String getKey() {
    return mKey;
  }

  public String getValue() {
    return mValue;
  }
}
