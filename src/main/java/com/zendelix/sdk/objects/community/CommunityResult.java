package com.zendelix.sdk.objects.community;

/**
 * Result of a community request: the data, or the error that kept it from being loaded.
 */
public class CommunityResult<T> {

  public enum Error {
    NOT_LOGGED_IN
  }

  private final T mData;
  private final Error mError;

  public CommunityResult(T data, Error error) {
    mData = data;
    mError = error;
  }

  public T getData() {
    return mData;
  }

  public Error getError() {
    return mError;
  }

  @Override
  public String toString() {
    return "CommunityResult{data=" + mData + ", error=" + mError + "}";
  }
}
