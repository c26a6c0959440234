/*
 * Maps an authentication answer to an outcome: no answer is a network error, success comes first,
 * then the first error type picks already activated or unknown user, and anything else fails.
 */
package com.zendelix.sdk.objects.community.authentication;

/**
 * Outcome of a request for a new activation mail.
 */
public enum ResendActivationResult {
  SUCCESS,
  ALREADY_ACTIVATED,
  UNKNOWN_USER,
  FAILED,
  NETWORK_ERROR;

  public static ResendActivationResult create(AuthenticateResponse response) {
    if (response == null) {
      return NETWORK_ERROR;
    }
    if (response.isSuccess()) {
      return SUCCESS;
    }
    if ("alreadyActivated".equals(response.getError())) {
      return ALREADY_ACTIVATED;
    }
    return "unknownUser".equals(response.getError()) ? UNKNOWN_USER : FAILED;
  }
}
