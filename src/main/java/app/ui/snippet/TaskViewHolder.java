/*
 * Shows a task's last-modified time and teaser, counting the date row toward the shared line count
 * and capping the teaser at the rows left after layout.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;

import de.geomobile.tourinfo.R;

/**
 * Snippet view holder for {@link TaskSnippet}s.
 */
public class TaskViewHolder extends SnippetViewHolder {

    public final TextView updatedAtView;
    public final TextView teaserView;

    public TaskViewHolder(ConstraintLayout itemLayout) {
        super(itemLayout);

        updatedAtView = itemLayout.findViewById(R.id.text_updated_at);
        teaserView = itemLayout.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(TaskSnippet snippet) {
        super.handle(snippet);

        // updatedAtView
        String lastModifiedAt = null;
        // Meta and timestamp are both checked, so a task without them hides the date row instead
        // of failing.
        if (snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null) {
            lastModifiedAt = snippet.getMeta().getTimestamp().getLastModifiedAt();
        }

        if (lastModifiedAt != null) {
            updatedAtView.setVisibility(View.VISIBLE);
            // 131092: date format flags
            updatedAtView.setText(timestampFormatter.formatText(lastModifiedAt).formatWithFlags(131092));

            // The date row uses one line of the budget that arrangeRows checks later.
            usedLines += 1;
        } else {
            updatedAtView.setVisibility(View.GONE);
        }

        // teaserView
        bindTeaserText(teaserView, snippet.getTeaserText());
    }

    @Override
    public void limitLines(final int lines) {
        // Receives 1 to 3 from arrangeRows, depending on title wrapping and community rating, and
        // limits the teaser to that many lines.
        teaserView.setMaxLines(lines);
    }

}
