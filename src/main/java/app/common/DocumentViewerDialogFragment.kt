/*
 * Loads a document into a local file behind a progress dialog and opens it in another app.
 * onActivityCreated reads either a Document or a Uri from the arguments, asks
 * DocumentFileViewModel to load it, and on the result either shows a toast or fires an ACTION_VIEW
 * intent for the file through FileProvider. The dialog dismisses after either outcome. The view
 * model is set in onCreate, so it exists before onActivityCreated observes it.
 */
package app.common

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.dialog2.BaseDialogFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.DocumentFileViewModel
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import de.geomobile.tourinfo.R

class DocumentViewerDialogFragment : BaseDialogFragment() {

    lateinit var viewModel: DocumentFileViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val document = arguments?.let { BundleUtils.getDocument(it, "argument_document") }
        val uri = arguments?.getParcelable<Uri>("argument_uri")

        // The document wins when both keys are present, and with neither key the fragment throws
        // at once. The companion factory writes only the document key.
        val loadedFile = if (document != null) {
            viewModel.loadDocument(document)
        } else if (uri != null) {
            viewModel.loadFromUri(uri)
        } else {
            throw IllegalArgumentException("Fragment must not be started without arguments")
        }
        loadedFile.observe(lifecycleOwner) { file ->
            if (file == null) {
                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(Intent.ACTION_VIEW,
                        FileProvider.getUriForFile(requireContext(),
                                "de.geomobile.tourinfo.files", file))

                // Without this grant the receiving viewer could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // Null means no installed app handles the intent, and calling startActivity then
                // would throw ActivityNotFoundException.
                val activities = intent.resolveActivity(requireContext().packageManager)

                if (activities != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(context, R.string.document_no_app, Toast.LENGTH_LONG).show()
                }
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(DocumentFileViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back button can abandon the load, but a stray touch outside the dialog cannot.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        return holder.root
    }

    companion object {
        @JvmStatic
        fun newInstance(document: Document): DocumentViewerDialogFragment {
            val args = Bundle()
            BundleUtils.put(args, "argument_document", document)
            val result = DocumentViewerDialogFragment()
            result.arguments = args
            return result
        }
    }
}
