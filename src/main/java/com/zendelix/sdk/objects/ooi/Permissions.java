/*
 * Immutable holder for a list of ContentPermission entries. Jackson deserializes it through
 * Builder (no-argument constructor, then content(), then build()), and newBuilder() starts a
 * Builder from an existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Permissions.Builder.class)
public class Permissions {

  private final List<ContentPermission> mContent;

  private Permissions(Builder builder) {
    mContent = CollectionUtils.safeCopy(builder.mContent);
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<ContentPermission> getContent() {
    return mContent;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private List<ContentPermission> mContent;

    public Builder(Permissions permissions) {
      mContent = CollectionUtils.safeCopy(permissions.mContent);
    }

    public Builder() {
      // empty
    }

    public Permissions build() {
      return new Permissions(this);
    }

    @JsonProperty("content")
    public Builder content(List<ContentPermission> content) {
      // The list is kept as passed; the built Permissions only sees the result of
      // CollectionUtils.safeCopy.
      mContent = content;
      return this;
    }
  }

}
