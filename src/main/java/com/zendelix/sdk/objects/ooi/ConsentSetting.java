/*
 * Represents one consent switch, identified by a key and carrying a display title, a boolean value
 * and a flag saying whether the user has made a choice. It is read from JSON through the nested
 * Builder. A setting is changed by copying it into a builder via newBuilder(), setting fields and
 * building again.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = ConsentSetting.Builder.class)
public class ConsentSetting implements Validatable {

  /**
   * Key string that callers can compare against getKey() to find this particular setting.
   */
  public static final String CONSENT_SETTING_KEY_AUTO_PUBLISH_TRACKS = "consent.privacy.autoPublishTracks";

  private final String mTitle;

  private final String mKey;

  private final boolean mValue;

  /**
   * Java's false default applies when JSON has no "userHasChosen", so this flag, not mValue alone,
   * separates a made choice from an untouched default.
   */
  private final boolean mUserHasChosen;

  private ConsentSetting(Builder builder) {
    mTitle = builder.mTitle;
    mKey = builder.mKey;
    mValue = builder.mValue;
    mUserHasChosen = builder.mUserHasChosen;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getKey() {
    return mKey;
  }

  public String getTitle() {
    return mTitle;
  }

  public boolean getUserHasChosen() {
    return mUserHasChosen;
  }

  public boolean getValue() {
    return mValue;
  }

  @Override
  public boolean isValid() {
    // Only the key is checked, so a setting with a key but no title still passes.
    return mKey != null;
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

    private String mTitle;
    private String mKey;
    private boolean mValue;
    private boolean mUserHasChosen;

    public Builder() {
    }

    public Builder(final ConsentSetting src) {
      mTitle = src.mTitle;
      mKey = src.mKey;
      mValue = src.mValue;
      mUserHasChosen = src.mUserHasChosen;
    }

    public ConsentSetting build() {
      return new ConsentSetting(this);
    }

    @JsonProperty("key")
    public Builder key(String key) {
      this.mKey = key;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }

    @JsonProperty("userHasChosen")
    public Builder userHasChosen(boolean userHasChosen) {
      this.mUserHasChosen = userHasChosen;
      return this;
    }

    @JsonProperty("value")
    public Builder value(boolean value) {
      this.mValue = value;
      return this;
    }
  }
}
