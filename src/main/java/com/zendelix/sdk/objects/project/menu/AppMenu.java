package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Defines an application menu with app-specific content.
 */
@JsonDeserialize(builder = AppMenu.Builder.class)
public class AppMenu extends Menu {

  /**
   * All known specific app types.
   */
  public enum Type {

    TOUR("tour"),

    CONDITION("condition"),

    STORY("story"),

    HUT("hut"),

    SKIRESORT("skiresort"),

    OFFER("offer"),

    POI("poi"),

    LODGING("lodging"),

    GASTRONOMY("gastro"),

    WEBCAM("webcam"),

    LITERATURE("literature"),

    EVENT("event"),

    /**
     * Here and for GASTRONOMY and JOINT_TRIP the raw value differs from the constant name, e.g.
     * "list" gives BASKET. Lookups only ever compare the raw string.
     */
    BASKET("list"),

    JOINT_TRIP("teamactivity"),

    TOURPLANNER("tourplanner"),

    TRACKRECORDER("trackrecorder"),

    AVALANCHE_REPORT("avalanche"),

    MAP("map"),

    GUIDE("guide"),

    CHALLENGES("challenges"),

    SOCIAL_GROUP("socialgroup")

    ;

    public final String mRawValue;

    Type(String rawValue) {
      mRawValue = rawValue;
    }

    /**
     * Exact, case-sensitive match on the raw value. A null or unknown value returns null instead
     * of throwing, because equals never matches a null argument.
     */
    public static Type from(@Nullable String rawValue) {
      for (Type value : Type.values()) {
        if (value.mRawValue.equals(rawValue)) {
          return value;
        }
      }
      return null;
    }
  }

  private final String mParams;

  private AppMenu(Builder builder) {
    super(builder);
    mParams = builder.mParams;
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A new {@link Builder} instance.
   *
   * @return a new {@link Builder} instance
   */
  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void apply(@NonNull MenuAction menuAction) {
    // Picks the handle overload for AppMenu.
    menuAction.handle(this);
  }

  /**
   * The transformed application type or null if the
   * name is not a known app type.
   *
   * @return the transformed application type
   */
  @Nullable
  @JsonIgnore
  public Type getAppType() {
    // The app type comes from the name field, not from menuType. For example, "tour" gives TOUR,
    // but "Tour" gives null.
    return Type.from(getName());
  }

  /**
   * Parameters for the app specified by {@link Type}.
   *
   * @return the parameters
   */
  @Nullable
  public String getParams() {
    return mParams;
  }

  @Override
  public boolean isValid() {
    // A name that matches no Type makes the menu invalid, so each new app name needs its own
    // constant above.
    return super.isValid() && (getName() != null) && (getAppType() != null);
  }

  public static class Builder extends MenuBaseBuilder<Builder, AppMenu> {

    private String mParams;

    public Builder() {
      // Presets menuType to APP. A "menuType" value in the JSON passes through the menuType setter
      // afterwards.
      menuType(MenuType.APP);
    }

    @NonNull
    @Override
    public AppMenu build() {
      return new AppMenu(this);
    }

    public Builder(AppMenu source) {
      super(source);
      mParams = source.mParams;
    }

    @NonNull
    @Override
    public Builder self() {
      return this;
    }

    /**
     * Defines the parameters for the app.
     *
     * @param params the parameters
     * @return this
     */
    @NonNull
    @JsonProperty("params")
    public Builder params(@Nullable String params) {
      mParams = params;
      return this;
    }
  }
}
