/*
 * Lets the user choose the music for a flight video and plays a preview of each choice. onCreate
 * gets the activity-scoped view model and the player, and onCreateView builds the toolbar and the
 * list. onActivityCreated then observes loadMedia, which fills the adapter or shows an error with
 * a reload action. Tapping a row moves the checkmark, stores the title and name through
 * viewModel.setMusic, and restarts the preview. The preview is prepared asynchronously and started
 * in onPrepared.
 */
package app.gardavia

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.OoiMediaViewModel
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import java.util.Locale

class GardaViaFragment : MapModuleFragment(), MediaPlayer.OnPreparedListener {

    /**
     * Fetched from the activity's ViewModelProvider, so fragments of the same activity see the
     * music stored by setMusic.
     */
    private lateinit var viewModel: OoiMediaViewModel
    private var recyclerView: RecyclerView? = null
    private var musicAdapter: MusicAdapter? = null
    private var loadingStateView: LoadingStateView? = null

    /**
     * Created once in onCreate and reused for every preview. playPreview resets it, and onDestroy
     * releases it.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The views already exist here because onCreateView runs before onActivityCreated.
        applyLoadingState(LoadingStateView.State.BUSY)

        viewModel.loadMedia().observe(lifecycleOwner, { mediaValues ->

            if (mediaValues.isNullOrEmpty()) {
                // This error state also installs the reload handler that calls
                // viewModel.refreshAll.
                applyLoadingState(LoadingStateView.State.ERRONEOUS_ICON)
            } else {
                // newInstance always stores this argument, using "None" when no title was given.
                val selectedTitle = arguments?.getString(ARG_TITLE)

                // An empty url makes playPreview skip playback, so picking this option only stops
                // the current preview.
                val noneOption = MediaValue.builder()
                    .title(getString(R.string.videocreation_none_text))
                    .url("")
                    .build()
                val randomOption = MediaValue.builder()
                    .title("Random")
                    .url("")
                    .name("Random".lowercase(Locale.US))
                    .build()

                // Only the loaded items are sorted by title. The two extra options are appended
                // after the sort. For example, titles [B, A] become [A, B, None, Random].
                val mediaItems = mediaValues
                    .sortedWith(TitleComparator())
                    .plus(noneOption)
                    .plus(randomOption)

                // The checkmark is placed by comparing titles for equality with selectedTitle.
                musicAdapter?.setMusic(mediaItems, selectedTitle)
                applyLoadingState(LoadingStateView.State.IDLE)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(OoiMediaViewModel::class.java)

        mediaPlayer = MediaPlayer()
        // prepareAsync returns at once, and playback begins only when this listener fires.
        mediaPlayer?.setOnPreparedListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_flight_video_audio_selection, inflater, container)

        with(layoutHolder.findView(R.id.toolbar) as Toolbar) {
            markInitialized(this)
            title = getString(R.string.videocreation_music_heading)
        }

        recyclerView = layoutHolder.findView(R.id.recycler_view) as RecyclerView
        musicAdapter = MusicAdapter().apply {
            // The adapter always passes the tapped item, but the parameter type allows null, so
            // the guard protects setMusic.
            setOnMusicSelected { selectedMusic ->

                if (selectedMusic != null) {
                    viewModel.setMusic(selectedMusic.title, selectedMusic.name)
                }

                // This runs for every choice, so picking an option with an empty url still stops
                // the running preview.
                playPreview(selectedMusic)
            }
        }

        recyclerView?.adapter = musicAdapter
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        loadingStateView = layoutHolder.findView(R.id.loading_state) as LoadingStateView

        markInitialized(layoutHolder.root())
        return layoutHolder.root()
    }

    override fun onDestroy() {
        super.onDestroy()

        mediaPlayer?.release()
    }

    override fun onPrepared(player: MediaPlayer?) {
        player?.start()
    }

    private fun playPreview(selectedMusic: MediaValue?) {
        // reset returns the player to the idle state, which MediaPlayer requires before
        // setDataSource can be called again.
        mediaPlayer?.reset()
        if (selectedMusic != null) {
            if (!selectedMusic.url.isNullOrEmpty()) {
                // setDataSource can throw, for example for a url it cannot open. The failure is
                // logged and shown as a toast instead of crashing.
                try {
                    mediaPlayer?.setDataSource(selectedMusic.url)
                    mediaPlayer?.prepareAsync()
                } catch (e: Exception) {
                    e.printStackTrace()

                    Toast.makeText(requireContext(), getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The list is visible only in the idle states and is hidden while busy or in an error state.
     * The error states also install the reload action.
     */
    private fun applyLoadingState(state: LoadingStateView.State) {
        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> {
                loadingStateView?.setState(state)

                recyclerView?.visibility = View.VISIBLE
            }

            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE -> {
                loadingStateView?.setState(state)

                recyclerView?.visibility = View.GONE
            }

            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE,
            LoadingStateView.State.ERRONEOUS_ICON -> {
                loadingStateView?.setState(state)

                recyclerView?.visibility = View.GONE

                loadingStateView?.setOnReloadClickListener {
                    // The view is set to BUSY directly. The list is already hidden in the error
                    // state.
                    loadingStateView?.setState(LoadingStateView.State.BUSY)

                    viewModel.refreshAll()
                }
            }

            else -> {
            }
        }
    }

    class MusicAdapter : RecyclerView.Adapter<MusicViewHolder>() {

        private val musicItems: MutableList<MediaValue> = mutableListOf()
        /**
         * Compared by title, so rows that share a title all show the checkmark.
         */
        private var selectedTitle: String? = null

        fun setMusic(musicItems: List<MediaValue>, selectedTitle: String?) {
            this.musicItems.clear()
            this.musicItems.addAll(musicItems)
            this.selectedTitle = selectedTitle
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return musicItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_generic_items_module, parent, false)
            return MusicViewHolder(view)
        }

        override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
            val music: MediaValue = musicItems[position]

            holder.title.text = music.title
            holder.imageView.setImageResource(R.drawable.ic_checkmark)

            if (selectedTitle == music.title) {
                holder.imageView.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the icon's space, so titles stay aligned whether or not they are
                // checked.
                holder.imageView.visibility = View.INVISIBLE
            }
            holder.itemView.setOnClickListener {
                // The full refresh moves the checkmark off the previously selected row before the
                // callback runs.
                selectedTitle = music.title
                notifyDataSetChanged()
                if (onMusicSelected != null) {
                    onMusicSelected?.invoke(music)
                }
            }
        }

        private var onMusicSelected: ((MediaValue?) -> Unit)? = null

        fun setOnMusicSelected(callback: (MediaValue?) -> Unit) {
            onMusicSelected = callback
        }
    }

    class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.text)
        val imageView: ImageView = itemView.findViewById(R.id.image)
    }

    companion object {

        private const val ARG_TITLE = "text"

        fun newInstance(selectedTitle: String?): GardaViaFragment {
            val args = Bundle()
            // A missing title is stored as "None".
            args.putString(ARG_TITLE, selectedTitle ?: "None")
            return GardaViaFragment().apply {
                arguments = args
            }
        }
    }
}
