package com.zendelix.sdk.api.image;

/**
 * Advanced options to describe the wanted image api options. Use the respective builder
 * instead of constructing this directly.
 */
public abstract class BaseImageOptions {

    /**
     * A null size means the image URL gets no size segment.
     */
    public final Size mSize;
    public final boolean mWatermark;
    public final boolean mEnableAlpha;

    /**
     * Specifies the desired image operation
     */
    public enum Operation {
        // resize the image to the desired width and height while maintaining the image aspect ratio.
        MAINTAIN_ASPECT("s"),

        // resize the image to the desired width and height while maintaining its aspect ratio and fill any excess missing width and/or height
        // with the background color. The result will always have the requested with and height.
        ASPECT_FIT("k"),

        // resize the image to the desired width and height while maintaining its aspect ratio and fill any excess missing width and/or height with
        // the corresponding part of the original image.
        // The result will always have the requested with and height.
        ASPECT_FILL("f");

        /**
         * A single letter appended after the dimensions in the URL segment, e.g. "k" in
         * "800x600k".
         */
        private final String mKey;

        Operation(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

    }

    /**
     * Specifies the desired image size
     */
    public static class Size {

        /**
         * Immutable. Width or height 0 means "not set" for that axis. -1 is used only by
         * original(), which has a null operation.
         */
        private final Operation mOperation;
        private final int mWidth;
        private final int mHeight;

        /**
         * Only original() uses this. The -1 dimensions never reach the URL, because value()
         * returns "full" first.
         */
        private Size(Operation operation) {
            mOperation = operation;
            mHeight = -1;
            mWidth = -1;
        }

        private Size(Operation operation, int width, int height) {
            mOperation = operation;
            mWidth = width;
            mHeight = height;
        }

        /**
         * Width and height are not validated. Non-positive values are rendered as "-" by value().
         */
        private static Size specific(Operation operation, int width, int height) {
            return new Size(operation, width, height);
        }

        // thumbnail respects the aspect ratio
        private static Size thumbnail() {
            // Renders as "256x256f".
            return new Size(Operation.ASPECT_FILL, 256, 256);
        }

        private static Size gallery() {
            return new Size(Operation.ASPECT_FILL, 2048, 2048);
        }

        private static Size icon() {
            return new Size(Operation.ASPECT_FIT, 128, 128);
        }

        // no operation, the full sized image is requested
        private static Size original() {
            return new Size(null);
        }

        /**
         * The wanted height of the image.
         *
         * @return A number greater 0, or 0 or -1 if no height is specified
         */
        public int getHeight() {
            return mHeight;
        }

        /**
         * The wanted operation. May be null if full sized image is wanted.
         *
         * @return The {@link Operation}
         */
        public Operation getOperation() {
            return mOperation;
        }

        /**
         * The wanted width.
         *
         * @return A number greater 0, or 0 or -1 if no width is specified
         */
        public int getWidth() {
            return mWidth;
        }

        /**
         * Examples: original() gives "full", icon() gives "128x128k", maintainAspectWidth(800)
         * gives "800x-s".
         */
        public String value() {
            if (mOperation == null) {
                return "full";
            }

            // Any value of 0 or below becomes "-", so widths 0 and -5 render the same. equals
            // still compares the raw numbers, so the two sizes are not equal.
            String result = (mWidth > 0) ? Integer.toString(mWidth) : "-";
            result += "x";
            result += (mHeight > 0) ? Integer.toString(mHeight) : "-";

            // 800x600k.jpg
            result += mOperation.getKey();

            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Size size = (Size) o;

            if (mWidth != size.mWidth) return false;
            if (mHeight != size.mHeight) return false;
            return mOperation == size.mOperation;
        }

        @Override
        public int hashCode() {
            // A null operation hashes to 0, matching equals, which treats two null operations as
            // equal.
            int result = mOperation != null ? mOperation.hashCode() : 0;
            result = 31 * result + mWidth;
            result = 31 * result + mHeight;
            return result;
        }
    }

    /**
     * A builder to support subclasses. This is used by every subclass to be able to return an instance with the wanted type.
     *
     * @param <T> The type of the builder.
     * @param <V> The type of the instance to build.
     */
    public static abstract class ImageOptionsBuilder<T extends ImageOptionsBuilder<T, V>, V> {
        /**
         * Stays null until a size method is called. Each size method replaces the previous size,
         * so the last call wins.
         */
        private Size mSize = null;
        private boolean mWatermark = false;
        private boolean mEnableAlpha = false;

        public ImageOptionsBuilder() {
        }

        /**
         * Copies every field so a changed variant can be derived without touching the original
         * options.
         */
        public ImageOptionsBuilder(BaseImageOptions options) {
            this.mSize = options.mSize;
            this.mWatermark = options.mWatermark;
            this.mEnableAlpha = options.mEnableAlpha;
        }

        /**
         * You can enable the alpha channel. The image is then requested as PNG instead of JPEG.
         *
         * @param enabled A boolean value.
         * @return This builder.
         */
        public T alpha(boolean enabled) {
            mEnableAlpha = enabled;
            return self();
        }

        /**
         * You can set width and height; the image fills the whole area while keeping its aspect ratio.
         *
         * @param width  A number greater 0.
         * @param height A number greater 0.
         * @return This builder.
         */
        public T aspectFill(int width, int height) {
            mSize = Size.specific(Operation.ASPECT_FILL, width, height);
            return self();
        }

        /**
         * You can set width and height; the image fits into the area while keeping its aspect ratio.
         *
         * @param width  A number greater 0.
         * @param height A number greater 0.
         * @return This builder.
         */
        public T aspectFit(int width, int height) {
            mSize = Size.specific(Operation.ASPECT_FIT, width, height);
            return self();
        }

        /**
         * You can scale the image to gallery size.
         *
         * @return This builder.
         */
        public T galleryImage() {
            mSize = Size.gallery();
            return self();
        }

        /**
         * You can scale the image to icon size.
         *
         * @return This builder.
         */
        public T icon() {
            mSize = Size.icon();
            return self();
        }

        /**
         * You can set the image size and hold its aspect ratio.
         *
         * @param width  A positive number greater than 0.
         * @param height A positive number greater than 0.
         * @return This builder.
         */
        public T maintainAspect(int width, int height) {
            mSize = Size.specific(Operation.MAINTAIN_ASPECT, width, height);
            return self();
        }

        /**
         * You can set the height and hold its aspect ratio.
         *
         * @param height A positive number greater than 0.
         * @return This builder.
         */
        public T maintainAspectHeight(int height) {
            // Width 0 renders as "-", e.g. height 600 gives "-x600s".
            mSize = Size.specific(Operation.MAINTAIN_ASPECT, 0, height);
            return self();
        }

        /**
         * You can set the width and hold its aspect ratio.
         *
         * @param width A positive number greater than 0.
         * @return This builder.
         */
        public T maintainAspectWidth(int width) {
            mSize = Size.specific(Operation.MAINTAIN_ASPECT, width, 0);
            return self();
        }

        /**
         * You can set the desired image part to the full size.
         *
         * @return This builder.
         */
        public T originalImage() {
            mSize = Size.original();
            return self();
        }

        /**
         * You can specify the image operation you want to run.
         *
         * @param operation The wanted operation.
         * @param width     A positive number greater than 0.
         * @param height    A positive number greater than 0.
         * @return This builder.
         */
        public T specificOperation(Operation operation, int width, int height) {
            // A null operation makes value() return "full" and ignore width and height.
            mSize = Size.specific(operation, width, height);
            return self();
        }

        /**
         * You can scale the image to a thumbnail. Keeps aspect ratio but has fixed size.
         *
         * @return This builder.
         */
        public T thumbnail() {
            mSize = Size.thumbnail();
            return self();
        }

        /**
         * You can add a watermark to the image.
         *
         * @param enabled A boolean value.
         * @return This builder.
         */
        public T watermark(boolean enabled) {
            mWatermark = enabled;
            return self();
        }

        /**
         * Implementation has to return this (not a new builder!).
         */
        public abstract T self();

        /**
         * Create a new instance of the respective subclass of {@link BaseImageOptions}.
         * @return The new instance.
         */
        public abstract V build();
    }

    /**
     * Size is immutable and the flags are primitives, so later changes to the builder do not
     * affect this instance.
     */
    public BaseImageOptions(ImageOptionsBuilder<?, ?> builder) {
        mSize = builder.mSize;
        mWatermark = builder.mWatermark;
        mEnableAlpha = builder.mEnableAlpha;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, two different subclasses with identical fields are never
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        BaseImageOptions that = (BaseImageOptions) o;

        if (mWatermark != that.mWatermark) return false;
        if (mEnableAlpha != that.mEnableAlpha) return false;
        return mSize != null ? mSize.equals(that.mSize) : that.mSize == null;
    }

    @Override
    public int hashCode() {
        int result = mSize != null ? mSize.hashCode() : 0;
        result = 31 * result + (mWatermark ? 1 : 0);
        result = 31 * result + (mEnableAlpha ? 1 : 0);
        return result;
    }
}
