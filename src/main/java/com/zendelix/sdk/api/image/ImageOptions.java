/*
 * Concrete image options, made only through Builder, because the constructor is private and takes
 * the builder. self returns the builder itself, so the generic ImageOptionsBuilder setters chain
 * with the Builder type.
 */
package com.zendelix.sdk.api.image;

/**
 * Image options for an image URL by id (see {@link com.zendelix.sdk.modules.ImageModule}).
 */
public class ImageOptions extends BaseImageOptions {

    private ImageOptions(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends ImageOptionsBuilder<Builder, ImageOptions> {

        @Override
        public ImageOptions build() {
            return new ImageOptions(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
