package com.zendelix.sdk.objects.project.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The type and id of the content to show.<br>
 * See {@link OoiType} for details.
 */
@JsonDeserialize(builder = ContentReference.Builder.class)
public class ContentReference extends IdObject {

  private final OoiType mType;

  private ContentReference(Builder builder) {
    super(builder);
    mType = builder.mType;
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

  /**
   * The type
   * See {@link OoiType} for details.
   *
   * @return The type the content to show
   */
  @Nullable
  public OoiType getType() {
    return mType;
  }

  @Override
  public boolean isValid() {
    // Needs both the IdObject checks and a type. A JSON type that OoiType cannot map leaves mType
    // unset, which makes this invalid.
    return super.isValid() && (mType != null);
  }

  public static final class Builder extends BaseBuilder<Builder, ContentReference> {

    private OoiType mType;

    /**
     * Unlike the menu builders, this one presets nothing. Both id and type must come from the
     * caller or the JSON.
     */
    public Builder() {
    }

    /**
     * Carries over the id fields through super and the type here, so a copy stays equally valid.
     */
    public Builder(ContentReference source) {
      super(source);
      mType = source.mType;
    }

    @NonNull
    @Override
    public ContentReference build() {
      return new ContentReference(this);
    }

    @NonNull
    @Override
    public Builder self() {
      return this;
    }

    /**
     * The type
     * See {@link OoiType} for details.
     *
     * @param type The type the content to show
     * @return this
     */
    @NonNull
    @JsonProperty("type")
    public Builder type(@Nullable OoiType type) {
      mType = type;
      return this;
    }
  }
}
