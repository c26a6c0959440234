/*
 * Holds the settings of one object-store query, set step by step on the nested Builder and read
 * straight from the query's public final fields. On a bare builder every set and map starts empty,
 * both startIndex and count start at -1, and parentId, text and orderingProperty start null, so
 * build() alone filters only by the defaults the class comment gives. build() passes the builder's
 * collections to the query without copying them. newBuilder() goes the other way, seeding a
 * builder from an existing query so a changed copy can be made.
 */
package com.zendelix.sdk.api.sync.store.objects;

import com.zendelix.sdk.objects.BoundingBox;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query of the object store: objects in the given states (all but deleted when empty), of a
 * parent, with or without given ids, whose snippet JSON holds the required values and none of the
 * forbidden ones, whose title contains the text, whose string properties hold one of the given
 * values, and that lie in one of the given boxes (a bbox property intersecting it, or a point
 * property inside it); a block from startIndex of count objects (-1 for all), newest first or by
 * an ordering property. Properties are read by paths such as localId, json.point[0] or
 * snippetJson.category.icon.url.
 */
public class SyncEngineObjectStoreQuery {

  public final String mParentId;
  public final Set<String> mIncludedIds;
  public final Set<String> mExcludedIds;
  public final Set<SyncObject.State> mStates;
  /**
   * Maps a property path to its accepted values and keeps the order in which paths were added.
   */
  public final Map<String, Set<String>> mRequiredValues;
  public final Map<String, Set<String>> mForbiddenValues;
  public final String mText;
  public final int mStartIndex;
  public final int mCount;
  public final boolean mUseBackendIds;
  public final Set<String> mSelectedDoubleProperties;
  public final Map<String, List<String>> mAnyOfStringProperties;
  public final Set<String> mSelectedStringProperties;
  public final String mOrderingProperty;
  public final boolean mOrderingDescending;
  public final Map<String, BoundingBox> mIntersectBoundingBoxProperties;
  public final Map<String, BoundingBox> mContainedInBoundingBoxProperties;

  /**
   * Takes each collection by reference from the builder, so a later requiredValues or
   * forbiddenValues call on the same builder also adds to the map held by this query; the other
   * setters replace a field outright and leave built queries alone.
   */
  private SyncEngineObjectStoreQuery(Builder builder) {
    mParentId = builder.mParentId;
    mIncludedIds = builder.mIncludedIds;
    mExcludedIds = builder.mExcludedIds;
    mStates = builder.mStates;
    mRequiredValues = builder.mRequiredValues;
    mForbiddenValues = builder.mForbiddenValues;
    mText = builder.mText;
    mStartIndex = builder.mStartIndex;
    mCount = builder.mCount;
    mUseBackendIds = builder.mUseBackendIds;
    mSelectedDoubleProperties = builder.mSelectedDoubleProperties;
    mAnyOfStringProperties = builder.mAnyOfStringProperties;
    mSelectedStringProperties = builder.mSelectedStringProperties;
    mOrderingProperty = builder.mOrderingProperty;
    mOrderingDescending = builder.mOrderingDescending;
    mIntersectBoundingBoxProperties = builder.mIntersectBoundingBoxProperties;
    mContainedInBoundingBoxProperties = builder.mContainedInBoundingBoxProperties;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies only the two maps that the builder fills in place with put, so adding a required or
   * forbidden path to the new builder leaves this query unchanged. The value sets inside those
   * maps stay shared, and so does every other collection, because the remaining setters swap whole
   * collections rather than change them.
   */
  public Builder newBuilder() {
    final Builder builder = new Builder();
    builder.mParentId = mParentId;
    builder.mIncludedIds = mIncludedIds;
    builder.mExcludedIds = mExcludedIds;
    builder.mStates = mStates;
    builder.mRequiredValues = new LinkedHashMap<>(mRequiredValues);
    builder.mForbiddenValues = new LinkedHashMap<>(mForbiddenValues);
    builder.mText = mText;
    builder.mStartIndex = mStartIndex;
    builder.mCount = mCount;
    builder.mUseBackendIds = mUseBackendIds;
    builder.mSelectedDoubleProperties = mSelectedDoubleProperties;
    builder.mAnyOfStringProperties = mAnyOfStringProperties;
    builder.mSelectedStringProperties = mSelectedStringProperties;
    builder.mOrderingProperty = mOrderingProperty;
    builder.mOrderingDescending = mOrderingDescending;
    builder.mIntersectBoundingBoxProperties = mIntersectBoundingBoxProperties;
    builder.mContainedInBoundingBoxProperties = mContainedInBoundingBoxProperties;
    return builder;
  }

  public static class Builder {
    private String mParentId;
    /**
     * Immutable empty defaults; includedIds, excludedIds and states replace them and nothing adds
     * to them in place.
     */
    private Set<String> mIncludedIds = Collections.emptySet();
    private Set<String> mExcludedIds = Collections.emptySet();
    private Set<SyncObject.State> mStates = Collections.emptySet();
    /**
     * Mutable because requiredValues adds one path per call. For example, requiredValues("a", {x})
     * then requiredValues("b", {y}) gives two entries in that order, and a later call with "a"
     * replaces {x}.
     */
    private Map<String, Set<String>> mRequiredValues = new LinkedHashMap<>();
    private Map<String, Set<String>> mForbiddenValues = new LinkedHashMap<>();
    private String mText;
    /**
     * Both paging values start at -1 until set; startIndex(0).count(20) would ask for the first
     * block of twenty.
     */
    private int mStartIndex = -1;
    private int mCount = -1;
    private boolean mUseBackendIds;
    private Set<String> mSelectedDoubleProperties = new LinkedHashSet<>();
    private Map<String, List<String>> mAnyOfStringProperties = new LinkedHashMap<>();
    private Set<String> mSelectedStringProperties = new LinkedHashSet<>();
    private String mOrderingProperty;
    private boolean mOrderingDescending;
    /**
     * Each entry pairs a property path with the box it is tested against.
     */
    private Map<String, BoundingBox> mIntersectBoundingBoxProperties = new LinkedHashMap<>();
    private Map<String, BoundingBox> mContainedInBoundingBoxProperties = new LinkedHashMap<>();

    public Builder parentId(String parentId) {
      mParentId = parentId;
      return this;
    }

    public Builder includedIds(Set<String> ids) {
      mIncludedIds = ids;
      return this;
    }

    public Builder excludedIds(Set<String> ids) {
      mExcludedIds = ids;
      return this;
    }

    public Builder states(Set<SyncObject.State> states) {
      mStates = states;
      return this;
    }

    /**
     * Calling this again with the same path replaces that path's earlier set instead of merging
     * the two.
     */
    public Builder requiredValues(String path, Set<String> values) {
      mRequiredValues.put(path, values);
      return this;
    }

    /**
     * Works like requiredValues, with the same one-set-per-path replacement.
     */
    public Builder forbiddenValues(String path, Set<String> values) {
      mForbiddenValues.put(path, values);
      return this;
    }

    public Builder text(String text) {
      mText = text;
      return this;
    }

    public Builder startIndex(int startIndex) {
      mStartIndex = startIndex;
      return this;
    }

    public Builder count(int count) {
      mCount = count;
      return this;
    }

    public Builder useBackendIds(boolean useBackendIds) {
      mUseBackendIds = useBackendIds;
      return this;
    }

    public Builder selectedDoubleProperties(Set<String> properties) {
      mSelectedDoubleProperties = properties;
      return this;
    }

    public Builder anyOfStringProperties(Map<String, List<String>> value) {
      mAnyOfStringProperties = value;
      return this;
    }

    public Builder selectedStringProperties(Set<String> value) {
      mSelectedStringProperties = value;
      return this;
    }

    public Builder orderingProperty(String value) {
      mOrderingProperty = value;
      return this;
    }

    public Builder orderingDescending(boolean value) {
      mOrderingDescending = value;
      return this;
    }

    public Builder intersectBoundingBoxProperties(Map<String, BoundingBox> value) {
      mIntersectBoundingBoxProperties = value;
      return this;
    }

    public Builder containedInBoundingBoxProperties(Map<String, BoundingBox> value) {
      mContainedInBoundingBoxProperties = value;
      return this;
    }

    /**
     * Every call hands the same builder collections to the new query, so two queries built from
     * one builder share their maps.
     */
    public SyncEngineObjectStoreQuery build() {
      return new SyncEngineObjectStoreQuery(this);
    }
  }
}
