package com.zendelix.sdk.api.sync.engine;

/**
 * The data of a sync step, or the error that kept it from being produced.
 */
public class SyncData<T> {

  private final T mData;
  private final SyncError mError;

  public SyncData(T data, SyncError error) {
    mData = data;
    mError = error;
  }

  public static <T> SyncData<T> create(T data, SyncError error) {
    return new SyncData<>(data, error);
  }

  public T getData() {
    return mData;
  }

  public SyncError getError() {
    return mError;
  }
}
