/*
 * Holds contact data (address, phone, cell phone, fax, email and homepage), read from JSON through
 * the nested Builder and exposed through getters. No field is required and nothing is validated,
 * so any getter may return null. newBuilder() copies all six fields into a builder, so a changed
 * Contact can be built while this one keeps its values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@SuppressWarnings({"WeakerAccess", "unused"})
@JsonDeserialize(builder = Contact.Builder.class)
public class Contact {

  // Kept by reference here and in the copy builder; no separate Address object is made for the
  // Contact.
  private final Address mAddress;

  private final String mPhone;

  private final String mCellPhone;

  private final String mFax;

  private final String mEmail;

  private final String mHomepage;

  private Contact(Builder builder) {
    mAddress = builder.mAddress;
    mPhone = builder.mPhone;
    mCellPhone = builder.mCellPhone;
    mFax = builder.mFax;
    mEmail = builder.mEmail;
    mHomepage = builder.mHomepage;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Address getAddress() {
    return mAddress;
  }

  public String getCellPhone() {
    return mCellPhone;
  }

  public String getEmail() {
    return mEmail;
  }

  public String getFax() {
    return mFax;
  }

  public String getHomepage() {
    return mHomepage;
  }

  public String getPhone() {
    return mPhone;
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

    private Address mAddress;
    private String mPhone;
    private String mCellPhone;
    private String mFax;
    private String mEmail;
    private String mHomepage;

    public Builder() {
    }

    // Each field is assigned one by one, so a field added to Contact must also be added here and
    // in the private constructor, or newBuilder() will drop it.
    public Builder(final Contact src) {
      mAddress = src.mAddress;
      mPhone = src.mPhone;
      mCellPhone = src.mCellPhone;
      mFax = src.mFax;
      mEmail = src.mEmail;
      mHomepage = src.mHomepage;
    }

    @JsonProperty("address")
    public Builder address(Address address) {
      this.mAddress = address;
      return this;
    }

    public Contact build() {
      return new Contact(this);
    }

    @JsonProperty("cellPhone")
    public Builder cellPhone(String cellPhone) {
      this.mCellPhone = cellPhone;
      return this;
    }

    @JsonProperty("email")
    public Builder email(String email) {
      this.mEmail = email;
      return this;
    }

    @JsonProperty("fax")
    public Builder fax(String fax) {
      this.mFax = fax;
      return this;
    }

    @JsonProperty("homepage")
    public Builder homepage(String homepage) {
      this.mHomepage = homepage;
      return this;
    }

    @JsonProperty("phone")
    public Builder phone(String phone) {
      this.mPhone = phone;
      return this;
    }
  }
}
