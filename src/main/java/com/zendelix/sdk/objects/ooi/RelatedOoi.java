/*
 * Immutable value object for a related item, filled through a fluent Builder that Jackson uses for
 * deserialization, so the JSON keys title, type, category and point map to the builder setters.
 * The private constructor copies each builder field once, and newBuilder() seeds a fresh Builder
 * from an existing instance so callers can derive a changed copy without touching the original.
 * Validity adds a non-null type requirement on top of the inherited IdObject check.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Indicates a related item.
 */
@JsonDeserialize(builder = RelatedOoi.Builder.class)
public class RelatedOoi extends IdObject {
//
// Fields
//

  private final String mTitle;

  private final OoiType mType;

  private final Category mCategory;

  private final ApiLocation mPoint;

//
// Builder
//

  private RelatedOoi(@NonNull Builder builder) {
    // Hands the builder to IdObject first so inherited fields are set from it before the four
    // local fields are copied.
    super(builder);

    mTitle = builder.mTitle;
    mType = builder.mType;
    mCategory = builder.mCategory;
    mPoint = builder.mPoint;
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  @NonNull
  public static Builder builder() {
    return new Builder();
  }

//
// Getter
//

  @Nullable
  public Category getCategory() {
    return mCategory;
  }

  @Nullable
  public ApiLocation getPoint() {
    return mPoint;
  }

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @Nullable
  public OoiType getType() {
    return mType;
  }

  @Override
  public boolean isValid() {
    // An item with no type is rejected even when the inherited check passes; title, category and
    // point may all stay null.
    return super.isValid() && mType != null;
  }

  public static final class Builder extends BaseBuilder<Builder, RelatedOoi> {

    private String mTitle;

    private OoiType mType;

    private Category mCategory;

    private ApiLocation mPoint;

    public Builder() {
    }

    /**
     * Copy constructor used by newBuilder(); the fields are assigned by reference, so the Category
     * and ApiLocation instances are shared with the source.
     */
    public Builder(@NonNull RelatedOoi src) {
      super(src);
      mTitle = src.mTitle;
      mType = src.mType;
      mCategory = src.mCategory;
      mPoint = src.mPoint;
    }

    @NonNull
    @Override
    public RelatedOoi build() {
      return new RelatedOoi(this);
    }

    @NonNull
    @JsonProperty("category")
    public Builder category(@Nullable Category category) {
      mCategory = category;
      return this;
    }

    @NonNull
    @JsonProperty("point")
    public Builder point(@Nullable ApiLocation point) {
      mPoint = point;
      return this;
    }

    /**
     * Returns this typed as Builder, the concrete type named as the first BaseBuilder type
     * argument.
     */
    @Override
    public Builder self() {
      return this;
    }

    @NonNull
    @JsonProperty("title")
    public Builder title(@Nullable String title) {
      mTitle = title;
      return this;
    }

    @NonNull
    @JsonProperty("type")
    public Builder type(@Nullable OoiType type) {
      mType = type;
      return this;
    }
  }
}
