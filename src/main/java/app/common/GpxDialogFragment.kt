/*
 * Shows a progress dialog while a GPX export or import runs through GpxExportViewModel. The
 * newExport and newImport factories store the mode under ARG_TYPE, and onActivityCreated reads it
 * and starts the matching flow. That flow sets the message text and observes the LiveData the view
 * model returns. A successful export hands the file to the ExportCallback listener, and a
 * successful import opens TourEditFragment for the new tour. A failure shows a toast or navigates,
 * and each path then dismisses the dialog.
 */
package app.common

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.app.Dialog
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.dialog2.BaseDialogFragment
import app.menu.MenuType
import app.menu.OoiNavigation
import app.viewmodel.GpxExportViewModel
import app.view.inflate.LayoutHolder

import com.zendelix.sdk.OA
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.TourEditFragment

import de.geomobile.tourinfo.R

import java.io.File

// Used to import or export GPX.
class GpxDialogFragment : BaseDialogFragment() {

    /**
     * Receives the exported file. If it is null when an export succeeds, only an unknown-error
     * toast appears.
     */
    @BaseFragment.Delegate
    var listener: ExportCallback? = null

    /**
     * Created in onCreate, which runs before onActivityCreated, so it is ready when either flow
     * starts.
     */
    private lateinit var viewModel: GpxExportViewModel

    /**
     * Set in onCreateView. It is nullable, so setting the message is skipped when no view was
     * created.
     */
    private var messageView: TextView? = null

    interface ExportCallback {
        fun onExported(fragment: GpxDialogFragment, file: File)
    }

    // --- Lifecycle -------------------------------------------------------------------------------------------------

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws when the fragment was built without a factory, since only newExport and newImport
        // put ARG_TYPE.
        val type = arguments?.getSerializable(ARG_TYPE) as? GpxMode
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods")

        // onActivityCreated runs after onCreateView, so messageView already exists when each flow
        // sets its message.
        when (type) {
            GpxMode.EXPORT -> startExport()
            GpxMode.IMPORT -> startImport()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment through ViewModelProvider(this).
        viewModel = ViewModelProvider(this).get(GpxExportViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back action can cancel the dialog, but taps outside it cannot.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        this.messageView = layout.findView(R.id.message) as TextView
        return layout.root
    }

    // --- Export  ---------------------------------------------------------------------------------------------------

    private fun startExport() {
        // The id and the type are required here. The title may be absent, because newExport stores
        // it only when it is non-null.
        val ooiId = arguments?.getString(ARG_OOI_ID)
                ?: throw IllegalArgumentException("missing id: GPXDialogFragment should be created via one of the newInstance() methods")

        messageView?.setText(R.string.alert_gpx_is_being_exported)

        OA.sharedConfiguration?.logger?.i(javaClass.simpleName, "Try to export: $ooiId", false)

        val type = arguments?.getSerializable(ARG_OOI_TYPE) as? OoiType
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods")

        val title = arguments?.getString(ARG_OOI_TITLE)

        // The LiveData returned here is observed below. Its result decides between the callback, a
        // toast and navigation.
        val data = viewModel.exportGpx(ooiId, type, title)

        data.observe(observerLifecycleOwner(), Observer { response ->
            val file = response?.file
            // A null file means failure. NOT_LOGGED_IN opens the route planner (after this call,
            // once the dialog is dismissed: opening it replaces the screen that holds the dialog),
            // a network error gets its own toast, and every other case, including a null response,
            // shows the generic export failure.
            if (file == null) {
                OA.sharedConfiguration?.logger?.i(javaClass.simpleName, "File in result is null with error: ${response?.error?.name}", false)
                when (response?.error) {
                    ToursRepository.GPXExport.Error.NOT_LOGGED_IN -> baseHost?.let { host -> Handler(Looper.getMainLooper()).post { OoiNavigation.showRoutePlanner(host) } }
                    ToursRepository.GPXExport.Error.NETWORK_ERROR -> Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_LONG).show()
                    else -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                }
            } else {
                // With no listener, a successful export only shows a toast, and the file is passed
                // to nobody.
                if (listener == null) {
                    Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_LONG).show()
                }
                listener?.onExported(this, file)
            }

            // Reached on both success and failure, so the dialog closes after the first result it
            // receives.
            dismiss()
        })
    }

    // --- Import ----------------------------------------------------------------------------------------------------

    private fun startImport() {
        val uri = arguments?.getParcelable<Uri>(ARG_URI)
                ?: throw IllegalArgumentException("missing uri: GPXDialogFragment should be created via one of the newInstance() methods")

        messageView?.setText(R.string.alert_gpx_is_being_imported)

        // The observer passes the whole response, which may be null, to onGpxImported.
        val data = viewModel.importGpx(uri)
        data.observe(observerLifecycleOwner(), Observer { response ->
            response.onGpxImported()
        })
    }

    /**
     * When the import action is finished:
     *  * If the import was successful the edit fragment of the imported Tour will be shown
     *  * otherwise an appropriate Toast message will show
     * In both cases the dialog will be dismissed.
     */
    private fun ToursRepository.GPXImport?.onGpxImported() {
        // A null response is treated as a failure with no error, so it falls through to the
        // generic import-failed toast.
        val data = this?.data
        if (data == null) {
            when (this?.error) {
                ToursRepository.GPXImport.Error.NOT_LOGGED_IN -> {
                    baseHost?.canOpen(MenuType.COMMUNITY)
                    Toast.makeText(requireContext(), R.string.community_not_logged_in, Toast.LENGTH_LONG).show()
                }
                ToursRepository.GPXImport.Error.INVALID_FILE -> {
                    Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
                }
                ToursRepository.GPXImport.Error.NETWORK_ERROR -> {
                    Toast.makeText(requireContext(), R.string.no_internet_connect, Toast.LENGTH_LONG).show()
                }
                else -> {
                    Toast.makeText(requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            AnalyticsFacade.trackNotificationOpen()
            // Opens the editor with the imported tour's id and Origin.IMPORT. Nothing opens if
            // baseHost is null.
            baseHost?.startWithTransitions(TourEditFragment.newInstance(data.id, TourEditFragment.Origin.IMPORT), null)
        }
        dismiss()
    }

    // --- Utils -----------------------------------------------------------------------------------------------------

    enum class GpxMode {
        /**
         * Stored in the arguments as a Serializable under ARG_TYPE and switched on in
         * onActivityCreated.
         */
        EXPORT,
        IMPORT
    }

    companion object {

        /**
         * Argument keys shared by the factories and by the readers in onActivityCreated,
         * startExport and startImport.
         */
        private const val ARG_OOI_ID = "ooi_id"

        private const val ARG_OOI_TYPE = "ooi_type"

        private const val ARG_OOI_TITLE = "ooi_title"

        private const val ARG_URI = "argument_uri"

        private const val ARG_TYPE = "argument_type"

        /**
         * Builds an export dialog. The title is put only when it is non-null, so startExport reads
         * null for a missing title.
         */
        @JvmStatic
        fun newExport(ooiId: String, ooiType: OoiType, ooiTitle: String?) = GpxDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_OOI_ID, ooiId)
                putSerializable(ARG_OOI_TYPE, ooiType)
                if (ooiTitle != null) {
                    putString(ARG_OOI_TITLE, ooiTitle)
                }
                putSerializable(ARG_TYPE, GpxMode.EXPORT)
            }
        }

        /**
         * Takes the id, type and title from a detailed object.
         */
        @JvmStatic
        fun newExportFrom(ooi: OoiDetailed) = newExport(ooi.id, ooi.type, ooi.title)

        /**
         * An import stores only the source Uri and the mode. No object id or type is needed.
         */
        @JvmStatic
        fun newImport(externalUri: Uri) = GpxDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_URI, externalUri)
                putSerializable(ARG_TYPE, GpxMode.IMPORT)
            }
        }
    }
}
