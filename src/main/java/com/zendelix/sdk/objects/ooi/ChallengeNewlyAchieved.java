/*
 * Immutable record of one newly reached achievement, made of an id, a type and a visited location
 * string. Jackson fills the Builder through its @JsonProperty setters, and build() copies the
 * three values into final fields. isValid() accepts the object only when all three are present.
 * Because each getter is marked NON_NULL, a missing value is left out when the object is written
 * back to JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * <p>User got a new achievement.</p>
 * <p>Example:</p>
 * <pre>
 * "newlyAchieved": {
 *     "visitedLocation": "poi/a069dec9-fc19-598e-9783-1b1809d7c429",
 *     "type": "poi",
 *     "id": "5aad2f509bffc41ecfe0e390"
 * }
 * </pre>
 */
@JsonDeserialize(builder = ChallengeNewlyAchieved.Builder.class)
public class ChallengeNewlyAchieved implements Validatable {

  private final String mId;
  private final String mType;
  private final String mVisitedLocation;

  private ChallengeNewlyAchieved(ChallengeNewlyAchieved.Builder builder) {
    mId = builder.mId;
    mType = builder.mType;
    mVisitedLocation = builder.mVisitedLocation;
  }

  public static ChallengeNewlyAchieved.Builder builder() {
    return new ChallengeNewlyAchieved.Builder();
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getId() {
    return mId;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getType() {
    return mType;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getVisitedLocation() {
    return mVisitedLocation;
  }

  /**
   * Check if the content is valid.
   *
   * @return true if the object is valid and processable, false if it does not look
   * useful.
   */
  @Override
  public boolean isValid() {
    // All three are required: JSON carrying only id and type builds an object for which this
    // returns false.
    return mId != null && mType != null && mVisitedLocation != null;
  }

  public ChallengeNewlyAchieved.Builder newBuilder() {
    return new ChallengeNewlyAchieved.Builder(this);
  }

  public static final class Builder {

    private String mId;
    private String mType;
    private String mVisitedLocation;

    /**
     * All three values start as null, so build() with no setter calls yields an object that fails
     * isValid().
     */
    public Builder() {
      /* defaults */
    }

    /**
     * Copies the three strings so that newBuilder() can derive a changed copy.
     */
    public Builder(ChallengeNewlyAchieved other) {
      mId = other.mId;
      mType = other.mType;
      mVisitedLocation = other.mVisitedLocation;
    }

    public ChallengeNewlyAchieved build() {
      return new ChallengeNewlyAchieved(this);
    }

    @JsonProperty("id")
    public ChallengeNewlyAchieved.Builder id(String id) {
      mId = id;
      return this;
    }

    @JsonProperty("type")
    public ChallengeNewlyAchieved.Builder type(String type) {
      mType = type;
      return this;
    }

    @JsonProperty("visitedLocation")
    public ChallengeNewlyAchieved.Builder visitedLocation(String visitedLocation) {
      mVisitedLocation = visitedLocation;
      return this;
    }
  }
}
