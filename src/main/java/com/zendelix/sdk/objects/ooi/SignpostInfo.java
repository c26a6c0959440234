/*
 * Immutable holder pairing a Pole with a reachability type taken from platform data, deserialized
 * by Jackson through its Builder from the keys pole and reachabilityType. Unlike the other classes
 * here it neither implements Validatable nor extends IdObject, so there is no validity check and
 * both parts may be null.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

/**
 * Provides some descriptive fields for signpost information.
 */
@JsonDeserialize(builder = SignpostInfo.Builder.class)
public class SignpostInfo {
//
// Fields
//

  private final Pole mPole;

  private final PlatformDataObject mReachabilityType;

//
// Builder
//

  private SignpostInfo(@NonNull Builder builder) {
    mPole = builder.mPole;
    mReachabilityType = builder.mReachabilityType;
  }

  @NonNull
  public static Builder builder() {
    return new Builder();
  }

//
// Getter
//

  @Nullable
  public Pole getPole() {
    return mPole;
  }

  @Nullable
  public PlatformDataObject getReachabilityType() {
    return mReachabilityType;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private Pole mPole;

    private PlatformDataObject mReachabilityType;

    public Builder() {
    }

    /**
     * Copies both references from an existing instance; newBuilder() uses it to derive a changed
     * copy.
     */
    public Builder(@NonNull SignpostInfo src) {
      mPole = src.mPole;
      mReachabilityType = src.mReachabilityType;
    }

    @NonNull
    public SignpostInfo build() {
      // No field is required, so a builder with nothing set still produces an object whose getters
      // both return null.
      return new SignpostInfo(this);
    }

    @NonNull
    @JsonProperty("pole")
    public Builder pole(@Nullable Pole pole) {
      mPole = pole;
      return this;
    }

    @NonNull
    @JsonProperty("reachabilityType")
    public Builder reachabilityType(@Nullable PlatformDataObject reachabilityType) {
      mReachabilityType = reachabilityType;
      return this;
    }
  }
}
