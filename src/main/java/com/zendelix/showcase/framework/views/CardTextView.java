/*
 * Shows a card holding single-line text with an optional icon, which can be shown or hidden with a
 * scale or slide animation. init inflates the layout and applies the styled attributes. Code that
 * later sets text or an image clears attributesApplied, so restored instance state no longer
 * overwrites it. setEnabledWithAnimation flips enabled, drives animateToState, and uses showing
 * and hiding to avoid restarting an animation already running in the same direction. Clickability
 * is the requested value combined with enabled.
 */
package com.zendelix.showcase.framework.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import de.geomobile.tourinfo.R;

import app.common.ResourceStyleables;

public class CardTextView extends CardView {

  public TextView textView;
  public int imageResource;
  /**
   * Whether the card is meant to be shown; setClickable also uses it to gate clicks.
   */
  public boolean enabled;

  /**
   * Each flag is set while its animation runs and cleared when that animation ends or is
   * cancelled.
   */
  public boolean showing;
  public boolean hiding;

  // true only while no text or image was set from code; saved state is restored only then
  public boolean attributesApplied;

  public CardTextView(Context context) {
    super(context);
    init(context, null);
  }

  public CardTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public final void init(Context context, AttributeSet attrs) {
    FrameLayout.inflate(getContext(), R.layout.view_card_text_view, this);
    textView = findViewById(R.id.card_text_view_text);
    textView.setSingleLine();

    // A card inflated as hidden starts disabled, so it is not clickable until enabled.
    enabled = getVisibility() == VISIBLE;
    setClickable(enabled);

    TypedValue typedValue = new TypedValue();
    getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
    setForeground(ResourcesCompat.getDrawable(getContext().getResources(), typedValue.resourceId, getContext().getTheme()));

    // Styleable indices are 0 image, 1 drawable padding, 2 text, 3 text color and 4 max width. A
    // value of 0 is treated as absent, so a color or width of 0 cannot be set through attributes.
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, ResourceStyleables.CARD_TEXT_VIEW);
      CharSequence text = a.getText(2);
      if (text != null) {
        textView.setText(text);
      }

      int maxWidth = a.getDimensionPixelSize(4, 0);
      if (maxWidth != 0) {
        textView.setMaxWidth(maxWidth);
      }

      int textColor = a.getColor(3, 0);
      if (textColor != 0) {
        textView.setTextColor(textColor);
      }

      // setImageResource clears attributesApplied, which is why the flag is set to true only after
      // all attributes are read.
      setImageResource(a.getResourceId(0, 0));

      int drawablePadding = a.getDimensionPixelSize(1, 0);
      if (drawablePadding != 0) {
        textView.setCompoundDrawablePadding(drawablePadding);
      }

      a.recycle();
    }

    attributesApplied = true;
  }

  public CharSequence getText() {
    return textView.getText();
  }

  public TextView getTextView() {
    return textView;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState ss = (SavedState) state;
    // Text or an image set from code after inflation takes precedence over the saved values.
    if (attributesApplied) {
      textView.setText(ss.text);
      setImageResource(ss.imageResource);
    }

    super.onRestoreInstanceState(ss.getSuperState());
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);
    // Text is kept as a plain String, so any spans are dropped on restore.
    ss.text = textView.getText().toString();
    ss.imageResource = imageResource;
    return ss;
  }

  @Override
  public void setClickable(boolean b) {
    // A disabled card stays unclickable whatever is requested; callers can only narrow
    // clickability.
    super.setClickable(b && enabled);
  }

  public void setCompoundDrawablePadding(int pixel) {
    textView.setCompoundDrawablePadding(pixel);
  }

  public void setEnabledWithAnimation(int animationDuration, boolean enabled) {
    // This runs while the field still holds the old value, so disabling makes the card unclickable
    // at once, while enabling keeps it unclickable until the final call below.
    setClickable(enabled);
    if (this.enabled == enabled) {
      return;
    }

    // The field must be updated before animateToState, which reads it to pick start and end
    // values.
    this.enabled = enabled;

    // type 0 applies the end state at once without animating
    if (animationDuration == 0) {
      animateToState(animationDuration);

      hiding = false;
      showing = false;
      setScaleY(1);
      setScaleX(1);
      setTranslationY(0);
      if (this.enabled) {
        setScaleY(1);
        setScaleX(1);
        setTranslationY(0);
        setVisibility(VISIBLE);
      } else {
        setScaleY(0);
        setScaleX(0);
        setTranslationY(getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
        setVisibility(INVISIBLE);
      }
    } else {
      if (enabled) {
        if (!showing) {
          showing = true;
          animateToState(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
              super.onAnimationCancel(animation);
              showing = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              showing = false;
            }
          }).start();
        }
        // Visibility is set at once so the show animation can be seen; when hiding, INVISIBLE is
        // set only when the animation ends, so a cancelled hide leaves the card visible.
        setVisibility(VISIBLE);
      } else {
        if (!hiding) {
          hiding = true;
          animateToState(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
              super.onAnimationCancel(animation);
              hiding = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              hiding = false;
              setVisibility(INVISIBLE);
            }
          }).start();
        }
      }
    }
    setClickable(this.enabled);
  }

  public void setImageResource(int imageRes) {
    attributesApplied = false;
    imageResource = imageRes;
    if (imageResource != 0) {
      // In right-to-left layouts the icon goes on the right, so it stays on the start side; a
      // resource of 0 leaves any current icon in place.
      if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageResource, 0);
      } else {
        textView.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
      }
    }
  }

  public void setText(int text) {
    attributesApplied = false;
    textView.setText(text);
  }

  public void setText(CharSequence text) {
    attributesApplied = false;
    textView.setText(text);
    textView.setSelected(true);
  }

  public void setTextColor(int textColor) {
    textView.setTextColor(textColor);
  }

  public void setTextMaxWidth(int maxWidth) {
    textView.setMaxWidth(maxWidth);
  }

  public void setTypeface(Typeface tf) {
    if (tf == null) {
      return;
    }
    textView.setTypeface(tf);
  }

  // type 1 scales the view, type 2 slides it vertically; other types only cancel running animations
  public final ViewPropertyAnimator animateToState(int animationDuration) {
    ViewPropertyAnimator propertyAnimator = animate();
    // Cancelling first stops any show or hide in progress, so the new animation starts from the
    // values set below rather than from a half-finished state.
    propertyAnimator.cancel();
    switch (animationDuration) {
      case 1:
        setTranslationY(0);
        // The start value is the opposite of the target: enabling snaps the scale to 0 and grows
        // it to 1, and disabling starts at 1 and shrinks to 0.
        setScaleX(enabled ? 0 : 1);
        setScaleY(enabled ? 0 : 1);
        propertyAnimator.scaleY(enabled ? 1 : 0).scaleX(enabled ? 1 : 0);
        break;

      case 2:
        setScaleX(1);
        setScaleY(1);

        // The slide distance is the measured height plus both paddings, for example 40 + 4 + 4 =
        // 48 px; enabling starts 48 px down and slides to 0, and disabling slides from 0 to 48 px.
        int i = getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        setTranslationY(enabled ? i : 0);
        propertyAnimator.translationY(enabled ? 0 : i);

        break;
      default:
        break;
    }

    return propertyAnimator;
  }

  public static class SavedState extends View.BaseSavedState {
    public String text;
    public int imageResource;

    public SavedState(Parcelable superState) {
      super(superState);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    public SavedState(Parcel in) {
      super(in);
      // Fields must be read in the same order writeToParcel writes them.
      text = in.readString();
      imageResource = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeString(text);
      out.writeInt(imageResource);
    }
  }
}
