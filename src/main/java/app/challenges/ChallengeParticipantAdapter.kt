/*
 * Shows challenge leaderboard participants as rows in a RecyclerView list. For each participant,
 * the adapter checks whether its leaderboard position skips numbers after the previous list item,
 * and marks that row through setHighlighted. Only those rows are given the action listener. The
 * adapter then passes the data to the holder, which forwards every call to its
 * ChallengeParticipantView. Both listeners are read from adapter fields, so they must be set
 * before rows bind to take effect.
 */
package app.challenges

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.action.VerboseActionListener
import app.detail.OoiDetailView
import app.format2.FormatterFactory
import app.pages.BaseListAdapter
import app.ui.challenges.ChallengeParticipantView

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The fragment is handed to the base adapter and is also used on each bind to get the Glide
 * requests passed to the row.
 */
class ChallengeParticipantAdapter(private val fragment: ChallengeLeaderboardFragment) : BaseListAdapter<ChallengeParticipant>(fragment, null) {
    /**
     * Stays null until setItemClickListener is called; a tap on a row then does nothing because of
     * the safe call.
     */
    private var itemClickListener : ItemClickListener? = null
    /**
     * Given only to rows that follow a gap in leaderboard positions.
     */
    private var actionListener : VerboseActionListener? = null

    override fun bindItem(
        item: ChallengeParticipant,
        holder: RecyclerView.ViewHolder?
    ) {
        // Holders of any other type are left untouched, though createItemViewHolder only makes
        // this one.
        if (holder is ParticipantViewHolder) {
            val afterGap = isAfterGap(item)
            holder.setHighlighted(afterGap)
            // Rows that directly follow the previous position are not given a listener here.
            if (afterGap) {
                holder.setListener(actionListener)
            }
            holder.bindParticipant(oax, OAGlide.with(fragment), formatterFactory, item)
            // A row is clickable only when its participant has an author; otherwise the listener
            // is cleared so a reused row keeps no handler from an earlier participant.
            if (item.meta?.author != null) {
                // itemClickListener is read at tap time, so a listener set after binding still
                // applies.
                holder.setClickListener { itemClickListener?.onItemClick(item, item.meta.author) }
            } else {
                holder.setClickListener(null)
            }
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ParticipantViewHolder(ChallengeParticipantView(parent.context))
    }

    /**
     * A single view type means every row comes from createItemViewHolder as a
     * ChallengeParticipantView.
     */
    override fun getViewType(item: ChallengeParticipant): Int {
        return 0;
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }
    fun setActionListener(actionListener: VerboseActionListener?) {
        this.actionListener = actionListener
    }

    // True when this participant's position does not directly follow the previous list item's
    fun isAfterGap(participant: ChallengeParticipant) : Boolean {
        // The previous item in the list, not the row bound last, since scrolling binds rows out of
        // list order; -1 when there is none, so the first row never follows a gap.
        val lastPosition = dataItems.getOrNull(dataItems.indexOf(participant) - 1)?.leaderboardPosition ?: -1
        // With the previous item at position 3, position 5 counts as after a gap but position 4
        // does not.
        return (lastPosition > -1 && participant.leaderboardPosition > lastPosition + 1)
    }
    interface ItemClickListener {
        fun onItemClick(participant: ChallengeParticipant, author: Author)
    }
    /**
     * Row holder that forwards each call to its ChallengeParticipantView by casting itemView; it
     * satisfies OoiDetailView, but the data arrives through bindParticipant.
     */
    class ParticipantViewHolder(itemView: ChallengeParticipantView) : RecyclerView.ViewHolder(itemView), OoiDetailView {
        override fun bind(
            oax: OAX?,
            oaGlideRequests: GlideRequests?,
            formatterFactory: FormatterFactory?,
            item: OoiDetailed?
        ) {
            // Participant data is bound by the adapter through bindParticipant
        }

        fun bindParticipant(oa: OAX,
                            glideRequests: GlideRequests,
                            formatter: FormatterFactory,
                            detailed: ChallengeParticipant) {
            (itemView as ChallengeParticipantView).bind(oa, glideRequests, formatter, detailed)
        }

        fun setClickListener(listener : View.OnClickListener ?) {
            (itemView as ChallengeParticipantView).setClickListener(listener)
        }

        /**
         * A true value switches the row view into its clickable leaderboard state.
         */
        fun setHighlighted(highlighted: Boolean) {
            (itemView as ChallengeParticipantView).setClickableLeaderboard(highlighted);
        }
        override fun setListener(actionListener: VerboseActionListener?) {
            (itemView as ChallengeParticipantView).setListener(actionListener)
        }
    }
}
