package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that models an OOI Facility.
 *
 * @see FacilitySnippet see {@link FacilitySnippet} for a lightweight, lower detailed version
 */
@JsonDeserialize(builder = Facility.Builder.class)
public class Facility extends FacilitySnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final List<Document> mDocuments;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final List<Category> mActivities;
  private final List<PlatformDataObject> mTouristicWays;
  private final SignpostInfo mSignpostInfo;
  private final List<UserSnippet> mResponsiblePersons;
  private final List<MapContentOption> mMapContentOptions;
  private final List<IdObject> mRecommendations;
  private final IdObject mLogoImage;

  private Facility(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    mDocuments = CollectionUtils.safeCopy(builder.mDocuments);
    // Texts, SignpostInfo and the logo are assigned by reference, unlike the lists passed through
    // safeCopy.
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mActivities = CollectionUtils.safeCopy(builder.mActivities);
    mTouristicWays = CollectionUtils.safeCopy(builder.mTouristicWays);
    mSignpostInfo = builder.mSignpostInfo;
    mResponsiblePersons = CollectionUtils.safeCopy(builder.mResponsiblePersons);
    mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
    mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    mLogoImage = builder.mLogoImage;
  }

  /**
   * Returns a lightweight POJO of type {@link FacilitySnippet} from any
   * {@link Facility} instance.
   *
   * @return the model as a lightweight POJO of type {@link FacilitySnippet}
   */
  @Override
  public FacilitySnippet asSnippet() {
    return new FacilitySnippet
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
    // Calling handle with the static type Facility lets overload resolution pick the handler for
    // this type.
    action.handle(this);
  }

  public List<Category> getActivities() {
    return mActivities;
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

  public List<Document> getDocuments() {
    return mDocuments;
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

  public IdObject getLogoImage() {
    return mLogoImage;
  }

  public List<MapContentOption> getMapContentOptions() {
    return mMapContentOptions;
  }

  public List<IdObject> getRecommendations() {
    return mRecommendations;
  }

  public List<UserSnippet> getResponsiblePersons() {
    return mResponsiblePersons;
  }

  public SignpostInfo getSignpostInfo() {
    return mSignpostInfo;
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

  public List<PlatformDataObject> getTouristicWays() {
    return mTouristicWays;
  }

  /**
   * This property is not supported by this type.
   *
   * @return false
   */
  @Override
  public boolean isWinter() {
    // Always false, because the builder's isWinter(...) discards its input.
    return false;
  }

  /**
   * Object builder for {@link Facility} objects.
   */
  public static final class Builder extends FacilityBaseBuilder<Builder, Facility> implements OoiDetailedBuilder<Builder, Facility> {

    private List<Image> mImages;
    private List<Document> mDocuments;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private List<Category> mActivities;
    private List<PlatformDataObject> mTouristicWays;
    private SignpostInfo mSignpostInfo;
    private List<UserSnippet> mResponsiblePersons;
    private List<MapContentOption> mMapContentOptions;
    private List<IdObject> mRecommendations;
    private IdObject mLogoImage;

    /**
     * Instantiates a new Facility builder.
     */
    public Builder() {
      type(OoiType.FACILITY);
      // Images and documents start as empty lists, so the add and remove methods work right after
      // builder(). The other lists, texts, signpost info and logo stay null until set.
      mImages = new ArrayList<>();
      mDocuments = new ArrayList<>();
    }

    /**
     * Instantiates a new Facility builder and initializes it with an existing
     * Facility object.
     */
    public Builder(Facility facility) {
      // Reads the facility's private fields directly. A new field must be added here, in the
      // Facility constructor and as a builder field, or it is lost on newBuilder().
      super(facility);

      mImages = CollectionUtils.safeCopy(facility.mImages);
      mDocuments = CollectionUtils.safeCopy(facility.mDocuments);
      // Texts, SignpostInfo and the logo IdObject are shared by reference with the source
      // facility.
      mTexts = facility.mTexts;
      mCoordinates = CollectionUtils.safeCopy(facility.mCoordinates);
      mActivities = CollectionUtils.safeCopy(facility.mActivities);
      mTouristicWays = CollectionUtils.safeCopy(facility.mTouristicWays);
      mSignpostInfo = facility.mSignpostInfo;
      mResponsiblePersons = facility.mResponsiblePersons;
      mMapContentOptions = CollectionUtils.safeCopy(facility.mMapContentOptions);
      mRecommendations = CollectionUtils.safeCopy(facility.mRecommendations);
      mLogoImage = facility.mLogoImage;
    }

    @JsonProperty("activities")
    public Builder activities(List<Category> activities) {
      mActivities = activities;
      return this;
    }

    public Builder addDocument(Document document) {
      // The default replaces an equal existing document.
      return addDocument(document, true);
    }

    /**
     * Replaces the first equal document in place, or appends the document if none is equal. For
     * example, with [A, B, C], adding B2 equal to B gives [A, B2, C] when replaceExisting is true
     * and leaves [A, B, C] when it is false. Adding D gives [A, B, C, D].
     */
    public Builder addDocument(Document document, boolean replaceExisting) {
      // documents(null) leaves no list, so the document is silently not added.
      if (mDocuments == null) {
        return this;
      }

      // indexOf matches by equals, so the existing element may be a different instance with the
      // same identity.
      int index = mDocuments.indexOf(document);
      if (index != -1) {
        if (!replaceExisting) {
          return this;
        }

        // Removing and then inserting at the same index keeps the document's position instead of
        // moving it to the end.
        mDocuments.remove(index);
        mDocuments.add(index, document);
      } else {
        mDocuments.add(document);
      }
      return this;
    }

    @JsonProperty("documents")
    public Builder documents(List<Document> documents) {
      // The list is stored as given, not copied. addDocument and removeDocument later modify it,
      // so it must be mutable, and the caller sees those changes.
      mDocuments = documents;
      return this;
    }

    @JsonProperty("logoImage")
    public Builder logoImage(IdObject logoImage) {
      mLogoImage = logoImage;
      return this;
    }

    @JsonProperty("mapContentOptions")
    public Builder mapContentOptions(List<MapContentOption> mapContentOptions) {
      mMapContentOptions = mapContentOptions;
      return this;
    }

    @JsonProperty("recommendations")
    public Builder recommendations(List<IdObject> recommendations) {
      mRecommendations = recommendations;
      return this;
    }

    @JsonProperty("responsiblePersons")
    public Builder responsiblePersons(List<UserSnippet> responsiblePersons) {
      mResponsiblePersons = responsiblePersons;
      return this;
    }

    public Builder removeDocument(Document document) {
      if (mDocuments != null) {
        // List.remove(Object) drops only the first equal element. If duplicates exist, the later
        // ones remain.
        mDocuments.remove(document);
      }
      return this;
    }

    @JsonProperty("signpostInfo")
    public Builder signpostInfo(SignpostInfo signpostInfo) {
      mSignpostInfo = signpostInfo;
      return this;
    }

    @JsonProperty("touristicWays")
    public Builder touristicWays(List<PlatformDataObject> touristicWays) {
      mTouristicWays = touristicWays;
      return this;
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
      // The caller's list is stored as given. Later addImage and removeImage calls act on it.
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

    @JsonProperty("isWinter")
    @Override
    public Builder isWinter(boolean isWinter) {
      // The isWinter key in JSON still maps here. The value is dropped with a line on standard
      // error, and isWinter() keeps returning false.
      System.err.println("This type does not support the isWinter property");
      return this;
    }

    @Override
    public Builder self() {
      // Lets the generic base builder return this concrete Builder from chained setters.
      return this;
    }

    @Override
    public Facility build() {
      return new Facility(this);
    }

  }

}
