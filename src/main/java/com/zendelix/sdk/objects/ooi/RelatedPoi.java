/*
 * Immutable value object for a related POI that carries a set of Relation flags, deserialized by
 * Jackson through its Builder from the key relations. The builder keeps the caller's set as given,
 * and both the constructor and the copy builder pass it through CollectionUtils.safeCopy.
 * hasRelation() is the lookup into that set and tolerates a null set.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Indicates a related POI.
 * <p>
 * Related POIs are for example the elevation profile, recommendations, etc.
 */
@JsonDeserialize(builder = RelatedPoi.Builder.class)
public class RelatedPoi extends IdObject {
//
// Inner types
//

  public enum Relation {
    /**
     * Indicates recommendations
     */
    @JsonProperty("isRecommendation") IS_RECOMMENDATION("isRecommendation"),
    /**
     * Indicates an elevation profile
     */
    @JsonProperty("isElevationProfile") IS_ELEVATION_PROFILE("isElevationProfile"),
    /**
     * Indicates a rest stop
     */
    @JsonProperty("isRestStop") IS_REST_STOP("isRestStop");

    public final String mRawValue;

    Relation(String rawValue) {
      mRawValue = rawValue;
    }
  }

//
// Fields
//

  private final Set<Relation> mRelations;

//
// Builder
//

  private RelatedPoi(@NonNull Builder builder) {
    super(builder);

    mRelations = CollectionUtils.safeCopy(builder.mRelations);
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
  public Set<Relation> getRelations() {
    return mRelations;
  }

  public boolean hasRelation(@NonNull Relation relation) {
    // Returns false instead of throwing when no relations were supplied; for example a POI built
    // with relations {IS_REST_STOP} answers true for IS_REST_STOP and false for IS_RECOMMENDATION.
    return mRelations != null && mRelations.contains(relation);
  }

  public static final class Builder extends BaseBuilder<Builder, RelatedPoi> {

    private Set<Relation> mRelations;

    public Builder() {
    }

    public Builder(@NonNull RelatedPoi src) {
      super(src);
      mRelations = CollectionUtils.safeCopy(src.mRelations);
    }

    @NonNull
    @Override
    public RelatedPoi build() {
      return new RelatedPoi(this);
    }

    @NonNull
    @JsonProperty("relations")
    public Builder relations(@Nullable Set<Relation> relations) {
      // Stored as given; it only goes through safeCopy when build() runs.
      mRelations = relations;
      return this;
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}
