/*
 * Shows a progress dialog while a shareable link is loaded for an object id. When the result
 * arrives, it opens the share flow or shows a no-connection toast, then closes itself. The id and
 * title arrive as fragment arguments that only newInstance sets. The ShareViewModel is created in
 * onCreate, and the observer is attached in onActivityCreated, so the view model exists before any
 * result can arrive.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import app.dialog2.BaseDialogFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.ShareViewModel

import de.geomobile.tourinfo.R

class ShareProgressDialog : BaseDialogFragment() {

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ShareViewModel

    lateinit var messageView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because the provider is scoped to this fragment, the view model and its pending load
        // survive a configuration change of the dialog.
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The user may back out or tap outside; dismissing this way closes the dialog before
            // the link arrives, and nothing is shared.
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container).run {
            // The cast fails with ClassCastException if the layout's message view is not a
            // TextView.
            messageView = findView(R.id.message) as TextView

            root
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing id or title throws right away rather than loading without them; creating the
        // dialog through newInstance always supplies both.
        val oid = arguments?.getString(ARG_ID)
            ?: throw IllegalArgumentException("Must not be started without id argument")
        val title = arguments?.getString(ARG_TITLE)
            ?: throw IllegalArgumentException("Must not be started without title argument")

        viewModel.loadShareable(oid).observe(getLifecycleOwner()) { shareable ->
            if (!isStateSaved && !isDetached) {
                if (shareable == null) {
                    Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(AppNavigation.shareIntent(requireContext(), shareable.url, title))
                }

                // Runs on both success and failure, so the dialog closes once a result has been
                // handled.
                dismiss()
            }
        }
    }

    companion object Factory {

        private const val ARG_ID = "ooi_id"

        private const val ARG_TITLE = "ooi_title"

        @JvmStatic
        fun newInstance(id: String, title: String): ShareProgressDialog = ShareProgressDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
            }
        }
    }
}
