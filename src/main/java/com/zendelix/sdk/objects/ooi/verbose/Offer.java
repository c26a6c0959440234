/*
 * Immutable detailed offer object that adds images, texts, coordinates, related regions, a winter
 * flag and a list of IdObject references to the fields held by OfferSnippet. Jackson or calling
 * code sets values on the nested Builder. Its build() hands the builder to the private
 * constructor, which passes the four lists through CollectionUtils.safeCopy. newBuilder() seeds a
 * Builder from an existing offer so it can be modified, and asSnippet() reduces the offer to its
 * snippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an Offer object.
 */
@JsonDeserialize(builder = Offer.Builder.class)
public class Offer
        extends OfferSnippet
        implements OoiDetailed
{
	private final List<Image> mImages;
	private final Texts mTexts;
	private final List<CoordinatesItem> mCoordinates;
	private final List<RelatedRegion> mRegions;
	private final boolean mIsWinter;
	/**
	 * Other objects referenced only by id; read back through getOois() and set from the JSON
	 * property oois.
	 */
	private final List<IdObject> mOois;

	/**
	 * super(builder) runs first, so the snippet fields come from the same builder as the detailed
	 * ones.
	 */
	private Offer(Builder builder)
	{
		super(builder);

		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
		mRegions = CollectionUtils.safeCopy(builder.mRegions);
		mIsWinter = builder.mIsWinter;
		mOois = CollectionUtils.safeCopy(builder.mOois);
	}

	@Override
	public OfferSnippet asSnippet()
	{
		return new OfferSnippet.Builder(this).build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public OoiDetailedBuilder<?, ? extends OoiDetailed> newDetailedBuilder()
	{
		// Builder implements OoiDetailedBuilder, so the result of newBuilder() is returned
		// unchanged.
		return newBuilder();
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
	public void apply(OoiDetailedAction action)
	{
		// Runs the OoiDetailedAction overload for Offer.
		action.handle(this);
	}

	@Override
	public List<CoordinatesItem> getCoordinates()
	{
		return mCoordinates;
	}

	@Override
	public List<Image> getImages()
	{
		return mImages;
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

	@JsonProperty("isWinter")
	@Override
	public boolean isWinter()
	{
		return mIsWinter;
	}

	public List<IdObject> getOois()
	{
		return mOois;
	}

	/**
	 * Builder class for {@link Offer}.
	 */
	public static final class Builder
			extends OfferSnippet.OfferBaseBuilder<Builder, Offer>
			implements OoiDetailedBuilder<Builder, Offer>
	{
		private List<Image> mImages;
		private Texts mTexts;
		private List<CoordinatesItem> mCoordinates;
		private List<RelatedRegion> mRegions;
		private boolean mIsWinter;
		private List<IdObject> mOois;

		public Builder()
		{
			super();
			// Fixes the type for offers built in code. Regions, oois, coordinates and texts remain
			// null until their setters run, and isWinter stays false.
			type(OoiType.OFFER);

			// Only the image list is created up front, because addImage and removeImage modify it
			// in place.
			mImages = new ArrayList<>();
		}

		public Builder(Offer offer)
		{
			super(offer);

			mImages = CollectionUtils.safeCopy(offer.mImages);
			mTexts = offer.mTexts;
			mCoordinates = CollectionUtils.safeCopy(offer.mCoordinates);
			// The lists go through safeCopy; texts is shared by reference with the source offer.
			mRegions = CollectionUtils.safeCopy(offer.mRegions);
			mIsWinter = offer.mIsWinter;
			mOois = CollectionUtils.safeCopy(offer.mOois);
		}

		@Override
		@JsonProperty("images")
		public Builder images(List<Image> images)
		{
			this.mImages = images;
			return self();
		}

		@Override
		public Builder addImage(Image image)
		{
			// Same as addImage(image, true), so the image goes to the front.
			return addImage(image, true);
		}

		@Override
		public Builder addImage(Image image, boolean atFront)
		{
			OoiUtils.addImage(mImages, image, atFront);
			return self();
		}

		@Override
		public Builder removeImage(Image image)
		{
			OoiUtils.removeImage(mImages, image);
			return self();
		}

		@Override
		@JsonProperty("texts")
		public Builder texts(Texts texts)
		{
			this.mTexts = texts;
			return self();
		}

		@Override
		@JsonProperty("coordinates")
		public Builder coordinates(List<CoordinatesItem> coordinates)
		{
			this.mCoordinates = coordinates;
			return self();
		}

		@Override
		@JsonProperty("isWinter")
		public Builder isWinter(boolean isWinter)
		{
			this.mIsWinter = isWinter;
			return self();
		}

		@JsonProperty("regions")
		public Builder regions(List<RelatedRegion> regions)
		{
			// Keeps the caller's list; it passes through safeCopy only when build() runs the
			// constructor.
			this.mRegions = regions;
			return self();
		}

		@JsonProperty("oois")
		public Builder oois(List<IdObject> oois)
		{
			this.mOois = oois;
			return self();
		}

		@Override
		public Builder self()
		{
			return this;
		}

		@Override
		public Offer build()
		{
			return new Offer(this);
		}
	}
}
