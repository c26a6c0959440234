package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Defines a category menu.<br>
 * Category menu is a menu which references a category by type and id.
 */
@JsonDeserialize(builder = CategoryMenu.Builder.class)
public class CategoryMenu extends Menu {

  private final ContentReference mReference;

  private CategoryMenu(Builder builder) {
    super(builder);
    mReference = builder.mReference;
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
    // Picks the handle overload for CategoryMenu.
    menuAction.handle(this);
  }

  /**
   * The type and id of the category to show the content for.
   *
   * @return the type and id of the category to show the content for
   */
  @Nullable
  public ContentReference getReference() {
    return mReference;
  }

  @Override
  public boolean isValid() {
    // Requires only that a reference is present. The reference's own isValid is not checked here.
    return super.isValid() && (mReference != null);
  }

  public static class Builder extends MenuBaseBuilder<Builder, CategoryMenu> {

    private ContentReference mReference;

    public Builder() {
      // Presets menuType to CATEGORY, so builders created in code need not set it.
      menuType(MenuType.CATEGORY);
    }

    /**
     * Defines the type and id of the category to show the content for.
     *
     * @param reference the type and id of the category to show the content for
     * @return this
     */
    @NonNull
    @JsonProperty("reference")
    public Builder reference(@Nullable ContentReference reference) {
      mReference = reference;
      return self();
    }

    @NonNull
    @Override
    public Builder self() {
      return this;
    }

    @NonNull
    @Override
    public CategoryMenu build() {
      return new CategoryMenu(this);
    }

    /**
     * The new builder holds the same ContentReference instance as the source.
     */
    public Builder(CategoryMenu source) {
      super(source);
      mReference = source.mReference;
    }

  }
}
