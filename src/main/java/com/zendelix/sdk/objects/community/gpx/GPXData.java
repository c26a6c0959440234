package com.zendelix.sdk.objects.community.gpx;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Object of GPX data.
 */
@JsonDeserialize(builder = GPXData.Builder.class)
public class GPXData implements Validatable {

  /**
   * GPX data.
   */
  private final String mData;

  /**
   * Filename.
   */
  private final String mFilename;

  /**
   * Fields are taken as given from the builder. There are no checks here; isValid reports on them
   * afterwards.
   */
  private GPXData(Builder builder) {
    mData = builder.mData;
    mFilename = builder.mFilename;
  }

  /**
   * Creates a new {@link Builder} with empty values.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Gets the GPXData.
   *
   * @return the GPXData
   */
  public String getData() {
    return mData;
  }

  /**
   * Gets the filename.
   *
   * @return the filename
   */
  public String getFilename() {
    return mFilename;
  }

  @Override
  public boolean isValid() {
    // Only checks for null, so an empty data or filename string still counts as valid.
    return mData != null && mFilename != null;
  }

  /**
   * Creates a new {@link Builder} with the current details.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for {@link GPXData}.
   */
  public static final class Builder {

    private String mData;
    private String mFilename;

    /**
     * Takes both fields so they can be changed and built again.
     */
    public Builder(GPXData data) {
      mData = data.mData;
      mFilename = data.mFilename;
    }

    public Builder() {}

    public GPXData build() {
      return new GPXData(this);
    }

    /**
     * Jackson calls these annotated setters and then build(), as named in the class annotation.
     */
    @JsonProperty("data")
    public Builder data(String data) {
      mData = data;
      return this;
    }

    @JsonProperty("filename")
    public Builder filename(String filename) {
      mFilename = filename;
      return this;
    }
  }
}
