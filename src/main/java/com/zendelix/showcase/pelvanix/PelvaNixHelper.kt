package com.zendelix.showcase.pelvanix

import android.app.Application
import android.content.Context
import android.text.format.DateFormat
import android.widget.Toast
import app.buddy.PelvaNixFragment
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import de.geomobile.tourinfo.R
import app.extensions.observeForeverOnce
import app.format.FormattedText
import java.util.Date
import java.util.concurrent.TimeUnit
import app.action.KnowledgePageFragment
import app.livedata.UserProfileLoader
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.tracking.TrackRecorder

/**
 * Helper functions to allow invocation from java
 */
internal object PelvaNixHelper {

    /**
     * Redeem a buddy beacon share link and shows
     * [PelvaNixFragment] onSuccess.
     *
     * @param fragment the fragment to fallback
     * @param url the external url to follow from
     */
    @JvmStatic
    fun followShareLink(fragment: BaseFragment, url: String) {
        // Runs asynchronously; a null result is treated the same as a refused link.
        RepositoryManager.instance(fragment.requireContext())
            .pelvaNix
            .followUsingShareLink(url)
            .async { onFollowResult(fragment, it) }
    }

    /**
     * On success -> request sync and show [PelvaNixFragment].
     * On failed -> notify user that the share link has been revoked
     *
     * @param fragment the fragment to fallback
     * @param result the follow request result
     */
    private fun onFollowResult(fragment: BaseFragment, result: Boolean?) {
        // Anything but true, null included, counts as a revoked link.
        if (result == true) {
            RepositoryManager.instance(fragment.context).requestSync(Repository.Type.BUDDY_BEACON)
            // Passes false so the knowledge pages dialog setting is left unchanged.
            showKnowledgePages(fragment, false)
        } else {
            Toast.makeText(fragment.requireContext(), fragment.requireContext().getString(R.string.pelvanix_share_link_revoked), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Enables the buddy beacon map overlay and shows [PelvaNixFragment],
     * unless the given fragment already is one.
     *
     * @param fragment the fragment to fallback from
     * @param suppress to suppress the knowledge pages dialog from now on
     */
    @JvmStatic
    fun showKnowledgePages(fragment: BaseFragment, suppress: Boolean) {
        // show the buddy beacon overlay on the map
        fragment.navigationHost.createTaskBuilder()?.mapHost?.addInteractionListener { mapInteraction: MapBoxFragment.MapInteraction? -> mapInteraction?.let { showPelvaNixOverlay(it) } }

        // set suppress preference
        if (suppress) {
            val context = fragment.requireContext()
            // Same key that checkAndShowSendDialog and handleBeaconLink test with isDialogEnabled;
            // the strings must stay identical.
            DialogSettings(context).suppressDialog("pelvanix_knowledgepages")
        }

        // show buddy beacon fragment
        if (fragment !is PelvaNixFragment) {
            // Avoids stacking a second PelvaNixFragment on top of the current one.
            fragment.navigationHost.openFragment(PelvaNixFragment.create(null), null)
        }
    }

    /**
     * Show buddy beacon fragment for specific values.
     *
     * @param fragment the fragment to fallback from
     * @param values to buddy beacon
     * @param suppress to suppress the knowledge pages dialog from now on
     */
    @JvmStatic
    fun showKnowledgePagesFor(fragment: BaseFragment, values: List<String>?, suppress: Boolean) {
        // set suppress preference
        if (suppress) {
            val context = fragment.requireContext()
            // Same key as the isDialogEnabled checks elsewhere in this object.
            DialogSettings(context).suppressDialog("pelvanix_knowledgepages")
        }

        // show buddy beacon fragment
        fragment.navigationHost.openFragment(PelvaNixFragment.create(values), null)
    }

    /**
     * Returns a human readable message to describe the buddy beacon status.
     *
     * @param context to use
     * @param lastTimeSeen when this device has send the last time seen information
     * @return to show
     */
    fun getAlertMessage(context: Context, lastTimeSeen: Long): String {
        // Zero or less means nothing was sent yet. Seconds since the last send pick the text: 5
        // gives just now, 45 gives one minute, 90 gives the formatted time. A negative gap (last
        // send time ahead of the clock) also falls to the formatted time.
        return if (lastTimeSeen > 0) {
            // managed to send at least once try to format as time since last sync
            val timeSince = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastTimeSeen)

            // spend up to 10 seconds for immediate hint
            if (timeSince in 0..10) {
                context.getString(R.string.pelvanix_alert_message_just_now)
            } else if (timeSince in 11..60) {
                context.getString(R.string.pelvanix_alert_message_one_minute)
            } else {
                // format as human readable date
                val timeFormat = DateFormat.getTimeFormat(context)
                FormattedText
                    .createFromResource(context, R.string.pelvanix_alert_message_last_seen)
                    .setValue(timeFormat.format(Date(lastTimeSeen)))
                    .build()
            }
        } else {
            // hasn't been send or lost connection before doing so
            // auto mode and tracking not started -> show while tracking
            // otherwise not active -> show as not sending
            // otherwise active -> show not sent because connection losed
            if (PelvaNixPreferences(context).sendingMode == PelvaNixPreferences.SendingMode.AUTO &&
                TrackRecorderSettings(context).getRecorderState() != TrackRecorder.RecorderState.STARTED) {
                // Auto mode only sends while recording, so an unstarted recorder explains why
                // nothing was sent.
                context.getString(R.string.pelvanix_alert_message_while_tracking)
            } else if (!PelvaNixPreferences(context).isStatusActive) {
                // Status is read from preferences, which the service sets on start and clears on
                // stop.
                context.getString(R.string.pelvanix_alert_message_not_sending)
            } else {
                // Active but never sent, so sending has not succeeded yet.
                context.getString(R.string.pelvanix_alert_message_not_sent) // lost connection
            }
        }
    }

    /**
     * Check if PelvaNix sending knowledge pages should be shown.
     *
     * Shows the knowledge pages dialog if enabled in the dialog settings,
     * otherwise [PelvaNixFragment] directly.
     *
     * @param fragment to check from
     * @param sources to hand in [showKnowledgePagesFor]
     */
    @JvmStatic
    fun checkAndShowSendDialog(fragment: BaseFragment, sources: List<String>?) {
        // The callback receives whether a user is logged in; logged-out users only get the login
        // prompt.
        MembershipGuards.observeUserPresent(fragment) {
            if (it) {
                // While the dialog is enabled the knowledge pages are shown instead of the
                // fragment; sources are only handed on when it is disabled.
                if (DialogSettings(fragment.requireContext())
                        .isDialogEnabled("pelvanix_knowledgepages")) {
                    // show buddy beacon knowledge pages
                    OoiNavigation.showKnowledgePagesWithTag(fragment, listOf(KnowledgePageFragment.Config(OoiNavigation.HelpPage.PELVANIX_SEND), KnowledgePageFragment.Config(OoiNavigation.HelpPage.PELVANIX_VIEW, KnowledgePageFragment.ButtonAction.OPEN_FEATURE)), "dialog_bubbybeacon_sending_knowledgepages")
                } else {
                    showKnowledgePagesFor(fragment, sources, false)
                }
            } else {
                // show not logged in knowledge page
                OoiNavigation.showLogin(fragment, true)
            }
        }
    }

    /**
     * Check if the current [User] has a pro account.
     *
     * No matter what the result is here. It will yield a boolean value.
     *
     * @param applicationContext to access
     * @param allowed called with pro status
     */
    @JvmStatic
    fun checkProUser(applicationContext: Application, allowed: (Boolean) -> Unit) {
        // Takes the first profile value only; allowed gets false when the user or membership is
        // null.
        UserProfileLoader.instance(applicationContext)
            .observeForeverOnce { notifyProStatus(allowed, it) }
    }

    private fun notifyProStatus(allowed: (Boolean) -> Unit, user: User?) {
        // boolean value yielded
        allowed(user?.membership?.isProUser == true)
    }

    /**
     * Handles a deeplink for Buddy Beacon.
     *
     * Depending on the dialog settings shows [PelvaNixFragment] or a knowledge page dialog.
     *
     * @param fragment to use
     * @param token share link of the Buddy to follow, if any
     */
    @JvmStatic
    fun handleBeaconLink(fragment: BaseFragment, token: String?) {
        // A token always goes straight to following the link, whatever the dialog setting.
        MembershipGuards.observeUserPresent(fragment) {
            if (it) {
                if (token != null) {
                    followShareLink(fragment, token)
                } else {
                    // show knowledge pages to learn more if needed
                    if (DialogSettings(fragment.requireContext()).isDialogEnabled(
                            "pelvanix_knowledgepages")) {
                        OoiNavigation.showKnowledgePageWithTag(fragment, KnowledgePageFragment.Config(OoiNavigation.HelpPage.PELVANIX_VIEW, KnowledgePageFragment.ButtonAction.OPEN_FEATURE), "dialog_bubbybeacon_watching_knowledgepages")
                    } else {
                        showKnowledgePages(fragment, false)
                    }
                }
            } else {
                // not logged in -> prompt user to log in
                OoiNavigation.showLogin(fragment, true)
            }
        }
    }

    /**
     * Called for the map interaction, so the overlay is enabled only once the map host delivers
     * one.
     */
    private fun showPelvaNixOverlay(interaction: MapBoxFragment.MapInteraction) {
        interaction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)
    }
}
