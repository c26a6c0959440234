package com.zendelix.sdk.objects.community.authentication;

/**
 * Outcome of a login: the session on success, else the failure type and the server's message.
 */
public class LoginResult {

  public enum Type {
    SUCCESS,
    WRONG_CREDENTIALS,
    NOT_ACTIVATED,
    NETWORK_ERROR,
    FAILED
  }

  private final Type mType;
  private final Session mSession;
  private final String mMessage;

  private LoginResult(Type type, Session session, String message) {
    mType = type;
    mSession = session;
    mMessage = message;
  }

  public static LoginResult success(Session session) {
    return new LoginResult(Type.SUCCESS, session, null);
  }

  public static LoginResult fail() {
    return fail(null);
  }

  public static LoginResult fail(String message) {
    return new LoginResult(Type.FAILED, null, message);
  }

  /**
   * No response means the server could not be reached. A response with valid user data gives a
   * new session for the username.
   */
  public static LoginResult create(AuthenticateResponse response, String username) {
    if (response == null) {
      return new LoginResult(Type.NETWORK_ERROR, null, null);
    }
    if (response.isSuccess() && response.getData() != null && response.getData().isValid()) {
      return success(new Session(username, response.getData()));
    }
    final String error = response.getError();
    if ("notActivated".equals(error)) {
      return new LoginResult(Type.NOT_ACTIVATED, null, response.getMessage());
    }
    if ("invalidCredentials".equals(error)) {
      return new LoginResult(Type.WRONG_CREDENTIALS, null, response.getMessage());
    }
    return new LoginResult(Type.FAILED, null, response.getMessage());
  }

  public boolean isSuccess() {
    return mType == Type.SUCCESS && mSession != null;
  }

  public Type getType() {
    return mType;
  }

  public Session getSession() {
    return mSession;
  }

  public String getMessage() {
    return mMessage;
  }

  @Override
  public String toString() {
    return "LoginResult{" + mType + (mMessage != null ? ", " + mMessage : "") + "}";
  }
}
