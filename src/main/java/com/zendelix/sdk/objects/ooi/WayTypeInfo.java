package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Holds a legend and a list of way type elements whose style information refers to that legend.
 */
@JsonDeserialize(builder = WayTypeInfo.Builder.class)
public class WayTypeInfo {

  private final List<LegendEntry> mLegend;
  private final List<Element> mElements;

  private WayTypeInfo(Builder builder) {
    // Both lists go through CollectionUtils.safeCopy here and again in Builder(WayTypeInfo),
    // rather than being assigned directly in either direction.
    mLegend = CollectionUtils.safeCopy(builder.mLegend);
    mElements = CollectionUtils.safeCopy(builder.mElements);
  }

  /**
   * @return The {@link WayTypeInfo} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * List of way type elements.
   * The style information corresponds to the list from {@link #getLegend()}.
   */
  public List<Element> getElements() {
    return mElements;
  }

  /**
   * List of way types information.
   */
  public List<LegendEntry> getLegend() {
    return mLegend;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link WayTypeInfo} objects
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private List<LegendEntry> mLegend;
    private List<Element> mElements;

    public Builder() {
    }

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param wayTypeInfo the container
     */
    public Builder(WayTypeInfo wayTypeInfo) {
      mLegend = CollectionUtils.safeCopy(wayTypeInfo.mLegend);
      mElements = CollectionUtils.safeCopy(wayTypeInfo.mElements);
    }

    public WayTypeInfo build() {
      return new WayTypeInfo(this);
    }

    @JsonProperty("elements")
    public Builder elements(List<Element> elements) {
      // Stores the caller's list reference. It only passes through safeCopy at build().
      this.mElements = elements;
      return this;
    }

    @JsonProperty("legend")
    public Builder legend(List<LegendEntry> legend) {
      this.mLegend = legend;
      return this;
    }
  }
}
