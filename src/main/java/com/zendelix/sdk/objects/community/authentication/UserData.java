/*
 * Carries the identifiers and token that Jackson reads from a login response through the annotated
 * constructor, with missing keys left null. Session's constructor copies all five getters into a
 * new session.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Validatable;

/**
 * User data model returned by the community server.
 */
public class UserData implements Validatable {

  /**
   * User identifier
   */
  private final String mUser;

  /**
   * Logon organization identifier
   */
  private final String mLogonOrg;

  /**
   * Account identifier
   */
  private final String mAccount;

  /**
   * Internal token
   */
  private final String mToken;

  /**
   * Optional: isValid ignores it, and a null value makes Session.isActive fall back to its 30-day
   * check.
   */
  private final String mTokenExpiresAt;

  @JsonCreator
  public UserData(
      @JsonProperty("user") String user,
      @JsonProperty("logonOrg") String logonOrg,
      @JsonProperty("account") String account,
      @JsonProperty("token") String token,
      @JsonProperty("tokenExpiresAt") String tokenExpiresAt) {
    mUser = user;
    mLogonOrg = logonOrg;
    mAccount = account;
    mToken = token;
    mTokenExpiresAt = tokenExpiresAt;

  }

  @Override
  public boolean isValid() {
    // All four fields must be non-null and non-empty; a blank string such as " " still passes, and
    // the expiry is never checked.
    return mUser != null && !mUser.isEmpty() &&
        mAccount != null && !mAccount.isEmpty() &&
        mLogonOrg != null && !mLogonOrg.isEmpty() &&
        mToken != null && !mToken.isEmpty();
  }

  public String getAccount() {
    return mAccount;
  }

  public String getLogonOrg() {
    return mLogonOrg;
  }

  public String getToken() {
    return mToken;
  }

  public String getTokenExpiresAt() {
    return mTokenExpiresAt;
  }

  public String getUser() {
    return mUser;
  }
}
