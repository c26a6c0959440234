/*
 * A Glide ModelLoaderFactory that renders avalanche icons locally instead of loading them. The
 * loader from build accepts every AvalancheIconImage and picks the pixel size, falling back to a
 * density-scaled default. It keys the cache on the image itself and returns a fetcher that draws
 * the bitmap synchronously inside loadData. The screen density is read once in the constructor and
 * scales both the default size and the text shadow. dangerColor clamps any level into the colour
 * table.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;

/**
 * Draws avalanche report icons: the upper half in the colour of the danger level above, the lower
 * half in the colour of the level below, with the altitude text across the middle.
 */
public class AvalancheImageCreatorFactory implements ModelLoaderFactory<AvalancheIconImage, Bitmap> {

    /** Colours of the European danger scale 1 to 5; index 0 is "no rating". */
    private static final int[] DANGER_COLORS = {0xFF9E9E9E, 0xFFCCFF66, 0xFFFFFF00, 0xFFFF9900, 0xFFFF0000, 0xFF000000};
    /**
     * The default edge is in density-independent units. At density 2, 64 becomes 128 px.
     */
    private static final int DEFAULT_SIZE = 64;

    private final float mDensity;

    public AvalancheImageCreatorFactory(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    static int dangerColor(int level) {
        // Clamps the level into 0..5. For example, -1 maps to 0, 9 maps to 5, and 3 stays 3.
        return DANGER_COLORS[Math.max(0, Math.min(level, DANGER_COLORS.length - 1))];
    }

    @NonNull
    @Override
    public ModelLoader<AvalancheIconImage, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<AvalancheIconImage, Bitmap>() {
            @Override
            public LoadData<Bitmap> buildLoadData(@NonNull AvalancheIconImage image, int width, int height, @NonNull Options options) {
                // A width or height of zero or less falls back to the scaled default on that side
                // only.
                final int w = width > 0 ? width : Math.round(DEFAULT_SIZE * mDensity);
                final int h = height > 0 ? height : Math.round(DEFAULT_SIZE * mDensity);
                // ObjectKey relies on the image's equals and hashCode, so equal images share one
                // cached bitmap.
                return new LoadData<>(new ObjectKey(image), new DataFetcher<Bitmap>() {
                    @Override
                    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
                        // Draws on the calling thread and hands the bitmap straight to the
                        // callback. There is no failure path.
                        callback.onDataReady(draw(image, w, h));
                    }

                    // Nothing is held after loadData returns, so there is nothing to release or
                    // stop.
                    @Override
                    public void cleanup() {
                    }

                    @Override
                    public void cancel() {
                    }

                    @NonNull
                    @Override
                    public Class<Bitmap> getDataClass() {
                        return Bitmap.class;
                    }

                    @NonNull
                    @Override
                    public DataSource getDataSource() {
                        // Reports LOCAL because the bitmap is drawn, not downloaded.
                        return DataSource.LOCAL;
                    }
                });
            }

            @Override
            public boolean handles(@NonNull AvalancheIconImage image) {
                // Accepts every avalanche image, so this loader serves all of them.
                return true;
            }
        };
    }

    private Bitmap draw(AvalancheIconImage image, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dangerColor(image.mTop));
        // The two rectangles share the float boundary height / 2, so for an odd height such as 65
        // both meet at 32.5 with no gap.
        canvas.drawRect(0, 0, width, height / 2f, paint);
        paint.setColor(dangerColor(image.mBottom));
        canvas.drawRect(0, height / 2f, width, height, paint);
        if (image.mAltitudeString != null) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text is a quarter of the height. For example, a height of 128 gives a text size
            // of 32.
            paint.setTextSize(height / 4f);
            // The black shadow with radius 2 * density keeps the white text readable on light
            // fills. At density 2 the radius is 4 px.
            paint.setShadowLayer(2 * mDensity, 0, 0, Color.BLACK);
            // ascent is negative, so this baseline centres the glyphs vertically. For example,
            // with height 128, ascent -30 and descent 8, the baseline is (128 + 30 - 8) / 2 = 75.
            canvas.drawText(image.mAltitudeString, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
        }
        return bitmap;
    }

    @Override
    public void teardown() {
    }
}
