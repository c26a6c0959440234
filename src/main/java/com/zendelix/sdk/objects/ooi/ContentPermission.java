/*
 * Pairs an OoiType with the set of Permission values given for that type, read from JSON through
 * the nested Builder. Only the type is needed for isValid. newBuilder() seeds a builder with both
 * values so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@SuppressWarnings("unused")
@JsonDeserialize(builder = ContentPermission.Builder.class)
public class ContentPermission implements Validatable {

  private final OoiType mType;

  private final Set<Permission> mPermissions;

  private ContentPermission(Builder builder) {
    mType = builder.mType;
    // The set passes through CollectionUtils.safeCopy here and in the copy builder; the
    // permissions() setter stores the caller's set as given until build.
    mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Set<Permission> getPermissions() {
    return mPermissions;
  }

  public OoiType getType() {
    return mType;
  }

  @Override
  public boolean isValid() {
    // A missing permission set does not make the object invalid; only a null type does.
    return mType != null;
  }

  /**
   * Create a new builder pre-populated with all values of this object.
   *
   * @return A builder with all values of this object set
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  @SuppressWarnings({"unused", "WeakerAccess"})
  public static final class Builder {

    private OoiType mType;
    private Set<Permission> mPermissions;

    public Builder() {
    }

    public Builder(final ContentPermission src) {
      mType = src.mType;
      mPermissions = CollectionUtils.safeCopy(src.mPermissions);
    }

    public ContentPermission build() {
      return new ContentPermission(this);
    }

    @JsonProperty("permissions")
    public Builder permissions(Set<Permission> permissions) {
      this.mPermissions = permissions;
      return this;
    }

    @JsonProperty("type")
    public Builder type(OoiType type) {
      this.mType = type;
      return this;
    }
  }
}
