package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;

/**
 * Defines an application-specific menu.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "menuType",
    visible = true,
    defaultImpl = NoClass.class
)
@JsonSubTypes({
    // The "menuType" value chooses the subclass, and these names must match the @JsonProperty
    // names on MenuType. EXISTING_PROPERTY with visible=true leaves the property in the input, so
    // the builder's menuType setter still receives it. With NoClass as the default, Jackson yields
    // null for an unknown or missing type rather than failing.
    @JsonSubTypes.Type(name = "group", value = GroupMenu.class),
    @JsonSubTypes.Type(name = "app", value = AppMenu.class),
    @JsonSubTypes.Type(name = "link", value = LinkMenu.class),
    @JsonSubTypes.Type(name = "content", value = ContentMenu.class),
    @JsonSubTypes.Type(name = "category", value = CategoryMenu.class),
})
public abstract class Menu extends IdObject {

  /**
   * The type of this Menu.
   */
  public enum MenuType {

    /**
     * The {@link Menu} is an {@link GroupMenu}
     */
    @JsonProperty("group")
    GROUP,

    /**
     * The {@link Menu} is an {@link AppMenu}
     */
    @JsonProperty("app")
    APP,

    /**
     * The {@link Menu} is an {@link LinkMenu}
     */
    @JsonProperty("link")
    LINK,

    /**
     * The {@link Menu} is an {@link ContentMenu}
     */
    @JsonProperty("content")
    CONTENT,

    /**
     * The {@link Menu} is an {@link CategoryMenu}
     */
    @JsonProperty("category")
    CATEGORY

  }

  private final String mTitle;
  private final String mName;
  private final MenuType mMenuType;
  private final MenuIcon mIcon;
  private final Meta mMeta;

  // Copies the shared fields from whichever subclass builder is passed. Each subclass constructor
  // calls this before setting its own fields.
  public Menu(MenuBaseBuilder<?, ? extends Menu> builder) {
    super(builder);
    mTitle = builder.mTitle;
    mName = builder.mName;
    mMenuType = builder.mMenuType;
    mIcon = builder.mIcon;
    mMeta = builder.mMeta;
  }

  // Declared abstract with a wildcard builder so each subclass can return its own Builder type
  // covariantly.
  @Override
  public abstract MenuBaseBuilder<?, ? extends Menu> newBuilder();

  /**
   * Apply a concrete action on this menu.
   *
   * @param menuAction The action to apply.
   */
  public abstract void apply(@NonNull MenuAction menuAction);

  /**
   * Icon of the Menu
   *
   * @return the icon or {@code null}
   */
  @Nullable
  public MenuIcon getIcon() {
    return mIcon;
  }

  /**
   * The type of this Menu.
   *
   * @return the type
   */
  @Nullable
  public MenuType getMenuType() {
    return mMenuType;
  }

  /**
   * Meta data of this menu.
   *
   * @return the meta data or {@code null}
   */
  @Nullable
  public Meta getMeta() {
    return mMeta;
  }

  /**
   * The menu name is the most used field to distinguish
   * menu types.<br>
   * This getter is located in basic class because all menu
   * types are able to have a name.
   *
   * @return the name
   */
  @Nullable
  public String getName() {
    return mName;
  }

  /**
   * The title of this menu.
   *
   * @return the title
   */
  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @Override
  public boolean isValid() {
    // The base rule is a type plus a title, and name is not required here. Subclasses add their
    // own conditions on top of this result.
    return super.isValid() && (mMenuType != null) && (mTitle != null);
  }

  /**
   * Builder to build a new {@link Menu}.
   *
   * @param <T> The Builder class.
   * @param <V> The Menu class.
   */
  public static abstract class MenuBaseBuilder<T extends MenuBaseBuilder<T, V>, V extends Menu> extends IdObject.BaseBuilder<T, V> {

    /**
     * These mirror the Menu fields one to one. Each concrete builder's no-arg constructor presets
     * mMenuType.
     */
    private String mTitle;
    private String mName;
    private MenuType mMenuType;
    private MenuIcon mIcon;
    private Meta mMeta;

    public MenuBaseBuilder() {
    }

    /**
     * Reads the source's private fields directly, which the nested class may do. Otherwise the
     * builder would copy exactly what the getters return.
     */
    public MenuBaseBuilder(Menu source) {
      super(source);
      mTitle = source.mTitle;
      mName = source.mName;
      mMenuType = source.mMenuType;
      mIcon = source.mIcon;
      mMeta = source.mMeta;
    }

    /**
     * Icon of the Menu
     *
     * @param icon the icon
     * @return this
     */
    @NonNull
    @JsonProperty("icon")
    public T icon(@Nullable MenuIcon icon) {
      mIcon = icon;
      return self();
    }

    /**
     * The type of this Menu.
     *
     * @param menuType the type
     * @return this
     */
    @NonNull
    @JsonProperty("menuType")
    public T menuType(@Nullable MenuType menuType) {
      // Also the JSON entry point. It runs after the subclass constructor's preset, so a value
      // from the input replaces the preset.
      mMenuType = menuType;
      return self();
    }

    /**
     * Meta data of this menu.
     *
     * @param meta the meta data
     * @return this
     */
    @NonNull
    @JsonProperty("meta")
    public T meta(@Nullable Meta meta) {
      mMeta = meta;
      return self();
    }

    /**
     * The menu name is the most used field to distinguish
     * menu types.<br>
     * This setter is located in basic class because all menu
     * types are able to have a name.
     *
     * @param name the name
     * @return this
     */
    @NonNull
    @JsonProperty("name")
    public T name(@Nullable String name) {
      mName = name;
      return self();
    }

    /**
     * The title of this menu.
     *
     * @param title the title
     * @return this
     */
    @NonNull
    @JsonProperty("title")
    public T title(@Nullable String title) {
      mTitle = title;
      return self();
    }
  }
}
