/*
 * Holds an immutable webcam snippet that is built through a self-typed builder hierarchy.
 * WebcamBaseBuilder collects teaser text, properties, open state, details and labels through
 * fluent setters, and its @JsonProperty names also let Jackson fill it through the
 * @JsonDeserialize builder. The constructor reads those builder fields, and newBuilder seeds a
 * Builder from an existing instance so that a changed copy can be built. builder() starts empty
 * with the type set to WEBCAM, and apply passes the instance to an OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Details;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * <p>See {@linkplain OoiType#WEBCAM}.</p>
 */
@JsonDeserialize(builder = WebcamSnippet.Builder.class)
public class WebcamSnippet extends Ooi {

    private final String mTeaserText;
    private final List<Tag> mProperties;
    private final OpenState mOpenState;
    private final Details mDetails;
    private final List<Label> mLabels;

    /**
     * @see OoiSnippet#builder()
     */
    public WebcamSnippet(WebcamBaseBuilder<?, ? extends WebcamSnippet> builder) {
        super(builder);

        mTeaserText = builder.mTeaserText;
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        // A null open state becomes OpenState.UNKNOWN, so getOpenState never returns null. For
        // example, openState(null) followed by build() yields UNKNOWN.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mDetails = builder.mDetails;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * @return A {@link WebcamBaseBuilder} based on this object
     */
    @Override
    public WebcamBaseBuilder<?, ? extends WebcamSnippet> newBuilder() {
        // The copy carries the resolved open state, so after a round trip a snippet built with no
        // open state still reports UNKNOWN rather than null.
        return new WebcamSnippet.Builder(this);
    }

    /**
     * @return A new {@link WebcamBaseBuilder}
     */
    public static WebcamBaseBuilder<?, ? extends WebcamSnippet> builder() {
        return new WebcamSnippet.Builder();
    }

    /**
     * @see OoiSnippet#apply(OoiSnippetAction)
     */
    @Override
    public void apply(OoiSnippetAction action) {
        // Because this has the static type WebcamSnippet here, the handle overload for
        // WebcamSnippet is the one chosen.
        action.handle(this);
    }

    /**
     * @return More details, or null
     */
    public Details getDetails() {
        return mDetails;
    }

    /**
     * @return A list of labels
     */
    public List<Label> getLabels() {
        return mLabels;
    }

    /**
     * @return The open state
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * @return The properties
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * @return The teaser text
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * T is the concrete builder type, so the inherited setters return it through self() and chains
     * keep subclass methods. V is the snippet type that build() produces.
     */
    public abstract static class WebcamBaseBuilder<T extends WebcamBaseBuilder<T, V>, V extends WebcamSnippet>
            extends OoiBaseBuilder<T, V> {

        private List<Tag> mProperties;
        private String mTeaserText;
        private OpenState mOpenState;
        private Details mDetails;
        private List<Label> mLabels;

        public WebcamBaseBuilder() {
            // Stamps the type for fresh and Jackson-created builders. The copy constructor takes
            // the type from the object through super(object) instead.
            type(OoiType.WEBCAM);
        }

        public WebcamBaseBuilder(WebcamSnippet object) {
            super(object);

            mProperties = CollectionUtils.safeCopy(object.mProperties);
            mTeaserText = object.mTeaserText;
            mOpenState = object.mOpenState;
            mDetails = object.mDetails;
            mLabels = CollectionUtils.safeCopy(object.mLabels);
        }

        /**
         * @see WebcamSnippet#getDetails()
         */
        @JsonProperty("details")
        public T details(Details details) {
            mDetails = details;
            return self();
        }

        /**
         * @see WebcamSnippet#getLabels()
         */
        @JsonProperty("labels")
        public T labels(List<Label> labels) {
            // The list is kept as given until the snippet constructor passes it through
            // CollectionUtils.safeCopy.
            mLabels = labels;
            return self();
        }

        /**
         * @see WebcamSnippet#getOpenState()
         */
        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;
            return self();
        }

        /**
         * @see WebcamSnippet#getProperties()
         */
        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            mProperties = properties;
            return self();
        }

        /**
         * @see WebcamSnippet#getTeaserText()
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }
    }

    /**
     * Jackson instantiates this builder, and build() and self() close the generic loop for
     * WebcamSnippet.
     */
    public static final class Builder
            extends WebcamBaseBuilder<Builder, WebcamSnippet> {

        public Builder() {}

        public Builder(WebcamSnippet snippet) {
            super(snippet);
        }

        /**
         * @return The new {@link WebcamSnippet}
         */
        @Override
        public WebcamSnippet build() {
            return new WebcamSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
