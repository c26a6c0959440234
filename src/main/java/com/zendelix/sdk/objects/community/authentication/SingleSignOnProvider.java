package com.zendelix.sdk.objects.community.authentication;

/**
 * Sign-in services; the raw value is the path segment and parameter value the server knows.
 */
public enum SingleSignOnProvider {
  GOOGLE("google"),
  FACEBOOK("facebook"),
  APPLE("apple");

  public final String mRawValue;

  SingleSignOnProvider(String rawValue) {
    mRawValue = rawValue;
  }

  public static SingleSignOnProvider from(String rawValue) {
    for (SingleSignOnProvider provider : values()) {
      if (provider.mRawValue.equalsIgnoreCase(rawValue)) {
        return provider;
      }
    }
    return null;
  }
}
