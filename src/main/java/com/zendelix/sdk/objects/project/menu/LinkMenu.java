package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Defines a Link menu.<br>
 * Link menu is a menu which points to a URL.
 */
@JsonDeserialize(builder = LinkMenu.Builder.class)
public class LinkMenu extends Menu {

  private final String mMenuUrl;

  private LinkMenu(Builder builder) {
    super(builder);
    mMenuUrl = builder.mMenuUrl;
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
    // Picks the handle overload for LinkMenu.
    menuAction.handle(this);
  }

  /**
   * The href of the link
   *
   * @return the href of the link
   */
  @Nullable
  public String getMenuUrl() {
    return mMenuUrl;
  }

  @Override
  public boolean isValid() {
    // Requires only that a URL is present. Its format is never checked, so any non-null string
    // passes.
    return super.isValid() && (mMenuUrl != null);
  }

  public static class Builder extends MenuBaseBuilder<Builder, LinkMenu> {

    private String mMenuUrl;

    public Builder() {
      // Presets menuType to LINK, so builders created in code need not set it.
      menuType(MenuType.LINK);
    }

    /**
     * Defines the href of the link.
     *
     * @param menuUrl the href of the link
     * @return this
     */
    @NonNull
    @JsonProperty("menuUrl")
    public Builder menuUrl(@Nullable String menuUrl) {
      mMenuUrl = menuUrl;
      return self();
    }

    @NonNull
    @Override
    public Builder self() {
      return this;
    }

    @NonNull
    @Override
    public LinkMenu build() {
      return new LinkMenu(this);
    }

    /**
     * Copies the base fields through super and the URL here.
     */
    public Builder(LinkMenu source) {
      super(source);
      mMenuUrl = source.mMenuUrl;
    }

  }
}
