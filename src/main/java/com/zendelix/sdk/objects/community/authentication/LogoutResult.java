package com.zendelix.sdk.objects.community.authentication;

/**
 * Outcome of a logout on the server.
 */
public enum LogoutResult {
  SUCCESS,
  FAILED,
  NETWORK_ERROR;

  public static LogoutResult create(AuthenticateResponse response) {
    if (response == null) {
      return NETWORK_ERROR;
    }
    return response.isSuccess() ? SUCCESS : FAILED;
  }
}
