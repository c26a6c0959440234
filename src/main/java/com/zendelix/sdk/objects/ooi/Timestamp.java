package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Represents a timestamp when an OOI was created, edited, published and
 * edited by a client.
 */
@JsonDeserialize(builder = Timestamp.Builder.class)
public class Timestamp {

  /**
   * All four values are kept as the raw strings from the JSON. Nothing here parses or checks their
   * format, and any of them may be null.
   */
  private final String mCreatedAt;
  private final String mLastModifiedAt;
  private final String mFirstPublishedAt;
  private final String mChangedByClientAt;

  /**
   * Copies the builder's fields as they are. Strings are immutable, so reusing the builder
   * afterwards leaves this instance unchanged.
   */
  private Timestamp(Builder builder) {
    mCreatedAt = builder.mCreatedAt;
    mLastModifiedAt = builder.mLastModifiedAt;
    mFirstPublishedAt = builder.mFirstPublishedAt;
    mChangedByClientAt = builder.mChangedByClientAt;
  }

  /**
   * @return The {@link Timestamp} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * The time when an OOI was changed by a client.
   */
  public String getChangedByClientAt() {
    return mChangedByClientAt;
  }

  /**
   * The time when the OOI object was created.
   */
  public String getCreatedAt() {
    return mCreatedAt;
  }

  /**
   * The time when the OOI object was first published.
   */
  public String getFirstPublishedAt() {
    return mFirstPublishedAt;
  }

  /**
   * The time when the OOI object was modified the last time.
   */
  public String getLastModifiedAt() {
    return mLastModifiedAt;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link Timestamp} objects
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private String mCreatedAt;
    private String mLastModifiedAt;
    private String mFirstPublishedAt;
    private String mChangedByClientAt;

    public Builder() {}

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param timestamp the container
     */
    public Builder(Timestamp timestamp) {
      // Adding a field means updating this copy constructor, the private constructor and an
      // annotated setter. A field missing here is silently dropped by newBuilder().
      mCreatedAt = timestamp.mCreatedAt;
      mLastModifiedAt = timestamp.mLastModifiedAt;
      mFirstPublishedAt = timestamp.mFirstPublishedAt;
      mChangedByClientAt = timestamp.mChangedByClientAt;
    }

    public Timestamp build() {
      return new Timestamp(this);
    }

    @JsonProperty("changedByClientAt")
    public Builder changedByClientAt(String changedByClientAt) {
      mChangedByClientAt = changedByClientAt;
      return this;
    }

    @JsonProperty("createdAt")
    public Builder createdAt(String createdAt) {
      mCreatedAt = createdAt;
      return this;
    }

    @JsonProperty("firstPublishedAt")
    public Builder firstPublishedAt(String firstPublishedAt) {
      mFirstPublishedAt = firstPublishedAt;
      return this;
    }

    @JsonProperty("lastModifiedAt")
    public Builder lastModifiedAt(String lastModifiedAt) {
      mLastModifiedAt = lastModifiedAt;
      return this;
    }
  }
}
