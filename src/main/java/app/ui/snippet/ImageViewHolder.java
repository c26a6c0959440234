/*
 * Binds an image snippet. After the shared base binding it shows a formatted last-modified
 * timestamp when the snippet's meta carries one, counting that row in usedLines. If the title is
 * still empty, it sets a generic image label.
 */
package app.ui.snippet;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;

import de.geomobile.tourinfo.R;

public class ImageViewHolder extends SnippetViewHolder {

    /**
     * Shows the snippet's last-modified time, not a creation time, and is GONE when none is
     * available.
     */
    public final TextView createdAtText;

    public ImageViewHolder(ConstraintLayout root) {
        super(root);

        createdAtText = root.findViewById(R.id.text_created_at);
    }

    @Override
    public void handle(@NonNull ImageSnippet snippet) {
        super.handle(snippet);

        // Meta and its timestamp may each be null; if either is missing the value is null and the
        // row is hidden.
        @Nullable
        String lastModifiedAt = (snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null)
            ? snippet.getMeta().getTimestamp().getLastModifiedAt()
            : null;

        if (lastModifiedAt != null) {
            createdAtText.setVisibility(View.VISIBLE);
            // DateUtils flags: date and year with abbreviated month
            createdAtText.setText(
                timestampFormatter.formatText(lastModifiedAt)
                    .formatWithFlags(131092));

            usedLines += 1;
        } else {
            createdAtText.setVisibility(View.GONE);
        }

        // Use default title for ImageSnippet view holder
        if (titleView.getText() == null || titleView.getText().length() == 0) {
            titleView.setText(R.string.image);
        }
    }
}
