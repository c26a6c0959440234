package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import androidx.core.util.Pair;

import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;

import java.util.Collections;
import java.util.List;

/**
 * The user's own comments (Comment), synced with the community server.
 */
public class CommentsRepository extends Repository<Comment> {

  public CommentsRepository(OAX oa, Logger logger) {
    super(oa, Type.COMMENTS, logger);
  }

  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  /**
   * A new comment with a local id, not yet stored, for the content given as "relatedOoi" and with
   * the "label" and the picked rating ("assessment" above 0) of the editor's initial arguments. A
   * review without a picked star is rated 0 (no stars yet), not the -1 a comment without a rating
   * gets, which hides the editor's stars.
   */
  @Override
  public Comment newItem(android.os.Bundle extras) {
    final Comment.Builder builder = Comment.builder().id(getSyncEngine().generateId())
      .forOoi(com.zendelix.sdk.utils.BundleUtils.getRelatedOoi(extras, "relatedOoi"));
    final Object label = extras != null ? extras.getSerializable("label") : null;
    if (extras != null && (extras.getDouble("assessment") > 0 || label == Label.REVIEW)) {
      builder.assessment(extras.getDouble("assessment"));
    }
    return (label instanceof com.zendelix.sdk.objects.ooi.Label ? builder.addLabel((com.zendelix.sdk.objects.ooi.Label) label) : builder).build();
  }

  @Override
  public Class<Comment> getObjectClass() {
    return Comment.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadCommentIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadComments(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return stored(sync().createComment(json), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(sync().updateComment(id, serverObject), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return deleted(id, sync().deleteComment(id));
  }

  @Override
  protected String parentIdOf(Comment item) {
    return item.getFor() != null ? item.getFor().getId() : null;
  }

  public PageableRequest<Comment> loadComments(RepositoryQuery query) {
    return loadObjects(query, null);
  }

  /**
   * The id of the user's review of the content and its rating; null without one.
   */
  public Pair<String, Double> getAssessmentFor(String ooiId) {
    for (SyncEngineObjectStoreQueryResult result : rawQuery(SyncEngineObjectStoreQuery.builder().parentId(ooiId)
      .requiredValues("labels", Collections.singleton(Label.REVIEW.mRawValue))
      .selectedDoubleProperties(Collections.singleton("json.assessment")).build())) {
      if (result.getDouble("json.assessment") != null) {
        return new Pair<>(result.getString("localId"), result.getDouble("json.assessment"));
      }
    }
    return null;
  }
}
