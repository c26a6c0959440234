package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;

import java.util.Collections;
import java.util.List;

/**
 * Answer of the community authentication endpoints (login, logout, single sign-on, token
 * validation, activation mail): {"status": "ok", "data": {user data}} or {"status": "error",
 * "errors": [{"type": "invalidCredentials", "msg": "..."}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticateResponse implements ApiResponse<AuthenticateResponse> {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Error {
    private final String mType;
    private final String mMessage;

    @JsonCreator
    public Error(@JsonProperty("type") String type, @JsonProperty("msg") String message) {
      mType = type;
      mMessage = message;
    }

    public String getType() {
      return mType;
    }

    public String getMessage() {
      return mMessage;
    }
  }

  private final String mStatus;
  private final UserData mData;
  private final List<Error> mErrors;

  @JsonCreator
  public AuthenticateResponse(@JsonProperty("status") String status, @JsonProperty("data") UserData data,
                              @JsonProperty("errors") List<Error> errors) {
    mStatus = status;
    mData = data;
    mErrors = errors != null ? errors : Collections.emptyList();
  }

  public boolean isSuccess() {
    return "ok".equals(mStatus);
  }

  public UserData getData() {
    return mData;
  }

  /**
   * The type of the first error, e.g. invalidCredentials, notActivated, unknownUser,
   * alreadyActivated or invalidToken.
   */
  public String getError() {
    return mErrors.isEmpty() ? null : mErrors.get(0).getType();
  }

  public String getMessage() {
    return mErrors.isEmpty() ? null : mErrors.get(0).getMessage();
  }

  @Override
  public List<AuthenticateResponse> get() {
    return Collections.singletonList(this);
  }
}
