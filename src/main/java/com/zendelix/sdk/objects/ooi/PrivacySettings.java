/*
 * Immutable pair of privacy flags: whether the profile is searchable and whether data transfer was
 * accepted. It is built by Jackson through Builder, and newBuilder() is used to make changed
 * copies. Both flags are false when absent from the input.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PrivacySettings.Builder.class)
public class PrivacySettings {

  private final boolean mIsSearchableProfile;
  private final boolean mHasAcceptedDataTransfer;

  private PrivacySettings(Builder builder) {
    mIsSearchableProfile = builder.mIsSearchableProfile;
    mHasAcceptedDataTransfer = builder.mHasAcceptedDataTransfer;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Without this annotation Jackson would not treat a has-prefixed method as a getter, so the flag
   * would be left out when serializing.
   */
  @JsonProperty("hasAcceptedDataTransfer")
  public boolean hasAcceptedDataTransfer() {
    return mHasAcceptedDataTransfer;
  }

  /**
   * Pins the serialized name to "isSearchableProfile". By default Jackson would strip the "is" and
   * write "searchableProfile", which the builder's setter would not read back.
   */
  @JsonProperty("isSearchableProfile")
  public boolean isSearchableProfile() {
    return mIsSearchableProfile;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private boolean mIsSearchableProfile;
    private boolean mHasAcceptedDataTransfer;

    public Builder() {
      // empty
    }

    public Builder(PrivacySettings privacy) {
      mIsSearchableProfile = privacy.mIsSearchableProfile;
      mHasAcceptedDataTransfer = privacy.mHasAcceptedDataTransfer;
    }

    public PrivacySettings build() {
      return new PrivacySettings(this);
    }

    @JsonProperty("hasAcceptedDataTransfer")
    public Builder hasAcceptedDataTransfer(boolean hasAcceptedDataTransfer) {
      mHasAcceptedDataTransfer = hasAcceptedDataTransfer;
      return this;
    }

    @JsonProperty("isSearchableProfile")
    public Builder isSearchableProfile(boolean isSearchableProfile) {
      mIsSearchableProfile = isSearchableProfile;
      return this;
    }
  }

}
