package com.zendelix.showcase.modules

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import app.basemap.OfflineMapConfig2
import app.dialog2.AlertDialogFragment
import app.viewmodel.SnippetViewModel
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.map.CameraTrackingMode
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import de.geomobile.tourinfo.R

/**
 * A map module whose [SnippetViewModel] content (snippets, segments, contents) is drawn on the
 * map, and whose map taps show the tapped snippet's preview card ([MapSnippetFragment]) in the
 * snippets container; a tap on the empty map closes it.
 */
abstract class MapSnippetModuleFragment : MapModuleFragment(), MapFragment.MapEventListener, AlertDialogFragment.ButtonClickListener {

    lateinit var snippetViewModel: SnippetViewModel
        private set

    /** The snippet whose card is shown, or null. */
    var selectedSnippet: OoiSnippet? = null
        private set

    val isSnippetShown: Boolean get() = selectedSnippet != null

    /** The view model's current snippet whose card was last shown. */
    private var shownCurrentSnippet: OoiSnippet? = null

    /** Where the snippet card goes; null while the layout has none. */
    open val snippetsContainer: View? get() = view?.findViewById(R.id.snippets_container)

    /** The views stacked below the app bar, where the layout has them. A profile laid in the page's content or bottom panel is not stacked
     *  there: it keeps its place and only gets the pane padding, which sizes its chart. */
    open fun getElevationProfileView(): OoiElevationProfileView? {
        val profile = view?.findViewById<OoiElevationProfileView>(R.id.elevation_profile_view) ?: return null
        if (profile.parent === view) return profile
        app.log.ViewHelpers.applyPanePadding(activity, profile)
        return null
    }

    /** A list's filter bar, or a tour page's chips (RecommendedFilterBarView). */
    open fun getFilterBar(): HorizontalScrollView? = view?.findViewById(R.id.filter_bar) ?: view?.findViewById(R.id.recommendations_filter_bar)

    open fun getStatusBanner(): LinearLayout? = view?.findViewById(R.id.map_status_banner)

    open fun getSpotHeightsBanner(): LinearLayout? = view?.findViewById(R.id.map_spot_heights_banner)

    /** The module's views follow a dark or light base map. */
    open fun setDarkMapStyle(isDark: Boolean) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        snippetViewModel = ViewModelProvider(this)[SnippetViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A card kept while a page lay over the module (its fragment stays a child) shows again with the module's new view.
        snippetsContainer?.visibility = if (isSnippetShown) View.VISIBLE else View.GONE
        snippetViewModel.getCombinedData().observe(viewLifecycleOwner) { state ->
            // A new current snippet (a picked suggestion, a linked location) shows its card.
            snippetViewModel.getCurrentSnippet()?.takeIf { it !== shownCurrentSnippet }?.let { shownCurrentSnippet = it; showSnippet(it) }
            withMapInteraction { interaction ->
                interaction ?: return@withMapInteraction
                val editor = interaction.editOoiLayer().clear()
                state.snippets?.forEach { (snippet, features) -> editor.withSnippet(snippet, features) }
                state.segments?.forEach { (segment, features) -> editor.withSegment(segment, features) }
                state.detailed?.forEach { (detailed, features) -> editor.withDetailed(detailed, features) }
                interaction.applyOoiLayer(editor)
            }
        }
        snippetViewModel.getFocusEvents().observe(viewLifecycleOwner) { focus ->
            withMapInteraction { interaction ->
                interaction ?: return@withMapInteraction
                focus.box?.let { interaction.fitToBox(it) } ?: focus.location?.let { interaction.moveToApiLocation(it) }
            }
        }
        mapHost?.attachMapListener(this)
    }

    override fun onDestroyView() {
        mapHost?.detachMapListener(this)
        super.onDestroyView()
    }

    /** Shows the card of the snippet, replacing the one shown. */
    fun showSnippet(snippet: OoiSnippet) {
        val container = snippetsContainer ?: return
        val previous = selectedSnippet
        val fragment = MapSnippetFragment.newInstance(snippet)
        selectedSnippet = snippet
        childFragmentManager.beginTransaction().replace(container.id, fragment, TAG_SNIPPET).commitNow()
        container.visibility = View.VISIBLE
        if (previous == null) onSnippetShown(fragment, snippet) else onSnippetChanged(fragment, snippet)
        // A module's map config follows the card (first-commit TourPlannerModuleFragment.createMapConfig hides its panel while it shows).
        insetsProvider?.update()
    }

    /** Closes the card; manually when the user closed it. */
    fun hideSnippet(manually: Boolean) {
        val snippet = selectedSnippet ?: return
        val fragment = childFragmentManager.findFragmentByTag(TAG_SNIPPET) as? MapSnippetFragment
        selectedSnippet = null
        fragment?.let { childFragmentManager.beginTransaction().remove(it).commitNow() }
        snippetsContainer?.visibility = View.GONE
        // The card's point actions, shown above its marker (first-commit TourPlannerModuleFragment.onSnippetClicked), close with it.
        withMapInteraction { it?.clearInfoWindow() }
        if (fragment != null) onSnippetHidden(fragment, snippet, manually)
        insetsProvider?.update()
    }

    open fun onSnippetShown(snippetFragment: MapSnippetFragment, snippet: OoiSnippet) {}

    open fun onSnippetChanged(snippetFragment: MapSnippetFragment, snippet: OoiSnippet) {}

    open fun onSnippetHidden(fragment: MapSnippetFragment, snippet: OoiSnippet, manually: Boolean) {}

    /** A snippet handed over by "Show on map" shows its card, with the map moved to it. */
    override fun handleIntentData(intentData: Bundle): Boolean {
        val snippet = BundleUtils.getOoiSnippet(intentData, "ooi_snippet") ?: return super.handleIntentData(intentData)
        snippetViewModel.addContextualSnippet(snippet, false)
        snippet.point?.let { point -> withMapInteraction { it?.moveToApiLocation(point) } }
        return true
    }

    /** The activity whose bottom bar the module shows or hides; null under any other activity. */
    fun bottomBarHost() = activity as? MainActivity

    /** `true` when the module is shown above the host's bottom bar. */
    fun hasBottomBar() = isBottomBarItem

    /** Shows or hides the host's bottom bar; the map stays as it is. */
    open fun setBottomBarVisible(visible: Boolean) {
        bottomBarHost()?.updateDrawerLock(visible)
    }

    /** Whether an elevation profile is shown below the app bar; none by default. */
    open fun shouldShowElevationProfile(): Boolean = false

    override fun handleBack() {
        if (isSnippetShown) hideSnippet(true) else super.handleBack()
    }

    /** Back, as Up, closes a shown card first (the card is the module's child, which gets the first chance at Back). */
    override fun handleBackPress(): Boolean = if (isSnippetShown) { hideSnippet(true); true } else super.handleBackPress()

    /** Answers of dialogs the module showed; subclasses handle theirs. */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {}

    override fun onMapEvent(mapFragment: MapFragment, event: MapFragment.MapEvent) {}

    override fun onMapLongTapped(mapFragment: MapFragment, geoTapLocation: LatLng, snippetList: List<@JvmSuppressWildcards OoiSnippet>) {}

    override fun onMapLongPressed(mapFragment: MapFragment, geoTapLocation: LatLng, snippetList: List<@JvmSuppressWildcards OoiSnippet>) {}

    /** A tap on the empty map closes the card. */
    override fun onMapTapped(mapFragment: MapFragment, geoTapLocation: LatLng): Boolean {
        if (!isSnippetShown) return false
        hideSnippet(true)
        return true
    }

    override fun onBaseLayerChanged(mapFragment: MapFragment, mapConfig: OfflineMapConfig2?) {
        setDarkMapStyle(mapConfig?.isDarkModeEnabled(requireContext()) == true)
    }

    /** A tap on the empty map closes the card's point actions (first-commit MapBoxFragment.dispatchMapClick) and the card with them. */
    override fun onSnippetAction(mapFragment: MapFragment, selectedSnippet: OoiSnippet) = hideSnippet(true)

    override fun onSnippetRouteSelected(mapFragment: MapFragment, snippet: OoiSnippet, startLocation: LatLng?, endLocation: LatLng?) {}

    override fun onSnippetRouteCreated(mapFragment: MapFragment, snippet: OoiSnippet, startLocation: LatLng?, endLocation: LatLng) {}

    override fun onMarkerClicked(mapFragment: MapFragment, markerId: String, tappedMarker: Marker) {}

    override fun onMarkerLongClicked(mapFragment: MapFragment, markerId: String, tappedMarker: Marker) {}

    override fun onMapModeChanged(mapFragment: MapFragment, newMode: CameraTrackingMode) {}

    override fun onMarkerInfoTapped(mapFragment: MapFragment, markerId: String, tappedMarker: Marker) {}

    override fun onSegmentTapped(mapFragment: MapFragment, segment: Segment, tappedLocation: LatLng) {}

    override fun onSegmentLongPressed(mapFragment: MapFragment, segment: Segment, tappedLocation: LatLng) {}

    /** A tapped snippet is clicked: its card shows, and a module's own click adds to it (first-commit TourPlannerModuleFragment its
     *  point's actions, TrackRecorderModuleFragment an image's gallery). */
    override fun onSnippetTapped(mapFragment: MapFragment, selectedSnippet: OoiSnippet) = onSnippetClicked(mapFragment, selectedSnippet)

    override fun onSnippetClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet) = showSnippet(selectedSnippet)

    override fun onSnippetLongClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet) {}

    override fun onLocationUpdated(mapFragment: MapFragment, location: Location) {}

    override fun getSnippetViewFor(mapFragment: MapFragment, selectedSnippet: OoiSnippet): View? = null

    override fun getMarkerInfoViewFor(mapFragment: MapFragment, markerId: String, tappedMarker: Marker): View? = null

    override fun onSnippetTouched(mapFragment: MapFragment, selectedSnippet: OoiSnippet, tappedLocation: LatLng): Boolean = false

    companion object {
        private const val TAG_SNIPPET = "map_snippet_fragment"
    }
}
