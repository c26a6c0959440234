/*
 * Fills a challenge snippet row. bindChallenge loads a round badge from the first image of the
 * first profile badge, sets the title from a template plus the goal or from the plain title, adds
 * a sponsored label when a sponsor is set, and writes the teaser. handle sends challenge snippets
 * into bindChallenge. applyAfterLayout replaces the description with the category title for any
 * snippet whose type is not CHALLENGE. bindExtra stores the listener in ooiCallback.
 */
package app.ui.snippet

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import de.geomobile.tourinfo.R
import app.challenges.ChallengeFormatter
import app.ui.decoration.SnippetActionListener
import app.log.LabelTextViews

class ChallengeViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    var logo = contentView.findViewById<ImageView?>(R.id.logo_image)
    var description = contentView.findViewById<TextView?>(R.id.description)
    var ooiCallback: SnippetActionListener? = null

    fun bindChallenge(challengeSnippet: ChallengeSnippet) {
        val formatter = ChallengeFormatter(context)

        // Every step of the chain is null-aware, so a missing badge list, an empty list or a badge
        // without images all give null and lead to the default-badge branch.
        val imageId = challengeSnippet.profileBadges
            ?.firstOrNull()
            ?.images
            ?.firstOrNull()
            ?.id

        if (imageId != null) {
            // The logo view may be absent from the layout, and then no load starts. The default
            // badge drawable covers both the wait and a failed load.
            logo?.let {
                OAGlide.with(context)
                    .load(
                        OAImage.builder(imageId)
                            .build()
                    )
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .priority(Priority.LOW)
                    .into(it)
            }
        } else {
            // Clearing the request for this view means an image load started for an earlier
            // snippet does not end up in this reused row.
            logo?.let { OAGlide.with(context).clear(it) }
            logo?.setBackgroundResource(R.drawable.ic_badge_default)
        }

        // A template title goes through ChallengeFormatter together with the goal; only when there
        // is no template is the raw title used.
        if (challengeSnippet.templateTitle != null) {
            titleView.text = formatter.format(challengeSnippet.templateTitle, challengeSnippet.goal)
        } else {
            titleView.text = challengeSnippet.title
        }

        // A null sponsor and an empty sponsor both skip the label.
        if (challengeSnippet.sponsoredBy != null && challengeSnippet.sponsoredBy.isNotEmpty()) {
            LabelTextViews.applyLabel(
                context,
                titleView,
                context.getString(R.string.sponsored),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_gray_27)
            )
        }

        // A null teaser becomes an empty string, so text from an earlier binding of this row is
        // overwritten.
        description?.text = challengeSnippet.teaserText ?: ""
    }

    override fun applyAfterLayout(ooiSnippet: OoiSnippet) {
        super.applyAfterLayout(ooiSnippet)

        if (ooiSnippet.type !== OoiType.CHALLENGE) {
            description?.text = ooiSnippet.category?.title ?: ""
        }
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    override fun bindExtra(listener: SnippetActionListener?) {
        ooiCallback = listener
    }
}
