/*
 * Holds the full, immutable user profile: the texts, images, coordinates and winter flag every
 * detailed content has, plus names, regions, contact, membership, settings, units, feature flags,
 * permissions, organizations, accounts, consents, achievements, qualifications and country. It
 * extends UserSnippet, and Builder extends the snippet's builder, so super(builder) and super(src)
 * carry the snippet fields while this class adds its own. Jackson builds instances through
 * Builder's @JsonProperty setters and build. Collections pass through CollectionUtils.safeCopy
 * between builder and instance, whereas single objects are passed by reference.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.AccountSettings;
import com.zendelix.sdk.objects.ooi.Achievement;
import com.zendelix.sdk.objects.ooi.ConnectedAccount;
import com.zendelix.sdk.objects.ooi.ConsentAttribute;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Country;
import com.zendelix.sdk.objects.ooi.DistanceUnits;
import com.zendelix.sdk.objects.ooi.FeatureFlag;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Membership;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.Permissions;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TemperatureUnits;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A user profile with its settings, membership and connected accounts.
 */
@JsonDeserialize(builder = User.Builder.class)
public class User extends UserSnippet implements OoiDetailed {

    /**
     * Texts, images, coordinates and the winter flag back the OoiDetailed accessors; the remaining
     * fields belong to the profile itself.
     */
    private final Texts mTexts;
    private final List<Image> mImages;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final String mFirstName;
    private final String mLastName;
    private final List<RelatedRegion> mRegions;
    private final Contact mContact;
    private final WebProfile mWebProfile;
    private final Membership mMembership;
    private final AccountSettings mAccountSettings;
    private final DistanceUnits mDistanceUnits;
    private final TemperatureUnits mTemperatureUnits;
    private final Set<FeatureFlag> mFeatureFlags;
    private final Permissions mPermissions;
    private final List<LogonOrganization> mLogonOrgs;
    private final List<ConnectedAccount> mConnectedAccounts;
    private final List<ConsentAttribute> mConsentAttributes;
    private final List<Achievement> mAchievements;
    private final List<OutdoorQualification> mOutdoorQualifications;
    private final Country mCountry;
    /**
     * Both booleans are false when the builder never sets them.
     */
    private final boolean mIsFacilityResponsible;

    /**
     * Private, so build is the only way to get a User. Collections go through safeCopy, while
     * Texts, Contact and the other single objects are assigned by reference and shared with the
     * builder.
     */
    private User(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mContact = builder.mContact;
        mWebProfile = builder.mWebProfile;
        mMembership = builder.mMembership;
        mAccountSettings = builder.mAccountSettings;
        mDistanceUnits = builder.mDistanceUnits;
        mTemperatureUnits = builder.mTemperatureUnits;
        mFeatureFlags = CollectionUtils.safeCopy(builder.mFeatureFlags);
        mPermissions = builder.mPermissions;
        mLogonOrgs = CollectionUtils.safeCopy(builder.mLogonOrgs);
        mConnectedAccounts = CollectionUtils.safeCopy(builder.mConnectedAccounts);
        mConsentAttributes = CollectionUtils.safeCopy(builder.mConsentAttributes);
        mAchievements = CollectionUtils.safeCopy(builder.mAchievements);
        mOutdoorQualifications = CollectionUtils.safeCopy(builder.mOutdoorQualifications);
        mCountry = builder.mCountry;
        mIsFacilityResponsible = builder.mIsFacilityResponsible;
    }

    /**
     * Starts a Builder that already has the USER type and an empty image list.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // Returns a Builder seeded from this User, with the snippet fields filled through
        // super(src).
        return new Builder(this);
    }

    @Override
    public OoiDetailedBuilder<?, ?> newDetailedBuilder() {
        // Returns the same Builder as newBuilder, typed for code that only knows OoiDetailed.
        return newBuilder();
    }

    /**
     * The snippet form; it is a plain UserSnippet, not a User.
     */
    @Override
    public UserSnippet asSnippet() {
        // Reads this User through UserSnippet.Builder's copy constructor, so only what that
        // builder copies reaches the result. Because the result is typed UserSnippet, the fields
        // declared in User are not reachable through it.
        return new UserSnippet.Builder(this).build();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    public Contact getContact() {
        return mContact;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    public Membership getMembership() {
        return mMembership;
    }

    public AccountSettings getAccountSettings() {
        return mAccountSettings;
    }

    public DistanceUnits getDistanceUnits() {
        return mDistanceUnits;
    }

    public TemperatureUnits getTemperatureUnits() {
        return mTemperatureUnits;
    }

    public Set<FeatureFlag> getFeatureFlags() {
        return mFeatureFlags;
    }

    public Permissions getPermissions() {
        return mPermissions;
    }

    public List<LogonOrganization> getLogonOrgs() {
        return mLogonOrgs;
    }

    public List<ConnectedAccount> getConnectedAccounts() {
        return mConnectedAccounts;
    }

    public List<ConsentAttribute> getConsentAttributes() {
        return mConsentAttributes;
    }

    public List<Achievement> getAchievements() {
        return mAchievements;
    }

    public List<OutdoorQualification> getOutdoorQualifications() {
        return mOutdoorQualifications;
    }

    public Country getCountry() {
        return mCountry;
    }

    /**
     * Same naming reason as isWinter: without the annotation Jackson would write
     * facilityResponsible, which the builder's isFacilityResponsible setter would not pick up.
     */
    @JsonProperty("isFacilityResponsible")
    public boolean isFacilityResponsible() {
        return mIsFacilityResponsible;
    }

    /**
     * Implements OoiDetailedBuilder on top of the user snippet builder, so generic code can add or
     * remove images and set texts and coordinates. self() returns this, so inherited setters chain
     * as Builder.
     */
    public static final class Builder extends UserBaseBuilder<Builder, User> implements OoiDetailedBuilder<Builder, User> {

        private Texts mTexts;
        private List<Image> mImages;
        private List<CoordinatesItem> mCoordinates;
        /**
         * Primitive flags start false in a fresh builder, and every list except mImages starts
         * null.
         */
        private boolean mIsWinter;
        private String mFirstName;
        private String mLastName;
        private List<RelatedRegion> mRegions;
        private Contact mContact;
        private WebProfile mWebProfile;
        private Membership mMembership;
        private AccountSettings mAccountSettings;
        private DistanceUnits mDistanceUnits;
        private TemperatureUnits mTemperatureUnits;
        private Set<FeatureFlag> mFeatureFlags;
        private Permissions mPermissions;
        private List<LogonOrganization> mLogonOrgs;
        private List<ConnectedAccount> mConnectedAccounts;
        private List<ConsentAttribute> mConsentAttributes;
        private List<Achievement> mAchievements;
        private List<OutdoorQualification> mOutdoorQualifications;
        private Country mCountry;
        private boolean mIsFacilityResponsible;

        public Builder() {
            type(OoiType.USER);
            // mImages starts as an empty ArrayList so addImage and removeImage have a list to work
            // on right away; every other collection stays null until it is set.
            mImages = new ArrayList<>();
        }

        /**
         * Copies src field by field after super(src) fills the snippet part. Collections go
         * through safeCopy, single objects are shared by reference, and type is not set here
         * directly.
         */
        public Builder(User src) {
            super(src);
            mTexts = src.mTexts;
            mImages = CollectionUtils.safeCopy(src.mImages);
            mCoordinates = CollectionUtils.safeCopy(src.mCoordinates);
            mIsWinter = src.mIsWinter;
            mFirstName = src.mFirstName;
            mLastName = src.mLastName;
            mRegions = CollectionUtils.safeCopy(src.mRegions);
            mContact = src.mContact;
            mWebProfile = src.mWebProfile;
            mMembership = src.mMembership;
            mAccountSettings = src.mAccountSettings;
            mDistanceUnits = src.mDistanceUnits;
            mTemperatureUnits = src.mTemperatureUnits;
            mFeatureFlags = CollectionUtils.safeCopy(src.mFeatureFlags);
            mPermissions = src.mPermissions;
            mLogonOrgs = CollectionUtils.safeCopy(src.mLogonOrgs);
            mConnectedAccounts = CollectionUtils.safeCopy(src.mConnectedAccounts);
            mConsentAttributes = CollectionUtils.safeCopy(src.mConsentAttributes);
            mAchievements = CollectionUtils.safeCopy(src.mAchievements);
            mOutdoorQualifications = CollectionUtils.safeCopy(src.mOutdoorQualifications);
            mCountry = src.mCountry;
            mIsFacilityResponsible = src.mIsFacilityResponsible;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Stores the given list reference, which may be null or still held by the caller;
            // addImage and removeImage then act on that list.
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        @JsonProperty("firstName")
        public Builder firstName(String firstName) {
            mFirstName = firstName;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String lastName) {
            mLastName = lastName;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            // Like the other collection setters, this stores the reference as given; the safeCopy
            // step happens only when build runs.
            mRegions = regions;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact) {
            mContact = contact;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile webProfile) {
            mWebProfile = webProfile;
            return this;
        }

        @JsonProperty("membership")
        public Builder membership(Membership membership) {
            mMembership = membership;
            return this;
        }

        @JsonProperty("accountSettings")
        public Builder accountSettings(AccountSettings accountSettings) {
            mAccountSettings = accountSettings;
            return this;
        }

        @JsonProperty("distanceUnits")
        public Builder distanceUnits(DistanceUnits distanceUnits) {
            mDistanceUnits = distanceUnits;
            return this;
        }

        @JsonProperty("temperatureUnits")
        public Builder temperatureUnits(TemperatureUnits temperatureUnits) {
            mTemperatureUnits = temperatureUnits;
            return this;
        }

        @JsonProperty("featureFlags")
        public Builder featureFlags(Set<FeatureFlag> featureFlags) {
            // Stored as given; the constructor passes the set through safeCopy like the lists.
            mFeatureFlags = featureFlags;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(Permissions permissions) {
            mPermissions = permissions;
            return this;
        }

        @JsonProperty("logonOrgs")
        public Builder logonOrgs(List<LogonOrganization> logonOrgs) {
            mLogonOrgs = logonOrgs;
            return this;
        }

        @JsonProperty("connectedAccounts")
        public Builder connectedAccounts(List<ConnectedAccount> connectedAccounts) {
            mConnectedAccounts = connectedAccounts;
            return this;
        }

        @JsonProperty("consentAttributes")
        public Builder consentAttributes(List<ConsentAttribute> consentAttributes) {
            mConsentAttributes = consentAttributes;
            return this;
        }

        /** Passes the changed setting to every consent attribute, each rebuilt through its own builder. */
        public Builder updateConsentSetting(com.zendelix.sdk.objects.ooi.ConsentSetting consentSetting) {
            // With no consent attributes set, the call does nothing and creates no list. Otherwise
            // a new list in the same order replaces the old one, and the previously set list is
            // left untouched. For example, two attributes give two rebuilt attributes at indices 0
            // and 1.
            if (mConsentAttributes != null) {
                List<ConsentAttribute> updated = new java.util.ArrayList<>();
                for (ConsentAttribute attribute : mConsentAttributes) {
                    // Each attribute is changed by building a new one from its newBuilder, not by
                    // altering the instance held in the list.
                    updated.add(attribute.newBuilder().updateConsentSetting(consentSetting).build());
                }
                mConsentAttributes = updated;
            }
            return this;
        }

        @JsonProperty("achievements")
        public Builder achievements(List<Achievement> achievements) {
            mAchievements = achievements;
            return this;
        }

        @JsonProperty("outdoorQualifications")
        public Builder outdoorQualifications(List<OutdoorQualification> outdoorQualifications) {
            mOutdoorQualifications = outdoorQualifications;
            return this;
        }

        @JsonProperty("country")
        public Builder country(Country country) {
            mCountry = country;
            return this;
        }

        @JsonProperty("isFacilityResponsible")
        public Builder isFacilityResponsible(boolean isFacilityResponsible) {
            mIsFacilityResponsible = isFacilityResponsible;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Delegates with toFront set to true; the other overload does the work.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean toFront) {
            // Hands mImages to OoiUtils together with the flag, so whatever list images(...) last
            // stored, including null, is what OoiUtils receives.
            OoiUtils.addImage(mImages, image, toFront);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // Hands the current mImages to OoiUtils, the same list that addImage uses.
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public User build() {
            // Builds from the current fields. The builder is not cleared, so it can be changed and
            // built again to get further instances.
            return new User(this);
        }
    }
}
