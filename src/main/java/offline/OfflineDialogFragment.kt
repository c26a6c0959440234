package offline

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog2.BaseDialogFragment
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.AppNavigation
import de.geomobile.tourinfo.R

/**
 * Told when the app has no connection (started from the offline notification's intent): says so
 * and offers the saved maps and content, which work offline.
 */
class OfflineDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val online = ConnectivityUtils.isNetworkAvailable(context)
        return AlertDialog.Builder(context)
            .setTitle(R.string.offline_mode)
            .setMessage(if (online) R.string.offline_dialog_online else R.string.offline_dialog_message)
            .setPositiveButton(R.string.my_downloads) { _, _ -> startActivity(AppNavigation.createDownloadsIntent(context)) }
            .setNegativeButton(R.string.close, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance() = OfflineDialogFragment()
    }
}
