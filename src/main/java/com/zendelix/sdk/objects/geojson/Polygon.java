package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Polygon class implements the corresponding {@link GeoJson} class.
 */
@JsonDeserialize(builder = Polygon.Builder.class)
public class Polygon extends GeoJsonGeometry<List<List<ApiLocation>>> {

  private Polygon(Builder builder) {
    // Coordinates go through CollectionUtils.safeCopy here and in the copy builder, so the two
    // builders are handled the same way.
    super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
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
   * @return true when the geometry is valid and its type is {@link GeoJson.Type#POLYGON}
   */
  @JsonIgnore
  @Override
  public boolean isValid() {
    return super.isValid() && getType() == GeoJson.Type.POLYGON;
  }

  /**
   * Returns the coordinates as a list of list of {@link ApiLocation} objects flattened to a single list.
   */
  @JsonIgnore
  @Override
  public List<ApiLocation> joinedCoordinates() {
    // Rings are concatenated in order with no separator, so ring boundaries are lost. Closed rings
    // keep their repeated closing point: rings of 5 and 4 positions give 9 locations.
    List<ApiLocation> joinedCoordinates = new ArrayList<>();
    // A null coordinate list yields an empty list.
    if (getCoordinates() == null) {
      return joinedCoordinates;
    }
    for (List<ApiLocation> ring : getCoordinates()) {
      joinedCoordinates.addAll(ring);
    }
    return joinedCoordinates;
  }

  /**
   * Creates a new builder instance that is initialized from {@code this}.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder class for a Polygon object.
   */
  public static class Builder extends GeoJsonGeometryBaseBuilder<List<List<ApiLocation>>, Builder, Polygon> {

    public Builder() {
      // New builders default to POLYGON, so isValid() holds unless type(...) is overridden.
      type(GeoJson.Type.POLYGON);
    }

    public Builder(Polygon polygon) {
      // Only type, coordinates and additional fields are taken over; the bounding box is not.
      super(polygon.getType(), CollectionUtils.safeCopy(polygon.getCoordinates()), polygon.getAdditionalFields());
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public Polygon build() {
      return new Polygon(this);
    }

  }

}
