package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Difficulty levels read and written in JSON by lower-case names; JsonAlias also lets "medium" be
 * read as MODERATE and "hard" as DIFFICULT.
 */
public enum DifficultyLabel {
  @JsonProperty("easy")
  EASY("easy"),
  @JsonAlias("medium")
  @JsonProperty("moderate")
  MODERATE("moderate"),
  @JsonAlias("hard")
  @JsonProperty("difficult")
  DIFFICULT("difficult"),
  @JsonProperty("unknown")
  UNKNOWN("unknown");

  public final String mRawValue;

  DifficultyLabel(String rawValue) {
    mRawValue = rawValue;
  }
}
