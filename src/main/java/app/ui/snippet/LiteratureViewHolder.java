/*
 * Binds a literature snippet on top of the base binding. It adds a premium title badge when the
 * snippet is labelled, a category/separator/region line, an optional ISBN row and price info.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;

import de.geomobile.tourinfo.R;

import app.compat.ContextColors;

public class LiteratureViewHolder extends SnippetViewHolder {

    public final TextView categoryText;

    public final TextView separatorText;

    public final TextView regionText;

    public final TextView isbnText;

    public final TextView priceText;

    public LiteratureViewHolder(ConstraintLayout root) {
        super(root);

        categoryText = root.findViewById(R.id.text_category);
        separatorText = root.findViewById(R.id.text_separator);
        regionText = root.findViewById(R.id.text_region);

        isbnText = root.findViewById(R.id.text_ISBN);
        priceText = root.findViewById(R.id.text_price);
    }

    @Override
    public void handle(@NonNull LiteratureSnippet snippet) {
        super.handle(snippet);

        // Premium literature gets a badge with a gold border and black text; without the label no
        // title style is applied here.
        if (snippet.hasLabel(Label.PREMIUM)) {
            applyTitleStyle(
                context,
                context.getString(R.string.premium),
                ContextColors.getColor(context, R.color.oa_premium_gold),
                ContextColors.getColor(context, R.color.oa_black));
        }

        bindCategory(categoryText, separatorText, regionText, snippet);

        // The ISBN row is counted in usedLines only when it is shown; with no ISBN it is GONE and
        // adds nothing.
        if (snippet.getIsbn() != null) {
            isbnText.setVisibility(View.VISIBLE);
            isbnText.setText(
                formatText(R.string.snippet_isbn).setValue(snippet.getIsbn()).build());
            usedLines += 1;
        } else {
            isbnText.setVisibility(View.GONE);
        }

        bindPrice(priceText, snippet.getPriceInfo());
    }

}
