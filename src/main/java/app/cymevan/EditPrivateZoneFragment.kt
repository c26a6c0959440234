/*
 * Creates one privacy zone: the user picks a point, names it and saves it to the account. When the
 * view model has no zone, onActivityCreated opens a point picker once, and the picked geometry
 * comes back through onGeometryPicked. The zone observer writes the title into the text field and
 * loads a map snapshot framing the zone's radius. Typed text flows back through the watcher to
 * setZoneTitle. Save adds the zone to the account and leaves; cancel only leaves.
 */
package app.cymevan

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.modules.GeometryPickerFragment
import app.common.MapSnapshotBitmapLoader
import de.geomobile.tourinfo.R
import app.view.inflate.LayoutHolder
import app.livedata.UserMapsLiveData
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions as d_2
import app.util.ScreenUtils
import app.log.TextWatcherAdapter
import app.util.DimensionUtils as Dimensions
import app.viewmodel.PrivateZoneViewModel
import kotlin.math.roundToInt

internal class EditPrivateZoneFragment : MapModuleFragment(), GeometryPickerFragment.PickerCallback {

    private lateinit var viewModel: PrivateZoneViewModel

    private var leftButton: Button? = null
    private var rightButton: Button? = null
    var mapImage: ImageView? = null
        private set
    private var titleEdit: EditText? = null

    private var textWatcher: TextWatcherAdapter? = null
    /**
     * Records whether the point picker has been opened. It is kept across recreation by
     * onSaveInstanceState, so the picker is not opened a second time.
     */
    private var introductionShown = false

    private fun saveZone(v: View) {
        // Detaching the watcher first means the title field stops forwarding text to the view
        // model once the zone is being added and the screen closes.
        textWatcher?.detach()
        viewModel.addZoneToAccount()
        handleBack()
    }

    private fun cancel(v: View) {
        handleBack()
    }

    private fun updateMapImageSize() {
        val maxWidth = if (ScreenUtils.isLandscape(requireActivity()) || ScreenUtils.isInSplitScreen(requireActivity())) {
            Dimensions.dpToPxFloat(requireActivity(), 400f).coerceAtMost(requireActivity().resources.displayMetrics.widthPixels / 2f).roundToInt()
        } else {
            requireActivity().resources.displayMetrics.widthPixels
        }

        // Sets a 4 dp margin on every side. The width and height are the second and third values
        // PrivateZonesAdapter.getSizes returns for that margin.
        val margin = Dimensions.dpToPxInt(requireActivity(), 4f)

        val (_, width, height) = PrivateZonesAdapter.getSizes(requireActivity(), margin)

        val params = mapImage?.layoutParams as? ViewGroup.MarginLayoutParams
        params?.width = width
        params?.height = height
        params?.setMargins(margin, margin, margin, margin)
        mapImage?.layoutParams = params
    }

    private fun showLocationDialog(firstLaunch: Boolean, lastLocation: ApiLocation? = null) {
        val locationPicker = GeometryPickerFragment.create(
            GeometryPickerFragment.PickerType.POINT,
            lastLocation, null, null, if (firstLaunch) "private_zone_first_launch" else null
        ).apply {
            // Makes this fragment, a PickerCallback, the picker's target, so the picked geometry
            // can come back to onGeometryPicked.
            setTargetFragment(this@EditPrivateZoneFragment, 0)
        }

        hostApi.startWithTransitions(locationPicker, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.observeZone().observe(lifecycleOwner, Observer { zone: PrivateZone? ->
            zone ?: return@Observer

            // The watcher is off while the title is set from the zone, so this setText is not sent
            // back to setZoneTitle and does not update the zone again. The zone's echo of the typed
            // title is not set again, so the cursor stays where it is.
            titleEdit?.removeTextChangedListener(textWatcher)
            titleEdit?.takeIf { it.text.toString() != zone.title }?.setText(zone.title)
            titleEdit?.addTextChangedListener(textWatcher)

            // The snapshot loads only when the zone has a distance, the user's maps are loaded, an
            // offline map config exists and the image view is present.
            val distance = zone.distance ?: return@Observer

            val userMaps = UserMapsLiveData.get(requireActivity().application).value ?: return@Observer
            val mapConfig = userMaps.getOfflineConfig(requireActivity()) ?: return@Observer

            val imageView = mapImage ?: return@Observer

            // North-west corner of the area shown around the zone
            val distanceLongitude = zone.point
                .destinationPoint(distance * 1.1, 0.0)
                .destinationPoint(distance * 1.1, 270.0)

            // South-east corner of the area shown around the zone
            val distanceLatitude = zone.point
                .destinationPoint(distance * 1.1, 90.0)
                .destinationPoint(distance * 1.1, 180.0)

            // Mapbox takes north, east, south and west, in that order. North and west come from
            // the north-west corner, south and east from the south-east corner. For a 500 m
            // radius, each corner lies 550 m out on both axes, which gives about a 1.1 km square.
            val mapBounds = LatLngBounds.from(distanceLongitude.latitude,
                distanceLatitude.longitude,
                distanceLatitude.latitude,
                distanceLongitude.longitude)

            // Loads the snapshot at low priority behind a placeholder. MarkerRadiusTransformation
            // gets the same bounds, so its circle scale matches the image.
            OAGlide.with(this)
                .load(
                    PluggableBitmapData.builder()
                        .uri(MapSnapshotBitmapLoader.buildSnapshotUri(requireContext(), mapConfig, mapBounds).toString())
                        .build()
                )
                .priority(Priority.LOW)
                .transform(MarkerRadiusTransformation(requireContext(), mapBounds, distance.toFloat()))
                .placeholder(R.drawable.ic_image_24dp)
                .transition(d_2.withCrossFade())
                .into(imageView)
        })

        introductionShown = introductionShown || savedInstanceState?.getBoolean(KEY_SHOW_INTRODUCTION) == true
        // Runs only when the view model has no zone. If the picker was already shown, a return
        // without a zone closes the screen; otherwise the picker opens.
        viewModel.takeUnless { it.hasZone() }?.run {
            if (introductionShown) {
                handleBack()
            } else {
                introductionShown = true
                // This branch is reached only when there is no saved state or the saved flag is
                // false, so the argument is true either way.
                showLocationDialog(if (savedInstanceState != null) !savedInstanceState.getBoolean(KEY_SHOW_INTRODUCTION) else true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, not shared with CymeVanFragment.
        viewModel = ViewModelProvider(this).get(PrivateZoneViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutHolder.inflate(R.layout.fragment_edit_private_zone, inflater, container).apply {
            setupToolbar(findView(R.id.toolbar))
            leftButton = findView(R.id.button_left)
            rightButton = findView(R.id.button_right)
            mapImage = findView(R.id.private_zone_map_image)
            updateMapImageSize()

            titleEdit = findEditText(R.id.edit_title)
            textWatcher = object : TextWatcherAdapter() {
                override fun onTextUpdated(text: Editable) {
                    viewModel.setZoneTitle(text.toString())
                }
            }
            titleEdit?.addTextChangedListener(textWatcher)

            rightButton?.setOnClickListener { saveZone(it) }
            leftButton?.setOnClickListener { cancel(it) }

            markInitialized(root)
        }.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onActivityCreated to choose between opening the picker and closing the
        // screen.
        outState.putBoolean(KEY_SHOW_INTRODUCTION, introductionShown)
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, pickedGeometry: GeoJson) {
        // The picked geometry becomes the view model's zone. The zone observer in
        // onActivityCreated can then fill in the title and map image.
        viewModel.createPrivateZone(pickedGeometry)
    }

    companion object {

        private const val KEY_SHOW_INTRODUCTION = "show_introduction_tag"

        @JvmStatic
        fun newInstance(): EditPrivateZoneFragment =
            EditPrivateZoneFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt("module_title_id", R.string.add_privacyZone)
                    }
            }
    }
}

/** The point [distance] metres from this one in the direction [bearing] (degrees), on a sphere. */
private fun ApiLocation.destinationPoint(distance: Double, bearing: Double): ApiLocation {
    // Converts the distance to an angle in radians using the mean Earth radius in metres. Starting
    // on the equator, 111,195 m at bearing 0 gives about 0.01745 rad, so lat2 comes out one degree
    // north and the longitude is unchanged.
    val d = distance / 6371008.8
    val b = Math.toRadians(bearing)
    val lat1 = Math.toRadians(latitude)
    val lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b))
    val lon2 = Math.toRadians(longitude) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2))
    return ApiLocation(Math.toDegrees(lat2), Math.toDegrees(lon2))
}
