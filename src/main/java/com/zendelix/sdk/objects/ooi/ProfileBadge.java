/*
 * Badge value that adds a list of Image objects to what IdObject holds. Its Builder extends
 * BaseBuilder and is what Jackson deserializes through. newBuilder() overrides IdObject's version
 * so that it returns this concrete Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ProfileBadge.Builder.class)
public class ProfileBadge extends IdObject {

  private final List<Image> mImages;

  private ProfileBadge(Builder builder) {
    // IdObject's constructor receives the same builder, so inherited values come from it before
    // the images are assigned.
    super(builder);
    mImages = CollectionUtils.safeCopy(builder.mImages);
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<Image> getImages() {
    return mImages;
  }

  public static final class Builder extends BaseBuilder<Builder, ProfileBadge> {

    private List<Image> mImages;

    public Builder() {
      super();
    }

    public Builder(ProfileBadge profileBadge) {
      super(profileBadge);
      mImages = CollectionUtils.safeCopy(profileBadge.mImages);
    }

    @Override
    public ProfileBadge build() {
      return new ProfileBadge(this);
    }

    @JsonProperty("images")
    public Builder images(List<Image> images) {
      mImages = images;
      return this;
    }

    /**
     * Returns this builder as the concrete Builder type named as BaseBuilder's first type
     * argument.
     */
    @Override
    public Builder self() {
      return this;
    }
  }

}
