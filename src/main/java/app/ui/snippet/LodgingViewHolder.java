/*
 * Binds a lodging snippet. After the base binding it fills a category/separator/region line, an
 * optional star-category row, price info and an open-state label. Only the star row changes
 * usedLines directly in this method; the category, price and open-state helpers are inherited.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.geomobile.tourinfo.R;

import java.util.Locale;

import app.format.ValueFormat;

public class LodgingViewHolder extends SnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView starCategoryText;
    public final TextView priceText;
    /**
     * Carries whatever open-state text showOpenStateLabel chooses for the snippet, not only a
     * closed state.
     */
    public final PropertyView closedLabelView;

    public LodgingViewHolder(ConstraintLayout root) {
        super(root);

        categoryText = root.findViewById(R.id.text_category);
        separatorText = root.findViewById(R.id.text_separator);
        regionText = root.findViewById(R.id.text_region);

        starCategoryText = root.findViewById(R.id.text_star_category);
        priceText = root.findViewById(R.id.text_price);
        closedLabelView = root.findViewById(R.id.text_closed_label);
    }

    @Override
    public void handle(@NonNull LodgingSnippet snippet) {
        super.handle(snippet);

        bindCategory(categoryText, separatorText, regionText, snippet);

        @Nullable
        StarCategory starCategory = snippet.getStarCategory();
        // The star value is formatted for the device's default locale and inserted into a
        // localized template; with no star category the row is GONE and usedLines is not
        // increased.
        if (starCategory != null) {
            starCategoryText.setVisibility(View.VISIBLE);
            starCategoryText.setText(formatText(R.string.snippet_star_lodging)
                .setValue(ValueFormat
                    .ofFixedDigits(0, 1)
                    .format(Locale.getDefault(), starCategory.stars())).build());
            usedLines += 1;
        } else {
            starCategoryText.setVisibility(View.GONE);
        }

        bindPrice(priceText, snippet.getPriceInfo());

        // The open state may be null and is passed on unchecked, together with the resource for
        // today's opened text, to showOpenStateLabel.
        @Nullable
        OpenState openState = snippet.getOpenState();
        showOpenStateLabel(closedLabelView, openState, R.string.openTime_todayOpened);
    }

}
