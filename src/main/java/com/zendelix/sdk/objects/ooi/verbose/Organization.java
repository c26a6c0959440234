/*
 * Immutable detailed organization object that adds images, texts, coordinates, contact data, a web
 * profile and client-edit information to the fields held by OrganizationSnippet. Jackson and
 * calling code fill the nested Builder, whose build() passes it to the private constructor. Image
 * and coordinate lists are copied through CollectionUtils.safeCopy, and the other fields are
 * shared. Organizations keep no winter flag: the getter always reports false and the builder
 * setter discards its argument, so any isWinter value from JSON or a newBuilder() round trip is
 * lost.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an organization object.
 */
@JsonDeserialize(builder = Organization.Builder.class)
public class Organization
        extends OrganizationSnippet
        implements OoiDetailed
{
	private final List<Image> mImages;
	private final Texts mTexts;
	private final List<CoordinatesItem> mCoordinates;
	private final Contact mContact;
	private final WebProfile mWebProfile;
	private final UserClientEdit mClientEdit;

	/**
	 * Reached only from Builder.build(). super(builder) fills the snippet part before the detailed
	 * fields are read.
	 */
	private Organization(Builder builder)
	{
		super(builder);

		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
		mContact = builder.mContact;
		mWebProfile = builder.mWebProfile;
		mClientEdit = builder.mClientEdit;
	}

	@Override
	public OrganizationSnippet asSnippet()
	{
		// The snippet builder receives the whole organization but keeps only the snippet-level
		// fields.
		return new OrganizationSnippet.Builder(this).build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public OoiDetailedBuilder<?, ? extends OoiDetailed> newDetailedBuilder()
	{
		// No cast is needed, because Builder implements OoiDetailedBuilder.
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
		// Runs the handle overload for Organization.
		action.handle(this);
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

	@JsonProperty("isWinter")
	@Override
	public boolean isWinter()
	{
		// Constant false, so the JSON output always contains isWinter false, whatever was passed
		// to the builder.
		return false;
	}

	@Override
	public List<Image> getImages()
	{
		return mImages;
	}

	@Override
	public Texts getTexts()
	{
		return mTexts;
	}

	public WebProfile getWebProfile()
	{
		return mWebProfile;
	}

	/**
	 * When no client edit was set, the clientEdit property is left out of the JSON instead of
	 * being written as null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public UserClientEdit getClientEdit()
	{
		return mClientEdit;
	}

	/**
	 * Builder class for {@link Organization}.
	 */
	public static final class Builder
			extends OrganizationSnippet.OrganizationBaseBuilder<Builder, Organization>
			implements OoiDetailedBuilder<Builder, Organization>
	{
		private List<Image> mImages;
		private Texts mTexts;
		private List<CoordinatesItem> mCoordinates;
		private Contact mContact;
		private WebProfile mWebProfile;
		private UserClientEdit mClientEdit;

		public Builder()
		{
			super();
			// Fixes the type for organizations built in code; only the image list gets a default,
			// and coordinates stay null until set.
			type(OoiType.ORGANIZATION);

			mImages = new ArrayList<>();
		}

		public Builder(Organization organization)
		{
			super(organization);

			mImages = CollectionUtils.safeCopy(organization.mImages);
			mTexts = organization.mTexts;
			mCoordinates = CollectionUtils.safeCopy(organization.mCoordinates);
			mContact = organization.mContact;
			mWebProfile = organization.mWebProfile;
			// Contact, web profile, client edit and texts are shared with the source organization;
			// only the two lists are copied.
			mClientEdit = organization.mClientEdit;
		}

		@JsonProperty("contact")
		public Builder contact(Contact contact)
		{
			this.mContact = contact;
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
			// The argument is dropped and a message goes to standard error. Reading JSON that
			// contains isWinter prints it once per object, and the builder's state is unchanged.
			System.err.println("This type does not support the isWinter property");
			return self();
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
			// Inserts at the front by default.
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

		@JsonProperty("webProfile")
		public Builder webProfile(WebProfile webProfile)
		{
			this.mWebProfile = webProfile;
			return self();
		}

		@JsonProperty("clientEdit")
		public Builder clientEdit(UserClientEdit clientEdit)
		{
			this.mClientEdit = clientEdit;
			return self();
		}

		@Override
		public Builder self()
		{
			return this;
		}

		@Override
		public Organization build()
		{
			return new Organization(this);
		}
	}
}
