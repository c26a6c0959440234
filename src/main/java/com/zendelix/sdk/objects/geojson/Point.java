package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The Point class implements the corresponding {@link GeoJson} class.
 */
@JsonDeserialize(builder = Point.Builder.class)
public class Point extends GeoJsonGeometry<ApiLocation> {

  /**
   * Passes the builder's bounding box along. The copy constructor below does not set one.
   */
  private Point(Builder builder) {
    super(builder.mType, builder.mBbox, builder.mCoordinates, builder.mAdditionalFields);
  }

  /**
   * Creates a new builder instance.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * {@inheritDoc}
   */
  @JsonIgnore
  @Override
  public void apply(GeoJsonAction action) {
    action.handle(this);
  }

  /**
   * @return true when the geometry is valid and its type is {@link GeoJson.Type#POINT}
   */
  @JsonIgnore
  @Override
  public boolean isValid() {
    // The type check rejects a geometry whose builder type was changed away from POINT.
    return super.isValid() && getType() == GeoJson.Type.POINT;
  }

  /**
   * Returns the result of {@link #getCoordinates()} wrapped in a list.
   */
  @JsonIgnore
  @Override
  public List<ApiLocation> joinedCoordinates() {
    // Lets callers treat every geometry as a flat list of locations: a point gives a one-element
    // list.
    return CollectionUtils.wrap(getCoordinates());
  }

  /**
   * Creates a new builder instance that is initialized from {@code this}.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder class for a Point object.
   */
  public static class Builder extends GeoJsonGeometryBaseBuilder<ApiLocation, Builder, Point> {

    public Builder() {
      // New builders default to POINT, so isValid() holds unless type(...) is overridden.
      type(GeoJson.Type.POINT);
    }

    public Builder(Point point) {
      // Only type, coordinates and additional fields are taken over; the bounding box is not.
      super(point.getType(), point.getCoordinates(), point.getAdditionalFields());
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public Point build() {
      return new Point(this);
    }

  }

}
