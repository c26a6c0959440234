/*
 * Binds a ski-resort snippet into its layout. The open state becomes either a percentage bar with
 * a percent text or a coloured label, and the snowfall and lift counts fill two text rows. It runs
 * as the ski-resort handle overload after the base bind has set up the context and formatters, and
 * it calls the base handler first so rating and distance are still bound. It then adds a fixed
 * three lines to the shared line count that arrangeRows later checks.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.showcase.framework.views.PercentageView;

import de.geomobile.tourinfo.R;

import app.compat.ContextColors;
import units2.DistanceCategory;

/**
 * Snippet view holder for {@link SkiResortSnippet}s.
 */
public class SkiResortViewHolder extends SnippetViewHolder {

    public final PercentageView percentageView;
    public final TextView percentageText;
    public final TextView closedLabel;
    public final TextView snowfallText;
    public final TextView liftsText;

    public SkiResortViewHolder(ConstraintLayout itemLayout) {
        super(itemLayout);

        percentageView = itemLayout.findViewById(R.id.percentage_view);
        percentageText = itemLayout.findViewById(R.id.text_percentage);
        closedLabel = itemLayout.findViewById(R.id.label_closed);
        snowfallText = itemLayout.findViewById(R.id.text_snowfall);
        liftsText = itemLayout.findViewById(R.id.text_lifts);
    }

    @Override
    public void handle(SkiResortSnippet skiResortSnippet) {
        super.handle(skiResortSnippet);

        // Open and partly open resorts show the bar and percent text and hide the label, while
        // closed and unknown states do the reverse. INVISIBLE rather than GONE keeps the hidden
        // views taking their place in the layout.
        switch (skiResortSnippet.getOpenState()) {
            case OPENED:
            case PARTLY_OPENED:
                closedLabel.setVisibility(View.INVISIBLE);
                percentageView.setVisibility(View.VISIBLE);
                percentageText.setVisibility(View.VISIBLE);

                // The same open percent drives both the bar and the formatted value put into the
                // snippet_open_percent string.
                percentageView.setPercentage(skiResortSnippet.getOpenPercent());

                percentageText.setText(
                        formatText(R.string.snippet_open_percent)
                                .setValue(percentFormatter.withValue(skiResortSnippet.getOpenPercent()).formatDefault())
                                .build()
                );

                break;
            case CLOSED:
                closedLabel.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);

                // Closed and unknown share one label, so each case sets the text, text colour and
                // background itself rather than relying on what an earlier bind left.
                closedLabel.setText(R.string.openTime_closed);
                closedLabel.setTextColor(ContextColors.getColor(closedLabel.getContext(), R.color.oa_white));
                closedLabel.setBackgroundColor(ContextColors.getColor(closedLabel.getContext(), R.color.background_color_closed));
                break;
            case UNKNOWN:
                closedLabel.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);

                closedLabel.setText(R.string.abbreviation_not_available);
                closedLabel.setTextColor(ContextColors.getColor(closedLabel.getContext(), android.R.color.primary_text_light));
                closedLabel.setBackgroundColor(ContextColors.getColor(closedLabel.getContext(), R.color.oa_light_gray));
                break;
        }

        SnowInfo snowInfo = skiResortSnippet.getSnowInfo();
        // Missing snow data or a top snowfall of zero or less falls back to a formatted zero snow
        // depth, so both branches write the row.
        if (snowInfo != null && snowInfo.getSnowfallTotalTop() > 0) {
            snowfallText.setText(measurementFormatter.formatSnow(snowInfo.getSnowfallTotalTop()));
        } else {
            snowfallText.setText(distanceFormatter.withValue(0.0).withMeasureType(DistanceCategory.DEPTH_OF_SNOW).formatDefault());
        }

        LiftsInfo liftsInfo = skiResortSnippet.getLiftsInfo();
        // With 12 of 30 lifts open, the rate string receives "12" and "30". No lift data or a
        // total of zero shows the not-available text instead.
        if (liftsInfo != null && liftsInfo.getTotal() > 0) {
            liftsText.setText(formatText(R.string.rate_first_second)
                    .setFirst(formatInteger(liftsInfo.getOpen()))
                    .setSecondValue(formatInteger(liftsInfo.getTotal()))
                    .build());
        } else {
            liftsText.setText(R.string.abbreviation_not_available);
        }

        // Counts this layout's content as three lines toward the total that arrangeRows compares
        // when deciding on the distance and rating rows.
        usedLines += 3;
    }
}
