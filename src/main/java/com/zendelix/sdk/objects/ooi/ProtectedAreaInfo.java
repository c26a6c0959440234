/*
 * Immutable description of a protected area: an IUCN category string, an area, rule tags and
 * restrictions. Jackson builds it through Builder. There is no static builder() or newBuilder(),
 * so code uses Builder's public constructors, including the copying one for a modified copy.
 * getArea() filters the stored number before returning it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ProtectedAreaInfo.Builder.class)
public class ProtectedAreaInfo {

  private final String mCategoryIUCN;
  private final Double mArea;
  private final List<Tag> mRules;
  private final List<Restriction> mRestrictions;

  /**
   * NaN and infinite values are reported as null, and NON_NULL then omits the "area" key when
   * serializing. For example, Double.NaN yields null and no key, while 12.5 is returned unchanged.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getArea() {
    return mArea != null && !mArea.isNaN() && !mArea.isInfinite() ? mArea : null;
  }

  private ProtectedAreaInfo(Builder builder) {
    mRules = CollectionUtils.safeCopy(builder.mRules);
    mCategoryIUCN = builder.mCategoryIUCN;
    // The raw value is kept, including NaN or infinity; only the getter filters it, so
    // Builder(ProtectedAreaInfo) carries the unfiltered value into copies.
    mArea = builder.mArea;
    mRestrictions = CollectionUtils.safeCopy(builder.mRestrictions);
  }

  public String getCategoryIUCN() {
    return mCategoryIUCN;
  }

  public List<Restriction> getRestrictions() {
    return mRestrictions;
  }

  public List<Tag> getRules() {
    return mRules;
  }

  public static final class Builder {

    private List<Tag> mRules;
    private String mCategoryIUCN;
    private Double mArea;
    private List<Restriction> mRestrictions;

    public Builder(ProtectedAreaInfo protectedAreaInfo) {
      mRules = CollectionUtils.safeCopy(protectedAreaInfo.mRules);
      mCategoryIUCN = protectedAreaInfo.mCategoryIUCN;
      mArea = protectedAreaInfo.mArea;
      mRestrictions = CollectionUtils.safeCopy(protectedAreaInfo.mRestrictions);
    }

    public Builder() {
      // empty
    }

    @JsonProperty("area")
    public Builder area(Double area) {
      mArea = area;
      return this;
    }

    public ProtectedAreaInfo build() {
      return new ProtectedAreaInfo(this);
    }

    @JsonProperty("categoryIUCN")
    public Builder categoryIUCN(String categoryIUCN) {
      mCategoryIUCN = categoryIUCN;
      return this;
    }

    @JsonProperty("restrictions")
    public Builder restrictions(List<Restriction> restrictions) {
      mRestrictions = restrictions;
      return this;
    }

    @JsonProperty("rules")
    public Builder rules(List<Tag> rules) {
      mRules = rules;
      return this;
    }
  }

}
