/*
 * Binds a basket snippet to its card: a color and icon for the basket, the entry count, when it
 * last changed, who made it and how often it was starred. Predefined baskets are told apart from
 * user baskets by their id, which picks the overlay icon and decides whether the starred count
 * appears.
 */
package app.ui.snippet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.format.FormattedText
import app.format.TimeFormatter
import app.log.ColorUtils
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.geomobile.tourinfo.R

class BasketViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    /**
     * The three images are looked up from the root of the view hierarchy that contentView sits in,
     * not from contentView itself, so they may lie outside it.
     */
    val backgroundImage: ImageView? = contentView.rootView.findViewById(R.id.image)
    val overlayImage: ImageView? = contentView.rootView.findViewById(R.id.image_overlay)
    val categoryImage: ImageView? = contentView.rootView.findViewById(R.id.image_category)
    val entriesText: TextView? = contentView.findViewById(R.id.text_entries)
    val lastUpdatedText: TextView? = contentView.findViewById(R.id.text_last_updated)
    val authorText: TextView? = contentView.findViewById(R.id.text_author)
    val starredCountText: TextView? = contentView.findViewById(R.id.text_starred_count)

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        backgroundImage?.setBackgroundColor(ColorUtils.parseColor(basketSnippet.backgroundColor))

        overlayImage?.visibility = View.VISIBLE
        // Each predefined basket's local id maps to its own icon, and any other id gets the
        // generic list icon.
        if (BasketsRepository.BasketId.MY_MAP.localId == basketSnippet.id) {
            overlayImage?.setImageResource(R.drawable.ic_my_map_white_48dp)
        } else if (BasketsRepository.BasketId.DONE.localId == basketSnippet.id) {
            overlayImage?.setImageResource(R.drawable.ic_checkmark_white_48dp)
        } else if (BasketsRepository.BasketId.PLANNED.localId == basketSnippet.id) {
            overlayImage?.setImageResource(R.drawable.ic_eye_white_48dp)
        } else if (BasketsRepository.BasketId.DEFAULT.localId == basketSnippet.id) {
            overlayImage?.setImageResource(R.drawable.ic_bookmark_white_48dp)
        } else {
            overlayImage?.setImageResource(R.drawable.ic_list_48dp)
        }

        // The count is the number of items, passed through the entry plural.
        entriesText?.text = FormattedText.createFromQuantity(context, R.plurals.entry_quantity, basketSnippet.items.size)
            .build()

        categoryImage?.visibility = View.GONE

        // Each optional row is made visible or hidden in both branches, so a row shown for one
        // basket does not stay visible when the holder is bound to a basket without that data.
        basketSnippet.meta?.timestamp?.lastModifiedAt?.let { lastModifiedAtString ->
            lastUpdatedText?.visibility  = View.VISIBLE
            lastUpdatedText?.text = FormattedText.createFromResource(context, R.string.snippet_updated)
                .setValue(timestampFormatter.formatText(lastModifiedAtString).formatWithFlags(131092))
                .build()
        } ?:kotlin.run {
            lastUpdatedText?.visibility  = View.GONE
        }

        basketSnippet.meta?.author?.let {
            authorText?.visibility  = View.VISIBLE
            authorText?.text = FormattedText.createFromResource(context, R.string.snippet_author)
                .setValue(basketSnippet.meta.author.getName())
                .build()
        } ?:kotlin.run {
            authorText?.visibility  = View.GONE
        }

        // No starred count for a predefined basket
        if (BasketsRepository.BasketId.asBasketId(basketSnippet.id) != null) {
            starredCountText?.visibility = View.GONE
        } else {
            starredCountText?.visibility = View.VISIBLE
            val starredCount = if (basketSnippet.communityInfo != null) basketSnippet.communityInfo.starredCount else 0
            starredCountText?.text = formatInteger(starredCount)
            starredCountText?.contentDescription = FormattedText.createFromResource(context, R.string.count_follower)
                .setValue(formatInteger(starredCount))
                .build()
        }
    }

    /**
     * Basket cards never show a community rating, whatever the snippet holds.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean = false

}
