/*
 * Holds an immutable organization record on the shared Ooi base: teaser text, statistics and a
 * label set. Jackson builds it through Builder by calling the JsonProperty setters and then
 * build(), which hands the builder to the constructor. newBuilder() seeds a Builder from an
 * existing instance so modified copies can be made. isValid() decides validity purely from base
 * values, so an organization lacking all of its own fields still counts as valid.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * A snippet for an organization.
 */
@JsonDeserialize(builder = OrganizationSnippet.Builder.class)
public class OrganizationSnippet
        extends Ooi {

    private final String mTeaserText;
    private final Stats mStats;
    private final Set<Label> mLabels;

    /**
     * Teaser text and stats are taken as given and stay null when not set, while the label set
     * goes through CollectionUtils.safeCopy.
     */
    public OrganizationSnippet(OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder) {
        super(builder);
        this.mTeaserText = builder.mTeaserText;
        this.mStats = builder.mStats;
        this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder() {
        return new OrganizationSnippet.Builder();
    }

    @Override
    public OrganizationBaseBuilder<?, ? extends OrganizationSnippet> newBuilder() {
        return new OrganizationSnippet.Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes this as OrganizationSnippet so the handle overload of the action for
        // organizations is chosen at compile time.
        ooiSnippetAction.handle(this);
    }

    /**
     * The labels attached to this organization.
     *
     * @return the labels (if any)
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    public Stats getStats() {
        return mStats;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Checks if this OOI has a specific flag.
     *
     * @param label the flag to check
     * @return true, if the flag is set
     */
    public boolean hasLabel(Label label) {
        // Returns false rather than throwing when no label set is held.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public boolean isValid() {
        // Requires exactly four base values to be non-null: id, category, title and type; the
        // superclass check is not consulted. For example, a snippet with an id, category and title
        // but a null type is invalid.
        return getId() != null && getCategory() != null && getTitle() != null && getType() != null;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder
            extends OrganizationBaseBuilder<Builder, OrganizationSnippet> {

        public Builder() {
        }

        public Builder(OrganizationSnippet ooi) {
            super(ooi);
        }

        @Override
        public OrganizationSnippet build() {
            return new OrganizationSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder returned from each setter through self(), and V is the
     * organization type that build() produces.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static abstract class OrganizationBaseBuilder<T extends OrganizationBaseBuilder<T, V>, V extends OrganizationSnippet>
            extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Stats mStats;
        private Set<Label> mLabels;

        public OrganizationBaseBuilder() {
            // Sets OoiType.ORGANIZATION for every builder created from scratch, including the one
            // Jackson instantiates through Builder.
            type(OoiType.ORGANIZATION);
        }

        // Copies teaser text and stats as references and passes the labels through
        // CollectionUtils.safeCopy, after super(ooi) handles the base values.
        public OrganizationBaseBuilder(OrganizationSnippet ooi) {
            super(ooi);
            this.mTeaserText = ooi.mTeaserText;
            this.mStats = ooi.mStats;
            this.mLabels = CollectionUtils.safeCopy(ooi.mLabels);
        }

        @JsonProperty("labels")
        public T labels(Set<Label> e) {
            mLabels = e;
            return self();
        }

        @JsonProperty("stats")
        public T stats(Stats e) {
            mStats = e;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String e) {
            mTeaserText = e;
            return self();
        }
    }
}
