package inappreview

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.dialog2.BaseDialogFragment
import app.extensions.isActivityUsable
import app.extensions.isFragmentUsable
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.settings.DialogSettings
import de.geomobile.tourinfo.R

public object ReviewDialogs {

    /**
     * Shows the In-App Review dialog if the activity is usable.
     */
    @JvmStatic
    public fun showDialog(activity: FragmentActivity?, tag: String? = null) {
        activity ?: return
        // Returns without showing anything when the activity is null or not usable, so callers
        // need no checks of their own.
        if (!activity.isActivityUsable) return
        createFragment().show(activity.supportFragmentManager, tag)
    }

    @JvmStatic
    public fun showFragmentDialog(fragment: BaseFragment?, tag: String?) {
        fragment ?: return
        if (!fragment.isFragmentUsable) return

        // The fragment's own showDialog shows the review fragment; the tag may be null.
        fragment.showDialog(createFragment(), tag)
    }

    @JvmStatic
    public fun showDefaultDialog(activity: FragmentActivity?) {
        // Same as showDialog with a null tag.
        showDialog(activity)
    }

    /**
     * Called at each app start: offers the review on every [REVIEW_INTERVAL]th start while reviews
     * are enabled and the user has not turned the dialog off.
     */
    @JvmStatic
    public fun checkContext(context: Context) {
        val activity = context as? FragmentActivity ?: return
        val settings = DialogSettings(context)
        if (!context.resources.getBoolean(R.bool.app_store_review_requests__enabled) || !settings.isDialogEnabled(REVIEW_DIALOG)) return
        val starts = settings.getAppStartCount()
        if (starts > 0 && starts % REVIEW_INTERVAL == 0) showDialog(activity, REVIEW_DIALOG)
    }

    private const val REVIEW_DIALOG = "in_app_review_dialog"
    private const val REVIEW_INTERVAL = 10

    /**
     * Creates the appropriate In-App Review dialog fragment.
     */
    public fun createFragment(): BaseDialogFragment = ReviewDialogFragment.create()
}
