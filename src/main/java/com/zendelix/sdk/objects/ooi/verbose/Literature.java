/*
 * Holds the detailed form of a literature entry: images, texts, coordinates, related regions,
 * linked objects, a winter flag, a raw JSON geometry node and a shop link, on top of the inherited
 * snippet fields. Jackson reads JSON through the nested Builder, whose annotated setters each take
 * one key before build() moves their values into the final fields. A built instance exposes only
 * getters. To change one, newBuilder() seeds a builder with its current values and build() yields
 * a separate object.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents literature
 */
@JsonDeserialize(builder = Literature.Builder.class)
public class Literature
    extends LiteratureSnippet
    implements OoiDetailed
{

  private final List<Image> mImages;

  private final Texts mTexts;

  private final List<CoordinatesItem> mCoordinates;

  private final List<RelatedRegion> mRegions;

  private final List<IdObject> mOois;

  private final boolean mIsWinter;

  /**
   * Held as a Jackson ObjectNode, so the geometry JSON is kept as a generic node tree rather than
   * typed fields.
   */
  private final ObjectNode mGeometry;

  private final String mShopUrl;

  private Literature(Builder builder)
  {
    super(builder);

    // Only the list fields pass through CollectionUtils.safeCopy; texts, geometry and the shop
    // link keep the same references the builder holds.
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mOois = CollectionUtils.safeCopy(builder.mOois);
    mIsWinter = builder.mIsWinter;
    mGeometry = builder.mGeometry;
    mShopUrl = builder.mShopUrl;
  }

  @Override
  public LiteratureSnippet asSnippet()
  {
    return new LiteratureSnippet.Builder(this).build();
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
    handler.handle(this);
  }

  @Override
  public List<CoordinatesItem> getCoordinates()
  {
    return mCoordinates;
  }

  public ObjectNode getGeometry()
  {
    return mGeometry;
  }

  @JsonIgnore
  public String getGeometryString()
  {
    return mGeometry.toString();
  }

  @Override
  public List<Image> getImages()
  {
    return mImages;
  }

  public List<IdObject> getOois()
  {
    return mOois;
  }

  public List<RelatedRegion> getRegions()
  {
    return mRegions;
  }

  public String getShopUrl()
  {
    return mShopUrl;
  }

  @Override
  public Texts getTexts()
  {
    return mTexts;
  }

  /**
   * The explicit name keeps the JSON key as isWinter. Without it, Jackson would derive winter from
   * the is-prefixed boolean getter, and that key would not match the builder's isWinter setter.
   */
  @JsonProperty("isWinter")
  @Override
  public boolean isWinter()
  {
    return mIsWinter;
  }

  public static final class Builder
      extends LiteratureBaseBuilder<Builder, Literature>
      implements OoiDetailedBuilder<Builder, Literature>
  {

    private List<Image> mImages;

    private Texts mTexts;

    private List<CoordinatesItem> mCoordinates;

    private List<RelatedRegion> mRegions;

    private List<IdObject> mOois;

    private boolean mIsWinter;

    private ObjectNode mGeometry;

    private String mShopUrl;

    public Builder()
    {
      type(OoiType.LITERATURE);

      // Only the image list starts empty; every other list stays null until its setter runs, and
      // mIsWinter defaults to false.
      mImages = new ArrayList<>();
    }

    public Builder(Literature literature)
    {
      // The base builder is seeded from the same instance, then this class's own fields are read
      // straight from it.
      super(literature);

      mImages = CollectionUtils.safeCopy(literature.mImages);
      mTexts = literature.mTexts;
      mCoordinates = CollectionUtils.safeCopy(literature.mCoordinates);
      mRegions = CollectionUtils.safeCopy(literature.mRegions);
      mOois = CollectionUtils.safeCopy(literature.mOois);
      mIsWinter = literature.mIsWinter;
      mGeometry = literature.mGeometry;
      mShopUrl = literature.mShopUrl;
    }

    @Override
    public Literature build()
    {
      return new Literature(this);
    }

    @JsonProperty("coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates)
    {
      mCoordinates = coordinates;
      return self();
    }

    @Override
    public Builder addImage(Image image)
    {
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean append)
    {
      // Both addImage overloads and removeImage delegate to OoiUtils with the builder's current
      // list, which is whatever images() last stored if it was called.
      OoiUtils.addImage(mImages, image, append);
      return self();
    }

    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images)
    {
      mImages = images;
      return self();
    }

    @JsonProperty("isWinter")
    @Override
    public Builder isWinter(boolean isWinter)
    {
      mIsWinter = isWinter;
      return self();
    }

    @Override
    public Builder removeImage(Image image)
    {
      OoiUtils.removeImage(mImages, image);
      return self();
    }

    @JsonProperty("texts")
    @Override
    public Builder texts(Texts texts)
    {
      mTexts = texts;
      return self();
    }

    @JsonProperty("geometry")
    public Builder geometry(ObjectNode geometry)
    {
      mGeometry = geometry;
      return self();
    }

    @JsonProperty("oois")
    public Builder oois(List<IdObject> oois)
    {
      mOois = oois;
      return self();
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions)
    {
      mRegions = regions;
      return self();
    }

    @Override
    public Builder self()
    {
      return this;
    }

    @JsonProperty("shopUrl")
    public Builder shopUrl(String shopUrl)
    {
      mShopUrl = shopUrl;
      // Returns this directly instead of self(); both give the same builder here.
      return this;
    }

  }

}
