/*
 * Carries out the action a user picked for an object of interest, starting from a
 * MapModuleFragment. performAction switches on the constant. Most branches need the object's id
 * and return quietly when the detailed object or its id is null. Otherwise they show a dialog or
 * push a new module fragment through the fragment's host. Sharing checks connectivity first. The
 * template and navigation branches do their work inside the callbacks of a user-presence check and
 * a map interaction listener, so it may happen after performAction returns.
 */
package app.ooi.actions

import android.content.Intent
import android.widget.Toast
import basket.BasketActions
import app.geo.bounds.BoundingBoxes
import app.membership.MembershipGuards
import app.menu.MenuType
import app.menu.OoiNavigation
import app.network.NetworkUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.modules.EditTrackModuleFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.TourEditFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.trackrecorder.RecorderTemplates
import de.geomobile.tourinfo.R

public enum class OoiAction {
    ADD_TO_DONE_LIST,
    EDIT_TOUR,
    EDIT_TRACK,
    NAVIGATE_TO_TOUR_PLANNER,
    NAVIGATE_TO_TRACK_RECORDER,
    OPEN_OOI,
    SHARE_OOI,
    USE_AS_TEMPLATE,
    START_NAVIGATION;

    /**
     * Start the action
     * @param fragment from which get necessary classes
     * @param detailed ooi to perform actions on
     */
    public fun performAction(fragment: MapModuleFragment, detailed: OoiDetailed?) {
        when (this) {
            ADD_TO_DONE_LIST -> {
                // The Elvis return leaves performAction entirely, so a null detailed object or a
                // null id shows no dialog and reports no error.
                val ooiId = detailed?.id ?: return
                // Wraps the single id in a list for the bookmark dialog and passes the BOOKMARK
                // constant name of the separate app.action.OoiAction enum as the second argument.
                fragment.showDialog(
                    BasketActions.createBookmarkDialog(listOf(ooiId)),
                    app.action.OoiAction.BOOKMARK.name
                )
            }
            EDIT_TOUR -> {
                val ooiId = detailed?.id ?: return
                fragment.host.startWithTransitions(
                    TourEditFragment.FACTORY.newInstance(
                        ooiId,
                        TourEditFragment.Origin.EDIT_TOUR
                    ), null
                )
            }
            EDIT_TRACK -> {
                val ooiId = detailed?.id ?: return
                fragment.host.startWithTransitions(
                    EditTrackModuleFragment.newInstance(
                        ooiId,
                        EditTrackModuleFragment.Origin.EDIT_TRACK,
                        false
                    ), null
                )
            }
            NAVIGATE_TO_TOUR_PLANNER -> {
                OoiNavigation.showRoutePlannerFromFragment(fragment)
            }
            NAVIGATE_TO_TRACK_RECORDER -> { // open track recorder
                if (!fragment.host.canOpen(MenuType.TRACK_RECORDER)) {
                    fragment.host.startWithTransitions(
                        TrackRecorderModuleFragment.newInstance(fragment.requireContext()),
                        null
                    )
                }
            }
            OPEN_OOI -> {
                // After this Elvis return, detailed is smart-cast to non-null, so detailed.type
                // below can be read without a null check.
                val ooiId = detailed?.id ?: return
                fragment.host.startWithTransitions(
                    OoiDetailsFragment.newInstanceForId(
                        ooiId,
                        detailed.type
                    ), null
                )
            }
            SHARE_OOI -> {
                // Connectivity is checked before the null check, so when offline the toast appears
                // even if detailed is null.
                if (!NetworkUtils.isOnline(fragment.requireContext())) {
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.alert_sharing_online,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                detailed ?: return
                // The object is turned into a snippet only after both checks pass, and that
                // snippet goes to showOoiImages together with the same object's images.
                val snippet = detailed.asSnippet()

                val images = detailed.images
                OoiNavigation.showOoiImages(fragment, snippet, images)
            }
            // Both constants share one flow and differ only in the recorder mode chosen below.
            USE_AS_TEMPLATE, START_NAVIGATION -> {
                val ooiId = detailed?.id ?: return
                // Without a user the purchase screen opens instead, and the recorder is built only
                // when the check reports a user.
                MembershipGuards.observeUserPresent(fragment) { hasUser ->
                    if (!hasUser) {
                        OoiNavigation.showPurchaseScreen(fragment)
                    } else {
                        // mapHost is nullable, so without a map host no listener is registered and
                        // nothing opens.
                        fragment.mapHost?.addInteractionListener { oax ->
                            oax?.hasOfflineRegion(BoundingBoxes.ofSnippet(detailed))
                            // Inside these lambdas `this` is still the enum constant:
                            // START_NAVIGATION gives NAVIGATION mode and USE_AS_TEMPLATE gives
                            // TEMPLATE.
                            val mode =
                                if (this == START_NAVIGATION) RecorderTemplates.RecorderMode.NAVIGATION else RecorderTemplates.RecorderMode.TEMPLATE
                            val moduleFragment =
                                TrackRecorderModuleFragment.newInstanceWithArgs(
                                    fragment.requireContext(),
                                    mode,
                                    ooiId,
                                    null,
                                    false,
                                    true
                                )

                            // Try to open track recorder module with extras
                            val intent = Intent().apply {
                                // The fragment's arguments are copied into the intent extras, so
                                // the intent carries the same mode and id. If the fragment has no
                                // arguments, the intent has no extras.
                                moduleFragment.arguments?.let { putExtras(it) }
                            }
                            // When openIntent returns false, the fragment that was just built is
                            // started directly instead.
                            if (!fragment.host.openIntent(MenuType.TRACK_RECORDER, intent)) {
                                // Open as normal module
                                fragment.host.startWithTransitions(moduleFragment, null)
                            }
                        }
                    }
                }
            }
        }
    }
}
