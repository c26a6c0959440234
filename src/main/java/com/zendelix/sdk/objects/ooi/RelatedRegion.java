/*
 * Immutable value object for a parent region with a type and a title, deserialized by Jackson
 * through the nested Builder. Unlike the sibling classes, the setters live in an abstract generic
 * RelatedRegionBaseBuilder whose type parameters let a subclass of RelatedRegion reuse them while
 * each setter returns the subclass builder through self(). The public constructor accepts any such
 * builder, and Builder is the concrete pairing returned by builder() and newBuilder().
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Indicates a parent region of the POI.
 * <p>
 * The POI can for example be located in a commune, district, country, etc.
 */
@JsonDeserialize(builder = RelatedRegion.Builder.class)
public class RelatedRegion extends IdObject {
//
// Inner types
//

  public enum Type {
    /**
     * Each constant is read from the lower-case JSON value in its annotation, for example
     * "mountainarea" becomes MOUNTAINAREA.
     */
    @JsonProperty("commune") COMMUNE,
    @JsonProperty("continent") CONTINENT,
    @JsonProperty("country") COUNTRY,
    @JsonProperty("district") DISTRICT,
    @JsonProperty("province") PROVINCE,
    @JsonProperty("mountainarea") MOUNTAINAREA,
    @JsonProperty("protectedarea") PROTECTEDAREA,
    @JsonProperty("tourismarea") TOURISMAREA,
    @JsonProperty("customarea") CUSTOMAREA
  }

//
// Fields
//

  private final Type mType;

  private final String mTitle;

//
// Builder
//

  public RelatedRegion(@NonNull RelatedRegionBaseBuilder<?, ? extends RelatedRegion> builder) {
    super(builder);

    mType = builder.mType;
    mTitle = builder.mTitle;
  }

  @Override
  public RelatedRegionBaseBuilder<?, ? extends RelatedRegion> newBuilder() {
    return new Builder(this);
  }

  @NonNull
  public static RelatedRegionBaseBuilder<?, ? extends RelatedRegion> builder() {
    return new Builder();
  }

//
// Getter
//

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @Nullable
  public Type getType() {
    return mType;
  }

  @Override
  public boolean isValid() {
    return super.isValid();
  }

  public static abstract class RelatedRegionBaseBuilder<T extends RelatedRegionBaseBuilder<T, V>, V extends RelatedRegion>
          extends BaseBuilder<T, V> {

    private Type mType;

    private String mTitle;

    @SuppressWarnings("unused")
    public RelatedRegionBaseBuilder() {
    }

    public RelatedRegionBaseBuilder(@NonNull RelatedRegion src) {
      super(src);
      mType = src.mType;
      mTitle = src.mTitle;
    }

    @NonNull
    @JsonProperty("title")
    public T title(@Nullable String title) {
      mTitle = title;
      // self() returns the concrete builder T, so chained calls keep the subclass type, e.g.
      // Builder.title(...) yields a Builder.
      return self();
    }

    @NonNull
    @JsonProperty("type")
    public T type(@Nullable Type type) {
      mType = type;
      return self();
    }
  }

  public static final class Builder extends RelatedRegionBaseBuilder<Builder, RelatedRegion> {

    public Builder() {
      super();
    }

    public Builder(@NonNull RelatedRegion src) {
      super(src);
    }

    @NonNull
    @Override
    public RelatedRegion build() {
      return new RelatedRegion(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}
