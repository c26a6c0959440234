package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * An icon specification of a {@link Waypoint}.
 *
 * @see Waypoint#getIcon()
 */
@JsonDeserialize(builder = WaypointIcon.Builder.class)
public class WaypointIcon implements Validatable {

  /**
   * A name for the waypoint icon that can be used to refer to
   * a standardized icon.
   */
  public enum Name {

    @JsonProperty("waypointDirRightComb") DIRECTION_RIGHT("waypointDirRightComb"),
    @JsonProperty("waypointDirLeftComb") DIRECTION_LEFT("waypointDirLeftComb"),
    @JsonProperty("waypointFlagComb") FLAG("waypointFlagComb"),
    @JsonProperty("waypointUpComb") UP("waypointUpComb"),
    UNKNOWN("unknown");

    public final String mRawValue;

    Name(String rawValue) {
      mRawValue = rawValue;
    }
  }

  private final Name mName;
  private final String mTitle;
  private final String mIconClass;

  private WaypointIcon(Builder builder) {
    // A null name becomes UNKNOWN, so getName() never returns null.
    mName = builder.mName != null ? builder.mName : Name.UNKNOWN;
    mTitle = builder.mTitle;
    mIconClass = builder.mIconClass;
  }

  /**
   * @return The {@link WaypointIcon} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * General icon class.
   */
  public String getIconClass() {
    return mIconClass;
  }

  /**
   * A name for the waypoint icon that can be used to refer to
   * a standardized icon. Falls back to {@link Name#UNKNOWN}.
   */
  public Name getName() {
    return mName;
  }

  /**
   * The title for referencing the waypoint.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * This method returns {@code true} if the {@link WaypointIcon} instance
   * is valid (has any relevant data), otherwise {@code false}
   */
  @Override
  public boolean isValid() {
    // Only iconClass counts. A name of UNKNOWN or a missing title still passes.
    return mIconClass != null;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link WaypointIcon} objects
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private Name mName;
    private String mTitle;
    private String mIconClass;

    /**
     * Private, so callers get builders only from builder() or newBuilder().
     */
    private Builder() {
    }

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param waypointIcon the container
     */
    private Builder(WaypointIcon waypointIcon) {
      // Copies UNKNOWN as a real value, so a rebuilt icon keeps UNKNOWN rather than starting from
      // null.
      mName = waypointIcon.mName;
      mTitle = waypointIcon.mTitle;
      mIconClass = waypointIcon.mIconClass;
    }

    public WaypointIcon build() {
      return new WaypointIcon(this);
    }

    /**
     * General icon class.
     */
    @JsonProperty("iconClass")
    public Builder iconClass(String iconClass) {
      this.mIconClass = iconClass;
      return this;
    }

    /**
     * A name for the waypoint icon that can be used to refer to
     * a standardized icon.
     */
    @JsonProperty("name")
    public Builder name(Name name) {
      this.mName = name;
      return this;
    }

    /**
     * The title for referencing the waypoint.
     */
    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }
  }
}
