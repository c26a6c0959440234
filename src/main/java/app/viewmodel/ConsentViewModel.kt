/*
 * Reads the current user profile, writes the product-offers and exclusive-news consent choices
 * into a copy of it, and saves that copy through the repository manager, then requests a
 * user-profile sync and reports back through a callback that receives an error string or null.
 * Consent keys are described as one array of allowed alternatives per dot-separated segment:
 * expandPaths turns such a description into every concrete key, and filterSettings picks the
 * user's existing settings that match it. The companion decides whether the GDPR dialog is due,
 * and markDialogShown records the timestamp that decision reads.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import app.livedata.UserProfileLoader
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.settings.DialogSettings
import de.geomobile.tourinfo.R
import java.util.concurrent.TimeUnit

class ConsentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both consent groups must apply before anything is saved; because of the short-circuit `||`,
     * a failure on product offers skips exclusive news, and the partly changed builder is then
     * dropped unsaved.
     */
    fun saveConsent(productOffers: Boolean, exclusiveNews: Boolean, completion: (String?) -> Unit) {
        val user = UserProfileLoader.getInstance(getApplication()).value
        if (user == null) {
            completion("ERROR: can't load user")
            return
        }

        val builder = user.newBuilder()
        if (!applyConsent(user, builder, productOffersPaths, productOffers) ||
            !applyConsent(user, builder, exclusiveNewsPaths, exclusiveNews)
        ) {
            completion("ERROR: error when applying settings")
            return
        }

        // Runs as the callback of the profile update; it ignores the user it receives, requests a
        // user-profile sync and reports success with null.
        fun onSyncRequested(user: User?) {
            RepositoryManager.instance(getApplication()).requestSync(
                SyncTrigger.AUTOMATIC,
                Repository.Type.USER_PROFILE
            )
            completion(null)
        }

        val repositoryManager = RepositoryManager.instance(getApplication())
        val userProfile = repositoryManager.userProfile
        val userUpdate = builder.build()
        userProfile.update(userUpdate).async(::onSyncRequested)
    }

    /**
     * Returns false without touching the builder when the user has no setting matching the paths.
     * Otherwise the first matching setting serves as a template for each expanded key, for example
     * consent.notif.email.productOffers and consent.notif.push.productOffers, with the new value
     * and userHasChosen set to true.
     */
    private fun applyConsent(
        user: User,
        builder: User.Builder,
        paths: Array<Array<String>>,
        value: Boolean
    ): Boolean {
        val settings = filterSettings(user, paths)
        if (settings.isEmpty()) return false
        expandPaths(paths).forEach { path ->
            val newSetting = settings.first()
                .newBuilder()
                .key("$path") // toString
                .value(value)
                .userHasChosen(true)
                .build()

            builder.updateConsentSetting(newSetting)
        }

        return true
    }

    /**
     * Builds the cartesian product of the segment alternatives, joined with dots. For example,
     * [[consent],[notif],[email,push],[productOffers]] gives two keys. paths must not be empty,
     * since paths[0] is read directly, and an empty inner array yields no keys.
     */
    private fun expandPaths(paths: Array<Array<String>>): List<StringBuilder> {
        val finalPathList = mutableListOf<StringBuilder>()
        paths[0].forEach { first ->
            val pathToAppend = StringBuilder().apply { append(first) }
            val remainingPaths = paths.sliceArray(1 until paths.size)
            when {
                remainingPaths.isNotEmpty() -> {
                    pathToAppend.append(".")
                    // Each suffix gets its own copy of the prefix; appending to pathToAppend
                    // itself would chain every suffix into one key.
                    expandPaths(remainingPaths).forEach { path ->
                        finalPathList.add(StringBuilder(pathToAppend).append(path))
                    }
                }
                else -> finalPathList.add(pathToAppend)
            }
        }

        return finalPathList
    }

    companion object {

        fun getProductOffersPaths() = productOffersPaths

        fun getExclusiveNewsPaths() = exclusiveNewsPaths

        @JvmStatic
        fun isGdprDialogNeeded(application: Application): Boolean {
            // Only shown in the app matching the configured package name.
            if (application.packageName != application.getString(R.string.oa_app_package_name)) {
                return false
            }

            // Only show the dialog after 2 app starts.
            val numberOfAppStarts = 2
            if (numberOfAppStarts > -1
                && DialogSettings(application).getAppStartCount() < numberOfAppStarts
            ) {
                return false
            }

            // Only care about the settings if a user profile is available.
            val user = UserProfileLoader.getInstance(application).value ?: return false

            // Should not need to show the dialog more than once in a while, so check the last time
            // it was shown.
            val sharedPreferences = application.getSharedPreferences(
                "gdpr_dialog_preferences",
                Context.MODE_PRIVATE
            )
            // A missing timestamp reads as -1, so the elapsed time is larger than the current
            // clock value and the 7-day check passes on the first run.
            val lastTime = sharedPreferences.getLong("gdpr_dialog_shown_last_time", -1)
            val timeoutInDays = 7
            // Seven days is 604,800,000 ms; if the dialog was shown within that window, it is not
            // shown again.
            if (System.currentTimeMillis() - lastTime <= TimeUnit.DAYS.toMillis(timeoutInDays.toLong())) {
                return false
            }

            val paths = arrayOf(getProductOffersPaths(), getExclusiveNewsPaths())
            // Settings from both groups are pooled, and the dialog is needed only if every one of
            // them is still unchosen and false; any choice the user made, or any enabled setting,
            // suppresses it.
            val settings = paths.map { filterSettings(user, it) }.flatten()

            return when {
                // If we somehow do not have any settings, we don't show the modal.
                settings.isNotEmpty() -> settings.all { !it.userHasChosen && !it.value }
                else -> false
            }
        }

        /**
         * Writes the current time to the same preferences file and key that isGdprDialogNeeded
         * reads, which restarts the 7-day window; apply() saves in the background.
         */
        fun markDialogShown(context: Context) {
            val sharedPreferences = context.getSharedPreferences(
                "gdpr_dialog_preferences",
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putLong("gdpr_dialog_shown_last_time", System.currentTimeMillis()).apply()
        }

        /**
         * Flattens the consent attributes into their sections, then options, then settings, and
         * keeps each setting whose dot-split key has, at every filter index, a segment found among
         * that index's alternatives. Segments past the filter's length are not checked. For
         * example, consent.notif.push.productOffers matches the product-offers paths, while
         * consent.notif.sms.productOffers does not.
         */
        private fun filterSettings(user: User, filter: Array<Array<String>>): List<ConsentSetting> {
            return user.consentAttributes
                .flatMap { it.sections }
                .flatMap { it.options }
                .flatMap { it.settings }
                .filter { setting ->
                    val keys = setting.key.split(".")
                    filter.withIndex().all { (index, elem) ->
                        keys.size > index && elem.contains(keys[index])
                    }
                }
        }

        private val productOffersPaths = arrayOf(
            arrayOf("consent"),
            arrayOf("notif"),
            arrayOf("email", "push"),
            arrayOf("productOffers")
        )
        private val exclusiveNewsPaths = arrayOf(
            arrayOf("consent"),
            arrayOf("notif"),
            arrayOf("email", "push"),
            arrayOf("exclusiveNews")
        )
    }
}
