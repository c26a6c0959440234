package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that models an OOI document.
 *
 * @see DocumentSnippet see {@link DocumentSnippet} for a lightweight, lower detailed version
 */
@JsonDeserialize(builder = Document.Builder.class)
public class Document extends DocumentSnippet implements OoiDetailed {

  private final Texts mTexts;

  private Document(Builder builder) {
    super(builder);
    // Texts is the only field held here and is shared by reference with the builder.
    mTexts = builder.mTexts;
  }

  /**
   * Returns a lightweight POJO of type {@link DocumentSnippet} from any
   * {@link Document} instance.
   *
   * @return the model as a lightweight POJO of type {@link DocumentSnippet}
   */
  @Override
  public DocumentSnippet asSnippet() {
    return new DocumentSnippet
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
    // Calling handle with the static type Document lets overload resolution pick the handler for
    // this type.
    action.handle(this);
  }

  /**
   * This property is not supported by this type.
   * <p>
   * Returns always the default value specified in the documentation.
   *
   * @return null
   */
  @Override
  public List<CoordinatesItem> getCoordinates() {
    // Always null, because coordinates(...) on the builder discards its input.
    return null;
  }

  /**
   * This property is not supported by this type.
   * <p>
   * Returns always the default value specified in the documentation.
   *
   * @return an empty images list
   * @see Image
   */
  @JsonIgnore
  @Override
  public List<Image> getImages() {
    // Returns a new empty list on every call, so anything a caller adds to it is not kept.
    // @JsonIgnore leaves images out of serialized output.
    return new ArrayList<>();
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
  @JsonIgnore
  @Override
  public boolean isWinter() {
    // @JsonIgnore leaves isWinter out of serialized output, so a serialized Document has no
    // isWinter key.
    return false;
  }

  /**
   * Object builder for {@link Document} objects.
   */
  public static final class Builder extends DocumentBaseBuilder<Builder, Document> implements OoiDetailedBuilder<Builder, Document> {

    private Texts mTexts;

    /**
     * Instantiates a new Document builder.
     */
    public Builder() {
      type(OoiType.DOCUMENT);
    }

    /**
     * Instantiates a new Document builder and initializes it with an existing
     * Document object.
     */
    public Builder(Document document) {
      super(document);

      // The Texts object is shared by reference with the source document.
      mTexts = document.mTexts;
    }

    /**
     * Instantiates a new Document builder and initializes it with an existing
     * Document snippet.
     */
    public Builder(DocumentSnippet snippet) {
      // mTexts is not set from a snippet, so a Document built this way has null texts until
      // texts(...) is called.
      super(snippet);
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
      // The coordinates value is dropped with a line on standard error. getCoordinates() keeps
      // returning null.
      System.err.println("This type does not support the coordinates property");
      return this;
    }

    /**
     * This property is not supported by this type and will be ignored.
     *
     * @param images the new image list
     * @return the builder instance
     * @see Image
     */
    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images) {
      // The images key in JSON still maps to this setter. The list is dropped, one line goes to
      // standard error, and getImages() keeps returning an empty list.
      System.err.println("This type does not support the images property");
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
      // The value is dropped with a line on standard error. isWinter() keeps returning false.
      System.err.println("This type does not support the isWinter property");
      return this;
    }

    /**
     * This property is not supported by this type and will be ignored.
     *
     * @param image image to be added
     * @return the builder instance
     * @see Image
     */
    @Override
    public Builder addImage(Image image) {
      // Delegates to the two-argument overload, which also drops the image and prints to standard
      // error.
      return addImage(image, true);
    }

    /**
     * This property is not supported by this type and will be ignored.
     *
     * @param image image to be removed
     * @return the builder instance
     * @see Image
     */
    @Override
    public Builder removeImage(Image image) {
      System.err.println("This type does not support the images property");
      return this;
    }

    /**
     * This property is not supported by this type and will be ignored.
     *
     * @param image           image to be added
     * @param replaceExisting When set to true, will remove any already existing instance of that image
     * @return the builder instance
     */
    @Override
    public Builder addImage(Image image, boolean replaceExisting) {
      // replaceExisting is ignored along with the image.
      System.err.println("This type does not support the images property");
      return this;
    }

    /**
     * Add multilingual texts to the document model.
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

    @Override
    public Builder self() {
      // Lets the generic base builder return this concrete Builder from chained setters.
      return this;
    }

    @Override
    public Document build() {
      return new Document(this);
    }

  }

}
