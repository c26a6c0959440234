/*
 * Immutable holder of four bed counts, filled from JSON by Jackson through the nested Builder,
 * whose setters are bound to the JSON keys by @JsonProperty. build() hands the builder to the
 * private constructor, which copies each count into a final field. newBuilder() starts a builder
 * preloaded with this object's counts, so a changed copy can be made while the original stays as
 * it is. The counts are primitive ints, so a key missing from the JSON leaves 0, which looks the
 * same as an explicit zero.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * <p>Detailed bed count information.</p>
 * <p>Example:</p>
 * <pre>
 * "bedCountInfo": {
 *     "rooms": 2,
 *     "communalBunks": 4,
 *     "winterRooms": 0,
 *     "twinRooms": 3
 * }
 * </pre>
 */
@JsonDeserialize(builder = BedCountInfo.Builder.class)
public class BedCountInfo {

  private final int mCommunalBunks;
  private final int mRooms;
  private final int mTwinRooms;
  private final int mWinterRooms;

  /**
   * Private, so instances come only from Builder.build(), which passes the builder's current
   * values here.
   */
  private BedCountInfo(BedCountInfo.Builder builder) {
    mRooms = builder.mRooms;
    mCommunalBunks = builder.mCommunalBunks;
    mWinterRooms = builder.mWinterRooms;
    mTwinRooms = builder.mTwinRooms;
  }

  public static BedCountInfo.Builder builder() {
    return new BedCountInfo.Builder();
  }

  /**
   * @return Number of communalBunk beds
   */
  public int getCommunalBunks() {
    return mCommunalBunks;
  }

  /**
   * @return Number of room beds
   */
  public int getRooms() {
    return mRooms;
  }

  /**
   * @return Number of twinRoom beds
   */
  public int getTwinRooms() {
    return mTwinRooms;
  }

  /**
   * @return Number of winterRoom beds
   */
  public int getWinterRooms() {
    return mWinterRooms;
  }

  /**
   * Example: info.newBuilder().rooms(5).build() gives a new object with rooms 5 and the other
   * three counts taken from info, while info keeps its old rooms value.
   */
  public BedCountInfo.Builder newBuilder() {
    return new BedCountInfo.Builder(this);
  }

  public static final class Builder {

    private int mCommunalBunks;
    private int mRooms;
    private int mTwinRooms;
    private int mWinterRooms;

    /**
     * All four counts start at 0 until a setter is called.
     */
    public Builder() {
      /* defaults */
    }

    /**
     * Reads the outer class's private fields directly, which the nested class is allowed to do.
     */
    public Builder(BedCountInfo other) {
      mRooms = other.mRooms;
      mCommunalBunks = other.mCommunalBunks;
      mWinterRooms = other.mWinterRooms;
      mTwinRooms = other.mTwinRooms;
    }

    public BedCountInfo build() {
      return new BedCountInfo(this);
    }

    /**
     * Each setter returns the same builder, so calls chain, and Jackson calls it once for the
     * matching key.
     */
    @JsonProperty("communalBunks")
    public BedCountInfo.Builder communalBunks(int communalBunks) {
      mCommunalBunks = communalBunks;
      return this;
    }

    @JsonProperty("rooms")
    public BedCountInfo.Builder rooms(int rooms) {
      mRooms = rooms;
      return this;
    }

    @JsonProperty("twinRooms")
    public BedCountInfo.Builder twinRooms(int twinRooms) {
      mTwinRooms = twinRooms;
      return this;
    }

    @JsonProperty("winterRooms")
    public BedCountInfo.Builder winterRooms(int winterRooms) {
      mWinterRooms = winterRooms;
      return this;
    }
  }
}
