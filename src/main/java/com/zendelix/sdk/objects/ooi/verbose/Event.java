package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.LocationInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that models an OOI Event.
 *
 * @see EventSnippet see {@link EventSnippet} for a lightweight, lower detailed version
 */
@JsonDeserialize(builder = Event.Builder.class)
public class Event extends EventSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final List<RelatedRegion> mRegions;
  private final boolean mIsWinter;
  private final LocationInfo mLocationInfo;
  private final List<IdObject> mOois;

  private Event(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    // Texts and LocationInfo are assigned by reference, not through safeCopy, so they are shared
    // with the builder.
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    // A primitive copy. It is false when the builder never called isWinter(...).
    mIsWinter = builder.mIsWinter;
    mLocationInfo = builder.mLocationInfo;
    mOois = CollectionUtils.safeCopy(builder.mOois);
  }

  /**
   * Returns a lightweight POJO of type {@link EventSnippet} from any
   * {@link Event} instance.
   *
   * @return the model as a lightweight POJO of type {@link EventSnippet}
   */
  @Override
  public EventSnippet asSnippet() {
    return new EventSnippet
        .Builder(this)
        .build();
  }

  @Override
  public OoiDetailedBuilder newDetailedBuilder() {
    return newBuilder();
  }

  /**
   * Create a new builder from the current instance.
   *
   * @return the builder
   */
  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Create a builder for this type.
   *
   * @return the builder
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // Calling handle with the static type Event lets overload resolution pick the handler for this
    // type.
    action.handle(this);
  }

  /**
   * A list of all coordinates of a model.
   *
   * @return the list of coordinates
   * @see CoordinatesItem
   */
  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * All images associated with this POI.
   *
   * @return the images list
   * @see Image
   */
  @Override
  public List<Image> getImages() {
    return mImages;
  }

  public LocationInfo getLocationInfo() {
    return mLocationInfo;
  }

  public List<IdObject> getOois() {
    return mOois;
  }

  /**
   * List with regions related to this object.
   *
   * @return the region list
   */
  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  /**
   * Returns all texts related to this POI.
   * <p>
   * Access text fragments using the getters of the {@link Texts} class or directly
   * using bracket operators.
   * <p>
   * Examples for {@code mTexts["de"]}:
   * <pre>{
   *   "title": "...",
   *   "description": "...",
   *   "mapInfo": "Information on map",
   *   "imageLabel": "Label of first image",
   *   "routingLocationLabel": "Name of routing location"
   * }</pre>
   *
   * @return this POI's localized texts
   */
  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * Whether the event object is accessible during winter season.
   *
   * @return true if the object is accessible during winter season
   */
  @JsonProperty("isWinter")
  @Override
  public boolean isWinter() {
    // @JsonProperty writes the key as isWinter instead of the name winter that Jackson derives
    // from an is-prefixed getter.
    return mIsWinter;
  }

  /**
   * Object builder for {@link Event} objects.
   */
  public static final class Builder extends EventBaseBuilder<Builder, Event> implements OoiDetailedBuilder<Builder, Event> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private List<RelatedRegion> mRegions;
    private boolean mIsWinter;
    private LocationInfo mLocationInfo;
    private List<IdObject> mOois;

    /**
     * Instantiates a new Event builder.
     */
    public Builder() {
      type(OoiType.EVENT);
      // Only the image list starts empty, so addImage and removeImage work right after builder().
      // Coordinates, regions, oois, texts and mLocationInfo stay null until set.
      mImages = new ArrayList<>();
    }

    /**
     * Instantiates a new Event builder and initializes it with an existing
     * Event object.
     */
    public Builder(Event event) {
      // Reads the event's private fields directly. A new field must be added here, in the Event
      // constructor and as a builder field, or it is lost on newBuilder().
      super(event);

      mImages = CollectionUtils.safeCopy(event.mImages);
      mTexts = event.mTexts;
      mCoordinates = CollectionUtils.safeCopy(event.mCoordinates);
      mRegions = CollectionUtils.safeCopy(event.mRegions);
      mIsWinter = event.mIsWinter;
      mLocationInfo = event.mLocationInfo;
      mOois = CollectionUtils.safeCopy(event.mOois);
    }

    /**
     * Coordinates which describe object geometry.
     *
     * @param coordinates the 3D coordinates
     * @return the builder
     * @see CoordinatesItem
     */
    @JsonProperty("coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      mCoordinates = coordinates;
      return this;
    }

    /**
     * Replace all images with new ones.
     *
     * @param images the new image list
     * @return the builder instance
     * @see Image
     */
    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images) {
      // The caller's list is stored as given. Later addImage and removeImage calls act on that
      // same list, and null also reaches them unchanged.
      mImages = images;
      return this;
    }

    @Override
    public Builder addImage(Image image) {
      // Passes true for atBeginning.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean atBeginning) {
      OoiUtils.addImage(mImages, image, atBeginning);
      return this;
    }

    /**
     * Removes an image object from the {@code images} list.
     *
     * @param image the image
     * @return the builder instance
     */
    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    /**
     * Add multilingual texts to the model.
     *
     * @param texts the text object
     * @return the builder instance
     * @see Texts
     */
    @JsonProperty("texts")
    @Override
    public Builder texts(Texts texts) {
      mTexts = texts;
      return this;
    }

    @JsonProperty("locationInfo")
    public Builder locationInfo(LocationInfo locationInfo) {
      mLocationInfo = locationInfo;
      return this;
    }

    @JsonProperty("oois")
    public Builder oois(List<IdObject> oois) {
      mOois = oois;
      return this;
    }

    /**
     * Add one or more regions related to the model.
     *
     * @param regions list of regions
     * @return the builder instance
     */
    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      mRegions = regions;
      return this;
    }

    /**
     * Whether the event object is accessible during winter season.
     *
     * @param isWinter true if the object is accessible during winter season
     * @return the builder instance
     */
    @JsonProperty("isWinter")
    @Override
    public Builder isWinter(boolean isWinter) {
      // Stored as given. This is the only source of the value returned by isWinter().
      mIsWinter = isWinter;
      return this;
    }

    @Override
    public Builder self() {
      // Lets the generic base builder return this concrete Builder from chained setters.
      return this;
    }

    @Override
    public Event build() {
      return new Event(this);
    }

  }

}
