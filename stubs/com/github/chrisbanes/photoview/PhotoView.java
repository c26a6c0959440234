package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView, served only from JitPack): an image view
 * that keeps the zoom matrix the app sets and reads, and reports taps on the photo with their
 * position relative to the drawable (0 to 1). It has no pinch or fling gestures.
 */
public class PhotoView extends AppCompatImageView {

    /** Receives a tap on the photo. */
    public interface OnPhotoTapListener {
        void onPhotoTap(ImageView view, float x, float y);
    }

    private final Matrix suppMatrix = new Matrix();
    private boolean zoomable = true;
    private OnPhotoTapListener photoTapListener;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /** Copies the current zoom and pan into the given matrix. */
    public void getSuppMatrix(Matrix matrix) {
        matrix.set(suppMatrix);
    }

    /** Applies a zoom and pan; false without a drawable. */
    public boolean setDisplayMatrix(Matrix finalMatrix) {
        if (finalMatrix == null || getDrawable() == null) {
            return false;
        }
        suppMatrix.set(finalMatrix);
        if (getScaleType() == ScaleType.MATRIX) {
            setImageMatrix(suppMatrix);
        }
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        suppMatrix.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && photoTapListener != null && getDrawable() != null) {
            RectF bounds = new RectF(getDrawable().getBounds());
            getImageMatrix().mapRect(bounds);
            if (bounds.width() > 0 && bounds.height() > 0 && bounds.contains(event.getX(), event.getY())) {
                photoTapListener.onPhotoTap(this, (event.getX() - bounds.left) / bounds.width(), (event.getY() - bounds.top) / bounds.height());
                return true;
            }
        }
        return super.onTouchEvent(event) || photoTapListener != null;
    }
}
