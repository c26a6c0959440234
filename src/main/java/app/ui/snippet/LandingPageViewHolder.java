/*
 * Binds a landing-page snippet as the base binding plus a teaser text. limitLines changes only the
 * teaser's maximum line count, and the community rating is always reported absent for this type.
 */
package app.ui.snippet;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.geomobile.tourinfo.R;

public class LandingPageViewHolder extends SnippetViewHolder {

    public final TextView teaserText;

    public LandingPageViewHolder(ConstraintLayout root) {
        super(root);

        teaserText = root.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(@NonNull LandingPageSnippet snippet) {
        super.handle(snippet);

        // Runs after super.handle, so the teaser is bound on top of the shared fields.
        bindTeaserText(teaserText, snippet.getTeaserText());
    }

    @Override
    public void limitLines(int lineLimit) {
        teaserText.setMaxLines(lineLimit);
    }

    @Override
    public boolean hasCommunityRating(OoiSnippet snippet) {
        return false;
    }
}
