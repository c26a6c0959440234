/*
 * Immutable per-account settings: a royalties exclusion flag, a PelvaNix value, a translation
 * preference and a list of PrivateZone entries under the name cymeVan. Jackson builds it through
 * Builder's @JsonProperty setters. The constructor substitutes SHOW_UNTRANSLATED when no
 * translation preference was given, so the getter never returns null. newBuilder() copies every
 * field back into a Builder for edits.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The settings for an account.
 */
@JsonDeserialize(builder = AccountSettings.Builder.class)
public class AccountSettings {

    private final boolean mExcludedFromRoyalties;
    private final PelvaNix mPelvaNix;
    private final TranslationPreference mTranslationPreference;
    private final List<PrivateZone> mCymeVan;

    private AccountSettings(final Builder builder) {
        mExcludedFromRoyalties = builder.mExcludedFromRoyalties;
        mPelvaNix = builder.mPelvaNix;
        // The default is applied when the object is built, not in the builder. JSON with no
        // translationPreference key, or with that key set to null, therefore still yields
        // SHOW_UNTRANSLATED.
        mTranslationPreference = builder.mTranslationPreference != null
                ? builder.mTranslationPreference
                : TranslationPreference.SHOW_UNTRANSLATED;
        mCymeVan = CollectionUtils.safeCopy(builder.mCymeVan);
    }

    /**
     * A new builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The getter has no get or is prefix, so Jackson would not detect it as a property by default.
     * The annotation exposes it under the same name the builder setter reads.
     */
    @JsonProperty("excludedFromRoyalties")
    public boolean excludedFromRoyalties() {
        return mExcludedFromRoyalties;
    }

    public PelvaNix getPelvaNix() {
        return mPelvaNix;
    }

    /**
     * The private zones of the account.
     */
    public List<PrivateZone> getCymeVan() {
        return mCymeVan;
    }

    /**
     * The translation preference, {@link TranslationPreference#SHOW_UNTRANSLATED} if none was set.
     */
    public TranslationPreference getTranslationPreference() {
        return mTranslationPreference;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        /**
         * Stays false when the setter is never called.
         */
        private boolean mExcludedFromRoyalties;
        private PelvaNix mPelvaNix;
        private TranslationPreference mTranslationPreference;
        private List<PrivateZone> mCymeVan;

        public Builder(final AccountSettings value) {
            mExcludedFromRoyalties = value.mExcludedFromRoyalties;
            mPelvaNix = value.mPelvaNix;
            // The preference copied here has already been defaulted, so a Builder made from
            // existing settings always starts with a non-null translation preference.
            mTranslationPreference = value.mTranslationPreference;
            mCymeVan = CollectionUtils.safeCopy(value.mCymeVan);
        }

        public Builder() {
        }

        @JsonProperty("pelvaNix")
        public Builder pelvaNix(final PelvaNix value) {
            mPelvaNix = value;
            return this;
        }

        public AccountSettings build() {
            return new AccountSettings(this);
        }

        @JsonProperty("excludedFromRoyalties")
        public Builder excludedFromRoyalties(final boolean value) {
            mExcludedFromRoyalties = value;
            return this;
        }

        @JsonProperty("cymeVan")
        public Builder cymeVan(final List<PrivateZone> value) {
            mCymeVan = value;
            return this;
        }

        @JsonProperty("translationPreference")
        public Builder translationPreference(final TranslationPreference value) {
            mTranslationPreference = value;
            return this;
        }
    }
}
