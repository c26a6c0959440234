package com.zendelix.sdk.objects.community.authentication;

import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * Represents a session object after the user has logged in.
 */
public class Session {

  private final String mUsername;

  private final String mUserId;

  private final String mAccountId;

  private final String mLogonOrgId;

  private final String mLastAuthenticationAt;

  private final String mToken;

  private final String mTokenExpiresAt;

  /**
   * Sets the last authentication time to now, so a new session passes isActive and shouldValidate
   * stays false for one day. A null userData throws NullPointerException.
   */
  public Session(String username, UserData userData) {
    mUsername = username;
    mToken = userData.getToken();
    mUserId = userData.getUser();
    mAccountId = userData.getAccount();
    mLogonOrgId = userData.getLogonOrg();
    mLastAuthenticationAt = TimestampUtils.iso8601Timestamp();
    mTokenExpiresAt = userData.getTokenExpiresAt();
  }

  /**
   * @return true if the internal validation timeout is not over yet, otherwise false
   */
  public boolean isActive() {
    long now = System.currentTimeMillis();

    // Special case: Expiration date has priority
    if (mTokenExpiresAt != null) {
      long millisFromIso8601Timestamp = TimestampUtils.millisFromIso8601Timestamp(mTokenExpiresAt);
      if (millisFromIso8601Timestamp != 0 && now < millisFromIso8601Timestamp) {
        return true;
      }
    }

    // Standard case: last login check (30 days)
    long lastAuthenticationMillis = mLastAuthenticationAt == null ? 0 : TimestampUtils.millisFromIso8601Timestamp(mLastAuthenticationAt);
    return now - lastAuthenticationMillis < TimeUnit.DAYS.toMillis(30);
  }

  /**
   * Checks whether the authentication token should be validated again.
   *
   * @return true if the internal validation timeout is over, otherwise false
   */
  public boolean shouldValidate() {
    // Like isActive(), but only regarding mLastAuthenticationAt...
    long lastAuthenticationMillis = mLastAuthenticationAt == null ? 0 : TimestampUtils.millisFromIso8601Timestamp(mLastAuthenticationAt);
    // Uses a strict "greater than" against one day (86,400,000 ms). A null time yields true.
    return System.currentTimeMillis() - lastAuthenticationMillis > TimeUnit.DAYS.toMillis(1);
  }

  /**
   * Every field is taken as given, including lastAuthenticationAt, which drives isActive and
   * shouldValidate.
   */
  public Session(String username, String userId, String accountId, String logonOrg, String lastAuthenticationAt, String token, String tokenExpiresAt) {
    mUsername = username;
    mUserId = userId;
    mAccountId = accountId;
    mLogonOrgId = logonOrg;
    mLastAuthenticationAt = lastAuthenticationAt;
    mToken = token;
    mTokenExpiresAt = tokenExpiresAt;
  }

  public String getAccountId() {
    return mAccountId;
  }

  public String getLastAuthenticationAt() {
    return mLastAuthenticationAt;
  }

  public String getLogonOrgId() {
    return mLogonOrgId;
  }

  public String getToken() {
    return mToken;
  }

  public String getTokenExpiresAt() {
    return mTokenExpiresAt;
  }

  public String getUserId() {
    return mUserId;
  }

  public String getUsername() {
    return mUsername;
  }
}
