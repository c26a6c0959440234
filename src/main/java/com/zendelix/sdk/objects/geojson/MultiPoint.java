/*
 * Models a GeoJSON MultiPoint, whose coordinates are an unordered set of standalone positions held
 * as a list, and which is created only through Builder, both in code and by Jackson. build() hands
 * type, bbox, coordinates and extra members to the GeoJsonGeometry base; newBuilder() starts a
 * builder from an existing instance.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The MultiPoint class implements the corresponding {@link GeoJson} class.
 */
@JsonDeserialize(builder = MultiPoint.Builder.class)
public class MultiPoint extends GeoJsonGeometry<List<ApiLocation>> {

  private MultiPoint(Builder builder) {
    super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
  }

  public static Builder builder() {
    return new Builder();
  }

  @JsonIgnore
  @Override
  public void apply(GeoJsonAction action) {
    action.handle(this);
  }

  @JsonIgnore
  @Override
  public boolean isValid() {
    // Requires the type to still be MULTI_POINT in addition to the base checks; changing it
    // through the builder makes the result invalid.
    return super.isValid() && getType() == GeoJson.Type.MULTI_POINT;
  }

  @JsonIgnore
  @Override
  public List<ApiLocation> joinedCoordinates() {
    // The positions already form one flat list, so they are copied into a new list in stored
    // order; null coordinates give an empty list.
    List<ApiLocation> joined = new ArrayList<>();
    if (getCoordinates() != null) {
      joined.addAll(getCoordinates());
    }
    return joined;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static class Builder extends GeoJsonGeometryBaseBuilder<List<ApiLocation>, Builder, MultiPoint> {

    /**
     * Presets the type before any setter runs, including when Jackson creates the builder, so a
     * plain builder yields a MultiPoint that passes isValid's type check.
     */
    public Builder() {
      type(GeoJson.Type.MULTI_POINT);
    }

    public Builder(MultiPoint geometry) {
      super(geometry.getType(), CollectionUtils.safeCopy(geometry.getCoordinates()), geometry.getAdditionalFields());
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public MultiPoint build() {
      return new MultiPoint(this);
    }
  }
}
