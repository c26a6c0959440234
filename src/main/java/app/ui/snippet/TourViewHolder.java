/*
 * Binds a tour snippet into a card: a title badge for premium or top tours, four metric values
 * with spoken content descriptions, and up to three labels for difficulty, plan or stage, and open
 * state. handle counts the metrics as two rows in usedLines and a label row as one more, using the
 * ratingShown flag to avoid counting that row twice. limitLines, called separately, hides all
 * three label views when the font is scaled up and fewer than three lines are allowed, and
 * otherwise sets them visible.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.geomobile.tourinfo.R;

import java.util.Locale;

import app.compat.ContextColors;
import app.pages.DifficultyItem;
import app.util.DimensionUtils;
import app.format.FormattedText;
import app.log.ColorUtils;
import app.log.ViewHelpers;

public class TourViewHolder extends SnippetViewHolder {

    public final TextView durationText;

    public final TextView lengthText;

    public final TextView ascentText;

    public final TextView descentText;

    /**
     * Shows the difficulty from DifficultyItem and is GONE when applyTo reports that nothing was
     * applied.
     */
    public final PropertyView difficultyView;

    /**
     * Shows one of the plan label, the stages-tour label or a stage number, in that priority.
     */
    public final PropertyView additionalLabelView;

    /**
     * Shows the open state as a coloured label and is GONE for a missing or UNKNOWN state.
     */
    public final PropertyView closedLabelView;

    public TourViewHolder(ConstraintLayout root) {
        super(root);

        durationText = root.findViewById(R.id.text_duration);
        lengthText = root.findViewById(R.id.text_length);
        ascentText = root.findViewById(R.id.text_ascent);
        descentText = root.findViewById(R.id.text_descent);
        difficultyView = root.findViewById(R.id.text_difficulty);
        additionalLabelView = root.findViewById(R.id.text_additional_label);

        closedLabelView = root.findViewById(R.id.text_closed_label);
    }

    @Override
    public void limitLines(int lineLimit) {
        // Example: at fontScale 1.3 with lineLimit 2 all three labels are hidden; with lineLimit
        // 3, or at fontScale 1.0, all three are set VISIBLE.
        if (context.getResources().getConfiguration().fontScale > 1f && lineLimit < 3) {
            additionalLabelView.setVisibility(View.GONE);
            difficultyView.setVisibility(View.GONE);
            closedLabelView.setVisibility(View.GONE);
        } else {
            // The check avoids a redundant setVisibility call when the view is already visible.
            if (additionalLabelView.getVisibility() != View.VISIBLE) {
                additionalLabelView.setVisibility(View.VISIBLE);
            }

            if (difficultyView.getVisibility() != View.VISIBLE) {
                difficultyView.setVisibility(View.VISIBLE);
            }

            if (closedLabelView.getVisibility() != View.VISIBLE) {
                closedLabelView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void handle(@NonNull TourSnippet snippet) {
        super.handle(snippet);

        // Premium takes precedence, so a tour labelled both PREMIUM and TOP gets only the premium
        // badge.
        if (snippet.hasLabel(Label.PREMIUM)) {
            applyTitleStyle(
                context,
                context.getString(R.string.premium),
                ContextColors.getColor(context, R.color.oa_premium_gold),
                ContextColors.getColor(titleView.getContext(), R.color.oa_black));
        } else if (snippet.hasLabel(Label.TOP)) {
            final boolean isDarkMode = ViewHelpers.isDarkMode(context);

            // The border stays black in both modes; only the label text colour depends on dark
            // mode.
            final @ColorInt int borderColor = ContextColors.getColor(context, R.color.oa_black);
            // Inverse top label for dark mode
            final @ColorInt int labelTextColor =
                isDarkMode
                    ? ColorUtils.invert(ContextColors.getColor(context, R.color.oa_white))
                    : ContextColors.getColor(context, R.color.oa_white);

            // Upper-casing uses the English locale, so the result does not depend on the device
            // locale's casing rules.
            applyTitleStyle(
                context,
                context.getString(R.string.label_top).toUpperCase(Locale.ENGLISH),
                borderColor,
                labelTextColor);
        }

        @Nullable
        Metrics metrics = snippet.getMetrics();
        // Without a Metrics object all four fields show the no-value hyphen and each is announced
        // as unknown.
        if (metrics != null) {
            @Nullable
            Duration duration = metrics.getDuration();
            if (duration != null) {
                // Tours show the minimal duration; the same value is formatted twice, compactly
                // for display and verbosely for the content description.
                durationText.setText(formattedValueFactory.formatPrimary(duration.getMinimal()).formatCompact());

                durationText.setContentDescription(
                    context.getString(R.string.duration) + " " +
                        formattedValueFactory.formatPrimary(duration.getMinimal()).formatVerbose(false));
            } else {
                durationText.setText(R.string.no_value_hyphen);
                durationText.setContentDescription(
                    context.getString(R.string.duration) + " " + context.getString(R.string.unknown));
            }

            int length = metrics.getLength();
            lengthText.setText(distanceFormatter.formatValue(length));

            // Reads the text just set on lengthText, so it must stay after setText; otherwise the
            // description would announce an earlier value.
            lengthText.setContentDescription(
                context.getString(R.string.tacho_total_distance) + " " +
                    lengthText.getText());

            @Nullable
            Elevation elevation = metrics.getElevation();
            // Without elevation only ascent and descent fall back to the hyphen and read as
            // unknown; duration and length are unaffected.
            if (elevation != null) {
                ascentText.setText(measurementFormatter.formatAltitude(elevation.getAscent()));
                ascentText.setContentDescription(
                    context.getString(R.string.ascent) + " " + ascentText.getText());

                descentText.setText(measurementFormatter.formatAltitude(elevation.getDescent()));
                descentText.setContentDescription(
                    context.getString(R.string.descent) + " " + descentText.getText());
            } else {
                ascentText.setText(R.string.no_value_hyphen);
                ascentText.setContentDescription(
                    context.getString(R.string.ascent) + " " + context.getString(R.string.unknown));

                descentText.setText(R.string.no_value_hyphen);
                descentText.setContentDescription(
                    context.getString(R.string.descent) + " " +
                        context.getString(R.string.unknown));
            }
        } else {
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

        // The metrics count as two rows whether or not any value was present.
        usedLines += 2;

        // hasDifficultyOrLabel records whether any label view is shown; labelCount counts how
        // many, and below it decides whether the rating row is hidden.
        boolean hasDifficultyOrLabel = false;
        int labelCount = 0;

        // applyTo reports whether a difficulty could be put into the view; that result drives both
        // the view's visibility and the label counters.
        if (DifficultyItem.fromSnippet(snippet).applyTo(context, difficultyView, true)) {
            hasDifficultyOrLabel = true;
            labelCount++;
            setVisibilityIfChanged(difficultyView, View.VISIBLE);
        } else {
            setVisibilityIfChanged(difficultyView, View.GONE);
        }

        // Only one of these branches runs, so the additional label view carries at most one label
        // and adds at most one to labelCount.
        if (snippet.hasLabel(Label.PLAN)) {
            setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
            hasDifficultyOrLabel = true;
            additionalLabelView.showLabel(
                context.getString(R.string.tour_plan).toUpperCase(),
                ContextColors.getColor(context, R.color.oa_gray_57),
                ContextColors.getColor(context, R.color.oa_white),

                true);
            labelCount++;
        } else if (snippet.isStagesTour()) {
            setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
            hasDifficultyOrLabel = true;
            additionalLabelView.showLabelResource(R.string.stagesTour, true);
            labelCount++;
        } else {
            // A tour with no stage info hides this label; otherwise only the first stage entry is
            // used.
            if (snippet.getStageTourInfo() == null || snippet.getStageTourInfo().isEmpty()) {
                setVisibilityIfChanged(additionalLabelView, View.GONE);
            } else {
                setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
                hasDifficultyOrLabel = true;
                int stage = snippet.getStageTourInfo().get(0).getStage();
                // Example: stage 3 fills the stage template with "3", while a stage of 0 or below
                // shows the generic stage text instead.
                if (stage > 0) {
                    additionalLabelView.showLabelText(
                        FormattedText.createFromResource(context, R.string.stageApps)
                            .setValue(String.valueOf(stage))
                            .build(),
                        true);
                } else {
                    additionalLabelView.showLabelText(context.getString(R.string.stage), true);
                }
                labelCount++;
            }
        }

        // When the snippet has no open state at all, closedLabelView is hidden.
        if (snippet.getOpenState() != null) {
            @Nullable OpenState openState = snippet.getOpenState();
            // UNKNOWN is treated like a missing state and hides the label; any other state counts
            // as a shown label.
            if (openState != null && openState != OpenState.UNKNOWN) {
                hasDifficultyOrLabel = true;
                setVisibilityIfChanged(closedLabelView, View.VISIBLE);
                switch (openState) {
                    case CLOSED:
                        closedLabelView.showColoredLabel(
                            R.string.openedState_closed,
                            ContextColors.getColor(context, R.color.oa_open_state_closed),
                            true);
                        break;
                    case OPENED:
                        closedLabelView.showColoredLabel(
                            R.string.openedState_opened,
                            ContextColors.getColor(context, R.color.oa_open_state_opened),
                            true);
                        break;
                    case PARTLY_OPENED:
                        closedLabelView.showColoredLabel(
                            R.string.partly_open,
                            ContextColors.getColor(context, R.color.oa_open_state_partly),
                            true);
                        break;
                    default:
                        break;
                }
                labelCount++;
            } else {
                setVisibilityIfChanged(closedLabelView, View.GONE);
            }
        } else {
            setVisibilityIfChanged(closedLabelView, View.GONE);
        }

        // More than one label shown: hide the rating row
        if (labelCount > 1) {
            // Example: a difficulty plus a PLAN label gives labelCount 2 and hides the row; handle
            // never sets this row visible again.
            ratingView.setVisibility(View.GONE);
        }

        if (hasDifficultyOrLabel) {
            // The label row is added to usedLines only while ratingShown is still false, so a row
            // that has already been counted is not counted again.
            if (!ratingShown) {
                usedLines += 1;
            }

            ratingShown = true;
        } else if (ratingShown) {
            // With no label shown but ratingShown already set, the distance view gets a 20 dp top
            // padding converted to pixels for the device density, keeping its other paddings.
            distanceView.setPadding(distanceView.getPaddingLeft(),
                DimensionUtils.dpToPx(context, 20.0f),
                distanceView.getPaddingRight(), distanceView.getPaddingBottom());
        }
    }
}
