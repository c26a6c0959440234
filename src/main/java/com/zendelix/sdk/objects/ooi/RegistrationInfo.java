package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

@JsonDeserialize(builder = RegistrationInfo.Builder.class)
public class RegistrationInfo {

  private final Set<Label> mLabels;
  private final String mTicketUrl;

  private RegistrationInfo(Builder builder) {
    mLabels = CollectionUtils.safeCopy(builder.mLabels);
    mTicketUrl = builder.mTicketUrl;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Set<Label> getLabels() {
    return mLabels;
  }

  public String getTicketUrl() {
    return mTicketUrl;
  }

  public boolean hasLabel(Label label) {
    // Treats a null label set as containing nothing, so hasLabel returns false instead of
    // throwing.
    return mLabels != null && mLabels.contains(label);
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private Set<Label> mLabels;
    private String mTicketUrl;

    public Builder(RegistrationInfo registrationInfo) {
      mLabels = CollectionUtils.safeCopy(registrationInfo.mLabels);
      mTicketUrl = registrationInfo.mTicketUrl;
    }

    /**
     * Creates a Builder instance.
     */
    public Builder() {
      // Default constructor
    }

    /**
     * Adds a {@link Label} to this registration info
     * @param label The new label to add
     */
    public Builder addLabel(Label label) {
      // Created lazily, so a builder that never receives labels passes null on to build().
      if (this.mLabels == null) {
        this.mLabels = new HashSet<>();
      }

      // The held set must accept additions; adding a label that is already present leaves it
      // unchanged.
      this.mLabels.add(label);

      return this;
    }

    /**
     * Removes a given {@link Label} of this registration info if it was previously added
     * @param label The label to remove
     */
    public Builder removeLabel(Label label) {
      // With no set yet there is nothing to remove. A label that is not present is ignored as
      // well.
      if (this.mLabels != null) {
        this.mLabels.remove(label);
      }

      return this;
    }

    /**
     * Creates a RegistrationInfo object from a RegistrationInfo Builder instance.
     */
    public RegistrationInfo build() {
      return new RegistrationInfo(this);
    }

    /**
     * Set the {@link Label}s of this registration info instance, replacing any labels previously added.
     * <p>
     * If you wish to add a {@link Label} while preserving the others, use {@link RegistrationInfo.Builder#addLabel(Label)}
     * @param labels The labels to use for this instance
     */
    @JsonProperty("labels")
    public Builder labels(Set<Label> labels) {
      // Stores the given set itself, so later addLabel or removeLabel calls change the caller's
      // set.
      mLabels = labels;
      return this;
    }

    /**
     * Set the ticket URL for this registration info.
     * @param ticketUrl The respective ticket URL
     */
    @JsonProperty("ticketUrl")
    public Builder ticketUrl(String ticketUrl) {
      mTicketUrl = ticketUrl;
      return this;
    }

  }

}
