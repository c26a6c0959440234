package app.consent

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog2.AlertDialogFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.OfflineMapViewModel
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.DownloadStateReceiver
import de.geomobile.tourinfo.R

/**
 * Details of one saved offline map: its state on this device, removing the local copy, deleting
 * the map and, when a menu is given, renaming it.
 */
class OfflineMapDetailsFragment : MapModuleFragment(), AlertDialogFragment.ButtonClickListener {

    companion object {
        private const val TAG_RENAME_MAP = "TAG_RENAME_MAP"
        private const val TAG_DELETE_MAP = "TAG_DELETE_MAP"

        @JvmStatic
        fun create(snippet: OtherSnippet, menuRes: Int) = OfflineMapDetailsFragment().apply {
            arguments = Bundle().apply {
                BundleUtils.put(this, "ooi_snippet", snippet)
                putString("module_title", snippet.title)
                putInt("module_toolbar_menu_id", menuRes)
            }
        }
    }

    private lateinit var viewModel: OfflineMapViewModel

    private val downloadReceiver = object : DownloadStateReceiver() {
        override fun onDownloadProgress(downloadState: DownloadState) = showProgress(downloadState, true)
        override fun onDownloadSucceeded(downloadState: DownloadState) {
            showProgress(downloadState, false)
            viewModel.onDownloadStateChanged(downloadState)
        }
        override fun onDownloadFailed(downloadState: DownloadState) = showProgress(downloadState, false)
        override fun onDownloadCancelled(downloadState: DownloadState) = showProgress(downloadState, false)
    }

    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(OfflineMapViewModel::class.java)
        viewModel.start(arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_offline_map_details, inflater, container)
        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))

        val titleView = layout.findView<TextView>(R.id.offline_map_title)
        val teaserView = layout.findView<TextView>(R.id.offline_map_teaser)
        val statusView = layout.findView<TextView>(R.id.offline_map_status)
        val removeButton = layout.findView<View>(R.id.button_remove_local_map)
        val deleteButton = layout.findView<View>(R.id.button_delete_offline_map)
        progressBar = layout.findView(R.id.offline_map_progress)

        viewModel.getSnippetAndData().observe(viewLifecycleOwner) { pair ->
            val (snippet, data) = pair ?: return@observe
            setTitle2(snippet.title)
            titleView.text = snippet.title
            teaserView.text = snippet.teaserText
            val stored = data.localOfflineMapId != null
            statusView.setText(if (stored) R.string.offline_map_stored_locally else R.string.offline_map_not_stored_locally)
            removeButton.isVisible = stored
        }
        viewModel.viewState.observe(viewLifecycleOwner) { state ->
            deleteButton.isEnabled = state == OfflineMapViewModel.ViewState.IDLE
            if (state == OfflineMapViewModel.ViewState.DELETED) handleBack()
        }

        removeButton.setOnClickListener { viewModel.clearLocalOfflineMapId() }
        deleteButton.setOnClickListener {
            showDialog(AlertDialogFragment.builder()
                    .title(getString(R.string.delete))
                    .message(getString(R.string.offline_map_delete_question))
                    .positiveButton(getString(R.string.delete))
                    .negativeButton(getString(R.string.cancel))
                    .build(), TAG_DELETE_MAP)
        }

        markInitialized(layout.root)
        return layout.root
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(downloadReceiver, DownloadStateReceiver.createIntentFilter())
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadReceiver)
        super.onStop()
    }

    private fun showProgress(downloadState: DownloadState, running: Boolean) {
        // Downloads of other maps are ignored.
        if (downloadState.offlineMapId() != viewModel.getMapId()) return
        progressBar?.isVisible = running
        progressBar?.progress = downloadState.progress
    }

    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        if (which != DialogInterface.BUTTON_POSITIVE) return
        when (dialog.tag) {
            TAG_RENAME_MAP -> dialog.getTextInputResult()?.takeIf { it.isNotBlank() }?.let { viewModel.renameOfflineMap(it) }
            TAG_DELETE_MAP -> viewModel.deleteOfflineMap()
        }
    }
}
