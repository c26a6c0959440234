/*
 * Shows the team activity durations held by an activity-scoped TourDetailViewModel as a list, puts
 * a checkmark on the selected one and reports a tapped duration back to the view model. onCreate
 * obtains the view model before onCreateView and onActivityCreated use it: the adapter's click
 * listener calls it, and the observer feeds it into the adapter. Loading, error and reload states
 * switch between the list and a LoadingStateView. The preselected title comes from the "text"
 * argument written by newInstance, and selection is matched by title rather than by position.
 */
package app.teamactivity.participants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.view.inflate.LayoutHolder
import app.viewmodel.TourDetailViewModel
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.State
import de.geomobile.tourinfo.R

class TeamActivityDurationFragment : MapModuleFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: DurationAdapter? = null
    private var loadingStateView: LoadingStateView? = null
    /**
     * Obtained from the host activity's ViewModelProvider in onCreate, so other fragments of the
     * same activity get the same instance.
     */
    private lateinit var viewModel: TourDetailViewModel


    /**
     * The list is visible only in the two idle states and hidden while busy or erroneous. The
     * reload listener is attached only for error states, and any other state changes neither view.
     */
    fun updateLoadingState(state: State) {
        when (state) {
            State.IDLE,
            State.IDLE_MESSAGE -> {
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.VISIBLE
            }
            State.BUSY,
            State.BUSY_MESSAGE -> {
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.GONE
            }
            State.ERRONEOUS,
            State.ERRONEOUS_MESSAGE,
            State.ERRONEOUS_ICON -> {
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.GONE
                // A reload calls viewModel.refresh, and the durations observer then sets the next
                // state.
                loadingStateView?.setOnReloadClickListener(this::onReloadClicked)
            }
            else -> {}
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Busy is shown until the observer gets a value; if the LiveData already holds one,
        // observe delivers it at once and replaces this state.
        updateLoadingState(State.BUSY)
        viewModel.durations.observe(lifecycleOwner) {
            // A null list and an empty list are both handled as an error, so an empty result shows
            // the error view with reload instead of an empty list.
            if (it != null && it.isNotEmpty()) {
                // The argument is read again on every emission, so after a refresh the checkmark
                // goes back to the preselected title even if the user tapped another row.
                val preselectedTitle = arguments?.getString("text")
                this.adapter?.setDurations(it, preselectedTitle)
                updateLoadingState(State.IDLE)
            } else {
                updateLoadingState(State.ERRONEOUS)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_generic_items_module, inflater, container)
        val toolbar = holder.findView<Toolbar>(R.id.toolbar)

        setupToolbarWithDefaults(toolbar)
        toolbar.title = getString(R.string.duration)

        recyclerView = holder.findView(R.id.recycler_view)
        adapter = DurationAdapter().apply {
            setOnDurationSelectedListener {
                // The view model gets both the title and the name of the tapped duration.
                if (it != null) viewModel.setDurationSelection(it.title, it.name)
            }
        }.also {
            recyclerView?.adapter = it
        }
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(),
            LinearLayoutManager.VERTICAL, false)


        loadingStateView = holder.findView(R.id.loading_state)

        markInitialized(holder.root)

        return holder.root
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateView and onActivityCreated, so the lateinit field is set
        // before the click listener or the observer can reach it.
        viewModel = ViewModelProvider(requireActivity()).get(TourDetailViewModel::class.java)
    }

    private fun onReloadClicked(view: View) {
        viewModel.refresh()
    }

    class DurationAdapter : RecyclerView.Adapter<DurationViewHolder>() {

        /**
         * The adapter keeps its own list, so later changes to the list passed to setDurations do
         * not show until it is called again.
         */
        private val durations: MutableList<TeamActivityDuration> = mutableListOf()
        private var selectedTitle: String? = null
        private var selectionCallback: ((TeamActivityDuration?) -> Unit)? = null

        /**
         * A full rebind is needed to hide the checkmark on the previously selected row, whose
         * position is not tracked.
         */
        private fun onItemClicked(duration: TeamActivityDuration, view: View) {
            this.selectedTitle = duration.title
            notifyDataSetChanged()
            selectionCallback?.invoke(duration)
        }

        fun setOnDurationSelectedListener(callback: (TeamActivityDuration?) -> Unit) {
            selectionCallback = callback
        }

        fun setDurations(durations: List<TeamActivityDuration>, selection: String?) {
            this.durations.clear()
            this.durations.addAll(durations)
            this.selectedTitle = selection
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_generic_items_module, parent, false)
            return DurationViewHolder(view)
        }

        override fun onBindViewHolder(holder: DurationViewHolder, position: Int) {
            val duration = durations[position]
            holder.titleView.text = duration.title

            // only the single selected title shows the checkmark
            holder.checkIcon.setImageResource(R.drawable.ic_checkmark)
            // Two durations with the same title would both be checked.
            if (selectedTitle == duration.title) {
                holder.checkIcon.visibility = View.VISIBLE
            } else {
                holder.checkIcon.visibility = View.INVISIBLE
            }
            // The listener is reset on every bind so a recycled row reports the duration it now
            // shows.
            holder.itemView.setOnClickListener { view -> onItemClicked(duration, view) }
        }

        override fun getItemCount(): Int {
            return durations.size
        }
    }

    class DurationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
                = itemView.findViewById(R.id.text)
        val checkIcon: ImageView
                = itemView.findViewById(R.id.image)
    }


    companion object {

        /**
         * The title is stored under "text", the key read in onActivityCreated.
         */
        fun newInstance(preselectedTitle: String?): TeamActivityDurationFragment {
            val fragment = TeamActivityDurationFragment()
            val args = Bundle()
            args.putString("text", preselectedTitle)
            fragment.arguments = args
            return fragment
        }


    }


}
