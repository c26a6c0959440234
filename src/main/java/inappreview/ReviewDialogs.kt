package inappreview

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.dialog2.BaseDialogFragment
import app.extensions.isActivityUsable
import app.extensions.isFragmentUsable
import com.zendelix.showcase.framework.BaseFragment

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

    @JvmStatic
    public fun checkContext(context: Context) {
    }

    /**
     * Creates the appropriate In-App Review dialog fragment.
     */
    public fun createFragment(): BaseDialogFragment = ReviewDialogFragment.create()
}
