package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Describes a video either by youtubeId or by an external URL. Duration is kept as an unparsed
 * string.
 */
@JsonDeserialize(builder = VideoInfo.Builder.class)
public class VideoInfo implements Validatable {

  private final String mYoutubeId;
  private final String mDuration;
  private final String mExternalVideoUrl;

  private VideoInfo(Builder builder) {
    mYoutubeId = builder.mYoutubeId;
    mDuration = builder.mDuration;
    mExternalVideoUrl = builder.mExternalVideoUrl;
  }

  /**
   * @return The {@link VideoInfo} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Duration of the video.
   */
  public String getDuration() {
    return mDuration;
  }

  /**
   * A url to an externally hosted video.
   */
  @JsonProperty("externalVideoURL")
  public String getExternalVideoUrl() {
    // The getter's annotation uses the same name as the setter, so the capital "URL" survives
    // serialization. Jackson would otherwise derive "externalVideoUrl".
    return mExternalVideoUrl;
  }

  /**
   * Youtube video id.
   */
  public String getYoutubeId() {
    return mYoutubeId;
  }

  /**
   * This method returns {@code true} if the {@link VideoInfo} instance
   * is valid (has any relevant data), otherwise {@code false}
   */
  @Override
  public boolean isValid() {
    // Either source is enough. A duration alone does not make the instance valid.
    return mYoutubeId != null || mExternalVideoUrl != null;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private String mYoutubeId;
    private String mDuration;
    private String mExternalVideoUrl;

    public Builder() {}

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param videoInfo the container
     */
    public Builder(VideoInfo videoInfo) {
      mYoutubeId = videoInfo.mYoutubeId;
      mDuration = videoInfo.mDuration;
      mExternalVideoUrl = videoInfo.mExternalVideoUrl;
    }

    public VideoInfo build() {
      return new VideoInfo(this);
    }

    @JsonProperty("duration")
    public Builder duration(String duration) {
      mDuration = duration;
      return this;
    }

    /**
     * A url to an externally hosted video.
     */
    @JsonProperty("externalVideoURL")
    public Builder externalVideoUrl(String externalVideoUrl) {
      // Must match the getter's "externalVideoURL" spelling, or the field would be read under one
      // name and written under another.
      mExternalVideoUrl = externalVideoUrl;
      return this;
    }

    /**
     * Youtube video id.
     */
    @JsonProperty("youtubeId")
    public Builder youtubeId(String youtubeId) {
      mYoutubeId = youtubeId;
      return this;
    }
  }
}
