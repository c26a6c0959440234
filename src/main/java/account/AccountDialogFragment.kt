/*
 * Shows a two-button alert whose title and button labels are string resource ids passed through
 * newInstance and kept in the arguments bundle, so the labels are still there when the fragment is
 * recreated. A tap on either button is reported through notify to whichever host implements
 * Listener.
 */
package account

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog2.BaseDialogFragment

/** Prompt with a free (accept) and a dismiss button; the parent fragment or activity gets the click. */
class AccountDialogFragment : BaseDialogFragment() {

    enum class ButtonType { FREE, DISMISS }

    interface Listener {
        fun onDialogButtonClick(dialog: AccountDialogFragment, type: ButtonType)
    }

    /**
     * requireArguments throws when the fragment was not made by newInstance; each getInt reads a
     * string resource id that newInstance stored.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getInt(ARG_TITLE))
            .setPositiveButton(args.getInt(ARG_FREE)) { _, _ -> notify(ButtonType.FREE) }
            .setNegativeButton(args.getInt(ARG_DISMISS)) { _, _ -> notify(ButtonType.DISMISS) }
            .create()
    }

    /**
     * Asks the parent fragment first and the activity second; when neither implements Listener,
     * the tap is dropped without error.
     */
    private fun notify(type: ButtonType) =
        ((parentFragment as? Listener) ?: (activity as? Listener))?.onDialogButtonClick(this, type)

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_FREE = "free_button"
        private const val ARG_DISMISS = "dismiss_button"

        fun newInstance(titleRes: Int, freeRes: Int, dismissRes: Int) = AccountDialogFragment().apply {
            arguments = Bundle().apply { putInt(ARG_TITLE, titleRes); putInt(ARG_FREE, freeRes); putInt(ARG_DISMISS, dismissRes) }
        }
    }
}
