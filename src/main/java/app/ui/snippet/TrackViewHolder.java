/*
 * Binds a recorded-track snippet: the four metric values with spoken descriptions, a fixed track
 * label, and a date-and-time line for the track's start, formatted in a time zone. Duration
 * prefers moving time over minimal time. handle adds a fixed three rows to usedLines, while
 * limitLines hides the label and date when fonts are enlarged and fewer than three lines are
 * allowed.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.geomobile.tourinfo.R;

import app.compat.ContextColors;
import app.extensions.LocationExtensionsKt;

public class TrackViewHolder extends SnippetViewHolder {

    public final TextView durationText;

    public final TextView lengthText;

    public final TextView ascentText;

    public final TextView descentText;

    public final PropertyView additionalLabelView;

    /**
     * Shows the track's start time, or the creation timestamp when no start time is recorded.
     */
    public final TextView dateText;

    public TrackViewHolder(ConstraintLayout root) {
        super(root);

        durationText = root.findViewById(R.id.text_duration);
        lengthText = root.findViewById(R.id.text_length);
        ascentText = root.findViewById(R.id.text_ascent);
        descentText = root.findViewById(R.id.text_descent);

        dateText = root.findViewById(R.id.text_date);
        additionalLabelView = root.findViewById(R.id.text_additional_label);
    }

    @Override
    public void limitLines(int lineLimit) {
        // Example: fontScale 1.2 with lineLimit 2 hides both the label and the date.
        if (context.getResources().getConfiguration().fontScale > 1f && lineLimit < 3) {
            additionalLabelView.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
        } else if (dateText.getVisibility() != View.VISIBLE &&
            additionalLabelView.getVisibility() != View.VISIBLE) {

            // Both views are restored only when both are currently not visible; if just one is
            // hidden, neither is changed.
            dateText.setVisibility(View.VISIBLE);
            additionalLabelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handle(@NonNull TrackSnippet snippet) {
        super.handle(snippet);

        @Nullable
        Metrics metrics = snippet.getMetrics();
        if (metrics != null) {
            @Nullable
            Duration duration = metrics.getDuration();
            if (duration != null) {
                // Prefer moving
                double moving = duration.getMoving() != null ? duration.getMoving() : duration.getMinimal();

                // Example: with a null moving duration and a minimal duration of 120, the value
                // 120 is formatted, compactly here and verbosely for the description.
                durationText.setText(formattedValueFactory.formatPrimary(moving).formatCompact());

                durationText.setContentDescription(
                    context.getString(R.string.duration) + " " +
                        formattedValueFactory.formatPrimary(moving).formatVerbose(false));
            } else {
                durationText.setText(R.string.no_value_hyphen);
                durationText.setContentDescription(
                    context.getString(R.string.duration) + " " + context.getString(R.string.unknown));
            }

            int length = metrics.getLength();
            lengthText.setText(distanceFormatter.formatValue(length));

            // Reads the text just set on lengthText, so it must stay after setText.
            lengthText.setContentDescription(
                context.getString(R.string.tacho_total_distance) + " " +
                    lengthText.getText());

            @Nullable
            Elevation elevation = metrics.getElevation();
            if (elevation != null) {
                ascentText.setText(measurementFormatter.formatAltitude(elevation.getAscent()));
                ascentText.setContentDescription(
                    context.getString(R.string.ascent) + " " + ascentText.getText());

                descentText.setText(measurementFormatter.formatAltitude(elevation.getDescent()));
                descentText.setContentDescription(
                    context.getString(R.string.descent) + " " + descentText.getText());
            } else {
                // Without elevation only ascent and descent fall back to the hyphen and are
                // announced as unknown.
                ascentText.setText(R.string.no_value_hyphen);
                ascentText.setContentDescription(
                    context.getString(R.string.ascent) + " " + context.getString(R.string.unknown));

                descentText.setText(R.string.no_value_hyphen);
                descentText.setContentDescription(
                    context.getString(R.string.descent) + " " +
                        context.getString(R.string.unknown));
            }
        } else {
            // Without metrics all four values fall back to the hyphen and are announced as
            // unknown.
            durationText.setText(R.string.no_value_hyphen);
            durationText.setContentDescription(
                context.getString(R.string.duration) + " " + context.getString(R.string.unknown));

            lengthText.setText(R.string.no_value_hyphen);
            lengthText.setContentDescription(
                context.getString(R.string.tacho_total_distance) + " " +
                    context.getString(R.string.unknown));

            ascentText.setText(R.string.no_value_hyphen);
            ascentText.setContentDescription(
                context.getString(R.string.ascent) + " " + context.getString(R.string.unknown));

            descentText.setText(R.string.no_value_hyphen);
            descentText.setContentDescription(
                context.getString(R.string.descent) + " " + context.getString(R.string.unknown));
        }


        // Show track label for all tracks
        additionalLabelView.showLabel(
            context.getString(R.string.track).toUpperCase(),
            ContextColors.getColor(context, R.color.oa_gray_57),
            ContextColors.getColor(context, R.color.oa_white),
            true);

        // A start time from getTimes wins and brings its own time zone; otherwise the meta
        // creation timestamp is used with no zone.
        String startTime;
        String timezone = null;

        if (snippet.getTimes() != null && snippet.getTimes().getStartTime() != null) {
            startTime = snippet.getTimes().getStartTime();
            timezone = snippet.getTimes().getTimezone();
        } else {
            startTime = snippet.getMeta().getTimestamp().getCreatedAt();
        }

        // When no zone came with the start time, or the creation timestamp was used, the zone is
        // derived from the snippet's point.
        if (timezone == null) {
            timezone = LocationExtensionsKt.toTimeZoneString(snippet.getPoint());
        }

        // DateUtils flags: date, year and time with abbreviated month
        dateText.setText(
            timestampFormatter.formatText(startTime)
                .formatWithZone(131093, timezone));

        // Counts three rows regardless of which values were present.
        usedLines += 3;
    }
}
