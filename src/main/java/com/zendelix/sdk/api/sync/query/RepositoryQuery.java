/*
 * Holds the selection for reading one repository's objects. A query is built once through a
 * self-typed builder and is then read through public final fields. Each concrete subclass pairs
 * with its own Builder, so inherited setters return that builder and build() yields the matching
 * query. newBuilder turns a query back into a builder, which is how block queries and other
 * variants are derived. The id and state sets are copied both when a query is built and when it is
 * copied back into a builder, so later builder calls never change a built query.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Query for the objects of one repository: a block of count objects from startIndex (-1 for all),
 * optionally only children of a parent, with or without given ids, in given sync states.
 */
public abstract class RepositoryQuery {

  public final String mParentId;
  public final int mCount;
  public final int mStartIndex;
  /**
   * The sets keep insertion order and drop duplicates; a set is empty when its setter was never
   * called.
   */
  public final Set<String> mExcludedIds;
  public final Set<String> mIncludedIds;
  public final Set<SyncObject.State> mSyncStates;
  public final boolean mGenerateSuggestions;
  public final boolean mUseBackendIds;
  public final FilterQueryX mFilterQuery;

  protected RepositoryQuery(RepositoryQueryBuilder<?, ?> builder) {
    mParentId = builder.mParentId;
    mCount = builder.mCount;
    mStartIndex = builder.mStartIndex;
    mExcludedIds = new LinkedHashSet<>(builder.mExcludedIds);
    mIncludedIds = new LinkedHashSet<>(builder.mIncludedIds);
    mSyncStates = new LinkedHashSet<>(builder.mSyncStates);
    mGenerateSuggestions = builder.mGenerateSuggestions;
    mUseBackendIds = builder.mUseBackendIds;
    // A missing filter is replaced by an empty built one, so getFilterQuery never returns null.
    mFilterQuery = builder.mFilterQuery != null ? builder.mFilterQuery : FilterQueryX.builder().build();
  }

  public abstract RepositoryQuery newBlockQuery(int count, int startIndex);

  public abstract RepositoryQueryBuilder<?, ?> newBuilder();

  public abstract void apply(RepositoryQueryAction action);

  public abstract Repository.Type getType();

  public FilterQueryX getFilterQuery() {
    return mFilterQuery;
  }

  /**
   * B is the concrete builder type and Q the query it builds; self() lets each setter here return
   * B, so calls chain on the subclass builder.
   */
  public abstract static class RepositoryQueryBuilder<B extends RepositoryQueryBuilder<B, Q>, Q extends RepositoryQuery> {

    private String mParentId;
    private int mCount = -1;
    private int mStartIndex = -1;
    private Set<String> mExcludedIds = new LinkedHashSet<>();
    private Set<String> mIncludedIds = new LinkedHashSet<>();
    private Set<SyncObject.State> mSyncStates = new LinkedHashSet<>();
    private boolean mGenerateSuggestions;
    private boolean mUseBackendIds;
    private FilterQueryX mFilterQuery;

    protected RepositoryQueryBuilder() {
    }

    protected RepositoryQueryBuilder(RepositoryQuery query) {
      mParentId = query.mParentId;
      mCount = query.mCount;
      mStartIndex = query.mStartIndex;
      mExcludedIds = new LinkedHashSet<>(query.mExcludedIds);
      mIncludedIds = new LinkedHashSet<>(query.mIncludedIds);
      mSyncStates = new LinkedHashSet<>(query.mSyncStates);
      mGenerateSuggestions = query.mGenerateSuggestions;
      mUseBackendIds = query.mUseBackendIds;
      // Unlike the sets, the filter query is shared by reference with the source query.
      mFilterQuery = query.mFilterQuery;
    }

    public abstract B self();

    public abstract Q build();

    public B parentId(String parentId) {
      mParentId = parentId;
      return self();
    }

    public B count(int count) {
      mCount = count;
      return self();
    }

    public B startIndex(int startIndex) {
      mStartIndex = startIndex;
      return self();
    }

    public B excludeIds(String... ids) {
      // Wraps the varargs array as a list and goes through the collection overload.
      return excludeIds(Arrays.asList(ids));
    }

    public B excludeIds(Collection<String> ids) {
      // Replaces any ids given before rather than adding to them; a null collection makes the
      // LinkedHashSet constructor throw NullPointerException.
      mExcludedIds = new LinkedHashSet<>(ids);
      return self();
    }

    public B includeIds(String... ids) {
      return includeIds(Arrays.asList(ids));
    }

    public B includeIds(Collection<String> ids) {
      mIncludedIds = new LinkedHashSet<>(ids);
      return self();
    }

    public B syncStates(SyncObject.State... states) {
      return syncStates(Arrays.asList(states));
    }

    public B syncStates(Collection<SyncObject.State> states) {
      mSyncStates = new LinkedHashSet<>(states);
      return self();
    }

    public B generateSuggestions(boolean generateSuggestions) {
      mGenerateSuggestions = generateSuggestions;
      return self();
    }

    public B useBackendIds(boolean useBackendIds) {
      mUseBackendIds = useBackendIds;
      return self();
    }

    public B filterQuery(FilterQueryX filterQuery) {
      mFilterQuery = filterQuery;
      return self();
    }
  }
}
