/*
 * Feeds an editable list of tour waypoints to a RecyclerView and keeps null hint rows at the end,
 * so the list always has at least two rows. Each row shows a letter for its position and either
 * the snippet title or a hint text. Delete buttons and drag handles appear only on real snippets,
 * and only when more than one row exists. Deleting removes the row here and then tells the remove
 * listener. Dragging uses the ItemTouchHelper from enableDragAndDrop and reports the overall move
 * once the gesture ends.
 */
package app.route.segment

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.geomobile.tourinfo.R
import java.util.Collections

class TourPlannerAdapter :
    RecyclerView.Adapter<WayPointsFragment.SegmentViewHolder>() {
    /**
     * Null entries stand for hint rows, and setSnippets always puts at least one at the end.
     */
    private val snippets: MutableList<OoiSnippet?> = ArrayList()
    private var itemClickListener: ((index: Int, snippet: OoiSnippet?) -> Unit)? = null
    private var itemRemoveListener: ((index: Int, snippet: OoiSnippet?) -> Unit)? = null
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): WayPointsFragment.SegmentViewHolder {
        return WayPointsFragment.SegmentViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_tour_planner_way_point, parent, false)
        )
    }

    override fun onBindViewHolder(
        holder: WayPointsFragment.SegmentViewHolder,
        position: Int,
    ) {
        val snippet = snippets[position]
        // INVISIBLE rather than GONE keeps the handle's space, so hint rows line up with snippet
        // rows.
        holder.dragHandle?.visibility = if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
        holder.dragHandle?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Dragging starts on touch-down from the handle, because the callback turns off
                // long-press dragging.
                itemTouchHelper?.startDrag(holder)
            }
            // Returning false leaves the touch event unconsumed.
            return@setOnTouchListener false
        }
        holder.segmentIndexText?.text = TourPlannerViewModel.letterFor(position)
        holder.segmentText?.setOnClickListener {
            // The position is read when the click happens, so it reflects any moves made after
            // binding.
            itemClickListener?.invoke(holder.bindingAdapterPosition, snippet)
        }
        holder.segmentIndexText?.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        if (snippet != null) {
            holder.segmentText?.text = snippet.getTitle()
        } else if (position == 0) {
            holder.segmentText?.setText(R.string.tourplanner_list_hint_a)
        } else {
            holder.segmentText?.setText(R.string.tourplanner_list_hint_b)
        }
        holder.deleteItem?.visibility =
            if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
        holder.deleteItem?.setOnClickListener {
            val removedPosition = holder.bindingAdapterPosition
            // The position is NO_POSITION while the holder has no current adapter position, and
            // removing at that index would fail.
            if (removedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            snippets.removeAt(removedPosition)
            notifyItemRemoved(removedPosition)
            // The snippet was captured at bind time, and for a delete it is always non-null
            // because the button is hidden on hint rows.
            itemRemoveListener?.invoke(removedPosition, snippet)
        }
    }

    override fun getItemCount(): Int {
        return snippets.size
    }

    /**
     * Results: an empty input gives [null, null], shown as hint A then hint B; [x] gives [x,
     * null]; [x, y] gives [x, y, null].
     */
    fun setSnippets(snippets: List<OoiSnippet>) {
        this.snippets.clear()
        for (snippet in snippets) {
            this.snippets.add(snippet)
        }
        // null entries are shown as hint rows
        this.snippets.add(null)
        if (this.snippets.size < 2) {
            this.snippets.add(null)
        }
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ((index: Int, snippet: OoiSnippet?) -> Unit)?) {
        itemClickListener = listener
    }

    fun setItemRemoveListener(listener: ((index: Int, snippet: OoiSnippet?) -> Unit)?) {
        itemRemoveListener = listener
    }

    /**
     * A null view does nothing. Enabling builds a new helper each time, and disabling detaches it
     * and drops it.
     */
    fun enableDragAndDrop(view: RecyclerView?, enabled: Boolean, listener: ((Int, Int) -> Unit)?) {
        if (view == null) {
            return
        }
        if (enabled) {
            itemTouchHelper = createDragHelper(listener)
            itemTouchHelper?.attachToRecyclerView(view)
        } else {
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = null
        }
    }

    private fun createDragHelper(listener: ((Int, Int) -> Unit)?): ItemTouchHelper {
        return ItemTouchHelper(object :
            ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // fromPosition keeps where the first move of a gesture started and toPosition the
            // latest target, so several one-step moves add up to one reported move.
            var fromPosition : Int? = null
            var toPosition : Int? = null
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // nothing to do here
            }

            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ): Int {
                val position = viewHolder.bindingAdapterPosition
                // Hint rows get no movement flags, so they cannot be dragged. The range check also
                // rejects NO_POSITION (-1).
                return if (position >= 0 && position < snippets.size && snippets[position] != null) super.getMovementFlags(
                    recyclerView,
                    viewHolder,
                ) else 0
            }

            override fun onMove(
                recyclerView: RecyclerView,
                source: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                val sourcePosition = source.bindingAdapterPosition
                val targetPosition = target.bindingAdapterPosition
                // Refusing a hint row as the target keeps every hint row after all the snippets.
                if (snippets[targetPosition] == null) {
                    return false
                }
                if (fromPosition == null) fromPosition = sourcePosition
                toPosition = targetPosition
                // Adjacent swaps shift the items in between. Example: a move from 0 to 2 swaps
                // (0,1) and then (1,2), so the item lands at 2 and the other two move up one
                // place.
                if (sourcePosition < targetPosition) {
                    for (i in sourcePosition until targetPosition) {
                        Collections.swap(snippets,  i, i + 1)
                    }
                } else {
                    for (i in sourcePosition downTo targetPosition + 1) {
                        Collections.swap(snippets, i, i - 1)
                    }
                }
                notifyItemMoved(sourcePosition, targetPosition)
                return true
            }

            override fun isLongPressDragEnabled(): Boolean {
                // Disabled, drag handle will be used
                return false
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // A gesture that ends where it started, say 0 to 2 and back to 0, reports nothing.
                if (fromPosition != null && toPosition != null && fromPosition != toPosition) {
                    listener?.invoke(fromPosition!!, toPosition!!)
                }
                // Resetting here means the next gesture starts tracking again from its own first
                // move.
                fromPosition = null
                toPosition = null
            }

        })

    }
}
