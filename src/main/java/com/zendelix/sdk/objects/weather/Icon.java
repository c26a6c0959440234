/*
 * Models a weather icon as a code that selects the icon, plus a suggested background color and
 * pattern string. Jackson reads JSON into an Icon.Builder by calling the setter annotated with the
 * matching key ("code", "bgColor", "bgPattern"), then calls build(), which hands the builder to
 * the private constructor. Instances have only final fields and no setters; to change one,
 * newBuilder() copies its values into a fresh builder. Nothing checks the values, so a key absent
 * from the JSON leaves its field null even though the getters are marked @NonNull.
 */
package com.zendelix.sdk.objects.weather;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An Icon model object.
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon {

  public enum Code {

    /** <code>CloudBrightRainDrizzle</code> */
    @JsonProperty("CloudBrightRainDrizzle")
    CLOUD_BRIGHT_RAIN_DRIZZLE("CloudBrightRainDrizzle"),

    /** <code>CloudBrightRainEasy</code> */
    @JsonProperty("CloudBrightRainEasy")
    CLOUD_BRIGHT_RAIN_EASY("CloudBrightRainEasy"),

    /** <code>CloudBrightRainHard</code> */
    @JsonProperty("CloudBrightRainHard")
    CLOUD_BRIGHT_RAIN_HARD("CloudBrightRainHard"),

    /** <code>CloudBrightRainSnowEasy</code> */
    @JsonProperty("CloudBrightRainSnowEasy")
    CLOUD_BRIGHT_RAIN_SNOW_EASY("CloudBrightRainSnowEasy"),

    /** <code>CloudBrightRainSnowHard</code> */
    @JsonProperty("CloudBrightRainSnowHard")
    CLOUD_BRIGHT_RAIN_SNOW_HARD("CloudBrightRainSnowHard"),

    /** <code>CloudBrightSnowDrizzle</code> */
    @JsonProperty("CloudBrightSnowDrizzle")
    CLOUD_BRIGHT_SNOW_DRIZZLE("CloudBrightSnowDrizzle"),

    /** <code>CloudBrightSnowEasy</code> */
    @JsonProperty("CloudBrightSnowEasy")
    CLOUD_BRIGHT_SNOW_EASY("CloudBrightSnowEasy"),

    /** <code>CloudBrightSnowHard</code> */
    @JsonProperty("CloudBrightSnowHard")
    CLOUD_BRIGHT_SNOW_HARD("CloudBrightSnowHard"),

    /** <code>CloudThunderRain</code> */
    @JsonProperty("CloudThunderRain")
    CLOUD_THUNDER_RAIN("CloudThunderRain"),

    /** <code>CloudThunderRainSnow</code> */
    @JsonProperty("CloudThunderRainSnow")
    CLOUD_THUNDER_RAIN_SNOW("CloudThunderRainSnow"),

    /** <code>CloudThunderSnow</code> */
    @JsonProperty("CloudThunderSnow")
    CLOUD_THUNDER_SNOW("CloudThunderSnow"),

    /** <code>CloudyBright</code> */
    @JsonProperty("CloudyBright")
    CLOUDY_BRIGHT("CloudyBright"),

    /** <code>SunBrightCloud</code> */
    @JsonProperty("SunBrightCloud")
    SUN_BRIGHT_CLOUD("SunBrightCloud"),

    /** <code>SunCloudBrightRainDrizzle</code> */
    @JsonProperty("SunCloudBrightRainDrizzle")
    SUN_CLOUD_BRIGHT_RAIN_DRIZZLE("SunCloudBrightRainDrizzle"),

    /** <code>SunCloudBrightRainEasy</code> */
    @JsonProperty("SunCloudBrightRainEasy")
    SUN_CLOUD_BRIGHT_RAIN_EASY("SunCloudBrightRainEasy"),

    /** <code>SunCloudBrightRainHard</code> */
    @JsonProperty("SunCloudBrightRainHard")
    SUN_CLOUD_BRIGHT_RAIN_HARD("SunCloudBrightRainHard"),

    /** <code>SunCloudBrightRainSnowEasy</code> */
    @JsonProperty("SunCloudBrightRainSnowEasy")
    SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY("SunCloudBrightRainSnowEasy"),

    /** <code>SunCloudBrightRainSnow</code> */
    @JsonProperty("SunCloudBrightRainSnow")
    SUN_CLOUD_BRIGHT_RAIN_SNOW("SunCloudBrightRainSnow"),

    /** <code>SunCloudBrightSnowDrizzle</code> */
    @JsonProperty("SunCloudBrightSnowDrizzle")
    SUN_CLOUD_BRIGHT_SNOW_DRIZZLE("SunCloudBrightSnowDrizzle"),

    /** <code>SunCloudBrightSnowEasy</code> */
    @JsonProperty("SunCloudBrightSnowEasy")
    SUN_CLOUD_BRIGHT_SNOW_EASY("SunCloudBrightSnowEasy"),

    /** <code>SunCloudBrightSnowHard</code> */
    @JsonProperty("SunCloudBrightSnowHard")
    SUN_CLOUD_BRIGHT_SNOW_HARD("SunCloudBrightSnowHard"),

    /** <code>SunCloudBrightRainThunder</code> */
    @JsonProperty("SunCloudBrightRainThunder")
    SUN_CLOUD_BRIGHT_RAIN_THUNDER("SunCloudBrightRainThunder"),

    /** <code>SunCloudBrightRainSnowThunder</code> */
    @JsonProperty("SunCloudBrightRainSnowThunder")
    SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER("SunCloudBrightRainSnowThunder"),

    /** <code>SunCloudBrightSnowThunder</code> */
    @JsonProperty("SunCloudBrightSnowThunder")
    SUN_CLOUD_BRIGHT_SNOW_THUNDER("SunCloudBrightSnowThunder"),

    /** <code>SunCloudyBright</code> */
    @JsonProperty("SunCloudyBright")
    SUN_CLOUDY_BRIGHT("SunCloudyBright"),

    /** <code>Sunny</code> */
    @JsonProperty("Sunny")
    SUNNY("Sunny"),

    /** <code>CloudBrightRainDrizzleNight</code> */
    @JsonProperty("CloudBrightRainDrizzleNight")
    CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("CloudBrightRainDrizzleNight"),

    /** <code>CloudBrightRainEasyNight</code> */
    @JsonProperty("CloudBrightRainEasyNight")
    CLOUD_BRIGHT_RAIN_EASY_NIGHT("CloudBrightRainEasyNight"),

    /** <code>CloudBrightRainHardNight</code> */
    @JsonProperty("CloudBrightRainHardNight")
    CLOUD_BRIGHT_RAIN_HARD_NIGHT("CloudBrightRainHardNight"),

    /** <code>CloudBrightRainSnowEasyNight</code> */
    @JsonProperty("CloudBrightRainSnowEasyNight")
    CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("CloudBrightRainSnowEasyNight"),

    /** <code>CloudBrightRainSnowHardNight</code> */
    @JsonProperty("CloudBrightRainSnowHardNight")
    CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT("CloudBrightRainSnowHardNight"),

    /** <code>CloudBrightSnowDrizzleNight</code> */
    @JsonProperty("CloudBrightSnowDrizzleNight")
    CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("CloudBrightSnowDrizzleNight"),

    /** <code>CloudBrightSnowEasyNight</code> */
    @JsonProperty("CloudBrightSnowEasyNight")
    CLOUD_BRIGHT_SNOW_EASY_NIGHT("CloudBrightSnowEasyNight"),

    /** <code>CloudBrightSnowHardNight</code> */
    @JsonProperty("CloudBrightSnowHardNight")
    CLOUD_BRIGHT_SNOW_HARD_NIGHT("CloudBrightSnowHardNight"),

    /** <code>CloudThunderRainNight</code> */
    @JsonProperty("CloudThunderRainNight")
    CLOUD_THUNDER_RAIN_NIGHT("CloudThunderRainNight"),

    /** <code>CloudThunderRainSnowNight</code> */
    @JsonProperty("CloudThunderRainSnowNight")
    CLOUD_THUNDER_RAIN_SNOW_NIGHT("CloudThunderRainSnowNight"),

    /** <code>CloudThunderSnowNight</code> */
    @JsonProperty("CloudThunderSnowNight")
    CLOUD_THUNDER_SNOW_NIGHT("CloudThunderSnowNight"),

    /** <code>CloudyBrightNight</code> */
    @JsonProperty("CloudyBrightNight")
    CLOUDY_BRIGHT_NIGHT("CloudyBrightNight"),

    /** <code>SunBrightCloudNight</code> */
    @JsonProperty("SunBrightCloudNight")
    SUN_BRIGHT_CLOUD_NIGHT("SunBrightCloudNight"),

    /** <code>SunCloudBrightRainDrizzleNight</code> */
    @JsonProperty("SunCloudBrightRainDrizzleNight")
    SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("SunCloudBrightRainDrizzleNight"),

    /** <code>SunCloudBrightRainEasyNight</code> */
    @JsonProperty("SunCloudBrightRainEasyNight")
    SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT("SunCloudBrightRainEasyNight"),

    /** <code>SunCloudBrightRainHardNight</code> */
    @JsonProperty("SunCloudBrightRainHardNight")
    SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT("SunCloudBrightRainHardNight"),

    /** <code>SunCloudBrightRainSnowEasyNight</code> */
    @JsonProperty("SunCloudBrightRainSnowEasyNight")
    SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("SunCloudBrightRainSnowEasyNight"),

    /** <code>SunCloudBrightRainSnowNight</code> */
    @JsonProperty("SunCloudBrightRainSnowNight")
    SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT("SunCloudBrightRainSnowNight"),

    /** <code>SunCloudBrightSnowDrizzleNight</code> */
    @JsonProperty("SunCloudBrightSnowDrizzleNight")
    SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("SunCloudBrightSnowDrizzleNight"),

    /** <code>SunCloudBrightSnowEasyNight</code> */
    @JsonProperty("SunCloudBrightSnowEasyNight")
    SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT("SunCloudBrightSnowEasyNight"),

    /** <code>SunCloudBrightSnowHardNight</code> */
    @JsonProperty("SunCloudBrightSnowHardNight")
    SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT("SunCloudBrightSnowHardNight"),

    /** <code>SunCloudBrightRainThunderNight</code> */
    @JsonProperty("SunCloudBrightRainThunderNight")
    SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT("SunCloudBrightRainThunderNight"),

    /** <code>SunCloudBrightRainSnowThunderNight</code> */
    @JsonProperty("SunCloudBrightRainSnowThunderNight")
    SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT("SunCloudBrightRainSnowThunderNight"),

    /** <code>SunCloudBrightSnowThunderNight</code> */
    @JsonProperty("SunCloudBrightSnowThunderNight")
    SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT("SunCloudBrightSnowThunderNight"),

    /** <code>SunCloudyBrightNight</code> */
    @JsonProperty("SunCloudyBrightNight")
    SUN_CLOUDY_BRIGHT_NIGHT("SunCloudyBrightNight"),

    /** <code>SunnyNight</code> */
    @JsonProperty("SunnyNight")
    SUNNY_NIGHT("SunnyNight");

    public final String mRawValue;

    /**
     * Runs once per constant when the enum class initializes, storing the string passed in the
     * constant list.
     */
    Code(String rawValue) {
      mRawValue = rawValue;
    }
  }

  /**
   * Null when the JSON had no "code" key or the builder's code() was never called.
   */
  private final Code mCode;
  /**
   * Kept as the raw string; nothing here parses or checks the 0xRRGGBB form the getter describes.
   */
  private final String mBackgroundColor;
  private final String mBackgroundPattern;

  /**
   * Private, so build() is the only way to create an Icon. The constructor copies the builder's
   * three fields as they are, so later changes to the builder do not affect an Icon already built.
   */
  private Icon(Builder builder) {
    mCode = builder.mCode;
    mBackgroundColor = builder.mBackgroundColor;
    mBackgroundPattern = builder.mBackgroundPattern;
  }

  /**
   * Returns a new Icon builder.
   */
  @NonNull
  public static Builder builder() {
    // Starts with all three fields null; each one must be set through its setter before build() to
    // satisfy the @NonNull getters.
    return new Builder();
  }

  /**
   * Returns the suggested background color. (0xRRGGBB)
   */
  @NonNull
  public String getBackgroundColor() {
    // Returns the string exactly as received, for example "0x336699"; callers that need a color
    // int must parse it themselves.
    return mBackgroundColor;
  }

  /**
   * Returns the suggested background pattern.
   */
  @NonNull
  public String getBackgroundPattern() {
    // Same rules as the color: the string passed to backgroundPattern() or read from "bgPattern",
    // with no check.
    return mBackgroundPattern;
  }

  /**
   * Returns a code that can be used to map the correct icon.
   */
  @NonNull
  public Code getCode() {
    // Callers map this constant to their own icon resource. mRawValue gives the wire name if a
    // string key is needed instead.
    return mCode;
  }

  /**
   * Returns a new Icon builder containing all current values.
   */
  @NonNull
  public Builder newBuilder() {
    // The builder's fields are set from this object's fields. Since these are an enum constant and
    // immutable strings, the new builder and this Icon share no mutable state, and calling setters
    // on the builder leaves this Icon unchanged.
    return new Builder(this);
  }

  /**
   * The class Builder for Icon.
   */
  public static final class Builder {

    /**
     * Mutable counterparts of the Icon fields; they stay null until a setter or the copy
     * constructor fills them.
     */
    private Code mCode;
    private String mBackgroundColor;
    private String mBackgroundPattern;

    /**
     * Copy constructor used by newBuilder(). Passing null throws a NullPointerException on the
     * first field read.
     */
    public Builder(Icon model) {
      mCode = model.mCode;
      mBackgroundColor = model.mBackgroundColor;
      mBackgroundPattern = model.mBackgroundPattern;
    }

    /**
     * Constructs a new instance of {@link Icon.Builder}.
     */
    public Builder() {
    }

    /**
     * The suggested background color. (0xRRGGBB)
     */
    @NonNull
    @JsonProperty("bgColor")
    public Builder backgroundColor(@NonNull String backgroundColor) {
      // Jackson calls this for the JSON key "bgColor", not "backgroundColor", because of the
      // annotation above; renaming the method does not change the key.
      mBackgroundColor = backgroundColor;
      // Returning the builder lets calls chain, as in
      // builder().code(c).backgroundColor(s).build().
      return this;
    }

    /**
     * The suggested background pattern.
     */
    @NonNull
    @JsonProperty("bgPattern")
    public Builder backgroundPattern(@NonNull String backgroundPattern) {
      // Bound to the JSON key "bgPattern". A repeated call replaces the earlier value, since only
      // the last assignment is kept.
      mBackgroundPattern = backgroundPattern;
      return this;
    }

    /**
     * Returns a new Icon instance initialized with the current configuration of the builder.
     */
    @NonNull
    public Icon build() {
      // Jackson calls this after all setters, because build is the default name it looks for on a
      // deserialization builder. Renaming it breaks reading Icon from JSON unless the builder is
      // configured otherwise. The same builder can build several Icons with the same values.
      return new Icon(this);
    }

    /**
     * A code that can be used to map the correct icon.
     */
    @NonNull
    @JsonProperty("code")
    public Builder code(@NonNull Code code) {
      // A null argument is stored as is despite @NonNull; the annotation is only a lint hint and
      // does nothing at runtime.
      mCode = code;
      // Chaining works as in the other setters; the order of setter calls does not matter, because
      // each sets its own field.
      return this;
    }

  }

}
