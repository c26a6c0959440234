/*
 * Immutable detailed mountain lift object that adds geometry, operation info, summer and winter
 * flags, images, texts and coordinates to the fields held by MountainLiftSnippet. Jackson and
 * calling code fill the nested Builder through its setters. Its build() passes the builder to the
 * private constructor, which copies the image and coordinate lists through
 * CollectionUtils.safeCopy. newBuilder() goes the other way, seeding a Builder from an existing
 * lift so it can be changed and rebuilt. asSnippet() reduces the lift to its snippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.OperationInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a mountain lift object.
 */
@JsonDeserialize(builder = MountainLift.Builder.class)
public class MountainLift
        extends MountainLiftSnippet
        implements OoiDetailed
{
	/**
	 * Null when no geometry was set; getGeoJson() hides that by returning an empty LineString
	 * instead.
	 */
	private final GeoJson mGeoJson;
	private final OperationInfo mOperationInfo;
	private final boolean mIsSummer;
	private final boolean mIsWinter;
	private final List<Image> mImages;
	private final Texts mTexts;
	private final List<CoordinatesItem> mCoordinates;

	/**
	 * Reached only from Builder.build(). super(builder) fills the snippet fields before the
	 * detailed fields are read from the same builder.
	 */
	private MountainLift(Builder builder)
	{
		super(builder);

		mGeoJson = builder.mGeoJson;
		mOperationInfo = builder.mOperationInfo;
		mIsSummer = builder.mIsSummer;
		mIsWinter = builder.mIsWinter;
		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
	}

	@Override
	public MountainLiftSnippet asSnippet()
	{
		// The snippet builder receives this detailed object, so the result carries only the
		// snippet-level fields.
		return new MountainLiftSnippet.Builder(this).build();
	}

	@Override
	public Builder newBuilder()
	{
		return new Builder(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public OoiDetailedBuilder<?, ? extends OoiDetailed> newDetailedBuilder()
	{
		// Builder already implements OoiDetailedBuilder, so the result of newBuilder() fits this
		// return type without a cast.
		return newBuilder();
	}

	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public void apply(OoiDetailedAction action)
	{
		// The handle overload for MountainLift is chosen from the static type of this, so each
		// action gets the concrete class.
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

	public GeoJson getGeoJson()
	{
		if (mGeoJson != null) {
			return mGeoJson;
		}

		// When no geometry was set, callers get an empty LineString rather than null.
		return LineString.builder().build();
	}

	public OperationInfo getOperationInfo()
	{
		return mOperationInfo;
	}

	@JsonProperty("isSummer")
	public boolean isSummer()
	{
		return mIsSummer;
	}

	@JsonProperty("isWinter")
	@Override
	public boolean isWinter()
	{
		return mIsWinter;
	}

	@Override
	public Texts getTexts()
	{
		return mTexts;
	}

	/**
	 * Builder class for {@link MountainLift}.
	 */
	public static final class Builder
			extends MountainLiftSnippet.MountainLiftBaseBuilder<Builder, MountainLift>
			implements OoiDetailedBuilder<Builder, MountainLift>
	{
		private GeoJson mGeoJson;
		private OperationInfo mOperationInfo;
		private boolean mIsSummer;
		private boolean mIsWinter;
		private List<Image> mImages;
		private Texts mTexts;
		private List<CoordinatesItem> mCoordinates;

		public Builder()
		{
			super();

			// The type is fixed here, so lifts built in code carry MOUNTAIN_LIFT without a
			// type(...) call. Geometry, operation info, texts and coordinates stay null and both
			// flags stay false until set.
			type(OoiType.MOUNTAIN_LIFT);

			// Gives addImage and removeImage a list to modify from the start; coordinates get no
			// such default.
			mImages = new ArrayList<>();
		}

		/**
		 * Copies every detailed field from the lift. The two lists go through safeCopy, while
		 * geometry, operation info and texts are shared references.
		 */
		public Builder(MountainLift mountainLift)
		{
			super(mountainLift);

			mGeoJson = mountainLift.mGeoJson;
			mOperationInfo = mountainLift.mOperationInfo;
			mIsSummer = mountainLift.mIsSummer;
			mIsWinter = mountainLift.mIsWinter;
			mImages = CollectionUtils.safeCopy(mountainLift.mImages);
			mTexts = mountainLift.mTexts;
			mCoordinates = CollectionUtils.safeCopy(mountainLift.mCoordinates);
		}

		@JsonProperty("geoJson")
		public Builder geoJson(GeoJson geoJson)
		{
			this.mGeoJson = geoJson;
			return self();
		}

		@JsonProperty("operationInfo")
		public Builder operationInfo(OperationInfo operationInfo)
		{
			this.mOperationInfo = operationInfo;
			return self();
		}

		@JsonProperty("isSummer")
		public Builder isSummer(boolean isSummer)
		{
			this.mIsSummer = isSummer;
			return self();
		}

		@JsonProperty("isWinter")
		@Override
		public Builder isWinter(boolean isWinter)
		{
			this.mIsWinter = isWinter;
			return self();
		}

		@Override
		@JsonProperty("images")
		public Builder images(List<Image> images)
		{
			// Replaces the list that later addImage and removeImage calls operate on.
			this.mImages = images;
			return self();
		}

		@Override
		public Builder addImage(Image image)
		{
			// Defaults to inserting the image at the front.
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
		public Builder self()
		{
			return this;
		}

		@Override
		public MountainLift build()
		{
			return new MountainLift(this);
		}
	}
}
