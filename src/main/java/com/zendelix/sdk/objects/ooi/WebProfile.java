package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Web profile data.
 */
@JsonDeserialize(builder = WebProfile.Builder.class)
public class WebProfile {

  /**
   * Each field holds the profile value for one network as given in the JSON. Nothing here checks
   * its form. The class is not Validatable, so any field may be null and none is required.
   */
  private final String mYoutube;
  private final String mGoogle;
  private final String mTwitter;
  private final String mLinkedIn;
  private final String mInstagram;
  private final String mFacebook;
  private final String mXing;

  /**
   * Adding a network means updating this constructor, the copy constructor, a getter and an
   * annotated setter. A field left out of the copy constructor is dropped by newBuilder().
   */
  private WebProfile(Builder builder) {
    mYoutube = builder.mYoutube;
    mGoogle = builder.mGoogle;
    mTwitter = builder.mTwitter;
    mLinkedIn = builder.mLinkedIn;
    mInstagram = builder.mInstagram;
    mFacebook = builder.mFacebook;
    mXing = builder.mXing;
  }

  /**
   * @return The {@link WebProfile} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Profile of a Facebook user.
   */
  public String getFacebook() {
    return mFacebook;
  }

  /**
   * Profile of a Google user.
   */
  public String getGoogle() {
    return mGoogle;
  }

  /**
   * Profile of an Instagram user.
   */
  public String getInstagram() {
    return mInstagram;
  }

  /**
   * Profile of a LinkedIn user.
   */
  public String getLinkedIn() {
    return mLinkedIn;
  }

  /**
   * Profile of a Twitter user.
   */
  public String getTwitter() {
    return mTwitter;
  }

  /**
   * Profile of a Xing user.
   */
  public String getXing() {
    return mXing;
  }

  /**
   * Profile of a Youtube user.
   */
  public String getYoutube() {
    return mYoutube;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link WebProfile} objects
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private String mYoutube;
    private String mGoogle;
    private String mTwitter;
    private String mLinkedIn;
    private String mInstagram;
    private String mFacebook;
    private String mXing;

    public Builder() {
    }

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param webProfile the container
     */
    public Builder(WebProfile webProfile) {
      // Copies all seven values, including nulls, so a rebuilt profile has the same field values
      // as the source.
      mYoutube = webProfile.mYoutube;
      mGoogle = webProfile.mGoogle;
      mTwitter = webProfile.mTwitter;
      mLinkedIn = webProfile.mLinkedIn;
      mInstagram = webProfile.mInstagram;
      mFacebook = webProfile.mFacebook;
      mXing = webProfile.mXing;
    }

    public WebProfile build() {
      return new WebProfile(this);
    }

    @JsonProperty("facebook")
    public Builder facebook(String facebook) {
      mFacebook = facebook;
      return this;
    }

    @JsonProperty("google")
    public Builder google(String google) {
      mGoogle = google;
      return this;
    }

    @JsonProperty("instagram")
    public Builder instagram(String instagram) {
      mInstagram = instagram;
      return this;
    }

    @JsonProperty("linkedIn")
    public Builder linkedIn(String linkedIn) {
      // The JSON key is "linkedIn" with a capital I, matching the getter name.
      mLinkedIn = linkedIn;
      return this;
    }

    @JsonProperty("twitter")
    public Builder twitter(String twitter) {
      mTwitter = twitter;
      return this;
    }

    @JsonProperty("xing")
    public Builder xing(String xing) {
      mXing = xing;
      return this;
    }

    @JsonProperty("youtube")
    public Builder youtube(String youtube) {
      mYoutube = youtube;
      return this;
    }
  }
}
