/*
 * Holds a consent section's title, description and list of ConsentOption values, built through the
 * nested Builder that Jackson also uses to read the "title", "description" and "options" JSON
 * properties. To change a section, get a builder from newBuilder(), set new values and build
 * again. updateConsentSetting rebuilds each option through its own builder, so one ConsentSetting
 * value can be pushed into every option of the section at once.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
@JsonDeserialize(builder = ConsentSection.Builder.class)
public class ConsentSection {

  private final String mTitle;

  private final String mDescription;

  private final List<ConsentOption> mOptions;

  private ConsentSection(Builder builder) {
    mTitle = builder.mTitle;
    mDescription = builder.mDescription;
    // Options pass through CollectionUtils.safeCopy here and in the copy builder, but the
    // options() setter keeps the caller's list reference until build is called.
    mOptions = CollectionUtils.safeCopy(builder.mOptions);
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getDescription() {
    return mDescription;
  }

  public List<ConsentOption> getOptions() {
    return mOptions;
  }

  public String getTitle() {
    return mTitle;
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

    private String mTitle;
    private String mDescription;
    private List<ConsentOption> mOptions;

    public Builder() {
    }

    public Builder(final ConsentSection src) {
      mTitle = src.mTitle;
      mDescription = src.mDescription;
      mOptions = CollectionUtils.safeCopy(src.mOptions);
    }

    public ConsentSection build() {
      return new ConsentSection(this);
    }

    @JsonProperty("description")
    public Builder description(String description) {
      this.mDescription = description;
      return this;
    }

    @JsonProperty("options")
    public Builder options(List<ConsentOption> options) {
      this.mOptions = options;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }

    // Replaces mOptions with a new list of the same order, where each option has been rebuilt by
    // its own builder's updateConsentSetting with newValue; what that changes in an option is
    // decided by ConsentOption.
    public Builder updateConsentSetting(ConsentSetting newValue) {
      // With no options set, nothing is built and mOptions stays null, so the built section still
      // has null options.
      if (mOptions != null) {
        final List<ConsentOption> updatedOptions = new ArrayList<>();
        for (ConsentOption option : mOptions) {
          updatedOptions.add(option.newBuilder().updateConsentSetting(newValue).build());
        }
        mOptions = updatedOptions;
      }
      return this;
    }
  }
}
