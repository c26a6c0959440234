/*
 * Image entry of a page widget holding one Image and where it is placed: top, bottom or right. The
 * nested Builder marks itself Type.IMAGE on creation, and Jackson fills it from the image and
 * appearance keys. build() passes the builder to the private constructor, which defaults a missing
 * appearance to TOP. apply() sends a PageWidgetItemAction to the handle overload for images.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A page widget item containing an image.
 */
@JsonDeserialize(builder = PageWidgetImageItem.Builder.class)
public class PageWidgetImageItem extends PageWidgetItem implements Validatable {

    /**
     * Appearance of a page widget image.
     */
    public enum Appearance {
        @JsonProperty("top")
        TOP,

        @JsonProperty("bottom")
        BOTTOM,

        @JsonProperty("right")
        RIGHT
    }

    private final Image mImage;
    private final Appearance mAppearance;

    private PageWidgetImageItem(Builder builder) {
        super(builder);
        mImage = builder.mImage;
        // TOP is the fallback, so getAppearance() never returns null; for example, a builder given
        // only an image yields an item placed at TOP.
        mAppearance = builder.mAppearance != null ? builder.mAppearance : Appearance.TOP;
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

    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * Only the image is required; appearance always has a value after construction and is not
     * checked.
     */
    @Override
    public boolean isValid() {
        return mImage != null;
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetImageItem> {

        private Image mImage;
        private Appearance mAppearance;

        public Builder() {
            type(Type.IMAGE);
        }

        public Builder(PageWidgetImageItem image) {
            super(image);
            mImage = image.mImage;
            mAppearance = image.mAppearance;
        }

        @Override
        public PageWidgetImageItem build() {
            return new PageWidgetImageItem(this);
        }

        @JsonProperty("appearance")
        public Builder appearance(Appearance appearance) {
            this.mAppearance = appearance;
            return self();
        }

        @JsonProperty("image")
        public Builder image(Image image) {
            this.mImage = image;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
