/*
 * Immutable routing settings for a segment: an engine, a mode, an optional category name and an
 * optional speed override, deserialized by Jackson through the Builder. The constructor fills in
 * defaults for a missing engine or mode, while getSpeed hides unusable speed values when they are
 * read rather than when the object is built.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A routing reference
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing {

  private final RoutingEngine mEngine;

  private final RoutingMode mMode;

  private final String mCategoryName;

  private final Double mSpeed;

  private Routing(Builder builder) {
    // Null engine and mode become UNKNOWN and ACTIVITY, so their getters never return null.
    mEngine = builder.mEngine != null ? builder.mEngine : RoutingEngine.UNKNOWN;
    mMode = builder.mMode != null ? builder.mMode : RoutingMode.ACTIVITY;
    mCategoryName = builder.mCategoryName;
    mSpeed = builder.mSpeed;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getCategoryName() {
    return mCategoryName;
  }

  public RoutingEngine getEngine() {
    return mEngine;
  }

  public RoutingMode getMode() {
    return mMode;
  }

  /**
   * @return the speed in km/h, or null if unset, NaN or infinite
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getSpeed() {
    // Only finite values pass: a stored NaN or infinity reads as null, which the NON_NULL
    // inclusion then drops from serialized output, while 0.0 or a negative number is returned
    // unchanged.
    return mSpeed != null && !mSpeed.isNaN() && !mSpeed.isInfinite() ? mSpeed : null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private RoutingEngine mEngine;
    private RoutingMode mMode;
    private String mCategoryName;
    private Double mSpeed;

    public Builder() {
    }

    public Builder(Routing routing) {
      // Copies the raw stored fields, so a NaN speed hidden by getSpeed is carried over into the
      // new builder.
      mEngine = routing.mEngine;
      mMode = routing.mMode;
      mCategoryName = routing.mCategoryName;
      mSpeed = routing.mSpeed;
    }

    @JsonProperty("categoryName")
    public Builder categoryName(String categoryName) {
      mCategoryName = categoryName;
      return this;
    }

    @JsonProperty("engine")
    public Builder engine(RoutingEngine engine) {
      mEngine = engine;
      return this;
    }

    @JsonProperty("mode")
    public Builder mode(RoutingMode mode) {
      mMode = mode;
      return this;
    }

    /**
     * Optional speed override in km/h for routing
     * @param speed the speed
     * @return the builder
     */
    @JsonProperty("speed")
    public Builder speed(Double speed) {
      mSpeed = speed;
      return this;
    }

    public Routing build() {
      return new Routing(this);
    }

  }

}
