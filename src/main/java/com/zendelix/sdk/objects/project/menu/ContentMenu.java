package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Defines a content menu.<br>
 * Content menu is a menu which references content by type and id.
 */
@JsonDeserialize(builder = ContentMenu.Builder.class)
public class ContentMenu extends Menu {

  private final ContentReference mReference;

  private ContentMenu(Builder builder) {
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
    // Picks the handle overload for ContentMenu.
    menuAction.handle(this);
  }

  /**
   * The type and id of the content to show.
   *
   * @return the type and id of the content to show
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

  public static class Builder extends MenuBaseBuilder<Builder, ContentMenu> {

    private ContentReference mReference;

    public Builder() {
      // Presets menuType to CONTENT, so builders created in code need not set it.
      menuType(MenuType.CONTENT);
    }

    /**
     * Defines the type and id of the content to show.
     *
     * @param reference the type and id of the content to show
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
    public ContentMenu build() {
      return new ContentMenu(this);
    }

    /**
     * The new builder holds the same ContentReference instance as the source.
     */
    public Builder(ContentMenu source) {
      super(source);
      mReference = source.mReference;
    }

  }
}
