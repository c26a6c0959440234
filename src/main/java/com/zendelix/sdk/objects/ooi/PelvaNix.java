/*
 * Holds the buddy beacon's location history setting, one of three enum values whose JSON names are
 * set by @JsonProperty on each constant. Jackson or callers set it through the Builder, and when
 * none is set the constructor falls back to VISIBLE_WHILST_SENDING, so getLocationHistory() does
 * not return null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * <p>Settings for the buddy beacon.</p>
 * <p>Example:</p>
 * <pre>
 * "pelvaNix": {
 *     "locationHistory": "alwaysVisible"
 * }
 * </pre>
 */
@JsonDeserialize(builder = PelvaNix.Builder.class)
public class PelvaNix {

  public enum LocationHistory {

    @JsonProperty("alwaysVisible") ALWAYS_VISIBLE("alwaysVisible"),
    @JsonProperty("neverVisible") NEVER_VISIBLE("neverVisible"),
    @JsonProperty("visibleWhilstSending") VISIBLE_WHILST_SENDING("visibleWhilstSending");

    /**
     * Holds the same text as the constant's JSON name.
     */
    public final String mRawValue;

    LocationHistory(String rawValue) {
      this.mRawValue = rawValue;
    }
  }

  private final LocationHistory mLocationHistory;

  private PelvaNix(PelvaNix.Builder builder) {
    // Example: JSON {} or a builder with no setter call yields VISIBLE_WHILST_SENDING.
    mLocationHistory = (builder.mLocationHistory != null) ? builder.mLocationHistory : LocationHistory.VISIBLE_WHILST_SENDING;
  }

  public static PelvaNix.Builder builder() {
    return new PelvaNix.Builder();
  }

  public LocationHistory getLocationHistory() {
    return mLocationHistory;
  }

  public PelvaNix.Builder newBuilder() {
    return new PelvaNix.Builder(this);
  }

  public static final class Builder {

    private LocationHistory mLocationHistory;

    public Builder() {
      /* defaults */
    }

    public Builder(PelvaNix other) {
      // Copies the resolved value, so a builder taken from a defaulted object carries
      // VISIBLE_WHILST_SENDING as an explicit value.
      mLocationHistory = other.mLocationHistory;
    }

    public PelvaNix build() {
      return new PelvaNix(this);
    }

    @JsonProperty("locationHistory")
    public PelvaNix.Builder locationHistory(LocationHistory locationHistory) {
      mLocationHistory = locationHistory;
      return this;
    }
  }
}
