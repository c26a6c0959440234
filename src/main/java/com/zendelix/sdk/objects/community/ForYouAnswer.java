package com.zendelix.sdk.objects.community;

import com.zendelix.sdk.api.ApiResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Represents answer with content/organization recommendations.
 */
@JsonDeserialize(builder = ForYouAnswer.Builder.class)
public class ForYouAnswer implements ApiResponse<ForYouAnswer> {

  /**
   * Read from the JSON key "title".
   */
  private final String mTitle;

  private final List<IdObject> mRecommendedContents;

  private final IdObject mImage;

  private final Meta mMeta;

  private final List<IdObject> mContentPlacements;

  private final Organization mSponsoredBy;

  /**
   * Both list fields pass through CollectionUtils.safeCopy, here and in Builder(ForYouAnswer). All
   * other fields are taken from the builder as given.
   */
  private ForYouAnswer(Builder builder) {
    mTitle = builder.mTitle;
    mRecommendedContents = CollectionUtils.safeCopy(builder.mRecommendedContents);
    mImage = builder.mImage;
    mMeta = builder.mMeta;
    mContentPlacements = CollectionUtils.safeCopy(builder.mContentPlacements);
    mSponsoredBy = builder.mSponsoredBy;
  }

  /**
   * Creates a new {@link Builder} with empty values.
   */
  public static Builder builder() {
    // Jackson also builds instances through Builder, as named in the class annotation, and calls
    // build() once the annotated setters have run.
    return new Builder();
  }

  /**
   * @return Placements of the For You content.
   */
  public List<IdObject> getContentPlacements() {
    return mContentPlacements;
  }

  /**
   * @return Primary image for the For You content.
   */
  public IdObject getImage() {
    // Filled from the JSON key "primaryImage", not "image".
    return mImage;
  }

  /**
   * @return Meta data for the For You content.
   */
  public Meta getMeta() {
    return mMeta;
  }

  /**
   * @return List of recommended OOI objects for the For You content.
   */
  public List<IdObject> getRecommendedContents() {
    return mRecommendedContents;
  }

  /**
   * @return Sponsor/organization for the For You content.
   */
  public Organization getSponsoredBy() {
    return mSponsoredBy;
  }

  /**
   * @return Title of the For You content.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Creates a new {@link Builder} with the current details.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for {@link ForYouAnswer}.
   */
  public static final class Builder {

    /**
     * The setters store values as passed, list references included. Values only go through
     * safeCopy when build() runs.
     */
    private String mTitle;

    private List<IdObject> mRecommendedContents;

    private IdObject mImage;

    private Meta mMeta;

    private List<IdObject> mContentPlacements;

    private Organization mSponsoredBy;

    /**
     * Takes every field of the answer so it can be changed and built again. The two lists pass
     * through safeCopy, as in the private constructor.
     */
    public Builder(ForYouAnswer answer) {
      mTitle = answer.mTitle;
      mRecommendedContents = CollectionUtils.safeCopy(answer.mRecommendedContents);
      mImage = answer.mImage;
      mMeta = answer.mMeta;
      mContentPlacements = CollectionUtils.safeCopy(answer.mContentPlacements);
      mSponsoredBy = answer.mSponsoredBy;
    }

    public Builder() {}

    public ForYouAnswer build() {
      return new ForYouAnswer(this);
    }

    @JsonProperty("contentPlacements")
    public Builder contentPlacements(List<IdObject> contentPlacements) {
      mContentPlacements = contentPlacements;
      return this;
    }

    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;
      return this;
    }

    @JsonProperty("primaryImage")
    public Builder primaryImage(IdObject image) {
      mImage = image;
      return this;
    }

    @JsonProperty("recommendedContents")
    public Builder recommendedContents(List<IdObject> recommendedContents) {
      mRecommendedContents = recommendedContents;
      return this;
    }

    @JsonProperty("sponsoredBy")
    public Builder sponsoredBy(Organization sponsoredBy) {
      mSponsoredBy = sponsoredBy;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }
  }

  @Override
  public java.util.List<ForYouAnswer> get() {
    return java.util.Collections.singletonList(this);
  }
}
