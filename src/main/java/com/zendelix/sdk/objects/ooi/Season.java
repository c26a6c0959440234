/*
 * Immutable per-month availability table in which each calendar month holds one State, filled by
 * Jackson through the Builder from the three-letter keys jan to dec. The getters carry the same
 * @JsonProperty names, so these keys also apply when the object is written out. The object is
 * valid only when all twelve months are set, and newBuilder() copies every month into a fresh
 * Builder so a single month can be changed on a copy.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Defines the availability per month for POIs
 */
@JsonDeserialize(builder = Season.Builder.class)
public class Season implements Validatable {
//
// Inner types
//

  public enum State {
    /**
     * Each constant is mapped from the JSON string in its annotation, and mRawValue keeps that
     * same text at runtime.
     */
    @JsonProperty("yes") YES("yes"),
    @JsonProperty("no") NO("no"),
    @JsonProperty("partly") PARTLY("partly"),
    @JsonProperty("once") ONCE("once");

    public final String mRawValue;

    State(String rawValue) {
      mRawValue = rawValue;
    }
  }

//
// Fields
//

  private final State mJanuary;

  private final State mFebruary;

  private final State mMarch;

  private final State mApril;

  private final State mMay;

  private final State mJune;

  private final State mJuly;

  private final State mAugust;

  private final State mSeptember;

  private final State mOctober;

  private final State mNovember;

  private final State mDecember;

//
// Builder
//

  private Season(@NonNull Builder builder) {
    mJanuary = builder.mJanuary;
    mFebruary = builder.mFebruary;
    mMarch = builder.mMarch;
    mApril = builder.mApril;
    mMay = builder.mMay;
    mJune = builder.mJune;
    mJuly = builder.mJuly;
    mAugust = builder.mAugust;
    mSeptember = builder.mSeptember;
    mOctober = builder.mOctober;
    mNovember = builder.mNovember;
    mDecember = builder.mDecember;
  }

  @NonNull
  public static Builder builder() {
    return new Builder();
  }

//
// Getter
//

  @JsonProperty("apr")
  @Nullable
  public State getApril() {
    return mApril;
  }

  @JsonProperty("aug")
  @Nullable
  public State getAugust() {
    return mAugust;
  }

  @JsonProperty("dec")
  @Nullable
  public State getDecember() {
    return mDecember;
  }

  @JsonProperty("feb")
  @Nullable
  public State getFebruary() {
    return mFebruary;
  }

  @JsonProperty("jan")
  @Nullable
  public State getJanuary() {
    return mJanuary;
  }

  @JsonProperty("jul")
  @Nullable
  public State getJuly() {
    return mJuly;
  }

  @JsonProperty("jun")
  @Nullable
  public State getJune() {
    return mJune;
  }

  @JsonProperty("mar")
  @Nullable
  public State getMarch() {
    return mMarch;
  }

  @JsonProperty("may")
  @Nullable
  public State getMay() {
    return mMay;
  }

  @JsonProperty("nov")
  @Nullable
  public State getNovember() {
    return mNovember;
  }

  @JsonProperty("oct")
  @Nullable
  public State getOctober() {
    return mOctober;
  }

  @JsonProperty("sep")
  @Nullable
  public State getSeptember() {
    return mSeptember;
  }

  @Override
  public boolean isValid() {
    // All twelve months must be non-null; a season missing only December, for example, fails even
    // if the other eleven are YES.
    return mJanuary != null && mFebruary != null && mMarch != null
            && mApril != null && mMay != null && mJune != null && mJuly != null
            && mAugust != null && mSeptember != null && mOctober != null && mNovember != null
            && mDecember != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private State mJanuary;

    private State mFebruary;

    private State mMarch;

    private State mApril;

    private State mMay;

    private State mJune;

    private State mJuly;

    private State mAugust;

    private State mSeptember;

    private State mOctober;

    private State mNovember;

    private State mDecember;

    public Builder() {
    }

    /**
     * Copies all twelve month values so the builder from newBuilder() starts as a full copy.
     */
    public Builder(@NonNull Season src) {
      mJanuary = src.mJanuary;
      mFebruary = src.mFebruary;
      mMarch = src.mMarch;
      mApril = src.mApril;
      mMay = src.mMay;
      mJune = src.mJune;
      mJuly = src.mJuly;
      mAugust = src.mAugust;
      mSeptember = src.mSeptember;
      mOctober = src.mOctober;
      mNovember = src.mNovember;
      mDecember = src.mDecember;
    }

    @NonNull
    @JsonProperty("apr")
    public Builder april(@Nullable State april) {
      mApril = april;
      return this;
    }

    @NonNull
    @JsonProperty("aug")
    public Builder august(@Nullable State august) {
      mAugust = august;
      return this;
    }

    @NonNull
    public Season build() {
      return new Season(this);
    }

    @NonNull
    @JsonProperty("dec")
    public Builder december(@Nullable State december) {
      mDecember = december;
      return this;
    }

    @NonNull
    @JsonProperty("feb")
    public Builder february(@Nullable State february) {
      mFebruary = february;
      return this;
    }

    @NonNull
    @JsonProperty("jan")
    public Builder january(@Nullable State january) {
      mJanuary = january;
      return this;
    }

    @NonNull
    @JsonProperty("jul")
    public Builder july(@Nullable State july) {
      mJuly = july;
      return this;
    }

    @NonNull
    @JsonProperty("jun")
    public Builder june(@Nullable State june) {
      mJune = june;
      return this;
    }

    @NonNull
    @JsonProperty("mar")
    public Builder march(@Nullable State march) {
      mMarch = march;
      return this;
    }

    @NonNull
    @JsonProperty("may")
    public Builder may(@Nullable State may) {
      mMay = may;
      return this;
    }

    @NonNull
    @JsonProperty("nov")
    public Builder november(@Nullable State november) {
      mNovember = november;
      return this;
    }

    @NonNull
    @JsonProperty("oct")
    public Builder october(@Nullable State october) {
      mOctober = october;
      return this;
    }

    @NonNull
    @JsonProperty("sep")
    public Builder september(@Nullable State september) {
      mSeptember = september;
      return this;
    }
  }
}
