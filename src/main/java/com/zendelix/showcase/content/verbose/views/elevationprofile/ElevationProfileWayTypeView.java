/*
 * Shows a tour's way types as a horizontal bar of colored blocks plus a legend of labeled entries,
 * both built from the tour's way-type legend. setData stores the tour, clears the cached total
 * length and calls updateLegend. updateLegend sorts the entries longest first, rebuilds both
 * containers and sizes each block by its share of the total. computeTotalLength sums the entry
 * lengths once per tour, and both the bar widths and each LegendEntryView's percentage use it.
 * initView sets the containers and formatters, so it must run before any entry is bound.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import de.geomobile.tourinfo.R;

import app.format.FormattedText;
import app.format.ValueFormat;

import app.format2.DistanceFormatter;
import app.format2.FormatterFactory;
import app.format2.PercentFormatter;

import app.util.DimensionUtils;
import app.util.DisplayMetricsHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.log.ColorUtils;

import app.extensions.TextUtilsKt;

/**
 * Generates view holding a colored bar and legend for way types.
 */
public class ElevationProfileWayTypeView extends LinearLayout {

    public ElevationProfileLegendView legendView;

    public LinearLayout colorBar;

    public Tour tour;

    /**
     * Both margins are subtracted from the screen width when sizing bar blocks, and updateLegend
     * also writes them into this view's own margin layout params.
     */
    public int rightMargin;

    public int leftMargin;

    public int blockHeight;

    public DistanceFormatter lengthFormatter;

    public PercentFormatter percentFormatter;

    // total length cache
    public double totalLength = Double.NaN;

    /**
     * Used for XML inflation; no margins are passed, so both stay 0.
     */
    public ElevationProfileWayTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefault(context);
    }

    public ElevationProfileWayTypeView(Context context, int leftMargin, int rightMargin) {
        super(context);
        initWithMargins(context, leftMargin, rightMargin);
    }

    /**
     * Takes right before left, the reverse of initWithMargins; the values only take effect on the
     * next updateLegend.
     */
    public void setMargins(int right, int left) {
        this.rightMargin = right;
        this.leftMargin = left;
    }

    public final void initDefault(Context context) {
        initView(context, null, -1, -1);
    }

    public final void initWithMargins(Context context, int left, int right) {
        initView(context, null, left, right);
    }

    public final void initView(Context context, Tour tour, int left, int right) {
        inflate(context, R.layout.elevation_profile_extended_bottom, this);

        legendView = (ElevationProfileLegendView) findViewById(R.id.tagCloudView);
        colorBar = (LinearLayout) findViewById(R.id.lLColoredBlock);

        percentFormatter = FormatterFactory.fromContext(getContext()).createPercentFormatter();
        lengthFormatter = FormatterFactory.fromContext(getContext()).createDistanceFormatter();

        setOrientation(LinearLayout.VERTICAL);
        blockHeight = DimensionUtils.dpToPx(getContext(), 8.0f);

        // -1 marks a margin as not given; if either side is given, both are assigned, so a -1 on
        // the other side is stored as it is.
        if (left > -1 || right > -1) {
            setMargins(right, left);
        }

        if (tour != null) {
            setData(tour);
        }
    }

    /**
     * Stays NaN while the tour has no way-type info; otherwise it sums once, e.g. entries of 3000
     * and 1000 give 4000, and later calls reuse that sum until setData resets it.
     */
    public final double computeTotalLength() {
        if (Double.isNaN(totalLength) && tour.getWayTypeInfo() != null) {
            totalLength = 0.0d;
            for (LegendEntry oo : tour.getWayTypeInfo().getLegend()) {
                totalLength += oo.getLength();
            }
        }

        return totalLength;
    }

    public final void updateLegend() {
        if (legendView != null && tour != null) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // Margins are only written when the parent supplied margin-capable params.
            if (layoutParams instanceof MarginLayoutParams) {
                ((MarginLayoutParams) layoutParams).leftMargin = leftMargin;
                ((MarginLayoutParams) layoutParams).rightMargin = rightMargin;
            }

            List<LegendEntry> entries;
            if (tour.getWayTypeInfo() != null) {
                entries = tour.getWayTypeInfo().getLegend();
            }
            else {
                entries = new ArrayList<>();
            }

            // sort by length, longest first
            Collections.sort(entries, new LengthComparator());

            legendView.removeAllViews();
            colorBar.removeAllViews();

            final double totalLength = computeTotalLength();
            for (LegendEntry entry : entries) {
                LegendEntryView entryView = new LegendEntryView(getContext(), entry);
                legendView.addView(entryView);

                View v = new View(getContext());
                v.setBackgroundColor(ColorUtils.toColorInt(entry.getColor()));
                // The *100 and /100 cancel, leaving a fraction: 3000 of 4000 gives 0.75, so on a
                // 1080 px screen with margins 20 and 40 the block is (1080-60)*0.75 = 765 px after
                // the int cast.
                double perc = entry.getLength() * 100.0 / totalLength / 100.0;
                double width = (DisplayMetricsHolder.from(getContext()).screenWidth() - rightMargin - leftMargin) * perc;
                ViewGroup.LayoutParams llParams = new ViewGroup.LayoutParams((int) width, blockHeight);
                v.setLayoutParams(llParams);
                colorBar.addView(v);
            }
        }
    }

    public void setData(Tour tour) {
        this.tour = tour;
        // Clearing the cache first makes updateLegend sum the new tour's entries rather than reuse
        // the previous total.
        totalLength = Double.NaN;
        updateLegend();
    }

    /**
     * Being an inner class, it reads the outer view's formatters and total; a null entry leaves
     * the inflated layout unfilled.
     */
    public class LegendEntryView extends LinearLayout {
        public LegendEntryView(Context context, LegendEntry entry) {
            super(context);
            bind(context, null, entry);
        }

        public final void bind(Context context, AttributeSet attrs, LegendEntry entry) {
            inflate(context, R.layout.view_legend, this);

            TextView badge = (TextView) findViewById(R.id.legendText);
            View color = findViewById(R.id.legendColor);

            if (entry != null) {
                // Unlike the bar, this stays on a 0 to 100 scale: 3000 of 4000 gives 75, shown
                // with one decimal in parentheses after the capitalized title and the formatted
                // length.
                double perc = entry.getLength() * 100.0 / computeTotalLength();
                String percent = percentFormatter.withValue(perc).formatValue(ValueFormat.ofOneDecimal());
                CharSequence text = FormattedText.create(context)
                    .append(TextUtilsKt.capitalize(entry.getTitle()))
                    .append(" ")
                    .append(lengthFormatter.formatValue(entry.getLength()))
                    .appendParenthesized(percent)
                    .build();


                badge.setText(text);
                color.setBackgroundColor(ColorUtils.toColorInt(entry.getColor()));
            }
        }
    }

    public class LengthComparator implements Comparator<LegendEntry> {
        @Override
        public int compare(LegendEntry lhs, LegendEntry rhs) {
            // The arguments are swapped so longer lengths sort first; equal lengths compare as 0.
            return Double.compare(rhs.getLength(), lhs.getLength());
        }
    }
}
