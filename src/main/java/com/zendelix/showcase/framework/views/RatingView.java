/*
 * Shows a rating from 0 to 5 as five star images, each full, half or empty. When an XML attribute
 * makes it editable, tapping the n-th star sets the rating to n. initView inflates the stars,
 * picks the 40dp or 20dp drawables depending on editability, and applies the initial value.
 * applyRating is the single path that validates a value, redraws the stars and optionally notifies
 * the listener. The rating is saved in a Bundle next to the superclass state and restored without
 * notifying.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.geomobile.tourinfo.R;

import app.logging.Logger2;

import app.common.ResourceStyleables;

/**
 * Visualises a rating and is optional editable to set a rating.
 */
public class RatingView extends LinearLayout implements View.OnClickListener {

    public interface OnRatingChangedListener {
        void onRatingChanged(double rating);
    }

    /**
     * Ordered star one to five, so index i stands for the threshold i + 1.
     */
    public ImageView[] stars;
    /**
     * A value of -1 means no drawable is set for that kind of star.
     */
    public int starFullResId = -1;
    public int starHalfResId = -1;
    public int starEmptyResId = -1;
    /**
     * NaN when no valid rating is shown.
     */
    private double rating;
    public boolean editable;
    public OnRatingChangedListener listener;

    public RatingView(Context context) {
        super(context);
        initView(context, null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(final Context context, final AttributeSet attrs) {
        View.inflate(context, R.layout.view_rating, this);
        ImageView one = (ImageView) findViewById(R.id.star_one);
        ImageView two = (ImageView) findViewById(R.id.star_two);
        ImageView three = (ImageView) findViewById(R.id.star_three);
        ImageView four = (ImageView) findViewById(R.id.star_four);
        ImageView five = (ImageView) findViewById(R.id.star_five);
        stars = new ImageView[]{ one, two, three, four, five };

        // The default of -1 is out of range, so a view without the rating attribute starts with
        // NaN and all stars hidden.
        double initValue = -1;
        this.editable = false;

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceStyleables.RatingView);
            initValue = attributes.getFloat(1, -1);
            editable = attributes.getBoolean(0, false);
            attributes.recycle();
        }

        starFullResId = (editable ? R.drawable.ic_star_full_40dp : R.drawable.ic_star_full_20dp);
        starHalfResId = (editable ? R.drawable.ic_star_half_40dp : R.drawable.ic_star_half_20dp);
        starEmptyResId = (editable ? R.drawable.ic_star_empty_40dp : R.drawable.ic_star_empty_20dp);

        // Only editable stars take taps; read-only ones leave them to the views around them.
        if (editable) {
            for (ImageView star : stars) {
                star.setOnClickListener(this);
            }
        }

        // The listener is still null during construction, so this initial setRating notifies no
        // one.
        setRating(initValue);
    }

    public double getRating() {
        return rating;
    }

    public void setOnRatingChangedListener(final OnRatingChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the given rating value. The rating must be set as double to express values between full star values.
     * Rating can not be below zero and above five.
     *
     * @param rating the rating
     */
    public void setRating(double rating) {
        applyRating(rating, true);
    }

    public void applyRating(final double newRating, final boolean shouldNotify) {
        // NaN needs its own check because NaN < 0 and NaN > 5 are both false.
        if (Double.isNaN(newRating) || newRating < 0 || newRating > 5) {
            rating = Double.NaN;

            for (ImageView star : stars) {
                star.setVisibility(View.GONE);
            }
        } else {
            rating = newRating;

            for (int i = 0; i < stars.length; i++) {
                stars[i].setVisibility(View.VISIBLE);
                // For example, with 3.5 the stars at i = 0 to 2 are full, i = 3 is half (4 - 0.5 ≤
                // 3.5), and i = 4 is empty.
                if (i + 1 <= rating) {
                    if (starFullResId != -1) {
                        stars[i].setImageResource(starFullResId);
                    } else {
                        // Without a full drawable, the star is logged and keeps whatever image it
                        // had before.
                        Logger2.error(getClass().getName(), "At least the mStarFullResId must be set!");
                    }
                } else if (i + 1 - 0.5 <= rating && starHalfResId != -1) {
                    stars[i].setImageResource(starHalfResId);
                } else if (starEmptyResId != -1) {
                    stars[i].setImageResource(starEmptyResId);
                } else {
                    // With no empty drawable either, the star is hidden.
                    stars[i].setVisibility(View.GONE);
                }
            }
        }

        // An invalid input still notifies, passing NaN to the listener.
        if (shouldNotify && listener != null) {
            listener.onRatingChanged(rating);
        }
    }

    /**
     * The new ids only show after the next applyRating; the current images are not redrawn.
     */
    public void setStarResIds(final int fullResId, final int halfResId, final int emptyResId) {
        starFullResId = fullResId;
        starHalfResId = halfResId;
        starEmptyResId = emptyResId;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the view is read-only or disabled.
        if (editable && isEnabled()) {
            for (int i = 0; i < stars.length; i++) {
                if (v == stars[i]) {
                    // Taps can only set whole numbers 1 to 5, and setRating notifies the listener.
                    setRating(i + 1);
                    break;
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the Bundle written by onSaveInstanceState is unwrapped; other states go to the
        // superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The superclass must receive its own saved state, not the wrapping Bundle.
            state = bundle.getParcelable("instanceState");
            // Restoring passes false so the listener is not fired; a missing key restores NaN,
            // which hides the stars.
            applyRating(bundle.getDouble("rating", Double.NaN), false);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // NaN is stored as is, so an empty rating restores as empty.
        bundle.putDouble("rating", rating);
        return bundle;
    }
}
