/*
 * Shows search suggestions in a RecyclerView list and routes taps on them to a single listener.
 * Each row is bound by visiting its suggestion with one shared SuggestionViewBinder. The binder is
 * pointed at the row's view holder just before the suggestion's apply call dispatches to the
 * handle overload for its concrete type. Taps visit the suggestion again with a
 * ForwardingSuggestionAction, which calls the listener method matching that type. Header labels
 * live in a map the adapter owns: setSuggestions replaces them together with the items, and
 * createHeaderAdapter hands that map to a HeaderItemDecoration.
 */
package app.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.extensions.wrapStrongEm
import app.format.FormattedText
import app.log.LabelTextViews
import app.membership.MembershipGuards
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.framework.BaseFragment
import androidx.core.content.ContextCompat
import ui.header.HeaderItemDecoration
import ui.header.PagingRecyclerViewAdapter

/**
 * An adapter to display [Suggestion]s in a [androidx.recyclerview.widget.RecyclerView].
 */
class SuggestionAdapter(fragment: BaseFragment) : PagingRecyclerViewAdapter<Suggestion>(fragment) {

    /**
     * One binder instance serves every row, so it holds only the view holder most recently set by
     * bindItem.
     */
    val binder = SuggestionViewBinder(fragment)

    /**
     * Header labels keyed by Int, replaced as a whole by setSuggestions and emptied by reset.
     */
    private val headers: MutableMap<Int, String> = HashMap()

    /**
     * One callback per concrete suggestion type; ForwardingSuggestionAction picks which one runs.
     */
    interface SuggestionListener {

        fun onSearchSuggestion(suggestion: SearchSuggestion)

        fun onOoiSuggestion(suggestion: OoiSuggestion)

        fun onLocationSuggestion(suggestion: LocationSuggestion)

        fun onEnterCoordinatesSuggestion(suggestion: EnterCoordinatesSuggestion)

        fun onCoordinateSuggestion(suggestion: CoordinateSuggestion)

    }

    /**
     * Stays null until setListener is called, and while it is null, taps on rows do nothing.
     */
    private var listener: SuggestionListener? = null

    init {
        // Starts the adapter with no items and no headers.
        reset()
    }

    fun setListener(listener: SuggestionListener) {
        // Replaces any earlier listener, since only one is kept.
        this.listener = listener
    }

    override fun bindItem(suggestion: Suggestion, viewHolder: RecyclerView.ViewHolder) {
        (viewHolder as? SuggestionViewHolder)?.let {
            // Must run before apply so that the handle overload writes into this row and not the
            // previously bound one.
            binder.setViewHolder(it)
            suggestion.apply(binder)
            // The listener is set again on each bind, so a recycled row always reports the
            // suggestion it currently shows.
            it.itemView.setOnClickListener { view ->
                onSuggestionClicked(suggestion, view)
            }
        }
    }

    /**
     * Every suggestion uses the same list_item_suggest layout, so a single view type is enough.
     */
    override fun getViewType(item: Suggestion): Int = 0

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_suggest, parent, false)
        return SuggestionViewHolder(itemView)
    }

    fun reset() {
        // Headers are cleared along with the items so the decoration shows no labels for an empty
        // list.
        headers.clear()
        clearItems()
    }

    fun setSuggestions(suggestions: List<Suggestion>, preparedHeaders: Map<Int, String>) {
        clearItems()
        // The old headers are dropped before the new ones are copied in, so keys absent from
        // preparedHeaders do not linger from an earlier result.
        headers.clear()
        this.headers.putAll(preparedHeaders)
        // The list is submitted only after the headers are in place, so the new rows and their
        // headers match.
        submitList(suggestions)
    }

    private fun onSuggestionClicked(suggestion: Suggestion, view: View) {
        // Without a listener, the suggestion is not visited at all.
        listener?.let {
            suggestion.apply(ForwardingSuggestionAction(this@SuggestionAdapter))
        }
    }

    /**
     * The decoration receives this adapter's headers map, which setSuggestions and reset update.
     */
    fun createHeaderAdapter(context: Context) = HeaderItemDecoration(context, headers)

    class SuggestionViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal val icon: ImageView = itemView.findViewById(R.id.icon)
        internal val title: TextView = itemView.findViewById(R.id.title)
        internal val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        internal val proIcon: ImageView = itemView.findViewById(R.id.pro_icon_indicator)

    }

    /**
     * Implements the visitor side of binding: each handle overload fills the current view holder
     * for one suggestion type.
     */
    class SuggestionViewBinder(private val fragment: BaseFragment) : ISuggestionAction {

        private var viewHolder: SuggestionViewHolder? = null

        fun setViewHolder(viewHolder: SuggestionViewHolder) {
            this.viewHolder = viewHolder
        }

        /**
         * Rows are recycled, so each overload sets subtitle visibility, the pro badge and the icon
         * tint itself; otherwise these would carry over from the row's previous suggestion.
         */
        override fun handle(suggestion: SearchSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            // The title comes from a string resource, with the suggestion's title filled in as its
            // value, and is set as HTML text.
            LabelTextViews.setHtmlText(
                viewHolder?.title,
                FormattedText.createFromResource(fragment.requireContext(), R.string.full_text_search_with_value)
                    .setValue(suggestion.title.wrapStrongEm).build(),
                false
            )

            viewHolder?.subtitle?.isVisible = false
            viewHolder?.proIcon?.isVisible = false
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: CoordinateSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.isVisible = true
            viewHolder?.proIcon?.isVisible = false

            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: LocationSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.isVisible = true
            viewHolder?.proIcon?.isVisible = false

            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: OoiSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.isVisible = true
            viewHolder?.proIcon?.isVisible = false
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: EnterCoordinatesSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.isVisible = false
            viewHolder?.proIcon?.isVisible = true

            // The title colour and the tints depend on the premium state reported to this
            // callback. Premium users get black text and no tint, while other users see gray text,
            // a gray-tinted icon and the plain pro badge.
            MembershipGuards.observeUserPresentView(fragment) { isCurrentUserPremium ->
                if (isCurrentUserPremium) {
                    viewHolder?.proIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                    viewHolder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
                    viewHolder?.icon?.imageTintList = null
                    viewHolder?.proIcon?.imageTintList = null
                } else {
                    viewHolder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_gray_7b))
                    viewHolder?.proIcon?.setImageResource(R.drawable.ic_pro)
                    viewHolder?.proIcon?.imageTintList =
                        ContextCompat.getColorStateList(fragment.requireContext(), R.color.oa_gray_7b)
                    viewHolder?.icon?.imageTintList =
                        ContextCompat.getColorStateList(fragment.requireContext(), R.color.oa_gray_7b)
                }
            }
        }

        /**
         * Picks the row icon from the suggestion type. COORDINATE and LOCATION share the location
         * icon, and any type not listed here falls back to ic_coordinates.
         */
        @DrawableRes
        fun getIconResource(suggestion: Suggestion) = when (suggestion.type) {
            Suggestion.Type.COORDINATE,
            Suggestion.Type.LOCATION -> R.drawable.ic_suggest_location

            Suggestion.Type.SEARCH -> R.drawable.ic_menu_search_32dp
            Suggestion.Type.POI -> R.drawable.ic_suggest_poi
            Suggestion.Type.HUT -> R.drawable.ic_suggest_hut
            Suggestion.Type.REGION -> R.drawable.ic_suggest_region
            Suggestion.Type.LODGING -> R.drawable.ic_suggest_lodging
            Suggestion.Type.SKIRESORT -> R.drawable.ic_suggest_skiresort

            else -> R.drawable.ic_coordinates
        }

    }

    /**
     * Forwards a clicked suggestion to the matching callback of the adapter's listener.
     */
    private class ForwardingSuggestionAction(private val adapter: SuggestionAdapter) : ISuggestionAction {
        override fun handle(suggestion: SearchSuggestion) {
            adapter.listener?.onSearchSuggestion(suggestion)
        }

        override fun handle(suggestion: CoordinateSuggestion) {
            adapter.listener?.onCoordinateSuggestion(suggestion)
        }

        override fun handle(suggestion: LocationSuggestion) {
            adapter.listener?.onLocationSuggestion(suggestion)
        }

        override fun handle(suggestion: OoiSuggestion) {
            adapter.listener?.onOoiSuggestion(suggestion)
        }

        override fun handle(suggestion: EnterCoordinatesSuggestion) {
            adapter.listener?.onEnterCoordinatesSuggestion(suggestion)
        }
    }

}
