package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Defines menu groups to be shown in different app locations.
 */
@JsonDeserialize(builder = GroupMenu.Builder.class)
public class GroupMenu extends Menu {

  /**
   * All known Menu Group Names.
   */
  public enum Name {

    TOP_MENU("menu-header-1"),

    TILE_MENU("menu-header-2"),

    HAMBURGER_MENU("menu-header-3"),

    FOOTER_MENU("menu-footer"),

    /**
     * Each testing group is its own constant. For example, "menu-header-1-testing" maps only to
     * TOP_MENU_TESTING, never to TOP_MENU.
     */
    TOP_MENU_TESTING("menu-header-1-testing"),

    TILE_MENU_TESTING("menu-header-2-testing"),

    HAMBURGER_MENU_TESTING("menu-header-3-testing"),

    FOOTER_MENU_TESTING("menu-footer-testing")

    ;

    public final String mRawValue;

    Name(String rawValue) {
      mRawValue = rawValue;
    }

    /**
     * Exact, case-sensitive match. A null or unknown value returns null.
     */
    public static Name from(@Nullable String rawValue) {
      for (Name value : Name.values()) {
        if (value.mRawValue.equals(rawValue)) {
          return value;
        }
      }
      return null;
    }
  }

  private final List<Menu> mItems;

  private GroupMenu(Builder builder) {
    super(builder);
    // getItems promises a non-null list, and the builder's list may be null. The list therefore
    // goes through safeCopy instead of being stored as given.
    mItems = CollectionUtils.safeCopy(builder.mItems);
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
    menuAction.handle(this);
  }

  /**
   * The transformed group name or null if the
   * name is not a known group name.
   *
   * @return the transformed group name
   */
  @Nullable
  @JsonIgnore
  public Name getGroupName() {
    // Derived from the name. An unknown name gives null, but unlike AppMenu, isValid does not
    // reject it.
    return Name.from(getName());
  }

  @NonNull
  public List<Menu> getItems() {
    return mItems;
  }

  public static class Builder extends MenuBaseBuilder<Builder, GroupMenu> {

    private List<Menu> mItems;

    public Builder() {
      // Presets menuType to GROUP, so builders created in code need not set it.
      menuType(MenuType.GROUP);
    }

    /**
     * Defines child {@link Menu} objects.
     *
     * @param items child {@link Menu} objects
     * @return this
     */
    @NonNull
    @JsonProperty("items")
    public Builder items(@Nullable List<Menu> items) {
      // Stored as passed. It is run through safeCopy only when build creates the menu.
      mItems = items;
      return self();
    }

    @NonNull
    @Override
    public GroupMenu build() {
      return new GroupMenu(this);
    }

    public Builder(GroupMenu source) {
      super(source);
      // safeCopy is used here too, so the builder does not hold the menu's own list.
      mItems = CollectionUtils.safeCopy(source.mItems);
    }

    @NonNull
    @Override
    public Builder self() {
      return this;
    }

  }
}
