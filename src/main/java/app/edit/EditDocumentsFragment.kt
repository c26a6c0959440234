/*
 * Shows an editable list of documents in a RecyclerView whose last row is always an "add document"
 * row, held as a null entry in the adapter's list. Tapping a document opens a two-item dialog; the
 * choice comes back through onButtonClick and is passed to the Listener as VIEW or REMOVE. Tapping
 * the add row checks that a user is present and then either shows the login screen or opens a PDF
 * chooser, whose result arrives in onActivityResult and goes to onPdfPicked. The fragment never
 * changes its own list: the host pushes every update through loadDocuments, and the list survives
 * recreation through the instance state bundle under "documents".
 */
package app.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.AlertDialogFragment
import app.format.FormattedText
import app.log.setTextOrHide
import app.menu.OoiNavigation
import app.membership.MembershipGuards
import app.ui.IconImageProvider
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerStyle
import de.geomobile.tourinfo.R
import ui.header.DividerDecoration

/**
 * Fragment to edit a list of documents.
 */
class EditDocumentsFragment : BaseFragment(), AlertDialogFragment.ButtonClickListener,
    IconImageProvider.ImageUrlListener {

    /**
     * Each value matches a dialog item by position: VIEW is item 0 and REMOVE is item 1 in
     * showDocumentMenu.
     */
    enum class DocumentAction {
        VIEW,
        REMOVE,
    }

    /**
     * The host owns the document list, so after handling an action it must call loadDocuments for
     * the list on screen to change.
     */
    interface Listener {
        fun onPdfPicked(fragment: EditDocumentsFragment, uri: Uri)
        fun onDocumentAction(fragment: EditDocumentsFragment, documentId: String, action: DocumentAction)
    }

    @BaseFragment.Delegate
    var listener: Listener? = null

    private var recyclerView: RecyclerView? = null
    /**
     * Created in onCreate, so calling loadDocuments before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DocumentAdapter

    override fun onButtonClick(dialogFragment: AlertDialogFragment, which: Int) {
        // The document id travels as the dialog's first tag, set in showDocumentMenu. Values of
        // which other than 0 and 1 are ignored, and so is a dialog without tags.
        if (dialogFragment.tag == DIALOG_UPDATE_DOCUMENT) {
            dialogFragment.tags?.getOrNull(0)?.also { documentId ->
                when (which) {
                    0 -> listener?.onDocumentAction(
                        this@EditDocumentsFragment,
                        documentId,
                        DocumentAction.VIEW
                    )
                    1 -> listener?.onDocumentAction(
                        this@EditDocumentsFragment,
                        documentId,
                        DocumentAction.REMOVE
                    )
                }
            }
        }
    }

    /**
     * Pairs each visible row with its transition name and skips rows that have none. If there are
     * no visible rows, both positions are -1, findViewByPosition(-1) returns null, and the result
     * stays empty.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val sharedElements = ArrayList<Pair<View, String>>()
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager ?: return emptyList()
        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()

        for (i in start..end) {
            layoutManager.findViewByPosition(i)?.also { v ->
                ViewCompat.getTransitionName(v)?.also { transitionName ->
                    sharedElements.add(Pair.create(v, transitionName))
                }
            }
        }
        return sharedElements
    }

    /**
     * The adapter appends the add row itself, so callers pass only real documents.
     */
    fun loadDocuments(documents: List<Document>) {
        adapter.setDocuments(documents)
    }

    private class DocumentViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * Inner so it can reach requireContext and the fragment's listener and dialog methods.
     */
    private inner class DocumentAdapter : RecyclerView.Adapter<DocumentViewHolder>() {

        /**
         * Starts as [null] so that, before any load, the list shows only the add row. Every update
         * keeps exactly one null, and it is always last.
         */
        private val documents = mutableListOf<Document?>(null)
        /**
         * Resolved on the first bind and then reused for every row.
         */
        var cachedBackgroundRes: Int? = null

        private fun showDocumentMenu(fragment: EditDocumentsFragment, document: Document, view: View) {
            // The order of these items fixes the indices 0 and 1 that onButtonClick maps to VIEW
            // and REMOVE.
            val menuItems = mutableListOf<String>().apply {
                add(fragment.getString(R.string.view))
                add(fragment.getString(R.string.delete))
            }

            val dialog = AlertDialogFragment.builder()
                .setTitle(fragment.getString(R.string.image_choose))
                .setNegativeButton(fragment.getString(R.string.cancel))
                .setItems(menuItems)
                .setTags(CollectionUtils.wrap(document.id))
                .setCancelableOnTouchOutside(true)
                .setCancelable(true)
                .create()

            fragment.showDialog(dialog, DIALOG_UPDATE_DOCUMENT)
        }

        /**
         * Waits for the membership check. With no user it shows the login screen; otherwise it
         * starts a chooser limited to application/pdf, whose result returns to onActivityResult
         * under REQUEST_OPEN_PDF.
         */
        private fun onAddDocumentClicked(fragment: EditDocumentsFragment, view: View) {
            MembershipGuards.observeUserPresent(fragment) { isLoggedIn ->
                if (!isLoggedIn) {
                    OoiNavigation.showLogin(fragment)
                } else {
                    fragment.startActivityForResult(
                        AppNavigation.createFileChooserIntent("", "application/pdf"),
                        REQUEST_OPEN_PDF
                    )
                }
            }
        }

        /**
         * A fresh copy without the add-row null, used when saving state.
         */
        val documentsWithoutPlaceholder: List<Document>
            get() = mutableListOf<Document>().also { list ->
                for (document in documents) {
                    if (document != null) {
                        list.add(document)
                    }
                }
            }

        /**
         * There is only one view type: a full-width TextView at 16sp with 16dp padding on every
         * side.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
            val textView = TextView(parent.context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                layoutParams =
                    RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                val padding = DimensionUtils.dpToPx(requireContext(), 16f)
                setPaddingRelative(padding, padding, padding, padding)
            }
            return DocumentViewHolder(textView)
        }

        override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
            // Get a selectable item background
            if (cachedBackgroundRes == null) {
                // Takes the theme's selectable background so rows show touch feedback. If the
                // attribute does not resolve, the resource id is 0 and setBackgroundResource(0)
                // leaves the row without a background.
                TypedValue().also { outValue ->
                    holder.textView.context.theme
                        .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                    cachedBackgroundRes = outValue.resourceId
                }
            }
            holder.textView.setBackgroundResource(cachedBackgroundRes ?: 0)

            val document = documents[position]
            // A null entry is the add row. Both branches set text, colour, gravity and click
            // listener because a recycled holder may switch between the two kinds.
            if (document == null) {
                holder.textView.setText(R.string.add_document)
                holder.textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__link))
                holder.textView.gravity = Gravity.CENTER_HORIZONTAL
                holder.textView.setOnClickListener {
                    onAddDocumentClicked(this@EditDocumentsFragment, it)
                }
            } else {
                // A document without a title is shown by its id, placed into the document_value
                // string.
                val documentText = document.title
                    ?: FormattedText.createFromResource(requireContext(), R.string.document_value)
                        .setValue(document.id).build()

                holder.textView.text = documentText
                holder.textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
                holder.textView.gravity = Gravity.START
                holder.textView.setOnClickListener {
                    showDocumentMenu(this@EditDocumentsFragment, document, it)
                }
            }
        }

        override fun getItemCount() = documents.size

        /**
         * Copies the old list, rebuilds the list as the new documents plus the add row, then diffs
         * the two lists. For example, old [A, null] and new [A, B] give [A, B, null]; the diff
         * keeps A and the add row matched and reports one insertion at position 1.
         */
        fun setDocuments(newDocuments: List<Document>) {
            val oldDocuments: MutableList<Document?> = ArrayList(documents)
            documents.clear()
            documents.addAll(newDocuments)
            documents.add(null)  // null entry for the add button

            // Refresh everything if the list holds only the add button
            if (documents.size == 1) {
                notifyDataSetChanged()
                return
            }

            val callback: DiffUtil.Callback = object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return oldDocuments.size
                }

                override fun getNewListSize(): Int {
                    return documents.size
                }

                // Identity and content both use == on the entries, so a document that no longer
                // equals its old version counts as a removal plus an insertion, not a change. The
                // two nulls compare equal, which keeps the add row matched.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return areContentsTheSame(oldItemPosition, newItemPosition)
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return oldDocuments[oldItemPosition] == documents[newItemPosition]
                }
            }

            // The diff is calculated on the calling thread before the updates are dispatched.
            DiffUtil.calculateDiff(callback).dispatchUpdatesTo(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always sets arguments, even when the title is null, so this fails only for
        // instances built some other way.
        if (arguments == null) {
            throw IllegalArgumentException("Can not be started without images parameter")
        }

        adapter = DocumentAdapter()

        if (savedInstanceState != null) {
            // If the key is missing, the result is an empty list, which leaves only the add row.
            // On first creation nothing is loaded until the host calls loadDocuments.
            val documents: List<Document> = BundleUtils.getDocuments(savedInstanceState, "documents").orEmpty()
            loadDocuments(documents)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(R.layout.fragment_edit_documents, inflater, container).apply {
            findView<TextView>(R.id.text_title).setTextOrHide(arguments?.getString("header_title"))

            // Recycler View
            recyclerView = findView<RecyclerView>(R.id.recycler_view)
            recyclerView?.layoutManager =
                LinearLayoutManager(this@EditDocumentsFragment.context, RecyclerView.VERTICAL, false)
            recyclerView?.adapter = adapter
            recyclerView?.addItemDecoration(
                DividerDecoration(
                    requireContext(),
                    DividerStyle.builder()
                        .setLines(1)
                        .setShowBottom(true)
                        .build()
                )
            )

            // Rebinds every row, because the adapter outlives the view and its data may have
            // changed while no view existed.
            adapter.notifyDataSetChanged()
        }.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The placeholder is left out, so restoring through loadDocuments adds back exactly one
        // add row.
        BundleUtils.putDocuments(outState, "documents", adapter.documentsWithoutPlaceholder)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful PDF pick with a non-null Uri reaches the listener; cancelled or empty
        // results are dropped.
        if (requestCode == REQUEST_OPEN_PDF) {
            if (resultCode == Activity.RESULT_OK) {
                data?.also { intent ->
                    intent.data?.also { uri ->
                        listener?.onPdfPicked(this@EditDocumentsFragment, uri)
                    }
                }
            }
        }
    }

    companion object {
        /** Request code to identify the "Open PDF" action */
        const val REQUEST_OPEN_PDF = 1

        const val DIALOG_LOGIN = "login_dialog"
        /**
         * The same tag is used when showing the dialog and when matching it in onButtonClick.
         */
        const val DIALOG_UPDATE_DOCUMENT = "update_document_dialog"

        @JvmStatic
        fun newInstance(headerTitle: String?): EditDocumentsFragment {
            val args = Bundle()
            args.putString("header_title", headerTitle)

            val fragment = EditDocumentsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
