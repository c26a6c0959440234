/*
 * Builds Glide requests that load either an image by id or a static map for an object, sized from
 * the screen or from a width limit. loadImage requests the full-size image and uses the
 * width-limited request from loadImageWithWidth as its thumbnail, and the many wrappers only fill
 * in defaults and take the id from an IdObject. computeTargetSize turns the display metrics into a
 * portrait-based target size. KeepPortraitTransformation uses that size to place a portrait bitmap
 * over a blurred, cropped copy of itself at a wider aspect ratio, using the blur and overlay
 * helpers.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.objects.IdObject;

import de.geomobile.tourinfo.R;

import app.format2.FormatterFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ImageRequests {

    /**
     * Full-size request without the portrait transformation.
     */
    public static GlideRequest<Drawable> loadImageForId(Context context, GlideRequests glide, String ooiId, String sessionGroupId, String imageId) {
        return loadImage(context, glide, ooiId, sessionGroupId, imageId, false);
    }

    public static GlideRequest<Drawable> loadSnippetImage(Context context, GlideRequests glide, String ooiId, String sessionGroupId, IdObject imageFrom) {
        return loadSnippetImageTransformed(context, glide, ooiId, sessionGroupId, imageFrom, false);
    }

    public static GlideRequest<Drawable> loadSnippetImageWithWidth(Context context, GlideRequests glide, String ooiId, String sessionGroupId, IdObject imageFrom, int requestedWidth) {
        return loadSnippetImageSized(context, glide, ooiId, sessionGroupId, imageFrom, false, requestedWidth);
    }

    public static GlideRequest<Drawable> loadSnippetImageTransformed(Context context, GlideRequests glide, String ooiId, String sessionGroupId, IdObject imageFrom, boolean transformKeepPortrait) {
        // A null imageFrom gives a null id, which makes the request load the static map for ooiId.
        return loadImageForIdTransformed(context, glide, ooiId, sessionGroupId, imageFrom != null ? imageFrom.getId() : null, transformKeepPortrait);
    }

    public static GlideRequest<Drawable> loadSnippetImageSized(Context context, GlideRequests glide, String ooiId, String sessionGroupId, IdObject imageFrom, boolean transformKeepPortrait, int requestedWidth) {
        return loadImageWithWidth(context, glide, ooiId, sessionGroupId, imageFrom != null ? imageFrom.getId() : null, transformKeepPortrait, requestedWidth);
    }

    public static GlideRequest<Drawable> loadObjectImage(Context context, GlideRequests glide, String ooiId, String sessionGroupId, IdObject imageFrom) {
        return loadObjectImageTransformed(context, glide, ooiId, sessionGroupId, imageFrom, false);
    }

    public static GlideRequest<Drawable> loadObjectImageTransformed(Context context, GlideRequests glide, String ooiId, String sessionGroupId, IdObject imageFrom, boolean transformKeepPortrait) {
        return loadImage(context, glide, ooiId, sessionGroupId, imageFrom != null ? imageFrom.getId() : null, transformKeepPortrait);
    }

    public static GlideRequest<Drawable> avalancheIconRequest(Context context, GlideRequests glide, int bottom, int top, Integer altitude) {
        // Without an altitude, the icon is built with a null altitude string.
        String altitudeString = null;
        if (altitude != null) {
            altitudeString = FormatterFactory.fromContext(context).createMeasurementFormatter().formatAltitude(altitude);
        }

        AvalancheIconImage.Builder builder = AvalancheIconImage.builder()
                .bottom(bottom)
                .top(top)
                .altitudeString(altitudeString);

        // The avalanche icon is loaded untransformed at normal priority, ahead of the low-priority
        // image requests.
        return glide.load(builder.build())
                .priority(Priority.NORMAL)
                .dontTransform();
    }

    public static GlideRequest<Drawable> loadImageForIdTransformed(Context context, GlideRequests glide, String ooiId, String sessionGroupId, String imageId, boolean transformKeepPortrait) {
        // -1 selects the default width from the snippet_mode_list_large_image_width_max dimension.
        return loadImageWithWidth(context, glide, ooiId, sessionGroupId, imageId, transformKeepPortrait, -1);
    }

    public static GlideRequest<Drawable> loadImage(Context context, GlideRequests glide, String ooiId, String sessionGroupId, String imageId, boolean transformKeepPortrait) {
        int[] screenDimensions = computeTargetSize(context, 16 / 9f);
        float targetAspectRatio = screenDimensions[0] * 1.0f / screenDimensions[1];
        // The larger target dimension bounds both sides: with the 1080 x 608 target of a 1080 x
        // 1920 screen, this is 1080.
        int maxSize = Math.max(screenDimensions[0], screenDimensions[1]);

        final Object olImageResource;

        if (imageId != null) {
            // Without an image id, a static map of the object is requested instead, with the same
            // bounds.
            OAImage.Builder oaImageBuilder = OAImage.builder(imageId).maintainAspect(maxSize, maxSize);
            olImageResource = oaImageBuilder.build();
        } else {
            StaticMapImage.Builder builder = StaticMapImage.builder(ooiId).maintainAspect(maxSize, maxSize);
            olImageResource = builder.build();
        }

        // Integer.MIN_VALUE requests the original size
        GlideRequest<Drawable> requestBuilder = glide.load(olImageResource)
                .thumbnail(loadImageForIdTransformed(context, glide, ooiId, sessionGroupId, imageId, transformKeepPortrait))
                .priority(Priority.LOW)
                .dontTransform()
                .transition(DrawableTransitionOptions.withCrossFade())
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        // The session group becomes the cache signature only for static maps, so cached maps are
        // kept apart per session group while images by id share one cache entry.
        if (sessionGroupId != null && imageId == null) {
            requestBuilder = requestBuilder.signature(new com.bumptech.glide.signature.ObjectKey(sessionGroupId));
        }

        if (transformKeepPortrait) {
            // transform is called after dontTransform, so this transformation is the one the
            // request applies.
            return requestBuilder.transform(new KeepPortraitTransformation(context, targetAspectRatio));
        } else {
            return requestBuilder;
        }
    }

    public static GlideRequest<Drawable> loadImageWithWidth(Context context, GlideRequests glide, String ooiId, String sessionGroupId, String imageId, boolean transformKeepPortrait, int requestedWidth) {
        // A width of 0 or less falls back to the dimension resource.
        int maxWidth = requestedWidth > 0 ? requestedWidth : context.getResources().getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width_max);
        final Object olImageResource;
        if (imageId != null) {
            olImageResource = OAImage.builder(imageId).maintainAspectWidth(maxWidth).build();
        } else {
            olImageResource = StaticMapImage.builder(ooiId).maintainAspectWidth(maxWidth).build();
        }

        GlideRequest<Drawable> requestBuilder = glide.load(olImageResource)
                .priority(Priority.LOW)
                .dontTransform()
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        if (sessionGroupId != null && imageId == null) {
            requestBuilder = requestBuilder.signature(new com.bumptech.glide.signature.ObjectKey(sessionGroupId));
        }

        if (transformKeepPortrait) {
            // The transformation uses the aspect ratio of the default 16:9 target, the same one
            // loadImage uses.
            int[] screenDimensions = computeTargetSize(context, 16 / 9f);
            float targetAspectRatio = screenDimensions[0] * 1.0f / screenDimensions[1];

            requestBuilder = requestBuilder.transform(new KeepPortraitTransformation(context, targetAspectRatio));
        }

        return requestBuilder;
    }

    public static int[] getDefaultTargetSize(Context context) {
        return computeTargetSize(context, 16 / 9f);
    }

    /**
     * Example: a 1080 x 1920 portrait screen at 16/9 gives width 1080 and height round(1080 /
     * 1.78) = 608, under the 960 limit. A 1920 x 1080 landscape screen uses width 1080, and 608 is
     * capped to 540.
     */
    public static int[] computeTargetSize(Context context, float aspectRatio) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        if (screenWidth > screenHeight) {
            // Preserve portrait mode
            screenWidth = screenHeight;
        }

        int maxAllowedWidth = screenWidth;
        // The target height never exceeds half the screen height.
        int maxAllowedHeight = Math.round(screenHeight * 0.5f);
        int targetWidth = maxAllowedWidth;
        int targetHeight = Math.round(screenWidth / aspectRatio);
        if (targetHeight > maxAllowedHeight) {
            targetHeight = maxAllowedHeight;
        }

        return new int[]{targetWidth, targetHeight};
    }

    public static class KeepPortraitTransformation extends BitmapTransformation {
        /**
         * Bytes that identify this transformation in the disk cache key.
         */
        public static final byte[] idBytes = "com.zendelix.showcase.content.images.KeepPortraitTransformation"
                .getBytes(Key.CHARSET);

        public final Context appContext;
        public final float aspectRatio;

        public KeepPortraitTransformation(Context context, float aspectRatio) {
            // Only the application context is kept, not the context that was passed in.
            this.appContext = context.getApplicationContext();
            this.aspectRatio = aspectRatio;
        }

        @Override
        public Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // A NaN ratio, or a target that is not taller than it is wide, returns the bitmap
            // unchanged.
            if (Float.isNaN(aspectRatio) || outHeight <= outWidth) {
                // Transformation is only applied for portrait target sizes
                return toTransform;
            }

            // Example: a 600 x 1000 target with ratio 1.776 gives a 1776 x 1000 canvas; the
            // original is fitted inside it and the blurred copy fills it.
            int fullWidth = Math.round(outHeight * aspectRatio);
            int fullHeight = outHeight;
            Bitmap toTransformScaled = TransformationUtils.fitCenter(pool, toTransform, fullWidth, fullHeight);

            // The backdrop is blurred from the untouched original, then cropped to fill the whole
            // canvas.
            Bitmap background = blurImage(appContext, toTransform);
            background = TransformationUtils.centerCrop(pool, background, fullWidth, fullHeight);

            // The fitted original is drawn over the backdrop.
            return overlayCentered(background, toTransformScaled);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The digest holds idBytes and aspectRatio. Together with equals and hashCode, this makes
            // instances interchangeable for caching only when their aspectRatio matches.
            messageDigest.update(idBytes);
            messageDigest.update(ByteBuffer.allocate(4).putFloat(aspectRatio).array());
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on aspectRatio; Float.compare treats NaN as equal to NaN and
            // tells 0.0 from -0.0.
            return o instanceof KeepPortraitTransformation
                    && Float.compare(((KeepPortraitTransformation) o).aspectRatio, aspectRatio) == 0;
        }

        @Override
        public int hashCode() {
            // The hash follows aspectRatio, consistent with equals.
            return 2007368642 + 31 * Float.floatToIntBits(aspectRatio);
        }
    }

    public static Bitmap blurImage(Context context, Bitmap image) {
        return blurBitmap(context, image);
    }

    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        // Scaling down to 40% before a 15 px blur makes the blur cheaper and effectively stronger
        // once the result is scaled back up.
        final float BITMAP_SCALE = 0.4f;
        final float BLUR_RADIUS = 15f;

        // Scale down
        int width = Math.round(bitmap.getWidth() * BITMAP_SCALE);
        int height = Math.round(bitmap.getHeight() * BITMAP_SCALE);

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        // Output bitmap for the blur result
        Bitmap bitmapOut = Bitmap.createBitmap(bitmap);

        // A RenderScript context and blur script are created for each call and destroyed before it
        // returns.
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        Allocation allocIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allocOut = Allocation.createFromBitmap(rs, bitmapOut);

        // Set blur radius
        blurScript.setRadius(BLUR_RADIUS);

        blurScript.setInput(allocIn);
        blurScript.forEach(allocOut);

        // The result is copied into the bitmap before the allocations are destroyed; after
        // destruction the output would be lost.
        allocOut.copyTo(bitmapOut);

        allocIn.destroy();
        allocOut.destroy();
        blurScript.destroy();
        rs.destroy();

        // The result stays at the reduced size; the caller scales it to the canvas.
        return bitmapOut;
    }

    public static Bitmap overlayCentered(Bitmap bottomBitmap, Bitmap topBitmap) {
        return overlayBitmap(bottomBitmap, topBitmap);
    }

    public static Bitmap overlayBitmap(Bitmap bottomBitmap, Bitmap topBitmap) {
        // The result has the size and pixel config of the bottom bitmap.
        Bitmap overlaidBitmap = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), bottomBitmap.getConfig());
        Canvas canvas = new Canvas(overlaidBitmap);
        canvas.drawBitmap(bottomBitmap, new Matrix(), null);
        // The top bitmap is centered horizontally with its top edge at y = 0: a 563 px top on a
        // 1776 px bottom starts at x = 606.5.
        canvas.drawBitmap(topBitmap, (float) canvas.getWidth() / 2 - (float) topBitmap.getWidth() / 2, 0, null);

        return overlaidBitmap;
    }
}
