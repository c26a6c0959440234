package com.zendelix.sdk.objects.community.incentives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * Profile banner for an incentive.
 */
@JsonDeserialize(builder = ProfileBanner.Builder.class)
public class ProfileBanner implements Validatable {

  /**
   * Name of an incentive.
   */
  private final String mName;

  /**
   * Title of the Banner.
   */
  private final String mTitle;

  /**
   * Text of the Banner.
   */
  private final String mText;

  /**
   * Icon of the Banner.
   */
  private final IconFontIcon mIcon;

  /**
   * Button text of the Banner.
   */
  private final String mButtonText;

  /**
   * Button URL of the Banner.
   */
  private final String mButtonUrl;

  /**
   * Background color of the Banner.
   */
  private final String mBgColor;

  /**
   * Primitive field, so it is false whenever the builder's setter is never called, for example
   * when the JSON has no "isTextColorLight" key.
   */
  private final boolean mIsTextColorLight;

  private ProfileBanner(Builder builder) {
    mName = builder.mName;
    mTitle = builder.mTitle;
    mText = builder.mText;
    mIcon = builder.mIcon;
    mButtonText = builder.mButtonText;
    mButtonUrl = builder.mButtonUrl;
    mBgColor = builder.mBgColor;
    mIsTextColorLight = builder.mIsTextColorLight;
  }

  /**
   * Creates a new {@link Builder} with empty values.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Gets the background color of the Banner.
   *
   * @return the background color
   */
  public String getBgColor() {
    return mBgColor;
  }

  /**
   * Gets the text of the button on the Banner.
   *
   * @return the text
   */
  public String getButtonText() {
    return mButtonText;
  }

  /**
   * Gets the button url of the Banner.
   *
   * @return the URL
   */
  public String getButtonUrl() {
    return mButtonUrl;
  }

  /**
   * Gets the icon of the Banner.
   *
   * @return the icon
   */
  public IconFontIcon getIcon() {
    return mIcon;
  }

  /**
   * Gets the name of the incentive.
   *
   * @return the name
   */
  public String getName() {
    return mName;
  }

  /**
   * Gets the text of the banner.
   *
   * @return the text
   */
  public String getText() {
    return mText;
  }

  /**
   * Gets if the light text color should be used.
   *
   * @return true if the text color is light
   */
  public boolean getTextColorLight() {
    return mIsTextColorLight;
  }

  /**
   * Gets the title of the banner.
   *
   * @return the title
   */
  public String getTitle() {
    return mTitle;
  }

  @Override
  public boolean isValid() {
    // Name, title, text and background color are required. Icon, button text and button URL may be
    // null.
    return mName != null && mTitle != null && mText != null && mBgColor != null;
  }

  /**
   * Creates a new {@link Builder} with the current details.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for ProfileBanner. Jackson also uses it through the class annotation, calling the
   * annotated setters and then build().
   */
  public static final class Builder {

    private String mName;
    private String mTitle;
    private String mText;
    private IconFontIcon mIcon;
    private String mButtonText;
    private String mButtonUrl;
    private String mBgColor;
    private boolean mIsTextColorLight;

    /**
     * Takes all eight fields so they can be changed and built again.
     */
    public Builder(ProfileBanner profileBanner) {
      mName = profileBanner.mName;
      mTitle = profileBanner.mTitle;
      mText = profileBanner.mText;
      mIcon = profileBanner.mIcon;
      mButtonText = profileBanner.mButtonText;
      mButtonUrl = profileBanner.mButtonUrl;
      mBgColor = profileBanner.mBgColor;
      mIsTextColorLight = profileBanner.mIsTextColorLight;
    }

    public Builder() {}

    public ProfileBanner build() {
      return new ProfileBanner(this);
    }

    @JsonProperty("bgColor")
    public Builder bgColor(String bgColor) {
      mBgColor = bgColor;
      return this;
    }

    @JsonProperty("buttonText")
    public Builder buttonText(String buttonText) {
      mButtonText = buttonText;
      return this;
    }

    @JsonProperty("buttonUrl")
    public Builder buttonUrl(String buttonUrl) {
      mButtonUrl = buttonUrl;
      return this;
    }

    @JsonProperty("icon")
    public Builder icon(IconFontIcon icon) {
      mIcon = icon;
      return this;
    }

    /**
     * The Boolean argument is unboxed into a primitive boolean. A null argument, including a JSON
     * null for this key, is treated as false.
     */
    @JsonProperty("isTextColorLight")
    public Builder isTextColorLight(Boolean isTextColorLight) {
      mIsTextColorLight = isTextColorLight != null && isTextColorLight;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("text")
    public Builder text(String text) {
      mText = text;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }
  }
}
