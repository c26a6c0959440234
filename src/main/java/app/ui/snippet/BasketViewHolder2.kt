/*
 * Binds basket snippets. It shows a fixed drawable for the predefined baskets, or otherwise loads
 * the category's icon with Glide, and it shows the number of items in the basket. bind runs the
 * shared base binding and then picks the icon. handle, called with a BasketSnippet, fills the
 * count text and a pluralised content description. Both views are looked up once in init and may
 * be absent from a layout; each step that uses one is skipped when it is null.
 */
package app.ui.snippet

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.compat.ContextColors
import app.format.FormattedText
import app.format2.FormatterFactory
import com.bumptech.glide.Priority
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import de.geomobile.tourinfo.R

/**
 * ViewHolder for basket object snippets.
 */
internal class BasketViewHolder2(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    /**
     * Nullable because findViewById returns null when the inflated layout has no view with that
     * id; every use below checks for null first.
     */
    private val categoryIcon: ImageView?
    private val countText: TextView?

    init {
        // Elements specific to basket items.
        categoryIcon = contentView.findViewById(R.id.image_large_category_icon)
        countText = contentView.findViewById(R.id.snippet_count)
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        snippet: OoiSnippet
    ) {
        // The shared snippet fields are bound by the base class before the basket-specific icon is
        // chosen.
        super.bind(oax, glideRequests, formatter, snippet)

        if (categoryIcon != null) {
            // Ensure dark coloring
            categoryIcon.setColorFilter(ContextColors.getColor(context, R.color.oa_black))

            // Fixed icons for the predefined baskets
            when {
                // Only snippets whose category type is BASKET are matched against the predefined
                // basket ids. For example, a BASKET snippet whose id equals DONE's local id gets
                // the checkmark drawable. Any other type or id yields null and falls through to
                // the category icon below.
                snippet.category.ooiType == OoiType.BASKET ->
                    when (snippet.id) {
                        BasketId.MY_MAP.getLocalId() ->
                            R.drawable.ic_my_map_24dp
                        BasketId.PLANNED.getLocalId() ->
                            R.drawable.ic_eye_24dp
                        BasketId.DONE.getLocalId() ->
                            R.drawable.ic_checkmark_24dp
                        BasketId.DEFAULT.getLocalId() ->
                            R.drawable.ic_bookmark_24dp
                        else -> null
                    }
                else -> null
            }?.let {
                categoryIcon.setImageResource(it)
                // Returning here ends bind, so the category icon is not loaded over the fixed
                // drawable that was just set.
                return
            }

            // The icon is loaded at low priority. When the category or its icon is null, nothing
            // is set on the view.
            snippet.category?.let { category ->
                category.icon?.let { image ->
                    glideRequests.load(
                        OAImage.builder(image.id).build()
                    ).priority(Priority.LOW).into(categoryIcon)
                }
            }
        }
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // The visible text is the bare item count. The content description uses the entry_quantity
        // plural so a screen reader hears a counted phrase; for example, 3 items selects the
        // plural form for 3.
        countText?.text = basketSnippet.items.size.toString()
        countText?.contentDescription =
            FormattedText.Companion.createFromQuantity(
                context,
                R.plurals.entry_quantity,
                basketSnippet.items.size
            ).build()
    }
}
