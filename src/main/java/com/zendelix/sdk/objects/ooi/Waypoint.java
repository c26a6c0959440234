package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;

/**
 * A located point with an icon, an optional title and an optional description.
 */
@JsonDeserialize(builder = Waypoint.Builder.class)
public class Waypoint implements Validatable {

  private final String mTitle;
  private final ApiLocation mPoint;
  private final WaypointIcon mIcon;
  private final String mDescription;

  /**
   * Fields are assigned as given, so null is kept for any field the builder left unset.
   */
  private Waypoint(Builder builder) {
    mTitle = builder.mTitle;
    mPoint = builder.mPoint;
    mIcon = builder.mIcon;
    mDescription = builder.mDescription;
  }

  /**
   * @return The {@link Waypoint} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * A detailed description of the waypoint.
   */
  public String getDescription() {
    return mDescription;
  }

  /**
   * The icon specification of the waypoint.
   */
  public WaypointIcon getIcon() {
    return mIcon;
  }

  /**
   * Location of the waypoint.
   */
  public ApiLocation getPoint() {
    return mPoint;
  }

  /**
   * A general title for the waypoint.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * This method returns {@code true} if the {@link Waypoint} instance
   * is valid (has any relevant data), otherwise {@code false}
   */
  @Override
  public boolean isValid() {
    // Title and description are optional, but a waypoint needs both an icon and a location. The
    // icon's own isValid() is not checked here.
    return mIcon != null && mPoint != null;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private String mTitle;
    private ApiLocation mPoint;
    private WaypointIcon mIcon;
    private String mDescription;

    public Builder() {
    }

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param waypoint the container
     */
    public Builder(Waypoint waypoint) {
      // Copies references, so the new builder shares the point and icon objects with this
      // waypoint.
      mTitle = waypoint.mTitle;
      mPoint = waypoint.mPoint;
      mIcon = waypoint.mIcon;
      mDescription = waypoint.mDescription;
    }

    public Waypoint build() {
      return new Waypoint(this);
    }

    /**
     * A detailed description of the waypoint.
     */
    @JsonProperty("description")
    public Builder description(String description) {
      this.mDescription = description;
      return this;
    }

    /**
     * The icon specification of the waypoint.
     */
    @JsonProperty("icon")
    public Builder icon(WaypointIcon icon) {
      this.mIcon = icon;
      return this;
    }

    /**
     * Location of the waypoint.
     */
    @JsonProperty("point")
    public Builder point(ApiLocation point) {
      // Accepts null, which makes the built waypoint fail isValid().
      this.mPoint = point;
      return this;
    }

    /**
     * A general title for the waypoint.
     */
    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }
  }
}
