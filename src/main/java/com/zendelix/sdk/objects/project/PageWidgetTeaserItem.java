/*
 * Page widget of type TEASER that adds an image, button text and URL, background colour, a
 * light-text flag and an appearance value to the shared title and HTML text. Jackson reads it
 * through the Builder's @JsonProperty setters, and newBuilder copies every field back. isValid
 * accepts the item once it has either an image or HTML text.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A page widget item with an image, a text and a button.
 */
@JsonDeserialize(builder = PageWidgetTeaserItem.Builder.class)
public class PageWidgetTeaserItem extends PageWidgetItem implements Validatable {

    /**
     * Read from the JSON strings "left" and "right". Any other string does not map to a constant.
     */
    public enum Appearance {
        @JsonProperty("left") LEFT,
        @JsonProperty("right") RIGHT
    }

    private final Image mImage;
    private final String mButtonText;
    private final String mButtonUrl;
    /**
     * Kept as the raw string read, with no parsing or check of its format.
     */
    private final String mBackgroundColor;
    private final boolean mIsTextColorLight;
    private final Appearance mAppearance;

    private PageWidgetTeaserItem(Builder builder) {
        super(builder);
        mImage = builder.mImage;
        mButtonText = builder.mButtonText;
        mButtonUrl = builder.mButtonUrl;
        mBackgroundColor = builder.mBackgroundColor;
        mIsTextColorLight = builder.mIsTextColorLight;
        mAppearance = builder.mAppearance;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public Image getImage() {
        return mImage;
    }

    public String getButtonText() {
        return mButtonText;
    }

    public String getButtonUrl() {
        return mButtonUrl;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Keeps the JSON name "isTextColorLight". By default Jackson would name a boolean
     * isTextColorLight() getter "textColorLight".
     */
    @JsonProperty("isTextColorLight")
    public boolean isTextColorLight() {
        return mIsTextColorLight;
    }

    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * True when either an image or HTML text is present. Example: a teaser with only buttonText
     * and buttonUrl set has a null image and null HTML text, so it returns false.
     */
    @Override
    public boolean isValid() {
        return mImage != null || getHtmlText() != null;
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTeaserItem> {

        private Image mImage;
        private String mButtonText;
        private String mButtonUrl;
        private String mBackgroundColor;
        private boolean mIsTextColorLight;
        private Appearance mAppearance;

        /**
         * Sets the type to TEASER. The other fields start null, or false for the flag.
         */
        public Builder() {
            type(Type.TEASER);
        }

        /**
         * The shared fields come through super(src), and the six teaser fields are taken directly
         * from src.
         */
        public Builder(PageWidgetTeaserItem src) {
            super(src);
            mImage = src.mImage;
            mButtonText = src.mButtonText;
            mButtonUrl = src.mButtonUrl;
            mBackgroundColor = src.mBackgroundColor;
            mIsTextColorLight = src.mIsTextColorLight;
            mAppearance = src.mAppearance;
        }

        @JsonProperty("image")
        public Builder image(Image image) {
            mImage = image;
            return self();
        }

        @JsonProperty("buttonText")
        public Builder buttonText(String buttonText) {
            mButtonText = buttonText;
            return self();
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl) {
            mButtonUrl = buttonUrl;
            return self();
        }

        @JsonProperty("backgroundColor")
        public Builder backgroundColor(String backgroundColor) {
            mBackgroundColor = backgroundColor;
            return self();
        }

        @JsonProperty("isTextColorLight")
        public Builder isTextColorLight(boolean isTextColorLight) {
            mIsTextColorLight = isTextColorLight;
            return self();
        }

        @JsonProperty("appearance")
        public Builder appearance(Appearance appearance) {
            mAppearance = appearance;
            return self();
        }

        @Override
        public PageWidgetTeaserItem build() {
            return new PageWidgetTeaserItem(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
