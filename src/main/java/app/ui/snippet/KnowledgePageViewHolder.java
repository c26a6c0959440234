/*
 * Binds a knowledge-page snippet by adding a teaser text to the base binding. The teaser is the
 * only view that limitLines caps, and the community rating is always reported absent.
 */
package app.ui.snippet;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.geomobile.tourinfo.R;

public class KnowledgePageViewHolder extends SnippetViewHolder {

    public final TextView teaserText;

    public KnowledgePageViewHolder(ConstraintLayout root) {
        super(root);

        teaserText = root.findViewById(R.id.text_teaser);
    }

    @Override
    public void limitLines(int lineLimit) {
        // findViewById returns null when the layout has no teaser view, so limitLines and handle
        // both skip it in that case.
        if (teaserText != null) {
            teaserText.setMaxLines(lineLimit);
        }
    }

    @Override
    public void handle(@NonNull KnowledgePageSnippet snippet) {
        super.handle(snippet);
        if (teaserText != null) {
            bindTeaserText(teaserText, snippet.getTeaserText());
        }
    }

    @Override
    public boolean hasCommunityRating(OoiSnippet snippet) {
        return false;
    }

}
