/*
 * Shows a picked map spot's coordinates, its straight-line distance from the user's last known
 * position, its elevation and its height gap to the user. updateFromLocation fills the coordinate
 * and distance texts at once and then calls updateHeight. updateHeight launches a coroutine in the
 * hosting fragment's view lifecycle scope, gets both elevations on a background dispatcher through
 * getHeightData, and writes the results on the main thread. The formatters and the elevation
 * provider are created once in init and used by both steps.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.findFragment
import androidx.lifecycle.lifecycleScope
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.framework.BaseFragment
import app.coordinates.CoordinateTitleFormatter
import de.geomobile.tourinfo.R
import elevation.ElevationProvider
import app.extensions.toApiLocation
import app.extensions.toCoordinateItems
import app.extensions.toLocation
import app.format.ValueFormat
import app.format2.CoordinateFormatter
import app.format2.DistanceFormatter
import app.format2.FormatterFactory
import app.format2.MeasurementFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.location.LocationHelper
import app.membership.MembershipGuards
import kotlin.math.abs

/**
 * The banner with the height/altitude data of a map spot.
 */
class MapSpotHeightsBannerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val coordinatesText: TextView

    private val distanceText: TextView

    private val altitudeText: TextView

    private val altitudeDifferenceText: TextView

    private val altitudeDifferenceImage: ImageView

    private val distanceFormatter: DistanceFormatter
    private val heightFormatter: MeasurementFormatter
    private val heightProvider: CoordinateFormatter
    /**
     * Shared singleton instance; init passes it the application context before any elevation
     * lookup.
     */
    private val elevationProvider: ElevationProvider

    init {
        // Inflates the layout into this view, so the findViewById calls below must come after it.
        inflate(context, R.layout.view_map_spot_height, this)

        // Init the views
        coordinatesText = findViewById(R.id.coordinates_text)
        distanceText = findViewById(R.id.distance_text)
        altitudeText = findViewById(R.id.altitude_text)
        altitudeDifferenceText = findViewById(R.id.altitude_difference_text)
        altitudeDifferenceImage = findViewById(R.id.altitude_difference_image)

        // One factory builds all three formatters from the same context.
        val factory = FormatterFactory.create(context)
        distanceFormatter = factory.createDistanceFormatter()
        heightFormatter = factory.createMeasurementFormatter()
        heightProvider = factory.createCoordinateFormatter()

        elevationProvider = ElevationProvider.getInstance().also { it.init(context.applicationContext) }
    }

    /**
     * Does nothing unless a last known user position exists and both locations pass isValid, so
     * the banner keeps its previous values in that case.
     */
    fun updateFromLocation(fragment: BaseFragment, newLocation: ApiLocation) {
        val userLocation = LocationHelper.getLastLocation(context)?.toApiLocation()
        if (userLocation == null || !newLocation.isValid() || !userLocation.isValid()) {
            return
        }

        // ------
        // Update the UI
        // ------

        var coordinates = newLocation.toCoordinateItems(context)
        // For pro users the coordinate list is rebuilt with titles; if withTitles returns null,
        // the untitled list is kept.
        MembershipGuards.observeProUser(fragment) { user ->
            if (MembershipGuards.isProUser(user)) {
                coordinates = CoordinateTitleFormatter
                        .withTitles(context, coordinates, newLocation) ?: coordinates
            }
        }

        // Shows only the first coordinate item's value; an empty list leaves the text null.
        coordinatesText.text = coordinates.firstOrNull()?.value

        // ------
        // Distance
        // ------

        val distance = FloatArray(1).also {
            // distanceBetween writes the distance in meters into the first slot of the passed
            // array.
            android.location.Location.distanceBetween(
                    userLocation.latitude, userLocation.longitude,
                    newLocation.latitude, newLocation.longitude,
                    it
            )
        }
        // The formatter's output is used as the format pattern and filled with the grouped-integer
        // value format.
        distanceText.text = String.format(distanceFormatter.formatValue(distance[0].toDouble()), ValueFormat.ofGroupedInteger())

        // ------
        // Height
        // ------

        updateHeight(newLocation, userLocation)
    }

    /**
     * Runs both elevation lookups off the main thread. The difference is truncated toward zero, so
     * 812.7 m against 500.2 m gives 312, and a NaN difference becomes 0 through toInt.
     */
    private suspend fun getHeightData(newLocation: Location, userLocation: Location): Pair<Double, Int> =
            withContext(Dispatchers.Default) { // Pair<Altitude, Altitude difference>
                val altitude = elevationProvider.getElevation(newLocation, true)
                val userAltitude = elevationProvider.getElevation(userLocation, true)
                altitude to (altitude - userAltitude).toInt()
            }

    /**
     * Updates the height data.
     *
     * @param newLocation the selected [ApiLocation]
     * @param userLocation the user`s current location
     */
    private fun updateHeight(newLocation: ApiLocation, userLocation: ApiLocation) {
        // findFragment throws if this view is not inside a fragment's view hierarchy; the view
        // lifecycle scope cancels the lookup when that view is destroyed.
        val lifecycleOwner = findFragment<BaseFragment>().safeViewLifecycleOwner
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val heightData = getHeightData(newLocation.toLocation(), userLocation.toLocation())
            // A NaN spot elevation means it is unknown, and both texts then show a question mark.
            if (heightData.first.isNaN()) {
                altitudeText.text = "?"
                altitudeDifferenceText.text = "?"

            } else {
                // Altitude vs user location`s altitude
                altitudeText.text = String.format(heightFormatter.formatAltitude(heightData.first), ValueFormat.ofGroupedInteger())
                // Only the magnitude is printed; the arrow image below shows the sign.
                altitudeDifferenceText.text = String.format(heightFormatter.formatAltitude(abs(heightData.second)), ValueFormat.ofGroupedInteger())
            }

            // Update the image corresponding to the height change
            val imageResId = when {
                // Zero also covers an unknown elevation, because NaN truncates to 0, so the equal
                // icon shows in that case.
                heightData.second == 0 -> R.drawable.ic_equal
                heightData.second > 0 -> R.drawable.ic_caret_up
                else -> R.drawable.ic_caret_down
            }
            altitudeDifferenceImage.setImageResource(imageResId)
        }
    }
}
