/*
 * Immutable ski pass description with a title, a child-free age text, slope length, lift count and
 * a list of ticket price entries, deserialized by Jackson through its Builder. The ticket list
 * goes through CollectionUtils.safeCopy when built and again when newBuilder() seeds a builder
 * from an existing pass. Only the title is required for isValid().
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Provides information for ski passes
 */
@JsonDeserialize(builder = SkiPass.Builder.class)
public class SkiPass implements Validatable {
//
// Fields
//

  private final String mTitle;

  /**
   * Kept as a string exactly as received; nothing here parses it.
   */
  private final String mChildFreeUntil;

  /**
   * Primitive, so when slopeLength is absent from the input the builder's default of 0 is used,
   * and 0 cannot be told apart from a missing value.
   */
  private final int mSlopeLength;

  /**
   * Same as slope length: 0 when liftCount is absent.
   */
  private final int mLiftCount;

  private final List<TicketPriceInfo> mTicketPriceInfo;

//
// Builder
//

  private SkiPass(@NonNull Builder builder) {
    mTitle = builder.mTitle;
    mChildFreeUntil = builder.mChildFreeUntil;
    mSlopeLength = builder.mSlopeLength;
    mLiftCount = builder.mLiftCount;
    mTicketPriceInfo = CollectionUtils.safeCopy(builder.mTicketPriceInfo);
  }

  @NonNull
  public static Builder builder() {
    return new Builder();
  }

//
// Getter
//

  @Nullable
  public String getChildFreeUntil() {
    return mChildFreeUntil;
  }

  public int getLiftCount() {
    return mLiftCount;
  }

  public int getSlopeLength() {
    return mSlopeLength;
  }

  @Nullable
  public List<TicketPriceInfo> getTicketPriceInfo() {
    return mTicketPriceInfo;
  }

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @Override
  public boolean isValid() {
    // Counts and prices are not checked; a pass with a title and a lift count of 0 is still valid.
    return mTitle != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private String mTitle;

    private String mChildFreeUntil;

    private int mSlopeLength;

    private int mLiftCount;

    private List<TicketPriceInfo> mTicketPriceInfo;

    public Builder() {
    }

    public Builder(@NonNull SkiPass src) {
      mTitle = src.mTitle;
      mChildFreeUntil = src.mChildFreeUntil;
      mSlopeLength = src.mSlopeLength;
      mLiftCount = src.mLiftCount;
      mTicketPriceInfo = CollectionUtils.safeCopy(src.mTicketPriceInfo);
    }

    @NonNull
    public SkiPass build() {
      return new SkiPass(this);
    }

    @NonNull
    @JsonProperty("childFreeUntil")
    public Builder childFreeUntil(@Nullable String childFreeUntil) {
      mChildFreeUntil = childFreeUntil;
      return this;
    }

    @NonNull
    @JsonProperty("liftCount")
    public Builder liftCount(int liftCount) {
      mLiftCount = liftCount;
      return this;
    }

    @NonNull
    @JsonProperty("slopeLength")
    public Builder slopeLength(int slopeLength) {
      mSlopeLength = slopeLength;
      return this;
    }

    @NonNull
    @JsonProperty("ticketPriceInfo")
    public Builder ticketPriceInfo(@Nullable List<TicketPriceInfo> ticketPriceInfo) {
      // Stored as passed; build() runs it through safeCopy.
      mTicketPriceInfo = ticketPriceInfo;
      return this;
    }

    @NonNull
    @JsonProperty("title")
    public Builder title(@Nullable String title) {
      mTitle = title;
      return this;
    }
  }
}
