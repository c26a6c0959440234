/*
 * Holds the detailed form of a landing page: images, texts and page contents on top of the snippet
 * fields it inherits. Instances are made only through the nested Builder. Jackson also uses that
 * builder for JSON input, calling the setter annotated for each key and then build(). newBuilder()
 * seeds a builder from an existing page so a changed copy can be built. Coordinates and the winter
 * flag are never stored, so their getters return fixed values.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a landing page
 */
@JsonDeserialize(builder = LandingPage.Builder.class)
public class LandingPage
    extends LandingPageSnippet
    implements OoiDetailed
{

  private final List<Image> mImages;

  private final Texts mTexts;

  private final List<PageContent> mPageContents;

  private LandingPage(Builder builder)
  {
    super(builder);
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    // The two lists go through CollectionUtils.safeCopy, while mTexts keeps the same Texts
    // reference the builder holds.
    mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
  }

  @Override
  public LandingPageSnippet asSnippet()
  {
    return new LandingPageSnippet.Builder(this).build();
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
    // Because this has the static type LandingPage here, the compiler picks the handler's handle
    // overload that accepts a LandingPage, which gives each detailed type its own branch.
    handler.handle(this);
  }

  @Override
  public List<CoordinatesItem> getCoordinates()
  {
    // not supported
    return null;
  }

  @Override
  public List<Image> getImages()
  {
    return mImages;
  }

  public List<PageContent> getPageContents()
  {
    return mPageContents;
  }

  @Override
  public Texts getTexts()
  {
    return mTexts;
  }

  @JsonProperty("isWinter")
  @Override
  public boolean isWinter()
  {
    // not supported
    return false;
  }

  public static final class Builder
      extends LandingPageBaseBuilder<Builder, LandingPage>
      implements OoiDetailedBuilder<Builder, LandingPage>
  {

    private List<Image> mImages;

    private Texts mTexts;

    private List<PageContent> mPageContents;

    public Builder()
    {
      type(OoiType.LANDING_PAGE);

      // A fresh builder starts with an empty image list, so addImage and removeImage have a list
      // to work on before images() is called; texts and page contents stay null until set.
      mImages = new ArrayList<>();
    }

    public Builder(LandingPage landingPage)
    {
      super(landingPage);

      mImages = CollectionUtils.safeCopy(landingPage.mImages);
      mTexts = landingPage.mTexts;
      mPageContents = CollectionUtils.safeCopy(landingPage.mPageContents);
    }

    @Override
    public LandingPage build()
    {
      return new LandingPage(this);
    }

    /**
     * Jackson routes a coordinates key here, but the value is dropped and only a message goes to
     * System.err, so getCoordinates on the built page still returns null.
     */
    @JsonProperty("coordinates") // Not supported
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates)
    {
      System.err.println("This type does not support the coordinates property");
      return self();
    }

    @Override
    public Builder addImage(Image image)
    {
      // Shorthand for addImage(image, true); how each flag value places the image is decided in
      // OoiUtils.addImage.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean append)
    {
      OoiUtils.addImage(mImages, image, append);
      return self();
    }

    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images)
    {
      // Stores the given list itself, so later addImage and removeImage calls are handed that same
      // list object.
      mImages = images;
      return self();
    }

    @JsonProperty("isWinter") // Not supported
    @Override
    public Builder isWinter(boolean isWinter)
    {
      System.err.println("This type does not support the isWinter property");
      return self();
    }

    @Override
    public Builder removeImage(Image image)
    {
      OoiUtils.removeImage(mImages, image);
      return self();
    }

    @JsonProperty("pageContents")
    public Builder pageContents(List<PageContent> pageContents)
    {
      mPageContents = pageContents;
      return self();
    }

    @JsonProperty("texts")
    @Override
    public Builder texts(Texts texts)
    {
      mTexts = texts;
      return self();
    }

    @Override
    public Builder self()
    {
      return this;
    }

  }

}
