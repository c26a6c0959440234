/*
 * Holds a query result as four maps of typed properties (string, double, integer and long) keyed
 * by name, built through the nested Builder. A map stays null until a value of its type is set.
 * The getters return null both for a missing key and for a map that was never created. newBuilder
 * starts a Builder from an existing result.
 */
package com.zendelix.sdk.api.sync.store.objects;

import java.util.HashMap;
import java.util.Map;

public class SyncEngineObjectStoreQueryResult {

  private final Map<String, String> mStringProperties;
  private final Map<String, Double> mDoubleProperties;
  private final Map<String, Integer> mIntegerProperties;
  private final Map<String, Long> mLongProperties;

  private SyncEngineObjectStoreQueryResult(Builder builder) {
    // The builder's maps are assigned by reference. A map later changed through the builder, or
    // one passed to a bulk setter, shows the change in this result too.
    mStringProperties = builder.mStringProperties;
    mDoubleProperties = builder.mDoubleProperties;
    mIntegerProperties = builder.mIntegerProperties;
    mLongProperties = builder.mLongProperties;
  }

  /**
   * @return Builder over this {@code QueryResult}.
   */
  public Builder newBuilder() {
    // The returned builder shares this result's non-null maps. Calling, for example, longProperty
    // on it also adds the entry to this result.
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getString(String key) {
    // For example, getString("name") on a result holding only long properties returns null,
    // because the string map was never created.
    return mStringProperties != null ? mStringProperties.get(key) : null;
  }

  public Double getDouble(String key) {
    return mDoubleProperties != null ? mDoubleProperties.get(key) : null;
  }

  public Integer getInteger(String key) {
    return mIntegerProperties != null ? mIntegerProperties.get(key) : null;
  }

  public Long getLong(String key) {
    return mLongProperties != null ? mLongProperties.get(key) : null;
  }

  @SuppressWarnings("UnusedReturnValue")
  public static final class Builder {
    private Map<String, String> mStringProperties;
    private Map<String, Double> mDoubleProperties;
    private Map<String, Integer> mIntegerProperties;
    private Map<String, Long> mLongProperties;

    public Builder(SyncEngineObjectStoreQueryResult queryResult) {
      mStringProperties = queryResult.mStringProperties;
      mDoubleProperties = queryResult.mDoubleProperties;
      mIntegerProperties = queryResult.mIntegerProperties;
      mLongProperties = queryResult.mLongProperties;
    }

    public Builder() {
    }


    public Builder stringProperty(String key, String value) {
      // The map is created on first use so that unused types stay null. Putting a key a second
      // time overwrites its earlier value.
      if (mStringProperties == null) {
        mStringProperties = new HashMap<>();
      }
      mStringProperties.put(key, value);
      return this;
    }

    public Builder doubleProperty(String key, Double value) {
      if (mDoubleProperties == null) {
        mDoubleProperties = new HashMap<>();
      }
      mDoubleProperties.put(key, value);
      return this;
    }

    public Builder integerProperty(String key, Integer value) {
      if (mIntegerProperties == null) {
        mIntegerProperties = new HashMap<>();
      }
      mIntegerProperties.put(key, value);
      return this;
    }

    public Builder longProperty(String key, Long value) {
      if (mLongProperties == null) {
        mLongProperties = new HashMap<>();
      }
      mLongProperties.put(key, value);
      return this;
    }

    public Builder stringProperties(Map<String, String> stringProperties) {
      // Replaces the whole map, dropping values added earlier with stringProperty. Passing null
      // leaves this type with no values.
      mStringProperties = stringProperties;
      return this;
    }

    public Builder doubleProperties(Map<String, Double> doubleProperties) {
      mDoubleProperties = doubleProperties;
      return this;
    }

    public Builder integerProperties(Map<String, Integer> integerProperties) {
      mIntegerProperties = integerProperties;
      return this;
    }

    public Builder longProperties(Map<String, Long> longProperties) {
      mLongProperties = longProperties;
      return this;
    }

    /**
     * Returns a new {@code SyncEngineObjectStoreQueryResult} instance.
     */
    public SyncEngineObjectStoreQueryResult build() {
      return new SyncEngineObjectStoreQueryResult(this);
    }
  }
}
