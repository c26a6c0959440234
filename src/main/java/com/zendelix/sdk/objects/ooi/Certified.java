package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * <p>Certification period and certificates.</p>
 * <p>Example:</p>
 * <pre>
 * "certified": {
 *     "from": "2017-12-12T00:00:00+00:00",
 *     "to": "2019-12-30T00:00:00+00:00",
 *     "certificates": [
 *         {
 *             "key": "certifiedkey",
 *             "value": "examplevalue",
 *             "expirationDate": "2019-12-30T00:00:00+00:00"
 *         }
 *     ]
 * }
 * </pre>
 */
@JsonDeserialize(builder = Certified.Builder.class)
public class Certified implements Validatable {

  private final List<Tag> mCertificates;
  /**
   * Dates stay as the raw JSON text, e.g. "2017-12-12T00:00:00+00:00". They are not parsed here.
   */
  private final String mFrom;
  private final String mTo;

  private Certified(Certified.Builder builder) {
    mFrom = builder.mFrom;
    mTo = builder.mTo;
    // Certificates pass through CollectionUtils.safeCopy here, in the copy constructor and in the
    // setter, the same way on each path.
    mCertificates = CollectionUtils.safeCopy(builder.mCertificates);
  }

  public static Certified.Builder builder() {
    return new Certified.Builder();
  }

  public List<Tag> getCertificates() {
    return mCertificates;
  }

  /**
   * @return The date since when certification is valid.
   */
  public String getFrom() {
    return mFrom;
  }

  /**
   * @return The date until when certification is valid.
   */
  public String getTo() {
    return mTo;
  }

  /**
   * Check if the content is valid.
   *
   * @return true if the object is valid and processable, false if it does not look
   * useful.
   */
  @Override
  public boolean isValid() {
    // Only the period is required, and certificates may be absent. The dates are not parsed or
    // compared, so a "to" earlier than "from" still passes.
    return mFrom != null && mTo != null;
  }

  public Certified.Builder newBuilder() {
    return new Certified.Builder(this);
  }

  public static final class Builder {

    private List<Tag> mCertificates;
    private String mFrom;
    private String mTo;

    public Builder() {
      /* defaults */
    }

    public Builder(Certified other) {
      mFrom = other.mFrom;
      mTo = other.mTo;
      mCertificates = CollectionUtils.safeCopy(other.mCertificates);
    }

    public Certified build() {
      return new Certified(this);
    }

    @JsonProperty("certificates")
    public Certified.Builder certificates(List<Tag> certificates) {
      mCertificates = CollectionUtils.safeCopy(certificates);
      return this;
    }

    @JsonProperty("from")
    public Certified.Builder from(String from) {
      mFrom = from;
      return this;
    }

    @JsonProperty("to")
    public Certified.Builder to(String to) {
      mTo = to;
      return this;
    }
  }
}
