/*
 * Binds ski runs, cross-country ski runs, sledging, snowshoeing and winter hiking tracks through
 * one shared method. Each handle overload forwards to bindWinterSports, which runs the base
 * binding first. It then fills either a single category line with the snippet's open state or up
 * to two cross-country run-type rows, each with its own open-state label. Last come the length and
 * an optional difficulty. usedLines grows by one per bound run-type row, one for length and one
 * for a shown difficulty.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.geomobile.tourinfo.R;

import java.util.List;

import app.pages.DifficultyItem;
import app.extensions.OoiExtensionsKt;

public class WinterSportsViewHolder extends SnippetViewHolder {

    public final TextView categoryText;
    public final TextView categorySecondText;
    public final PropertyView closedLabelView;
    public final PropertyView closedLabelSecondView;
    public final TextView lengthText;
    public final PropertyView difficultyView;

    public WinterSportsViewHolder(ConstraintLayout root) {
        super(root);

        categoryText = root.findViewById(R.id.text_category);
        categorySecondText = root.findViewById(R.id.text_category_second);
        closedLabelView = root.findViewById(R.id.text_closed_label);
        closedLabelSecondView = root.findViewById(R.id.text_closed_label_second);
        lengthText = root.findViewById(R.id.text_length);
        difficultyView = root.findViewById(R.id.text_difficulty);
    }

    // Shared bind for all winter sports snippets
    public final void bindWinterSports(@NonNull WinterSportsTrackOoiSnippet snippet) {
        // Runs the base class's binding for the common snippet fields before the winter-specific
        // views are filled.
        super.handle(snippet);

        @Nullable
        OpenState openState = snippet.getOpenState();

        List<CrossCountrySkiRunType> runTypes = runTypesOf(snippet);
        // Snippets other than cross-country runs get null here. Then the second row and its label
        // are hidden, the category is bound without separator or region, and the snippet's own
        // open state goes on the first label; this branch adds nothing to usedLines.
        if (runTypes == null || runTypes.isEmpty()) {
            categorySecondText.setVisibility(View.GONE);
            setVisibilityIfChanged(closedLabelSecondView, View.GONE);
            bindCategory(categoryText, null, null, snippet);
            showOpenedState(closedLabelView, openState);
        } else {
            if (bindRunType(openState, runTypes.get(0), categoryText, closedLabelView)) {
                usedLines += 1;
            }

            // Example: with one run type the first row is filled and null is passed here, so the
            // second row is hidden and one line is counted; with two run types two lines are
            // counted.
            CrossCountrySkiRunType second = runTypes.size() > 1 ? runTypes.get(1) : null;
            if (bindRunType(openState, second, categorySecondText, closedLabelSecondView)) {
                usedLines += 1;
            }
        }

        // length
        lengthText.setVisibility(View.VISIBLE);
        // The length row is always made visible and counted as one line.
        lengthText.setText(distanceFormatter.formatValue(snippet.getLength()));
        usedLines += 1;

        // difficulty
        @Nullable
        DifficultyLabel difficulty = OoiExtensionsKt.difficulty(snippet);
        // Without a difficulty label, or when applyTo reports that nothing was applied, the
        // difficulty view is hidden and no line is counted.
        DifficultyItem item = difficulty != null ? DifficultyItem.fromDifficultyLabel(difficulty) : null;
        if (item != null && item.applyTo(context, difficultyView, true)) {
            setVisibilityIfChanged(difficultyView, View.VISIBLE);

            usedLines += 1;
        } else {
            setVisibilityIfChanged(difficultyView, View.GONE);
        }
    }

    /**
     * @return true if bound, false if null
     */
    public final boolean bindRunType(
        @Nullable OpenState defaultOpenState,
        @Nullable CrossCountrySkiRunType runType,
        TextView categoryView,
        PropertyView closedView) {

        // A null run type hides both the category row and its open-state label.
        if (runType == null) {
            categoryView.setVisibility(View.GONE);
            setVisibilityIfChanged(closedView, View.GONE);
            return false;
        }

        @Nullable
        OpenState openState = runType.getOpenState();
        // The run type's own state wins unless it is null or UNKNOWN; for example, a run state of
        // UNKNOWN with a snippet state of CLOSED shows CLOSED.
        openState = openState != null && openState != OpenState.UNKNOWN ? openState : defaultOpenState;

        categoryView.setVisibility(View.VISIBLE);
        @StringRes int typeRes = typeStringRes(runType.getType());
        // typeStringRes returns 0 for types without a string, which clears the text instead of
        // passing 0 to getString.
        categoryView.setText(typeRes != 0 ? categoryView.getContext().getString(typeRes) : null);
        showOpenedState(closedView, openState);

        return true;
    }

    @Nullable
    public final List<CrossCountrySkiRunType> runTypesOf(@NonNull WinterSportsTrackOoiSnippet snippet) {
        // Only cross-country ski runs carry run types; the type check guards the cast, and every
        // other winter type gets null.
        return snippet.getType() == OoiType.CROSS_COUNTRY_SKI_RUN
            ? ((CrossCountrySkiRunSnippet) snippet).getRunTypes()
            : null;
    }

    @Override
    public void handle(@NonNull CrossCountrySkiRunSnippet snippet) {
        bindWinterSports(snippet);
    }

    @Override
    public void handle(@NonNull SkiRunSnippet snippet) {
        bindWinterSports(snippet);
    }

    @Override
    public void handle(@NonNull SledgingTrackSnippet snippet) {
        bindWinterSports(snippet);
    }

    @Override
    public void handle(@NonNull SnowShoeingTrackSnippet snippet) {
        bindWinterSports(snippet);
    }

    @Override
    public void handle(@NonNull WinterHikingTrackSnippet snippet) {
        bindWinterSports(snippet);
    }

    public final @StringRes int typeStringRes(@Nullable CrossCountrySkiRunType.Type type) {
        // Only CLASSIC and SKATING map to strings; null and every other type give 0, which the
        // caller takes as no label.
        if (type == null) {
            return 0;
        }

        switch (type) {
            case CLASSIC:
                return R.string.skirun_classic;
            case SKATING:
                return R.string.skirun_skating;
            default:
                return 0;
        }
    }

}
