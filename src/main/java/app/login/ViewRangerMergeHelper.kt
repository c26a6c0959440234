package app.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zendelix.sdk.OAX
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.modules.ViewrangerLoginFragment
import de.geomobile.tourinfo.R

/**
 * The account merge with the ViewRanger app: the app hands back a merge token, and the merge page
 * (with that token and the current session) finishes the merge.
 */
object ViewRangerMergeHelper {

    /** Extra of the ViewRanger app's answer that holds the merge token. */
    const val EXTRA_MERGE_TOKEN = "merge_token"

    /** The ViewRanger app answered: with a token, the merge page is handed to [doOnLaunch]. */
    fun handleViewRangerResult(context: Context, resultCode: Int, data: Intent?, doOnLaunch: (MapModuleFragment) -> Unit) {
        val token = data?.getStringExtra(EXTRA_MERGE_TOKEN)
        if (resultCode != Activity.RESULT_OK || token == null) return
        val title = context.getString(R.string.viewranger_merge_profile)
        mergeUrl(context, token) { url -> doOnLaunch(ViewrangerLoginFragment.newInstance(token, title, url)) }
    }

    /** Signed in while merging: the merge page opens again, now with the session. */
    fun handleViewRangerResult(context: Context, mergeToken: String?) {
        mergeUrl(context, mergeToken ?: return) { url ->
            AppNavigation.createIntent(context, url)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    private fun mergeUrl(context: Context, token: String, onUrl: (String) -> Unit) {
        val sso = context.resources.getBoolean(R.bool.community__single_sign_on__enabled)
        OAX(context).communityX().getViewrangerMergeUrl(false, token, sso, null).async { url: String? -> url?.let(onUrl) }
    }
}
