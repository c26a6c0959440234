/*
 * Immutable wrapper around a single restriction text, deserialized by Jackson from the key text
 * through its Builder, and valid only when that text is present.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Describes a restriction that may apply to a POI.
 */
@JsonDeserialize(builder = Restriction.Builder.class)
public class Restriction implements Validatable {
//
// Fields
//

  private final String mText;

//
// Builder
//

  private Restriction(@NonNull Builder builder) {
    mText = builder.mText;
  }

  @NonNull
  public static Builder builder() {
    return new Builder();
  }

//
// Getter
//

  @Nullable
  public String getText() {
    return mText;
  }

  @Override
  public boolean isValid() {
    // An empty string still passes; only a null text is rejected.
    return mText != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private String mText;

    public Builder() {
    }

    /**
     * Seeds a builder from an existing restriction, as newBuilder() does, so a changed copy can be
     * built.
     */
    public Builder(@NonNull Restriction src) {
      mText = src.mText;
    }

    @NonNull
    public Restriction build() {
      return new Restriction(this);
    }

    @NonNull
    @JsonProperty("text")
    public Builder text(@Nullable String text) {
      mText = text;
      return this;
    }
  }
}
