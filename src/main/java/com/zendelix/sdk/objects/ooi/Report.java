/*
 * Immutable report holding texts, a list of dangers and validity data, deserialized by Jackson via
 * its Builder. It implements Validatable directly instead of extending IdObject, so it carries no
 * inherited fields. The danger list goes through CollectionUtils.safeCopy both when building and
 * when newBuilder() seeds a builder from an existing report.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Contains the texts, dangers and validity of a report.
 */
@JsonDeserialize(builder = Report.Builder.class)
public class Report implements Validatable {
//
// Fields
//

  private final Texts mTexts;

  private final List<Danger> mDangers;

  private final Valid mValid;

//
// Builder
//

  private Report(@NonNull Builder builder) {
    mTexts = builder.mTexts;
    mDangers = CollectionUtils.safeCopy(builder.mDangers);
    mValid = builder.mValid;
  }

  @NonNull
  public static Builder builder() {
    return new Builder();
  }

//
// Getter
//

  @Nullable
  public List<Danger> getDangers() {
    return mDangers;
  }

  @Nullable
  public Texts getTexts() {
    return mTexts;
  }

  @Nullable
  public Valid getValid() {
    return mValid;
  }

  @Override
  public boolean isValid() {
    // Only the valid block is required; missing texts or dangers do not make a report invalid.
    return mValid != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private Texts mTexts;

    private List<Danger> mDangers;

    private Valid mValid;

    public Builder() {
    }

    public Builder(@NonNull Report src) {
      mTexts = src.mTexts;
      mDangers = CollectionUtils.safeCopy(src.mDangers);
      mValid = src.mValid;
    }

    @NonNull
    public Report build() {
      return new Report(this);
    }

    @NonNull
    @JsonProperty("dangers")
    public Builder dangers(@Nullable List<Danger> dangers) {
      // The list is kept as passed until build() runs it through safeCopy.
      mDangers = dangers;
      return this;
    }

    @NonNull
    @JsonProperty("texts")
    public Builder texts(@Nullable Texts texts) {
      mTexts = texts;
      return this;
    }

    @NonNull
    @JsonProperty("valid")
    public Builder valid(@Nullable Valid valid) {
      mValid = valid;
      return this;
    }
  }
}
