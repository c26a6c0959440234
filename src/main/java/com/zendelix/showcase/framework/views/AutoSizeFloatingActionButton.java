/*
 * Shows a floating action button that picks its size from the screen orientation and can paint a
 * small filled dot in the top-right corner of its content area. The constructor chooses mini size
 * in landscape unless the activity is in split screen. The size override keeps the dot's inset in
 * step with that size. setShowBadge flips the flag and redraws, so the dot appears or disappears
 * on the next draw.
 */
package com.zendelix.showcase.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.geomobile.tourinfo.R;

import app.log.ViewHelpers;

import app.extensions.ViewUtils;

import app.util.DimensionUtils;

public class AutoSizeFloatingActionButton extends FloatingActionButton {

  public final Paint badgePaint = new Paint();
  public final Rect badgeBounds;
  public final float badgeRadius;
  public float badgeOffset;

  public boolean showBadge = false;

  public AutoSizeFloatingActionButton(Context context) {
    this(context, null);
  }

  public AutoSizeFloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    badgePaint.setColor(ContextCompat.getColor(context, R.color.active_notification_badge));
    badgeBounds = new Rect();
    badgeRadius = DimensionUtils.dpToPx(context, 5);

    Activity activity = ViewUtils.getActivity(this);
    // If no activity can be found from the view, split screen is treated as off, so landscape
    // alone selects the mini size.
    if (ViewHelpers.isLandscape(context) && (activity == null || !ViewHelpers.isInSplitScreen(activity))) {
      setSize(FloatingActionButton.SIZE_MINI);
    } else {
      setSize(FloatingActionButton.SIZE_NORMAL);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (showBadge) {
      getContentRect(badgeBounds);
      // The dot's centre is inset from the content rect's top-right corner by its radius plus the
      // offset; with a 5 dp radius and a 3 dp offset it sits 8 dp left of the right edge and 8 dp
      // below the top.
      canvas.drawCircle(
        badgeBounds.right - badgeRadius - badgeOffset,
        badgeBounds.top + badgeRadius + badgeOffset,
        badgeRadius,
        badgePaint);
    }
  }

  public void setShowBadge(boolean showBadge) {
    this.showBadge = showBadge;
    invalidate();
  }

  @Override
  public void setSize(int size) {
    if (size == FloatingActionButton.SIZE_MINI) {
      // The offset is updated before super.setSize so it is current by the next draw; mini buttons
      // get the smaller inset.
      badgeOffset = DimensionUtils.dpToPx(getContext(), 1.5f);
    } else {
      badgeOffset = DimensionUtils.dpToPx(getContext(), 3);
    }

    super.setSize(size);
  }
}
