package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that models an OOI custom page.
 *
 * @see CustomPageSnippet see {@link CustomPageSnippet} for a lightweight, lower detailed version
 */
@JsonDeserialize(builder = CustomPage.Builder.class)
public class CustomPage extends CustomPageSnippet implements OoiDetailed {

  /**
   * mImages and mPageContents are set from CollectionUtils.safeCopy results in both the
   * constructor and Builder(CustomPage). Any new list field should follow the same pattern in both
   * places.
   */
  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<PageContent> mPageContents;

  private CustomPage(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    // Texts is assigned by reference, not passed through safeCopy like the lists, so this instance
    // and its builder share one Texts object.
    mTexts = builder.mTexts;
    mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
  }

  /**
   * Returns a lightweight POJO of type {@link CustomPageSnippet} from any
   * {@link CustomPage} instance.
   *
   * @return the model as a lightweight POJO of type {@link CustomPageSnippet}
   */
  @Override
  public CustomPageSnippet asSnippet() {
    return new CustomPageSnippet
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
    // Builder(CustomPage) reads this instance's private fields directly. A field added to
    // CustomPage must also be copied there.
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
    // Calling handle with the static type CustomPage lets overload resolution pick the handler for
    // this type.
    action.handle(this);
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    // Always null, because coordinates(...) on the builder discards its input and nothing is ever
    // stored.
    return null;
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

  public List<PageContent> getPageContents() {
    return mPageContents;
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
   * This property is not supported by this type.
   * <p>
   * Returns always the default value specified in the documentation.
   *
   * @return false
   */
  @JsonProperty("isWinter")
  @Override
  public boolean isWinter() {
    // Always false, because the builder's isWinter(...) discards its input. @JsonProperty writes
    // the key as isWinter; without it, Jackson would derive the name winter from an is-prefixed
    // getter.
    return false;
  }

  /**
   * Object builder for {@link CustomPage} objects.
   */
  public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPage> implements OoiDetailedBuilder<Builder, CustomPage> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<PageContent> mPageContents;

    /**
     * Instantiates a new Custom Page builder.
     */
    public Builder() {
      type(OoiType.CUSTOM_PAGE);
      // Only the image list starts empty, so addImage and removeImage have a list to act on right
      // after builder(). mPageContents and mTexts stay null until set.
      mImages = new ArrayList<>();
    }

    /**
     * Instantiates a new Custom Page builder and initializes it with an existing
     * Custom Page object.
     */
    public Builder(CustomPage customPage) {
      super(customPage);

      mImages = CollectionUtils.safeCopy(customPage.mImages);
      mTexts = customPage.mTexts;
      mPageContents = CollectionUtils.safeCopy(customPage.mPageContents);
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
      // same list, and null here also reaches them as null.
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

    @JsonProperty("pageContents")
    public Builder pageContents(List<PageContent> pageContents) {
      mPageContents = pageContents;
      return this;
    }

    /**
     * Add multilingual texts to the POI model.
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

    /**
     * This property is not supported by this type and will be ignored.
     *
     * @param coordinates the coordinates
     * @return the builder instance
     */
    @JsonProperty("coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      // The coordinates key in JSON still maps to this setter. The value is dropped, and one line
      // is printed to standard error per call.
      System.err.println("This type does not support the coordinates property");
      return this;
    }

    /**
     * This property is not supported by this type and will be ignored.
     *
     * @param isWinter true if this POI is accessible, false if POI is not accessible
     *                 during winter season
     * @return the builder instance
     */
    @JsonProperty("isWinter")
    @Override
    public Builder isWinter(boolean isWinter) {
      // The value is dropped and one line goes to standard error. isWinter() keeps returning
      // false.
      System.err.println("This type does not support the isWinter property");
      return this;
    }

    @Override
    public Builder self() {
      // Lets the generic base builder return this concrete Builder from chained setters.
      return this;
    }

    @Override
    public CustomPage build() {
      return new CustomPage(this);
    }

  }

}
