/*
 * Models a GeoJSON MultiPolygon, whose coordinates nest three lists deep: polygons, then rings of
 * each polygon, then positions of each ring. Instances come only from Builder, also used by
 * Jackson; build() passes type, bbox, coordinates and extra members to the GeoJsonGeometry base,
 * and joinedCoordinates() flattens every ring of every polygon into one list.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The MultiPolygon class implements the corresponding {@link GeoJson} class.
 */
@JsonDeserialize(builder = MultiPolygon.Builder.class)
public class MultiPolygon extends GeoJsonGeometry<List<List<List<ApiLocation>>>> {

  private MultiPolygon(Builder builder) {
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
    // Only the MULTI_POLYGON type passes here, on top of the base checks; a builder set to another
    // type produces an invalid object.
    return super.isValid() && getType() == GeoJson.Type.MULTI_POLYGON;
  }

  @JsonIgnore
  @Override
  public List<ApiLocation> joinedCoordinates() {
    // Walks polygons, then the rings inside each polygon, in order: one polygon with a closed
    // outer ring of 5 positions and a hole of 4 gives 9 entries, the closing position of each ring
    // included. Empty polygons add nothing; a null polygon or ring makes the loop or addAll throw
    // NullPointerException.
    List<ApiLocation> joined = new ArrayList<>();
    if (getCoordinates() != null) {
      for (List<List<ApiLocation>> polygon : getCoordinates()) {
        for (List<ApiLocation> ring : polygon) {
          joined.addAll(ring);
        }
      }
    }
    return joined;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static class Builder extends GeoJsonGeometryBaseBuilder<List<List<List<ApiLocation>>>, Builder, MultiPolygon> {

    public Builder() {
      // Presets the type before any setter runs, so a builder used without type(...), or created
      // by Jackson, yields an object that passes the type check.
      type(GeoJson.Type.MULTI_POLYGON);
    }

    public Builder(MultiPolygon geometry) {
      super(geometry.getType(), CollectionUtils.safeCopy(geometry.getCoordinates()), geometry.getAdditionalFields());
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public MultiPolygon build() {
      return new MultiPolygon(this);
    }
  }
}
