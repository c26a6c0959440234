/*
 * Copies the fields of a RepositoryQuery one to one onto a SyncEngineObjectStoreQuery builder; a
 * null query gives the builder's default query. Tours queries also turn their required and
 * forbidden label sets into value constraints on the stored "labels" property, using each label's
 * raw value.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns a repository query into a query of the object store.
 */
final class QueryConverter {

  private QueryConverter() {
  }

  static SyncEngineObjectStoreQuery asObjectStoreQuery(RepositoryQuery query) {
    final SyncEngineObjectStoreQuery.Builder builder = SyncEngineObjectStoreQuery.builder();
    if (query == null) {
      return builder.build();
    }
    // A null filter query leaves the text unset instead of failing.
    builder.parentId(query.mParentId)
      .includedIds(query.mIncludedIds)
      .excludedIds(query.mExcludedIds)
      .states(query.mSyncStates)
      .startIndex(query.mStartIndex)
      .count(query.mCount)
      .useBackendIds(query.mUseBackendIds)
      .text(query.mFilterQuery != null ? query.mFilterQuery.getQuery() : null);
    if (query instanceof ToursRepositoryQuery) {
      final ToursRepositoryQuery toursQuery = (ToursRepositoryQuery) query;
      // Empty label sets add no constraint, so a tours query without labels behaves like a plain
      // one.
      if (!toursQuery.getRequiredLabels().isEmpty()) {
        builder.requiredValues("labels", rawValues(toursQuery.getRequiredLabels()));
      }
      if (!toursQuery.getForbiddenLabels().isEmpty()) {
        builder.forbiddenValues("labels", rawValues(toursQuery.getForbiddenLabels()));
      }
    }
    return builder.build();
  }

  private static Set<String> rawValues(Set<Label> labels) {
    // The LinkedHashSet keeps the labels' order and keeps one entry when two labels share a raw
    // value.
    final Set<String> values = new LinkedHashSet<>();
    for (Label label : labels) {
      values.add(label.mRawValue);
    }
    return values;
  }
}
