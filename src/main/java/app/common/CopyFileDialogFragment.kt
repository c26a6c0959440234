/*
 * Runs a batch file copy behind a progress dialog that cannot be cancelled. The factory stores
 * source and target URIs as two parallel lists, and onActivityCreated pairs them back by index and
 * passes the map to FileExportViewModel.loadFiles. Each result the view model posts goes to the
 * delegate listener, one callback per URI, and the dialog then dismisses itself. onCreate must run
 * before onActivityCreated, since it sets the lateinit view model used there.
 */
package app.common

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.dialog2.BaseDialogFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.FileExportViewModel
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R

class CopyFileDialogFragment : BaseDialogFragment() {

    lateinit var viewModel: FileExportViewModel

    /**
     * May stay null; the callbacks are then skipped, but the dialog still dismisses.
     */
    @field:BaseFragment.Delegate
    private var listener: ResultListener? = null


    private var messageView: TextView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val fromUris = arguments?.getParcelableArrayList<Uri>("argument_from_multiple_uri")
                ?: throw IllegalArgumentException("missing fromUri: CopyFileDialogFragment should be created via one of the newInstance() methods")
        // Both lists must be the same length, because toUris[index] throws if a source has no
        // target at its position.
        val toUris = arguments?.getParcelableArrayList<Uri>("argument_to_multiple_uri")
                ?: throw IllegalArgumentException("missing toUri: CopyFileDialogFragment should be created via one of the newInstance() methods")

        // Each source is paired with the target at the same position
        val sourcesAndTarget = fromUris.mapIndexed { index, fromUri -> fromUri to toUris[index] }
        viewModel.loadFiles(sourcesAndTarget.toMap()).observe(lifecycleOwner) {
            // A null or empty result becomes one onFilePicked call with null, so the listener
            // hears back at least once per emission.
            if(it == null || it.isEmpty()) {
                listener?.onFilePicked(this@CopyFileDialogFragment, null)
            } else {
                it.forEach { uri -> listener?.onFilePicked(this@CopyFileDialogFragment, uri) }
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(FileExportViewModel::class.java)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside touches don't close it, so it ends through the dismiss call
        // that follows the result.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = holder.findView(R.id.message)
        return holder.root
    }

    interface ResultListener {
        fun onFilePicked(fragment: CopyFileDialogFragment, uri: Uri?)
    }

    companion object {

        @JvmStatic
        fun newInstance(fromUri : Uri, toUri : Uri): CopyFileDialogFragment {
            return newInstance(mapOf(fromUri to toUri))
        }

        @JvmStatic
        fun newInstance(uris : Map<Uri,Uri>): CopyFileDialogFragment {
            val args = Bundle()
            // Keys and values of the same map iterate in matching order, which lets
            // onActivityCreated pair them again by index.
            args.putParcelableArrayList("argument_from_multiple_uri", ArrayList(uris.keys))
            args.putParcelableArrayList("argument_to_multiple_uri", ArrayList(uris.values))
            val result = CopyFileDialogFragment()
            result.arguments = args
            return result
        }
    }
}
