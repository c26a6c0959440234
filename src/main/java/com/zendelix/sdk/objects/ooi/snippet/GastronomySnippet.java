/*
 * Models a place-to-eat item with final fields, built only through a builder that Jackson also
 * drives. Jackson creates Builder, calls the @JsonProperty setters for the keys present, and then
 * calls build(). The constructor fills in a default for a missing open state. newBuilder() copies
 * a built snippet's values back into a builder so that an altered copy can be made.
 * GastroBaseBuilder holds the values and setters, while Builder supplies only self() and build().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;
import java.util.Set;

/**
 * A restaurant, café or other place to eat.
 */
@JsonDeserialize(builder = GastronomySnippet.Builder.class)
public class GastronomySnippet extends Ooi {

    private final String mTeaserText;
    private final OpenState mOpenState;
    private final Double mNotificationDistance;
    private final OpenTimes mOpenTimes;
    private final Set<Label> mLabels;
    private final List<Tag> mProperties;

    public GastronomySnippet(GastroBaseBuilder<?, ? extends GastronomySnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        // A missing open state reads as UNKNOWN, so getOpenState() never returns null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mNotificationDistance = builder.mNotificationDistance;
        mOpenTimes = builder.mOpenTimes;
        // Labels and properties pass through CollectionUtils.safeCopy. The open times and the
        // distance keep the same references the builder had.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
    }

    public static GastroBaseBuilder<?, ? extends GastronomySnippet> builder() {
        return new Builder();
    }

    @Override
    public GastroBaseBuilder<?, ? extends GastronomySnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * The handle overload is chosen at compile time for GastronomySnippet, so an action can deal
     * with places to eat apart from huts or events.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    public Double getNotificationDistance() {
        return mNotificationDistance;
    }

    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * Asks the label set held since construction whether it contains the given label.
     */
    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
    }

    public static final class Builder extends GastroBaseBuilder<Builder, GastronomySnippet> {

        public Builder() {
        }

        public Builder(GastronomySnippet src) {
            super(src);
        }

        @Override
        public GastronomySnippet build() {
            return new GastronomySnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class GastroBaseBuilder<T extends GastroBaseBuilder<T, V>, V extends GastronomySnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private OpenState mOpenState;
        private Double mNotificationDistance;
        private OpenTimes mOpenTimes;
        private Set<Label> mLabels;
        private List<Tag> mProperties;

        /**
         * Passes OoiType.GASTRONOMY to the inherited type(...) as soon as the builder is created.
         */
        public GastroBaseBuilder() {
            type(OoiType.GASTRONOMY);
        }

        /**
         * Reads the built snippet's open state, which is never null, so a rebuilt copy keeps that
         * state. Calling openState(null) before build() yields UNKNOWN again.
         */
        public GastroBaseBuilder(GastronomySnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mOpenState = src.mOpenState;
            mNotificationDistance = src.mNotificationDistance;
            mOpenTimes = src.mOpenTimes;
            mLabels = CollectionUtils.safeCopy(src.mLabels);
            mProperties = CollectionUtils.safeCopy(src.mProperties);
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        /**
         * Null is accepted here and the snippet constructor turns it into UNKNOWN. For example,
         * JSON with "openState": null builds a snippet whose getOpenState() returns UNKNOWN.
         */
        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;
            return self();
        }

        @JsonProperty("notificationDistance")
        public T notificationDistance(Double notificationDistance) {
            mNotificationDistance = notificationDistance;
            return self();
        }

        @JsonProperty("openTimes")
        public T openTimes(OpenTimes openTimes) {
            mOpenTimes = openTimes;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;
            return self();
        }

        /**
         * Stores the given list as is. The snippet constructor later passes it through
         * CollectionUtils.safeCopy.
         */
        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            mProperties = properties;
            return self();
        }
    }
}
