/*
 * Shows a labelled row of six circles for a rating from 0 to 6: circles numbered up to the rating
 * take the active color and the rest are gray. Setting a listener turns on interactive mode, where
 * tapping a circle selects that rating, reports it to the listener and redraws. Interactive mode
 * also swaps the 70/30 width split between the label and the circles.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.geomobile.tourinfo.R;

import app.util.DimensionUtils;

public class ClassificationView extends LinearLayout {

  public ImageView[] circles;

  /**
   * Highest circle number drawn in the active color; 0 leaves all six gray.
   */
  public int classification = 0;
  public ClassificationListener listener;
  public boolean interactive = false;
  public int selectedIndex = -1;

  public TextView label;
  /**
   * Holds a color resource id, resolved in getCircleColor, not a color value.
   */
  public int activeColor;

  public LinearLayout circleGroup;

  public ClassificationView(Context context) {
    super(context);
    init(context, null);
  }

  public ClassificationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public final void init(Context context, AttributeSet attrs) {
    ClassificationView.inflate(context, R.layout.view_classification, this);

    circles = new ImageView[]{
        findViewById(R.id.circle_one),
        findViewById(R.id.circle_two),
        findViewById(R.id.circle_three),
        findViewById(R.id.circle_four),
        findViewById(R.id.circle_five),
        findViewById(R.id.circle_six)
    };

    activeColor = R.color.customer_colors__group_b;
    circleGroup = findViewById(R.id.classification_view_circle_group);
    label = findViewById(R.id.classification_view_text_label);

    // A width of zero with weights splits the row 70/30 between the label and the circles.
    label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
    circleGroup.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));

    TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
    CharSequence text = a.getText(0);
    if (text != null) {
      label.setText(text.toString());
    }

    a.recycle();
  }

  public void setActiveColor(int activeColor) {
    this.activeColor = activeColor;
  }

  public void setTextLabel(String textLabel) {
    label.setText(textLabel);
  }

  public void setClassification(int classification) {
    if (classification < 0 || classification > 6) {
      // out-of-range value: hide all circles
      for (ImageView circle : circles) {
        circle.setVisibility(GONE);
      }
      return;
    }

    // An out-of-range value leaves this field unchanged. For example, 3 tints circles 1 to 3
    // active and circles 4 to 6 gray.
    this.classification = classification;
    for (int i = 0; i < circles.length; i++) {
      circles[i].setVisibility(VISIBLE);

      circles[i].setColorFilter(getCircleColor(i + 1), PorterDuff.Mode.MULTIPLY);
    }
  }

  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
    if (interactive) {
      circleGroup.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
      label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
      int paddingPx = DimensionUtils.dpToPxInt(getContext(), 14);

      setActiveColor(R.color.customer_colors__group_b);

      for (int i = 0; i < circles.length; i++) {
        final int circleNumber = i + 1;
        circles[i].setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            // tapping the selected circle again clears the selection
            selectedIndex = selectedIndex == circleNumber ? 0 : circleNumber;
            // The listener receives 0 when the selection is cleared.
            if (listener != null) {
              listener.onClassificationSelected(selectedIndex);
            }
            setClassification(selectedIndex);
          }
        });
        // Extra vertical padding enlarges each circle's tap area.
        circles[i].setPadding(0, paddingPx, 0, paddingPx);

        circles[i].setColorFilter(getCircleColor(i + 1), PorterDuff.Mode.MULTIPLY);
      }
    } else {
      label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
      circleGroup.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));

      setActiveColor(R.color.customer_colors__group_b);

      for (int i = 0; i < circles.length; i++) {
        // Removing the click listeners makes the circles inert again.
        circles[i].setOnClickListener(null);
        circles[i].setColorFilter(getCircleColor(i + 1), PorterDuff.Mode.MULTIPLY);
      }
    }
  }

  public void setListener(ClassificationListener listener) {
    // A null listener turns interactive mode off; the click handlers read the field only when
    // tapped, so assigning it after setInteractive does not affect them.
    setInteractive(listener != null);
    this.listener = listener;
  }

  public interface ClassificationListener {
    void onClassificationSelected(int classification);
  }

  public final int getCircleColor(int i) {
    // i is a 1-based circle number, compared with the current classification.
    return ContextCompat.getColor(getContext(), i <= this.classification ? this.activeColor : R.color.oa_gray_e7);
  }
}
