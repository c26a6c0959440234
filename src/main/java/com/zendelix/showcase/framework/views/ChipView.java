/*
 * Shows a pill-shaped chip with an optional icon, a label and an optional close button, built from
 * an inflated layout. Two white PaintDrawables, one on the chip and one on its inner container,
 * are tinted with MULTIPLY so the white becomes the chosen color. onSizeChanged rounds both of
 * them to half the height. The label's current text color is reused to tint the icon and close
 * button, so each text color setter reapplies that tint.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import de.geomobile.tourinfo.R;

import app.log.LabelTextViews;

import app.common.ResourceStyleables;

import app.extensions.ViewUtils;

import app.util.DimensionUtils;

public class ChipView extends LinearLayout {

  public LinearLayout container;
  public TextView label;
  public ImageView icon;
  public ImageView closeButton;

  public ChipView(Context context) {
    super(context);
    init(context, null);
  }

  public ChipView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public final void init(Context context, AttributeSet attrs) {
    ChipView.inflate(context, R.layout.view_chip, this);

    // On Android 10 and later, force dark is switched off so the system does not recolor the
    // chip's explicit colors.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      setForceDarkAllowed(false);
    }

    container = findViewById(R.id.chip_container);
    icon = findViewById(R.id.chip_icon);
    ViewUtils.styleTextView(label = findViewById(R.id.chip_text));
    closeButton = findViewById(R.id.chip_close);

    // This drawable becomes the chip's own background, the outline; the container gets a separate
    // instance so the two can be tinted independently.
    PaintDrawable paintDrawable = new PaintDrawable(Color.WHITE);
    container.setGravity(Gravity.CENTER);
    container.setBackground(new PaintDrawable(Color.WHITE));
    container.setClipToOutline(true);
    int paddingHorizontal = DimensionUtils.dpToPxInt(getContext(), 8);
    int paddingVertical = DimensionUtils.dpToPxInt(getContext(), 5);
    container.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

    setGravity(Gravity.CENTER);
    setBackground(paintDrawable);
    // Clipping to the outline keeps the children inside the rounded background shape.
    setClipToOutline(true);

    TypedValue typedValue = new TypedValue();
    getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
    setForeground(ResourcesCompat.getDrawable(getContext().getResources(), typedValue.resourceId, getContext().getTheme()));

    // Styleable indices are 0 closeable, 1 color, 2 icon, 3 text and 4 text color; 0 or null means
    // not set. Without attributes no tint is applied and the close button keeps its layout
    // visibility.
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, ResourceStyleables.CHIP_VIEW);

      int iconResId = a.getResourceId(2, 0);
      if (iconResId != 0) {
        setIcon(iconResId);
      }

      int color = a.getColor(1, 0);
      if (color != 0) {
        setColor(color);
      }

      CharSequence text = a.getText(3);
      if (text != null) {
        setText(text);
      }

      int textColor = a.getColor(4, 0);
      if (textColor != 0) {
        setTextColor(textColor);
      } else {
        applyTextTint();
      }

      boolean closeable = a.getBoolean(0, false);
      setCloseable(closeable);

      a.recycle();
    }
  }

  public final void applyTextTint() {
    // The close button uses MULTIPLY, while the icon uses SRC_ATOP, which paints the text color
    // over the icon wherever it is opaque; the icon's old filter is cleared first.
    closeButton.setColorFilter(label.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
    this.icon.clearColorFilter();
    this.icon.setColorFilter(label.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
  }

  public void setColor(int color) {
    setOutlineColor(color);
    // Both backgrounds are cast to PaintDrawable, so replacing either background with another
    // drawable type makes these setters throw ClassCastException.
    PaintDrawable containerBackground = (PaintDrawable) container.getBackground();
    containerBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
  }

  public void setColorRes(int colorId) {
    setColor(ContextCompat.getColor(getContext(), colorId));
  }

  public void setCloseable(boolean closeable) {
    closeButton.setVisibility(closeable ? VISIBLE : GONE);
  }

  public void setHtmlText(CharSequence text) {
    if (text != null) {
      LabelTextViews.setHtmlText(label, text.toString(), false);
    } else {
      label.setText("");
    }
  }

  public void setIcon(int icon) {
    // A resource of 0 hides the icon.
    this.icon.setVisibility(icon != 0 ? VISIBLE : GONE);
    this.icon.setImageResource(icon);
  }

  public void setIconDrawable(Drawable iconDrawable, int sizeInPx) {
    // A null drawable hides the icon; the size caps both the maximum width and the maximum height.
    icon.setVisibility(iconDrawable != null ? VISIBLE : GONE);
    icon.setImageDrawable(iconDrawable);
    icon.setMaxHeight(sizeInPx);
    icon.setMaxWidth(sizeInPx);
  }

  public void setOnCloseClickListener(OnClickListener listener) {
    closeButton.setOnClickListener(listener);
  }

  public void setOutlineColor(int color) {
    PaintDrawable background = (PaintDrawable) getBackground();
    background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
  }

  public void setOutlineColorRes(int colorId) {
    setOutlineColor(ContextCompat.getColor(getContext(), colorId));
  }

  public void setText(CharSequence text) {
    label.setText(text);
  }

  public void setTextColor(int color) {
    label.setTextColor(color);
    applyTextTint();
  }

  public void setTextColorRes(int colorId) {
    label.setTextColor(ContextCompat.getColor(getContext(), colorId));
    applyTextTint();
  }

  public void setTextPadding(int start, int top, int end, int bottom) {
    label.setPaddingRelative(start, top, end, bottom);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    PaintDrawable paintDrawable = (PaintDrawable) getBackground();
    if (paintDrawable != null) {
      // A radius of h/2 turns both backgrounds into pills; for example, a 32 px tall chip gets 16
      // px corners. The container uses the chip's height, not its own.
      paintDrawable.setCornerRadius(h / 2f);
    }

    PaintDrawable containerBackground = (PaintDrawable) container.getBackground();
    if (containerBackground != null) {
      containerBackground.setCornerRadius(h / 2f);
    }
  }
}
