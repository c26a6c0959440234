/*
 * Builds its whole layout in code. A horizontal row holds the start image, a weighted column of
 * title and sub text, the value text and the end icon, and a thin divider sits below the row.
 * Optional parts start hidden, and the setters show them only when given something: setOrHide does
 * this for texts, and a zero resource or null drawable check does it for images. Several setters
 * are aliases that forward to setIcon or setEndIcon. The row is clickable with feedback, while the
 * end icon handles its own clicks only when given a listener.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.extensions.ViewUtils;
import app.util.DimensionUtils;

/**
 * A clickable row: optional start image, a title with an optional sub text, an optional value on
 * the end side, an optional end icon with its own click action, and a divider below.
 */
public class SelectionButton extends LinearLayout {

    private final ImageView startImage;
    private final TextView titleView;
    private final TextView subTextView;
    private final TextView valueView;
    private final ImageView endIcon;
    private final View divider;

    public SelectionButton(Context context) { this(context, null); }

    public SelectionButton(Context context, @Nullable AttributeSet attrs) { this(context, attrs, false); }

    /** @param compact smaller vertical padding, as for rows inside detail lists */
    public SelectionButton(Context context, @Nullable AttributeSet attrs, boolean compact) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // pad is the side padding, the start image's end margin and, halved, the end icon's start
        // padding; compact only shrinks the vertical padding.
        int pad = DimensionUtils.dpToPx(context, 16f);
        int vPad = DimensionUtils.dpToPx(context, compact ? 8f : 12f);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, vPad, pad, vPad);

        startImage = new ImageView(context);
        startImage.setVisibility(GONE);
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.setMarginEnd(pad);
        row.addView(startImage, imageParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        ViewUtils.applyListItemStyle(titleView);
        subTextView = new TextView(context);
        ViewUtils.applyLabelStyle(subTextView);
        subTextView.setVisibility(GONE);
        texts.addView(titleView);
        texts.addView(subTextView);
        // Zero width with weight 1 makes the texts take all the room left, pushing the value and
        // end icon to the end side.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        valueView = new TextView(context);
        ViewUtils.applyDefaultStyle(valueView);
        valueView.setGravity(Gravity.END);
        valueView.setVisibility(GONE);
        row.addView(valueView);

        endIcon = new ImageView(context);
        endIcon.setVisibility(GONE);
        endIcon.setPadding(pad / 2, 0, 0, 0);
        row.addView(endIcon);

        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        divider = new View(context);
        divider.setBackgroundColor(0x1F000000);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(context, 1f)));

        // Clickable with feedback from the start; setNonClickable turns clicks off and removes the
        // background.
        setClickable(true);
        ViewUtils.setClickableFeedback(this);

        // The title may come from the layout (android:text).
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
        // getText gives null when android:text is absent, leaving the title empty; the typed array
        // is recycled after its single read.
        titleView.setText(a.getText(0));
        a.recycle();
    }

    public CharSequence getText() { return titleView.getText(); }
    public void setText(@Nullable CharSequence text) { titleView.setText(text); }
    public void setText(int resId) { titleView.setText(resId); }
    /**
     * Returns pixels, as TextView does, while setTextSize takes sp, so the two do not round-trip.
     */
    public float getTextSize() { return titleView.getTextSize(); }
    /** Title size in sp. */
    public void setTextSize(float sizeSp) { titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp); }
    /**
     * Keeps the current font and applies the style to it, such as Typeface.BOLD.
     */
    public void setTextTypeface(int style) { titleView.setTypeface(titleView.getTypeface(), style); }

    public CharSequence getSubText() { return subTextView.getText(); }
    public void setSubText(@Nullable CharSequence text) { setOrHide(subTextView, text); }
    public CharSequence getValueText() { return valueView.getText(); }
    public void setValueText(@Nullable CharSequence value) { setOrHide(valueView, value); }
    public void setValueWithSecondaryText(@Nullable CharSequence value, @Nullable CharSequence secondary) {
        // A missing or empty secondary text shows the value alone; "12" and "km" show as "12 km".
        setValueText(secondary == null || secondary.length() == 0 ? value : value + " " + secondary);
    }
    public void setValueWithDescription(@Nullable CharSequence value, @Nullable CharSequence description) {
        setValueText(value);
        // Screen readers announce the description instead of the visible value.
        valueView.setContentDescription(description);
    }

    public void setStartImage(@DrawableRes int res) {
        startImage.setImageResource(res);
        // A zero resource clears and hides the image.
        startImage.setVisibility(res == 0 ? GONE : VISIBLE);
    }
    /** Start image from a resource, with the given gap to the title in pixels. */
    public void setIcon(@DrawableRes int res, int gap) {
        // The cast holds because startImage was added to the LinearLayout row with LinearLayout
        // params.
        setStartImage(res);
        ((LayoutParams) startImage.getLayoutParams()).setMarginEnd(gap);
    }
    /** Start image from a drawable, tinted with the colour. */
    public void setIcon(@Nullable Drawable drawable, int color) {
        startImage.setImageDrawable(drawable);
        // SRC_IN paints the drawable's shape in the single colour.
        startImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        startImage.setVisibility(drawable == null ? GONE : VISIBLE);
    }
    public void setIconDrawable(@Nullable Drawable drawable, int color) { setIcon(drawable, color); }
    public void setImage(@Nullable Drawable drawable, int color) { setIcon(drawable, color); }

    public void setEndIcon(@DrawableRes int res, @Nullable OnClickListener listener) {
        endIcon.setImageResource(res);
        // Clears any tint left behind by setDrawableRight, which tints only after calling this.
        endIcon.clearColorFilter();
        endIcon.setVisibility(res == 0 ? GONE : VISIBLE);
        endIcon.setOnClickListener(listener);
        // setOnClickListener(null) does not reset clickability, so it is set here; without a
        // listener the icon is not clickable and touches go to the row.
        endIcon.setClickable(listener != null);
    }
    public void setActionIcon(@DrawableRes int res, @Nullable OnClickListener listener) { setEndIcon(res, listener); }
    public void setDrawableRight(@DrawableRes int res, @Nullable OnClickListener listener, @ColorRes int color) {
        setEndIcon(res, listener);
        // color is a resource id resolved here, and the tint must come after setEndIcon, which
        // clears it.
        endIcon.setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns the divider's background drawable, not a colour int.
     */
    public Drawable getDividerColor() { return divider.getBackground(); }
    public void setDividerColor(@Nullable Drawable drawable) { divider.setBackground(drawable); }

    /** Title and sub text in the colour, still clickable (a locked option that opens the paywall). */
    public void setDisabledClickableState(int color) {
        // Only the two text colours change; the image and value keep theirs.
        titleView.setTextColor(color);
        subTextView.setTextColor(color);
        setClickable(true);
    }

    public void setNonClickable() {
        setClickable(false);
        setBackground(null);
    }

    /** Bold title, as for headings in lists. */
    public void applyStyle() { titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD); }
    /**
     * Reapplies the list item style the constructor gave the title.
     */
    public void applyDefaultStyle() { ViewUtils.applyListItemStyle(titleView); }

    private static void setOrHide(TextView view, @Nullable CharSequence text) {
        view.setText(text);
        // Null and empty text hide the view so it takes no space.
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }
}
