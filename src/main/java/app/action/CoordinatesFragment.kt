/*
 * Shows one location's coordinates as a details screen in the map module, with an optional address
 * line, an optional description and a toolbar share action. newInstance writes the argument keys,
 * onCreate reads them into fields, and onCreateView binds those fields to the inflated views, so
 * onCreate must run before the view is built. The share intent is built once in onCreateView from
 * the location and a zoom level that starts at 13.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import app.view.inflate.LayoutHolder
import app.menu.MenuType
import de.geomobile.tourinfo.R
import kotlin.math.round

class CoordinatesFragment : MapModuleFragment() {
    private lateinit var locationPoint: ApiLocation
    private lateinit var coordinatesList: List<CoordinatesItem>
    private var locationAddress: String? = null

    private var coordinatesView: CoordinatesView? = null
    private var locationText: TextView? = null
    private var coordinateDescription: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle and a missing location entry both end here as an
        // IllegalArgumentException with this message, so the fragment must be created through
        // newInstance or an equivalent bundle.
        locationPoint =
            requireNotNull(arguments?.let { BundleUtils.getApiLocation(it, ARG_LOCATION) }) { "Must not be started without location argument" }
        // newInstance leaves this key out when the list is null or empty, so an empty list here is
        // the normal case for a location without extra coordinates.
        coordinatesList =
            arguments?.let { BundleUtils.getCoordinatesItems(it, ARG_COORDINATES_ITEMS) } ?: emptyList()
        locationAddress = arguments?.getString(ARG_LOCATION_ADDRESS)
        coordinateDescription = arguments?.getString(ARG_COORDINATE_DESCRIPTION)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val holder =
            LayoutHolder.inflate(R.layout.fragment_coordinates_module, inflater, container)

        locationText = holder.findView(R.id.location_text)
        coordinatesView = holder.findView(R.id.coordinates_view)

        locationText?.apply {
            // A blank address hides the line, but the block below still runs for any non-null
            // value, so a whitespace-only address also gets the header spacing.
            visibility = if (locationAddress.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        locationAddress?.let {
            locationText?.text = it
            coordinatesView?.setHeaderSpacing(true, true)
        }

        coordinateDescription?.let { coordinatesView?.setDescription(it) }

        // With no coordinates in the arguments, the view gets an empty list rather than null.
        coordinatesView?.setCoordinates(coordinatesList, this)

        coordinatesView?.addShowOnMapButton {
            host.openIntent(MenuType.MAP, null)
        }

        val toolbar: Toolbar = holder.findView(R.id.toolbar)

        setupToolbar(toolbar)

        // Share button
        var zoomLevel = 13

        // The lambda changes zoomLevel only when it is invoked; createShareIntent below gets
        // whatever zoomLevel holds at that call. round sends ties to the even integer, so 13.6
        // becomes 14 and 12.5 becomes 12.
        withMapInteraction { mapInteraction: MapBoxFragment.MapInteraction? ->
            zoomLevel = round(mapInteraction!!.cameraPosition.zoom).toInt()
        }

        val shareIntent = AppNavigation.createShareIntent(
            context,
            locationPoint,
            zoomLevel,
            title2
        )

        // Only the share item is handled; every other id returns false so the click is left to
        // other handlers.
        if (shareIntent != null) {
            toolbar.setOnMenuItemClickListener { item: MenuItem ->
                if (item.itemId == R.id.share) {
                    startActivity(shareIntent)
                    return@setOnMenuItemClickListener true
                }
                false
            }
        } else {
            // Without an intent, the share entry is hidden rather than left clickable.
            toolbar.menu.findItem(R.id.share).isVisible = false
        }

        // The root is handed to markInitialized before it is returned.
        return holder.root.also {
            markInitialized(it)
        }
    }

    companion object {
        private const val ARG_LOCATION = "location"
        private const val MODULE_TITLE_ID = "module_title_id"
        private const val MODULE_TOOLBAR_MENU_ID = "module_toolbar_menu_id"
        private const val ARG_COORDINATE_DESCRIPTION = "ARG_COORDINATE_DESCRIPTION"
        private const val ARG_LOCATION_ADDRESS = "ARG_LOCATION_ADDRESS"
        private const val ARG_COORDINATES_ITEMS = "ARG_COORDINATES_ITEMS"

        @JvmStatic
        fun newInstance(
            location: ApiLocation,
            locationAddress: String? = null,
            coordinateDescription: String? = null,
            coordinatesItems: List<CoordinatesItem>? = null,
        ): CoordinatesFragment =
            CoordinatesFragment()
                .apply {
                    // The title and menu ids go under keys this class never reads itself. The
                    // description is always written, and getString gives back null when it was
                    // null.
                    arguments = Bundle().apply {
                        BundleUtils.put(this, ARG_LOCATION, location)
                        putInt(MODULE_TITLE_ID, R.string.details)
                        putInt(MODULE_TOOLBAR_MENU_ID, R.menu.share)
                        putString(ARG_COORDINATE_DESCRIPTION, coordinateDescription)

                        // Skipping empty addresses keeps the key absent, so onCreate reads null
                        // and the address line stays hidden.
                        if (!locationAddress.isNullOrEmpty()) {
                            putString(ARG_LOCATION_ADDRESS, locationAddress)
                        }

                        if (!coordinatesItems.isNullOrEmpty()) {
                            BundleUtils.putCoordinatesItems(
                                this,
                                ARG_COORDINATES_ITEMS,
                                coordinatesItems,
                            )
                        }
                    }
                }
    }
}
