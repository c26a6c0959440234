package com.zendelix.sdk.objects.community.synchronization;

import com.zendelix.sdk.api.ApiResponse;

import java.util.Collections;
import java.util.List;

/**
 * Answer of the server to a create or update of the user's content: the object as stored, with
 * its backend id and the time of the change.
 */
public class SyncAnswer<T> implements ApiResponse<SyncAnswer<T>> {

  private final String mId;
  private final String mLastModifiedAt;
  private final T mContent;

  public SyncAnswer(String id, String lastModifiedAt, T content) {
    mId = id;
    mLastModifiedAt = lastModifiedAt;
    mContent = content;
  }

  public String getId() {
    return mId;
  }

  public String getLastModifiedAt() {
    return mLastModifiedAt;
  }

  public T getContent() {
    return mContent;
  }

  @Override
  public List<SyncAnswer<T>> get() {
    return Collections.singletonList(this);
  }
}
