/*
 * Binds a story snippet's category-and-date row and its HTML teaser on top of the base rating and
 * distance handling. It then caps the teaser at the rows that arrangeRows reports as free.
 */
package app.ui.snippet;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;

import de.geomobile.tourinfo.R;

/**
 * Snippet view holder for {@link StorySnippet}s.
 */
public class StoryViewHolder extends SnippetViewHolder {

    public final TextView categoryView;
    public final TextView separatorView;
    public final TextView regionView;
    public final TextView teaserView;

    public StoryViewHolder(ConstraintLayout itemLayout) {
        super(itemLayout);

        categoryView = itemLayout.findViewById(R.id.text_category);
        separatorView = itemLayout.findViewById(R.id.text_separator);
        regionView = itemLayout.findViewById(R.id.text_region);
        teaserView = itemLayout.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(StorySnippet storySnippet) {
        super.handle(storySnippet);

        // For stories, bindCategory shows the last-modified date in the region slot.
        bindCategory(categoryView, separatorView, regionView, storySnippet);
        bindTeaserText(teaserView, storySnippet.getTeaserText());
    }

    @Override
    public void limitLines(final int lines) {
        // A two-line title with ratings leaves one row, so the teaser is cut to one line.
        teaserView.setMaxLines(lines);
    }

}
