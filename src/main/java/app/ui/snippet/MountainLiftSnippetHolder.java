/*
 * Binds a mountain lift snippet to its row views after the base snippet handling and category
 * binding. Bottom and top altitudes are shown only when present. Length is always shown and
 * counted in usedLines. The open state is passed to the closed label.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.geomobile.tourinfo.R;

/**
 * Downhill informations
 */
public class MountainLiftSnippetHolder extends SnippetViewHolder {

    /** Category icon and names */
    public final TextView categoryView;
    public final TextView separatorView;
    public final TextView regionView;

    /** Altitude information */
    public final TextView altitudeBottomView;
    public final TextView altitudeTopView;

    /** Length */
    public final TextView lengthView;

    /** Closed label */
    public final PropertyView closedLabelView;

    /**
     * Construct a new viewholder.
     */
    public MountainLiftSnippetHolder(ConstraintLayout parent) {

        super(parent);

        // Every view is looked up once in the constructor, so handle can rebind the same views for
        // each snippet without searching the layout again.
        categoryView = parent.findViewById(R.id.text_category);
        separatorView = parent.findViewById(R.id.text_separator);
        regionView = parent.findViewById(R.id.text_region);

        altitudeBottomView = parent.findViewById(R.id.text_altitude_bottom);
        altitudeTopView = parent.findViewById(R.id.text_altitude_top);
        lengthView = parent.findViewById(R.id.text_length);

        closedLabelView = parent.findViewById(R.id.text_closed_label);
    }

    /**
     * Bind data from the OOI and also deal with layout changes
     *
     * @param ooiSnippet A new mountain lift ooi
     */
    @Override
    public void handle(MountainLiftSnippet ooiSnippet) {

        super.handle(ooiSnippet);

        bindCategory(categoryView, separatorView, regionView, ooiSnippet);

        final Integer altitudeBottom = ooiSnippet.getAltitudeBottom();
        // A null altitude hides its view with GONE, so the ConstraintLayout drops its space
        // instead of leaving a blank gap.
        if (altitudeBottom != null) {
            altitudeBottomView.setVisibility(View.VISIBLE);
            altitudeBottomView.setText(measurementFormatter.formatAltitude(altitudeBottom));
        } else {
            altitudeBottomView.setVisibility(View.GONE);
        }

        final Integer altitudeTop = ooiSnippet.getAltitudeTop();
        if (altitudeTop != null) {
            altitudeTopView.setVisibility(View.VISIBLE);
            altitudeTopView.setText(measurementFormatter.formatAltitude(altitudeTop));
        } else {
            altitudeTopView.setVisibility(View.GONE);
        }

        // Length is made visible on every bind, even after an earlier snippet in the same row,
        // because it has no null branch.
        lengthView.setVisibility(View.VISIBLE);
        lengthView.setText(distanceFormatter.formatValue(ooiSnippet.getLength()));
        // Only the length increments usedLines here; the altitude views do not, whether shown or
        // hidden.
        usedLines++;

        OpenState openState = ooiSnippet.getOpenState();
        // The inherited showOpenedState decides what the closed label shows for the snippet's open
        // state.
        showOpenedState(closedLabelView, openState);
    }

}
