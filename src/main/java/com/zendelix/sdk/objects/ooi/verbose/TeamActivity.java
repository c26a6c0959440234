/*
 * Detailed team-activity model that adds visibility, texts, related regions, a winter flag,
 * images, an author contact and coordinates to the snippet fields. Values flow in one direction
 * through the nested Builder: setters, which Jackson also calls through @JsonDeserialize, fill the
 * builder fields. build() then hands the builder to the constructor, which takes the snippet part
 * through super and then each detailed field. newBuilder() reverses the flow for editing by
 * seeding a builder from an existing activity, and asSnippet() reduces it to the snippet type. The
 * nested Visibility enum maps the JSON strings "public" and "private" to its two constants.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed OOI of a team activity
 */
@JsonDeserialize(builder = TeamActivity.Builder.class)
public class TeamActivity
        extends TeamActivitySnippet
        implements OoiDetailed
{

    /**
     * Null when visibility(...) was never called on the builder; nothing supplies a default.
     */
    private final Visibility mVisibility;

    private final Texts mTexts;

    private final List<RelatedRegion> mRegions;

    private final boolean mIsWinter;

    private final List<Image> mImages;

    private final Contact mContact;

    private final List<CoordinatesItem> mCoordinates;

    /**
     * Public, so a builder can be passed in directly as well as through build(); super runs first
     * to fill the snippet fields.
     */
    public TeamActivity(Builder builder)
    {
        super(builder);
        mVisibility = builder.mVisibility;
        mTexts = builder.mTexts;
        // The lists go through CollectionUtils.safeCopy, while visibility, texts, contact and the
        // winter flag are stored as given.
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mContact = builder.mContact;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    @Override
    public TeamActivitySnippet asSnippet()
    {
        // Goes through the snippet builder's constructor that takes an existing object, so the
        // result has the TeamActivitySnippet type.
        return new TeamActivitySnippet.Builder(this).build();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public OoiDetailedBuilder newDetailedBuilder()
    {
        // Same builder as newBuilder(), returned through the generic detailed-builder interface.
        return newBuilder();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public TeamActivity.Builder newBuilder()
    {
        // The builder starts with every detailed field of this activity, so build() without setter
        // calls carries those values over.
        return new TeamActivity.Builder(this);
    }

    /**
     * Returns a new empty builder.
     */
    public static TeamActivity.Builder builder()
    {
        return new TeamActivity.Builder();
    }

    /**
     * Basic builder to create an {@link TeamActivity}.
     */
    public static final class Builder
        extends TeamActivityBaseBuilder<TeamActivity.Builder, TeamActivity>
        implements OoiDetailedBuilder<TeamActivity.Builder, TeamActivity>
    {

        private Visibility mVisibility;
        private Texts mTexts;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private List<Image> mImages;
        private Contact mContact;
        private List<CoordinatesItem> mCoordinates;

        /**
         * Instantiates a new builder.
         */
        public Builder()
        {
            // Only the type is set here. mImages stays null until images(...) or addImage(...) is
            // called.
            type(OoiType.TEAM_ACTIVITY);
        }

        public Builder(TeamActivity other)
        {
            // The snippet fields are seeded by the base builder; the detailed fields follow.
            super(other);
            mVisibility = other.mVisibility;
            mTexts = other.mTexts;
            mRegions = CollectionUtils.safe(other.mRegions);
            mIsWinter = other.mIsWinter;
            mImages = CollectionUtils.safeCopy(other.mImages);
            mContact = other.mContact;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public TeamActivity.Builder addImage(Image image)
        {
            // Delegates with the flag set to true; OoiUtils.addImage interprets it.
            return addImage(image, true);
        }

        @Override
        public TeamActivity.Builder addImage(Image image, boolean isWebPropertyCaptchaSafe)
        {
            // Creates the list on first use because the default constructor leaves it null. For
            // example, builder().addImage(img) creates an empty ArrayList and then passes it to
            // OoiUtils.addImage.
            if (mImages == null)
            {
                mImages = new ArrayList<>();
            }
            OoiUtils.addImage(mImages, image, isWebPropertyCaptchaSafe);

            return this;
        }

        /**
         * Contact information of author
         *
         * @param contact the new contact information of author
         * @return this builder instance
         */
        @JsonProperty("contact")
        public Builder contact(Contact contact)
        {
            // The contact is stored as given and reaches getContact() on the built activity
            // unchanged.
            mContact = contact;
            return this;
        }

        /**
         * List of related regions
         *
         * @param regions the new list of related regions
         * @return this builder instance
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            // Stores the reference as given; CollectionUtils.safeCopy is applied when the
            // constructor runs at build().
            mRegions = regions;
            return this;
        }

        /**
         * {@link Visibility}
         *
         * @param visibility the new {@link Visibility}
         * @return this builder instance
         */
        @JsonProperty("visibility")
        public Builder visibility(Visibility visibility)
        {
            // May be left unset, in which case getVisibility() on the built object returns null.
            mVisibility = visibility;
            return this;
        }

        /**
         * Instantiates a new {@link TeamActivity} object with all the values
         * set in this builder.
         *
         * @return the final object
         */
        @Override
        public TeamActivity build()
        {
            // Hands this builder to the public constructor; later changes to the builder's list
            // fields go through safeCopy only at this point.
            return new TeamActivity(this);
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // Kept and passed on, so isWinter() on the built activity returns it.
            mIsWinter = isWinter;
            return this;
        }

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

    }

    /**
     * See {@link TeamActivity.Builder#visibility(TeamActivity.Visibility)}.
     */
    public enum Visibility
    {

        /**
         * Jackson reads and writes these constants as the lowercase strings "public" and
         * "private".
         */
        @JsonProperty("public")
        PUBLIC("public"),
        @JsonProperty("private")
        PRIVATE("private");

        public final String mRawValue;

        Visibility(String rawValue)
        {
            mRawValue = rawValue;
        }

    }

    //<editor-fold desc="Model (generated)">
    // **************************************** Model ****************************************

    @Override
    public void apply(OoiDetailedAction action)
    {
        // Passes this with its concrete static type, so overload resolution in the action picks
        // the team-activity handler.
        action.handle(this);
    }

    /**
     * Contact information of author
     */
    public Contact getContact()
    {
        // Null if contact(...) was never called on the builder.
        return mContact;
    }

    /**
     * Route points
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * Images
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * List of related regions
     */
    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    /**
     * Texts
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    /**
     * {@link Visibility}
     */
    public Visibility getVisibility()
    {
        // Returns the enum constant, not its raw string; use mRawValue for the wire form.
        return mVisibility;
    }

    /**
     * Convenience get method for the winter flag
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter()
    {
        // Returns the flag from the builder, false by default; @JsonProperty makes it appear when
        // the object is serialized.
        return mIsWinter;
    }
    //</editor-fold>

}
