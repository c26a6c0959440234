package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Carousel model
 *
 */
@JsonDeserialize(builder = Carousel.Builder.class)
public class Carousel implements Validatable, ApiResponse<Carousel> {

    /**
     * Type enumeration
     */
    public enum CarouselType {

        /**
         * Paywall type
         */
        @JsonProperty("PAYWALL")
        PAYWALL("PAYWALL");

        public final String mRawValue;

        CarouselType(String rawValue) {
            mRawValue = rawValue;
        }

    }

    private final CarouselType mCarouselType;
    private final String mTitle;
    private final List<KnowledgePage> mPanels;
    private final List<CarouselButton> mButtons;
    private final CarouselFooter mFooter;

    /**
     * Both lists go through CollectionUtils.safeCopy rather than being stored directly. The type,
     * title and footer are taken as given and may be null.
     */
    private Carousel(Builder builder) {
        mCarouselType = builder.mCarouselType;
        mTitle = builder.mTitle;
        mPanels = CollectionUtils.safeCopy(builder.mPanels);
        mButtons = CollectionUtils.safeCopy(builder.mButtons);
        mFooter = builder.mFooter;
    }

    /**
     * Returns a new builder for {@link Carousel} objects.
     *
     * @return a new carousel builder
     */
    public static Carousel.Builder builder() {
        return new Carousel.Builder();
    }

    @Override
    public List<Carousel> get() {
        // The response body is the carousel itself, so it is wrapped rather than looked up.
        return CollectionUtils.wrap(this);
    }

    /**
     * @return buttons of the carousel
     */
    public List<CarouselButton> getButtons() {
        return mButtons;
    }

    /**
     * @return footer of the carousel
     */
    public CarouselFooter getFooter() {
        return mFooter;
    }

    /**
     * @return panels of the carousel
     */
    public List<KnowledgePage> getPanels() {
        return mPanels;
    }

    /**
     * @return title of the carousel
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Needs at least one panel and one button. Type, title and footer may be missing, and the
        // buttons and footer are not checked themselves.
        return mPanels != null && mPanels.size() > 0
            && mButtons != null && mButtons.size() > 0;
    }

    /**
     * Returns a new builder initialised with the values of this object.
     *
     * @return a new builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Carousel Builder
     */
    public static final class Builder {

        private CarouselType mCarouselType;
        private String mTitle;
        private List<KnowledgePage> mPanels;
        private List<CarouselButton> mButtons;
        private CarouselFooter mFooter;

        /**
         * Creates a blank builder.
         */
        public Builder() {
            // Empty constructor
        }

        /**
         * Creates a builder initialised with the values of the given carousel.
         *
         * @param carousel The carousel to initialise the builder from.
         */
        public Builder(Carousel carousel) {
            mCarouselType = carousel.mCarouselType;
            mTitle = carousel.mTitle;
            mPanels = CollectionUtils.safeCopy(carousel.mPanels);
            mButtons = CollectionUtils.safeCopy(carousel.mButtons);
            mFooter = carousel.mFooter;
        }

        /**
         * This is private like every setter here, so code using builder() or newBuilder() cannot
         * set or build anything. Only Jackson's builder-based deserialisation, which calls the
         * method named build, fills and finishes a Carousel.
         */
        private Carousel build() {
            return new Carousel(this);
        }

        @JsonProperty("buttons")
        private Builder buttons(List<CarouselButton> buttons) {
            mButtons = buttons;
            return this;
        }

        /**
         * The JSON key comes from the annotation, so the method name plays no part in the mapping.
         */
        @JsonProperty("carouselType")
        private Builder carousalType(CarouselType type) {
            mCarouselType = type;
            return this;
        }

        @JsonProperty("footer")
        private Builder footer(CarouselFooter footer) {
            mFooter = footer;
            return this;
        }

        @JsonProperty("panels")
        private Builder panels(List<KnowledgePage> panels) {
            mPanels = panels;
            return this;
        }

        @JsonProperty("title")
        private Builder title(String title) {
            mTitle = title;
            return this;
        }

    }
}
