/*
 * Holds the detailed form of a lodging. Besides images, texts, coordinates, regions and a winter
 * flag, it carries contact data, bookings, classifications as tag groups, map content options, a
 * country code, a destination flag, a logo reference and several lists of linked objects given as
 * IdObject values. Lodgings are made only through the nested Builder, which Jackson uses for JSON
 * input via @JsonDeserialize, calling one annotated setter per key and then build(). The private
 * constructor takes every value from the builder in one pass, and newBuilder() runs the reverse
 * path so a built lodging can be changed into a new instance.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Lodging.Builder.class)
public class Lodging
    extends LodgingSnippet
    implements OoiDetailed
{

  private final List<Image> mImages;

  private final Texts mTexts;

  private final List<CoordinatesItem> mCoordinates;

  private final List<RelatedRegion> mRegions;

  private final boolean mIsWinter;

  private final Contact mContact;

  /**
   * Accessibility reports, tour recommendations, recommendations and the logo are held as IdObject
   * values rather than as full objects of their own types.
   */
  private final List<IdObject> mAccessibilityReports;

  private final List<IdObject> mTourRecommendations;

  private final List<TagGroup> mClassifications;

  private final boolean mIsDestination;

  private final String mCountryCode;

  private final List<Booking> mBookings;

  private final List<MapContentOption> mMapContentOptions;

  private final List<IdObject> mRecommendations;

  private final IdObject mLogoImage;

  private Lodging(Builder builder)
  {
    super(builder);

    // Each list field passes through CollectionUtils.safeCopy, while texts, contact, country code
    // and logo keep the builder's references.
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mIsWinter = builder.mIsWinter;
    mContact = builder.mContact;
    mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
    mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
    mClassifications = CollectionUtils.safeCopy(builder.mClassifications);
    // Booleans are copied by value, so a builder whose setters were never called gives false for
    // both mIsWinter and mIsDestination.
    mIsDestination = builder.mIsDestination;
    mCountryCode = builder.mCountryCode;
    mBookings = CollectionUtils.safeCopy(builder.mBookings);
    mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
    mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    mLogoImage = builder.mLogoImage;
  }

  @Override
  public LodgingSnippet asSnippet()
  {
    // Builds the snippet form by seeding LodgingSnippet.Builder with this lodging. The result has
    // the snippet's declared type, so callers do not see the detail getters declared here.
    return new LodgingSnippet.Builder(this).build();
  }

  @Override
  public Builder newBuilder()
  {
    return new Builder(this);
  }

  public static Builder builder()
  {
    return new Builder();
  }

  @Override
  public void apply(final OoiDetailedAction handler)
  {
    // Passing this with the static type Lodging makes the compiler choose the handler's handle
    // overload that accepts a Lodging, so each detailed type reaches its own branch.
    handler.handle(this);
  }

  public List<IdObject> getAccessibilityReports()
  {
    return mAccessibilityReports;
  }

  public List<Booking> getBookings()
  {
    return mBookings;
  }

  public List<TagGroup> getClassifications()
  {
    return mClassifications;
  }

  public Contact getContact()
  {
    return mContact;
  }

  @Override
  public List<CoordinatesItem> getCoordinates()
  {
    return mCoordinates;
  }

  public String getCountryCode()
  {
    return mCountryCode;
  }

  @Override
  public List<Image> getImages()
  {
    return mImages;
  }

  public IdObject getLogoImage()
  {
    return mLogoImage;
  }

  public List<MapContentOption> getMapContentOptions()
  {
    return mMapContentOptions;
  }

  public List<IdObject> getRecommendations()
  {
    return mRecommendations;
  }

  public List<RelatedRegion> getRegions()
  {
    return mRegions;
  }

  @Override
  public Texts getTexts()
  {
    return mTexts;
  }

  public List<IdObject> getTourRecommendations()
  {
    return mTourRecommendations;
  }

  /**
   * The explicit name keeps the key isDestination. Jackson would otherwise name an is-prefixed
   * boolean getter destination, which would not match the key of the builder's setter.
   */
  @JsonProperty("isDestination")
  public boolean isDestination()
  {
    return mIsDestination;
  }

  @JsonProperty("isWinter")
  @Override
  public boolean isWinter()
  {
    return mIsWinter;
  }

  public static final class Builder
      extends LodgingBaseBuilder<Builder, Lodging>
      implements OoiDetailedBuilder<Builder, Lodging>
  {

    private List<Image> mImages;

    private Texts mTexts;

    private List<CoordinatesItem> mCoordinates;

    private List<RelatedRegion> mRegions;

    private boolean mIsWinter;

    private Contact mContact;

    private List<IdObject> mAccessibilityReports;

    private List<IdObject> mTourRecommendations;

    private List<TagGroup> mClassifications;

    private boolean mIsDestination;

    private String mCountryCode;

    private List<Booking> mBookings;

    private List<MapContentOption> mMapContentOptions;

    private List<IdObject> mRecommendations;

    private IdObject mLogoImage;

    public Builder()
    {
      // A new builder is marked as LODGING through the inherited type setter. Only the image list
      // starts empty; all other lists stay null until their setters run.
      type(OoiType.LODGING);

      mImages = new ArrayList<>();
    }

    public Builder(Lodging lodging)
    {
      // The base builder takes the inherited snippet fields from the same lodging. Each field here
      // is then read from the lodging's private fields, which a nested class may access.
      super(lodging);

      mImages = CollectionUtils.safeCopy(lodging.mImages);
      mTexts = lodging.mTexts;
      mCoordinates = CollectionUtils.safeCopy(lodging.mCoordinates);
      mRegions = CollectionUtils.safeCopy(lodging.mRegions);
      mIsWinter = lodging.mIsWinter;
      mContact = lodging.mContact;
      mAccessibilityReports = CollectionUtils.safeCopy(lodging.mAccessibilityReports);
      mTourRecommendations = CollectionUtils.safeCopy(lodging.mTourRecommendations);
      mClassifications = CollectionUtils.safeCopy(lodging.mClassifications);
      mIsDestination = lodging.mIsDestination;
      mCountryCode = lodging.mCountryCode;
      mBookings = CollectionUtils.safeCopy(lodging.mBookings);
      mMapContentOptions = CollectionUtils.safeCopy(lodging.mMapContentOptions);
      mRecommendations = CollectionUtils.safeCopy(lodging.mRecommendations);
      mLogoImage = lodging.mLogoImage;
    }

    @Override
    public Lodging build()
    {
      return new Lodging(this);
    }

    @JsonProperty("accessibilityReports")
    public Builder accessibilityReports(List<IdObject> accessibilityReports)
    {
      mAccessibilityReports = accessibilityReports;
      // These setters return this directly, the same object self() returns, so chained calls stay
      // on one builder.
      return this;
    }

    @JsonProperty("bookings")
    public Builder bookings(List<Booking> bookings)
    {
      mBookings = bookings;
      return this;
    }

    @Override
    public Builder addImage(Image image)
    {
      return addImage(image, true);
    }

    /**
     * Delegates to OoiUtils.addImage with the current list and the append flag. The one-argument
     * overload passes true, and how each flag value places the image is decided there.
     */
    @Override
    public Builder addImage(Image image, boolean append)
    {
      OoiUtils.addImage(mImages, image, append);
      return this;
    }

    @JsonProperty("classifications")
    public Builder classifications(List<TagGroup> classifications)
    {
      mClassifications = classifications;
      return this;
    }

    @JsonProperty("contact")
    public Builder contact(Contact contact)
    {
      mContact = contact;
      return this;
    }

    @JsonProperty("coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates)
    {
      mCoordinates = coordinates;
      return this;
    }

    @JsonProperty("countryCode")
    public Builder countryCode(String countryCode)
    {
      mCountryCode = countryCode;
      return this;
    }

    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images)
    {
      // Stores the passed list itself, not a copy, so later addImage and removeImage calls are
      // handed that same list. build() then passes it through safeCopy for the lodging's field.
      mImages = images;
      return this;
    }

    @JsonProperty("isDestination")
    public Builder isDestination(boolean isDestination)
    {
      mIsDestination = isDestination;
      return this;
    }

    @JsonProperty("isWinter")
    @Override
    public Builder isWinter(boolean isWinter)
    {
      mIsWinter = isWinter;
      return this;
    }

    @JsonProperty("logoImage")
    public Builder logoImage(IdObject logoImage)
    {
      mLogoImage = logoImage;
      return this;
    }

    @JsonProperty("mapContentOptions")
    public Builder mapContentOptions(List<MapContentOption> mapContentOptions)
    {
      mMapContentOptions = mapContentOptions;
      return this;
    }

    @Override
    public Builder removeImage(Image image)
    {
      // Hands the current image list and the image to OoiUtils.removeImage; what happens when the
      // image is absent is decided there.
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @JsonProperty("recommendations")
    public Builder recommendations(List<IdObject> recommendations)
    {
      mRecommendations = recommendations;
      return this;
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions)
    {
      mRegions = regions;
      return this;
    }

    @Override
    public Builder self()
    {
      return this;
    }

    @JsonProperty("tourRecommendations")
    public Builder tourRecommendations(List<IdObject> tourRecommendations)
    {
      mTourRecommendations = tourRecommendations;
      return this;
    }

    @JsonProperty("texts")
    @Override
    public Builder texts(Texts texts)
    {
      mTexts = texts;
      return this;
    }

  }

}
