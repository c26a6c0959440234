/*
 * Shows a button made from an inflated layout with an icon and a title; its click listener is
 * attached to the inner container view rather than to this layout.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.geomobile.tourinfo.R;

import app.view.inflate.LayoutHolder;

public class IconButton extends LinearLayout {

  public View container;
  public TextView title;
  public ImageView icon;

  public IconButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public final void init(Context context) {
    // The holder inflates into this layout, so the views found here are its children.
    LayoutHolder holder = LayoutHolder.inflateWithContext(R.layout.view_icon_button, context, this);

    container = holder.findView(R.id.icon_button);
    title = (TextView) holder.findView(R.id.icon_button_title);
    icon = (ImageView) holder.findView(R.id.icon_button_icon);
  }

  public void setImage(Drawable drawable) {
    icon.setImageDrawable(drawable);
  }

  @Override
  public void setOnClickListener(OnClickListener onClickListener) {
    // Taps register only on the container; the outer LinearLayout itself gets no listener.
    container.setOnClickListener(onClickListener);
  }

  public void setText(CharSequence text) {
    title.setText(text);
  }
}
