/*
 * Binds a webcam snippet on top of the base binding, adding a category/separator/region line and a
 * teaser text. limitLines caps only the teaser's maximum lines.
 */
package app.ui.snippet;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;

import de.geomobile.tourinfo.R;

public class WebcamViewHolder extends SnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView teaserText;

    public WebcamViewHolder(ConstraintLayout root) {
        super(root);

        categoryText = root.findViewById(R.id.text_category);
        separatorText = root.findViewById(R.id.text_separator);
        regionText = root.findViewById(R.id.text_region);
        teaserText = root.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(@NonNull WebcamSnippet snippet) {
        super.handle(snippet);

        bindCategory(categoryText, separatorText, regionText, snippet);
        // Bound after the shared fields from super.handle and after the category line.
        bindTeaserText(teaserText, snippet.getTeaserText());
    }

    @Override
    public void limitLines(int lineLimit) {
        // The whole line limit goes to the teaser; the category line is not limited here.
        teaserText.setMaxLines(lineLimit);
    }

}
