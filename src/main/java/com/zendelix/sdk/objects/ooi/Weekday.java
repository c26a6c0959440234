package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Opening information for one day: a title, an open flag, formatted text and a list of times.
 */
@JsonDeserialize(builder = Weekday.Builder.class)
public class Weekday {

  private final String mTitle;
  /**
   * Primitive, so an absent "isOpen" in the JSON reads as false rather than unknown.
   */
  private final boolean mIsOpen;
  private final String mFormattedText;
  private final List<Time> mTimes;

  private Weekday(Builder builder) {
    mTitle = builder.mTitle;
    mIsOpen = builder.mIsOpen;
    mFormattedText = builder.mFormattedText;
    // Only the times list goes through CollectionUtils.safeCopy. The other fields are strings or a
    // primitive.
    mTimes = CollectionUtils.safeCopy(builder.mTimes);
  }

  /**
   * @return The {@link Weekday} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * A generally formatted text containing the opening times ('Apr. to Nov.
   * 9am to 5pm', 'Dec. to March on request').
   */
  public String getFormattedText() {
    return mFormattedText;
  }

  /**
   * List of opening times.
   */
  public List<Time> getTimes() {
    return mTimes;
  }

  /**
   * e.g. 'Monday', etc.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Reports only the stored flag. Times and formattedText are not consulted.
   */
  @JsonProperty("isOpen")
  public boolean isOpen() {
    return mIsOpen;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private String mTitle;
    private boolean mIsOpen;
    private String mFormattedText;
    private List<Time> mTimes;

    public Builder() {}

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param weekday the container
     */
    public Builder(Weekday weekday) {
      mTitle = weekday.mTitle;
      mIsOpen = weekday.mIsOpen;
      mFormattedText = weekday.mFormattedText;
      // Uses CollectionUtils.safe here, while build() still passes the list through safeCopy.
      mTimes = CollectionUtils.safe(weekday.mTimes);
    }

    public Weekday build() {
      return new Weekday(this);
    }

    /**
     * A generally formatted text containing the opening times ('Apr. to Nov.
     * 9am to 5pm', 'Dec. to March on request').
     */
    @JsonProperty("formattedText")
    public Builder formattedText(String formattedText) {
      mFormattedText = formattedText;
      return this;
    }

    @JsonProperty("isOpen")
    public Builder isOpen(boolean isOpen) {
      mIsOpen = isOpen;
      return this;
    }

    /**
     * List of opening times.
     */
    @JsonProperty("times")
    public Builder times(List<Time> times) {
      // Stores the caller's list reference until build().
      mTimes = times;
      return this;
    }

    /**
     * e.g. 'Monday', etc.
     */
    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }
  }
}
