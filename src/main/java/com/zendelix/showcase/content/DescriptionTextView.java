/*
 * A text block with a "read more" button that is shown only when the text is cut short or the
 * caller asks for it. The XML `android:maxLines` value limits the text view, and every setter goes
 * to that inner text view. After setting text, callers call `setReadMore` or `updateReadMore` to
 * decide whether the button shows. `hideReadMore` wins over `expandable`. Without either flag, the
 * button's visibility comes from the laid-out text, measured in a posted step. A long press on the
 * text copies it to the clipboard.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.utils.StringUtils;

import app.log.LabelTextViews;

import de.geomobile.tourinfo.R;

@SuppressWarnings("WeakerAccess")
public class DescriptionTextView extends ConstraintLayout {

    public TextView descriptionText;

    public Button readMoreButton;

    /**
     * When true, `updateReadMore` shows the button without measuring whether the text is actually
     * truncated.
     */
    public boolean expandable = false;

    /**
     * Checked before `expandable` in `updateReadMore`, so it hides the button even when
     * `expandable` is true.
     */
    public boolean hideReadMore = false;

    public DescriptionTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(final Context context, final AttributeSet attrs) {
        inflate(context, R.layout.view_description_text, this);

        descriptionText = findViewById(R.id.description_text);

        readMoreButton = findViewById(R.id.description_button_read_more);
        // The button stays hidden at runtime until `updateReadMore` decides. In the layout editor
        // preview it is left visible.
        if (!isInEditMode()) {
            readMoreButton.setVisibility(View.GONE);
        }

        if (attrs != null) {
            // Only `android:maxLines` is read. If the attribute is absent, `Integer.MAX_VALUE` is
            // used, which means no line cap.
            final TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
            final int maxLines = array.getInt(0, Integer.MAX_VALUE);
            descriptionText.setMaxLines(maxLines);
            array.recycle();
        } else {
            descriptionText.setMaxLines(Integer.MAX_VALUE);
        }

        descriptionText.setOnLongClickListener(v -> copyDescriptionToClipboard(context, v));
        expandable = false;
    }

    /**
     * A null `Layout` means the text has not been laid out yet. In that case nothing changes and
     * the button keeps its previous visibility.
     */
    private void updateReadMoreVisibility() {
        if (descriptionText != null) {
            final Layout textLayout = descriptionText.getLayout();

            if (textLayout != null) {
                final int lines = textLayout.getLineCount();
                final int maxLines = descriptionText.getMaxLines();
                // More lines than allowed counts as collapsed, for example 5 laid-out lines with a
                // `maxLines` of 3. The loop below also catches text that fits the line count but
                // has an ellipsized line.
                boolean collapsed = lines > maxLines;

                for (int i = 0; i < lines; i++) {
                    if (textLayout.getEllipsisCount(i) > 0) {
                        collapsed = true;
                        break;
                    }
                }

                readMoreButton.setVisibility(collapsed ? View.VISIBLE : View.GONE);
            }
        }
    }

    public final void updateReadMore() {
        if (hideReadMore) {
            readMoreButton.setVisibility(View.GONE);
        } else if (expandable) {
            readMoreButton.setVisibility(View.VISIBLE);
        } else {
            // Posting defers the check until after pending work on the UI thread, which gives the
            // freshly set text a chance to get a `Layout`.
            descriptionText.post(this::updateReadMoreVisibility);
        }
    }

    public void enableLinks() {
        if (descriptionText != null) {
            LabelTextViews.enableLinks(descriptionText);
        }
    }

    /**
     * The flags are stored even if the button is missing. The button is only wired and updated
     * when it exists.
     */
    public void setReadMore(@NonNull View.OnClickListener onClickListener, boolean expandable, boolean hideReadMore) {
        this.expandable = expandable;
        this.hideReadMore = hideReadMore;
        if (readMoreButton != null) {
            readMoreButton.setOnClickListener(onClickListener);
            updateReadMore();
        }
    }

    public void setMaxLines(int maxLines) {
        if (descriptionText != null) {
            descriptionText.setMaxLines(maxLines);
        }
    }

    public void setText(CharSequence text) {
        if (descriptionText != null) {
            descriptionText.setText(text);
        }
    }

    /**
     * Returns true so the long click counts as consumed. The view argument is not used.
     */
    private boolean copyDescriptionToClipboard(final Context context, final View view) {
        StringUtils.copyToClipboardAndShowToast(context, descriptionText.getText().toString());

        return true;
    }

    public CharSequence getText() {
        return descriptionText != null ? descriptionText.getText() : null;
    }
}
