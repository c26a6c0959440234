package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.io.Serializable;

/**
 * Information object for private zones. It holds the point (=center of the zone), the radius and a title.
 */
@JsonDeserialize(builder = PrivateZone.Builder.class)
public class PrivateZone implements Serializable {

  /**
   * Nullable radius. getDistance is NON_NULL, so a null distance is left out of serialized JSON
   * instead of being written as null.
   */
  private final Integer mDistance;
  private final String mTitle;
  /**
   * Java serialization of a PrivateZone also serializes this field. It throws
   * NotSerializableException at runtime unless the ApiLocation instance is Serializable.
   */
  private final ApiLocation mPoint;

  public PrivateZone(Builder builder) {
    mPoint = builder.mPoint;
    mDistance = builder.mDistance;
    mTitle = builder.mTitle;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return the distance of the zone (radius).
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getDistance() {
    return mDistance;
  }

  /**
   * @return the location of the zone (center).
   */
  public ApiLocation getPoint() {
    return mPoint;
  }

  /**
   * @return the title of the zone.
   */
  public String getTitle() {
    return mTitle;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static class Builder {

    private Integer mDistance;
    private String mTitle;
    private ApiLocation mPoint;

    /**
     * Copies all three fields; newBuilder() relies on this to carry the zone over unchanged.
     */
    public Builder(PrivateZone privateZone) {
      mPoint = privateZone.mPoint;
      mDistance = privateZone.mDistance;
      mTitle = privateZone.mTitle;
    }

    public Builder() {
      // empty
    }

    public PrivateZone build() {
      return new PrivateZone(this);
    }

    @JsonProperty("distance")
    public Builder distance(Integer distance) {
      mDistance = distance;
      return this;
    }

    @JsonProperty("point")
    public Builder point(ApiLocation point) {
      mPoint = point;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }
  }

}
