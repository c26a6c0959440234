/*
 * A vertical block with a header, a short and a long HTML description, a top divider and a bottom
 * spacer, all hidden at runtime until content arrives. Text comes from XML attributes or setters.
 * Setting a description that `setHtmlText` accepts reveals that text and the spacer, shows the
 * header if it has text, and re-evaluates the divider. The divider shows only when enabled through
 * `configureSeparator` or `setTopSeparatorEnabled`, and then only when a description has text or
 * visibility is forced. The header can also carry an info icon that opens a knowledge page.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zendelix.showcase.framework.BaseFragment;

import de.geomobile.tourinfo.R;

import app.action.KnowledgePageFragment;

import app.log.LabelTextViews;

import app.common.ResourceStyleables;

import app.menu.OoiNavigation;

@SuppressWarnings("WeakerAccess")
public class HeaderDescriptionView extends LinearLayout {

    public TextView headerText;

    public TextView shortDescriptionText;

    public TextView longDescriptionText;

    public View dividerView;

    public View bottomMarginView;

    public boolean topSeparatorEnabled;

    public HeaderDescriptionView(@NonNull final Context context) {
        super(context);
        initView(context, null);
    }

    public HeaderDescriptionView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        inflate(context, R.layout.view_header_description, this);

        setOrientation(VERTICAL);

        dividerView = findViewById(R.id.divider_view);
        headerText = findViewById(R.id.text_description_header);
        shortDescriptionText = findViewById(R.id.text_description_short);
        longDescriptionText = findViewById(R.id.text_description_long);
        bottomMarginView = findViewById(R.id.bottom_margin_view);

        // Everything starts hidden, and each part is revealed only by the setters below. The
        // editor preview keeps them visible.
        if (!isInEditMode()) {
            dividerView.setVisibility(GONE);
            headerText.setVisibility(GONE);
            shortDescriptionText.setVisibility(GONE);
            longDescriptionText.setVisibility(GONE);
            bottomMarginView.setVisibility(GONE);
        }

        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, ResourceStyleables.HEADER_DESCRIPTION);
            // Attribute indices: 0 description, 1 header, 2 short description
            final String header = array.getString(1);
            final String description = array.getString(0);
            final String shortDescription = array.getString(2);
            array.recycle();

            // The header is applied before the descriptions with visibility requested, so an XML
            // header shows even without any description.
            if (header != null) {
                setHeaderText(header, true);
            }

            if (description != null) {
                setDescription(description);
            }

            if (shortDescription != null) {
                setShortDescription(shortDescription);
            }
        }
    }

    /**
     * Set a text on or clear the header view
     *
     * @param textRes string-resource to set, 0 means clear the currently displayed text
     * @param visible if true, set the header view to visible (only if it contains text)
     */
    public void setHeaderResource(@StringRes int textRes, boolean visible) {
        if (textRes != 0) {
            headerText.setText(textRes);
        } else {
            // Clear the text
            headerText.setText(null);
        }

        // This only ever switches the header on. Passing `visible` false, or clearing the text,
        // leaves the current visibility as it was.
        if (visible && headerText.getText() != null && headerText.getText().length() > 0) {
            headerText.setVisibility(VISIBLE);
        }
    }

    public void setHeaderText(String text, boolean visible) {
        headerText.setText(text);

        // A null or empty text leaves the visibility unchanged, just as in `setHeaderResource`.
        if (visible && text != null && !text.isEmpty()) {
            headerText.setVisibility(VISIBLE);
        }
    }

    public void setInfoClickListener(BaseFragment baseFragment, OoiNavigation.HelpPage helpPage) {
        // Without a fragment this returns without adding the icon or the click handler.
        if (baseFragment == null || headerText == null) {
            return;
        }

        // The info icon is placed at the end of the header text, using the drawable's own size.
        headerText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_info_blue_gray_24dp), null);
        headerText.setOnClickListener(view -> onInfoClicked(baseFragment, helpPage, view));
    }

    /**
     * When enabled, `forceVisible` shows the divider even before any description has text. When
     * disabled, the divider is hidden whatever `forceVisible` says.
     */
    public void configureSeparator(boolean isEnabled, boolean forceVisible) {
        topSeparatorEnabled = isEnabled;
        updateTopSeparator(forceVisible);
    }

    public void setDescription(@Nullable final String description) {
        // When setHtmlText returns false, nothing here changes.
        if (LabelTextViews.setHtmlText(longDescriptionText, description)) {
            // On success, links are made clickable and the divider is re-evaluated without forcing
            // it. The header is revealed only if it already holds text.
            LabelTextViews.enableLinks(longDescriptionText);
            longDescriptionText.setVisibility(VISIBLE);
            bottomMarginView.setVisibility(VISIBLE);
            updateTopSeparator(false);
            if (LabelTextViews.hasText(headerText)) {
                headerText.setVisibility(VISIBLE);
            }

        }
    }

    /**
     * This never reveals the header; it appears only once a description is set.
     */
    public void setHeader(@Nullable final String header) {
        setHeaderText(header, false);
    }

    public void setHeader(@StringRes final int header) {
        setHeaderResource(header, false);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The same listener also goes to both description texts, so taps on them reach it as well.
        // The header keeps its own listener.
        super.setOnClickListener(l);
        longDescriptionText.setOnClickListener(l);
        shortDescriptionText.setOnClickListener(l);
    }

    public void setShortDescription(@Nullable final String description) {
        // Mirrors `setDescription` for the short text, including revealing the spacer and the
        // header.
        if (LabelTextViews.setHtmlText(shortDescriptionText, description)) {
            LabelTextViews.enableLinks(shortDescriptionText);
            shortDescriptionText.setVisibility(VISIBLE);
            bottomMarginView.setVisibility(VISIBLE);
            updateTopSeparator(false);
            if (LabelTextViews.hasText(headerText)) {
                headerText.setVisibility(VISIBLE);
            }
        }
    }

    public boolean hasDescriptionText() {
        return LabelTextViews.hasText(longDescriptionText) || LabelTextViews.hasText(shortDescriptionText);
    }

    public static void onInfoClicked(@NonNull BaseFragment baseFragment, @NonNull OoiNavigation.HelpPage helpPage, View view) {
        OoiNavigation.showKnowledgePage(baseFragment, new KnowledgePageFragment.Config(helpPage));
    }

    public void setTopSeparatorEnabled(boolean isEnabled) {
        configureSeparator(isEnabled, false);
    }

    public final void updateTopSeparator(boolean showAlways) {
        // For example, if the divider is enabled but no description has text and `showAlways` is
        // false, it is hidden. Once a description is set, it shows.
        if (topSeparatorEnabled && (hasDescriptionText() || showAlways)) {
            setTopSeparatorVisibility(View.VISIBLE);
        } else {
            setTopSeparatorVisibility(View.GONE);
        }
    }

    public void setTopSeparatorVisibility(int visibility) {
        if (dividerView != null) {
            dividerView.setVisibility(visibility);
        }
    }
}
