/*
 * Immutable description of a challenge target, which may be a distance, a time, an elevation gain,
 * a track count, a POI count or a list of POIs to collect. Values flow from the Builder setters,
 * called by Jackson or by callers, through build() into the private constructor. The numbers are
 * boxed, so a target that was never set stays null rather than 0. Their getters carry NON_NULL, so
 * serialization leaves out unset numbers: a goal with only trackCount 10 writes trackCount and
 * none of the other numbers.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * <p>Challenge goal information.</p>
 * <p>Example:</p>
 * <pre>
 * "goal": {
 *     "trackCount": 10
 * }
 * </pre>
 */
@JsonDeserialize(builder = ChallengeGoal.Builder.class)
public class ChallengeGoal {

  /**
   * Filled through CollectionUtils.safeCopy in the constructor, not in the setter.
   */
  private final List<OoiSnippet> mCollectingPois;
  private final Double mDistance;
  private final Double mElevationGain;
  private final Integer mPoiCount;
  private final Double mTime;
  private final Integer mTrackCount;

  private ChallengeGoal(Builder builder) {
    mDistance = builder.mDistance;
    mTime = builder.mTime;
    mTrackCount = builder.mTrackCount;
    mElevationGain = builder.mElevationGain;
    mPoiCount = builder.mPoiCount;
    mCollectingPois = CollectionUtils.safeCopy(builder.mCollectingPois);
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<OoiSnippet> getCollectingPois() {
    return mCollectingPois;
  }

  /**
   * NON_NULL drops this property from serialized output when no distance was set.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getDistance() {
    return mDistance;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getElevationGain() {
    return mElevationGain;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getPoiCount() {
    return mPoiCount;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getTime() {
    return mTime;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getTrackCount() {
    return mTrackCount;
  }

  /**
   * Returns a builder preloaded with every field of this goal, so one target can be changed in a
   * new object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private List<OoiSnippet> mCollectingPois;
    private Double mDistance;
    private Double mElevationGain;
    private Integer mPoiCount;
    private Double mTime;
    private Integer mTrackCount;

    public Builder() {
      /* defaults */
    }

    /**
     * Copies every field of other, passing the POI list through CollectionUtils.safeCopy like the
     * constructor does.
     */
    public Builder(ChallengeGoal other) {
      mDistance = other.mDistance;
      mTime = other.mTime;
      mTrackCount = other.mTrackCount;
      mElevationGain = other.mElevationGain;
      mPoiCount = other.mPoiCount;
      mCollectingPois = CollectionUtils.safeCopy(other.mCollectingPois);
    }

    public ChallengeGoal build() {
      return new ChallengeGoal(this);
    }

    @JsonProperty("collectingPois")
    public Builder collectingPois(List<OoiSnippet> collectingPois) {
      mCollectingPois = collectingPois;
      return this;
    }

    @JsonProperty("distance")
    public Builder distance(Double distance) {
      mDistance = distance;
      return this;
    }

    @JsonProperty("elevationGain")
    public Builder elevationGain(Double elevationGain) {
      mElevationGain = elevationGain;
      return this;
    }

    @JsonProperty("poiCount")
    public Builder poiCount(Integer poiCount) {
      mPoiCount = poiCount;
      return this;
    }

    @JsonProperty("time")
    public Builder time(Double time) {
      mTime = time;
      return this;
    }

    @JsonProperty("trackCount")
    public Builder trackCount(Integer trackCount) {
      mTrackCount = trackCount;
      return this;
    }
  }
}
