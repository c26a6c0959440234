package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Icon of the Menu.
 */
@JsonDeserialize(builder = MenuIcon.Builder.class)
public class MenuIcon implements Validatable {

  private final String mIconClass;

  /**
   * Stands outside IdObject, so an icon carries no id and only this one field.
   */
  private MenuIcon(MenuIcon.Builder builder) {
    mIconClass = builder.mIconClass;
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

  /**
   * Icon name identifying the icon asset.
   *
   * @return the icon asset name or null
   */
  @Nullable
  public String getIconClass() {
    return mIconClass;
  }

  @Override
  public boolean isValid() {
    // The only rule is a non-null iconClass, so an empty string still counts as valid.
    return mIconClass != null;
  }

  /**
   * Create a new {@link Builder} instance based on this instance.
   *
   * @return a new {@link Builder} instance
   */
  @NonNull
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A standalone final builder without self(), because no subclass builder chains through it.
   */
  public static final class Builder {

    private String mIconClass;

    public Builder() {
    }

    /**
     * Produces a builder that will rebuild an equal icon unless iconClass is changed.
     */
    public Builder(MenuIcon source) {
      mIconClass = source.mIconClass;
    }

    /**
     * Create a new immutable {@link MenuIcon} from this {@link Builder}.
     *
     * @return A new immutable MenuIcon instance
     */
    @NonNull
    public MenuIcon build() {
      return new MenuIcon(this);
    }

    /**
     * Icon name identifying the icon asset.
     *
     * @param iconClass the icon asset name or null
     * @return this
     */
    @NonNull
    @JsonProperty("iconClass")
    public Builder iconClass(@Nullable String iconClass) {
      mIconClass = iconClass;
      return this;
    }
  }
}
