/*
 * Describes a danger for a daytime, with the set of Exposition values it applies to and its
 * DangerLevels, read from JSON through the nested Builder. isValid needs daytime and danger levels
 * and lets the exposition set be absent. newBuilder() seeds a builder with all three values for
 * building a changed copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@SuppressWarnings({"WeakerAccess", "unused"})
@JsonDeserialize(builder = Danger.Builder.class)
public class Danger implements Validatable {

  private final Daytime mDaytime;

  private final Set<Exposition> mExposition;

  private final DangerLevels mDangerLevels;

  private Danger(Builder builder) {
    mDaytime = builder.mDaytime;
    // The exposition set passes through CollectionUtils.safeCopy here and in the copy builder; the
    // exposition() setter keeps the caller's set until build.
    mExposition = CollectionUtils.safeCopy(builder.mExposition);
    mDangerLevels = builder.mDangerLevels;
  }

  public static Builder builder() {
    return new Builder();
  }

  public DangerLevels getDangerLevels() {
    return mDangerLevels;
  }

  public Daytime getDaytime() {
    return mDaytime;
  }

  public Set<Exposition> getExposition() {
    return mExposition;
  }

  @Override
  public boolean isValid() {
    // Only presence is checked: a DangerLevels whose own isValid would fail still passes here.
    return mDaytime != null && mDangerLevels != null;
  }

  /**
   * Create a new builder pre-populated with all values of this object.
   *
   * @return A builder with all values of this object set
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  @SuppressWarnings({"unused", "WeakerAccess"})
  public static final class Builder {

    private Daytime mDaytime;
    private Set<Exposition> mExposition;
    private DangerLevels mDangerLevels;

    public Builder() {
    }

    public Builder(final Danger src) {
      mDaytime = src.mDaytime;
      mExposition = CollectionUtils.safeCopy(src.mExposition);
      mDangerLevels = src.mDangerLevels;
    }

    public Danger build() {
      return new Danger(this);
    }

    @JsonProperty("dangerLevels")
    public Builder dangerLevels(DangerLevels dangerLevels) {
      this.mDangerLevels = dangerLevels;
      return this;
    }

    @JsonProperty("daytime")
    public Builder daytime(Daytime daytime) {
      this.mDaytime = daytime;
      return this;
    }

    @JsonProperty("exposition")
    public Builder exposition(Set<Exposition> exposition) {
      this.mExposition = exposition;
      return this;
    }
  }
}
