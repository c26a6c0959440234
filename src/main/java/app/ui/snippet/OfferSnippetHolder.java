package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.geomobile.tourinfo.R;

/**
 * Base snippet view holder for offers.
 */
public class OfferSnippetHolder extends SnippetViewHolder {

    /** Category and region labels. */
    public final TextView categoryView;
    public final TextView separatorView;
    public final TextView regionView;

    /** Information about the booking date and the price. */
    public final TextView offerEndView;
    public final TextView priceView;

    /**
     * Construct a new viewholder.
     */
    public OfferSnippetHolder(ConstraintLayout parent) {

        super(parent);

        categoryView = parent.findViewById(R.id.text_category);
        separatorView = parent.findViewById(R.id.text_separator);
        regionView = parent.findViewById(R.id.text_region);

        offerEndView = parent.findViewById(R.id.text_offer_end);
        priceView = parent.findViewById(R.id.text_price);
    }

    /**
     * Bind data from the OOI and also deal with layout changes
     *
     * @param ooiSnippet A new offer ooi
     */
    @Override
    public void handle(OfferSnippet ooiSnippet) {

        super.handle(ooiSnippet);

        bindCategory(categoryView, separatorView, regionView, ooiSnippet);

        // The booking end is optional. Only when it is present does the view become visible and
        // add one to usedLines.
        if (ooiSnippet.getOfferEnd() != null) {
            offerEndView.setVisibility(View.VISIBLE);
            // The offer end is parsed as a timestamp and inserted as a date into the "booking
            // until" text.
            offerEndView.setText(formatText(R.string.snippet_booking_until)
                    .setValue(timestampFormatter.formatText(ooiSnippet.getOfferEnd()).formatDate()).build());
            usedLines++;
        } else {
            offerEndView.setVisibility(View.GONE);
        }

        bindPrice(priceView, ooiSnippet.getPriceInfo());
    }

    /**
     * Offers don't have a community rating.
     *
     * @param ooiSnippet An offer snippet
     * @return Always false
     */
    @Override
    public boolean hasCommunityRating(OoiSnippet ooiSnippet) {
        // Always false for offers, whatever the snippet holds.
        return false;
    }
}
