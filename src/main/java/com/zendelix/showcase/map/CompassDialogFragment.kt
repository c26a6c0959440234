/*
 * Shows a full-screen dialog with a compass dial that turns with the device heading, plus the
 * current position, altitude, accuracy, coordinates and address. onCreate builds the heading
 * sensor, the formatters and the LocationViewModel. onCreateView inflates the layout and sizes the
 * dashed tick circles from the needle image. onActivityCreated asks for location permission and
 * starts observing location state, which flows into updateLocationInfo to fill the labels and set
 * up the share button. Heading updates reach onHeadingChanged only between onStart and onStop,
 * where the fragment adds and removes itself as listener.
 */
package com.zendelix.showcase.map

import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.extensions.formatAddressOf
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.views.CircleView
import com.zendelix.showcase.framework.views.StandardButton
import app.coordinates.CoordinateTitleFormatter
import de.geomobile.tourinfo.R
import app.dialog2.BaseDialogFragment
import app.format.CoordinateFormat
import app.format.FormattedText
import app.format.OutputFormat
import app.format2.BearingFormatter
import app.format2.CoordinateFormatter
import app.format2.DistanceFormatter
import app.format2.FormatterFactory
import app.format2.MeasurementFormatter
import app.view.inflate.LayoutHolder
import app.membership.MembershipGuards
import app.permissions.PermissionHelper
import sensor.CompassSensor
import app.viewmodel.LocationViewModel
import app.viewmodel.LocationViewModel.LocationState
import java.util.Locale

class CompassDialogFragment : BaseDialogFragment(), CompassSensor.HeadingListener {
    /**
     * View references stay null until onCreateView assigns them, so every use goes through a safe
     * call.
     */
    private var rotateLayout: ConstraintLayout? = null
    private var redCircle: CircleView? = null
    private var tickViews: ArrayList<View>? = null
    private var degreeLabel: TextView? = null
    private var altitudeLabel: TextView? = null
    private var addressLabel: TextView? = null
    private var accuracyLabel: TextView? = null
    private var coordinatesLabel: TextView? = null
    private var shareButton: StandardButton? = null
    private var closeButton: ImageButton? = null
    /**
     * These lateinit fields are all assigned in onCreate, before any later callback reads them.
     */
    private lateinit var compassSensor: CompassSensor
    private lateinit var directionFormatter: BearingFormatter
    /**
     * Built from a factory fixed to Locale.US, unlike the other three formatters, and used only
     * for the coordinates' accessibility text.
     */
    private lateinit var coordinateFormatter: CoordinateFormatter
    private lateinit var altitudeFormatter: MeasurementFormatter
    private lateinit var lengthFormatter: DistanceFormatter
    /**
     * Starting at zero means the first unreliable reading shows the calibration toast at once,
     * since the current time is far more than two minutes past zero.
     */
    private var lastCalibrationToastTime: Long = 0
    private lateinit var viewModel: LocationViewModel

    /**
     * Runs after onCreate, so viewModel is already set when observation starts here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        PermissionHelper.requestLocationPermission(this)

        viewModel.observeLocationState().observe(
            observerLifecycleOwner()
        ) { locationState: LocationState? -> updateLocationInfo(locationState) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle has to run before the dialog is created, which is why it sits in onCreate
        // rather than a later callback.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        compassSensor = CompassSensor.create(requireContext())

        FormatterFactory.create(requireContext()).also { formatterFactory: FormatterFactory ->
            directionFormatter = formatterFactory.createBearingFormatter()
            altitudeFormatter = formatterFactory.createMeasurementFormatter()
            lengthFormatter = formatterFactory.createDistanceFormatter()
        }

        coordinateFormatter =
            FormatterFactory.create(requireContext(), Locale.US).createCoordinateFormatter()

        // Scoped to this fragment, so the view model lives as long as the dialog.
        viewModel = ViewModelProvider(this)[LocationViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_compass_dialog, inflater, container)

        rotateLayout = holder.findView(R.id.compass_rotate_layout)

        val needle = holder.findView<ImageView>(R.id.compass_needle)
        redCircle = holder.findView(R.id.compass_circle_red)
        // Every radius, stroke and tick width scales from the needle image's intrinsic height, so
        // the rings stay in proportion to the drawable.
        val needleSize = needle.drawable.intrinsicHeight.toFloat()
        val tickWidth = needleSize / 45
        val outerRadius = 1.03f * needleSize
        val middleRadius = 1.015f * needleSize

        // The red ring shares the outer radius of the small ticks and starts at 270 degrees;
        // onHeadingChanged moves its end to the current heading.
        redCircle?.setArgbColor(255, 255, 27, 27)
        redCircle?.setCircleRadius(outerRadius)
        redCircle?.setCircleStart(270f)
        redCircle?.setStrokeWidth(needleSize / 16)

        // Gap after each tick so that 40, 8 and 4 ticks fill the circumference of their circle
        val smallGap = (outerRadius * 6.283185307179586 / 40 - tickWidth).toFloat()
        // For a 160 px needle: tickWidth is about 3.56 and outerRadius 164.8, so the circumference
        // is about 1035.5, each of the 40 segments about 25.9, and the gap about 22.3.
        val smallCircle = holder.findView<CircleView>(R.id.compass_circle_small)
        smallCircle.setArgbColor(255, 200, 200, 200)
        smallCircle.setCircleRadius(outerRadius)
        smallCircle.setStrokeWidth(needleSize / 16)
        smallCircle.setDash(DashPathEffect(floatArrayOf(tickWidth, smallGap), 0f))

        // Same scheme with 8 segments on the 1.015x radius; for a 160 px needle each segment is
        // about 127.6, one tick every 45 degrees.
        val middleCircle = holder.findView<CircleView>(R.id.compass_circle_middle)
        middleCircle.setArgbColor(255, 255, 255, 255)
        middleCircle.setCircleRadius(middleRadius)
        middleCircle.setStrokeWidth(needleSize / 11)
        middleCircle.setDash(
            DashPathEffect(
                floatArrayOf(tickWidth, (middleRadius * 6.283185307179586 / 8 - tickWidth).toFloat()),
                0f
            )
        )

        // Four ticks on the needle radius itself, one every 90 degrees, with the thickest stroke
        // of needleSize / 8.
        val circleBig = holder.findView<CircleView>(R.id.compass_circle_big)
        circleBig.setArgbColor(255, 255, 255, 255)
        circleBig.setCircleRadius(needleSize)
        circleBig.setStrokeWidth(needleSize / 8)
        circleBig.setDash(
            DashPathEffect(
                floatArrayOf(tickWidth, (needleSize * 6.283185307179586 / 4 - tickWidth).toFloat()),
                0f
            )
        )

        degreeLabel = holder.findView(R.id.compass_degree_label)
        altitudeLabel = holder.findView(R.id.location_altitude)
        addressLabel = holder.findView(R.id.location_address)
        accuracyLabel = holder.findView(R.id.location_accuracy)
        coordinatesLabel = holder.findView(R.id.location_coordinates)
        shareButton = holder.findView(R.id.location_btn_share)

        // Compass letters and degree labels; onHeadingChanged turns each of these opposite to the
        // dial.
        tickViews = ArrayList<View>().apply {
            add(holder.findView(R.id.compass_north))
            add(holder.findView(R.id.compass_east))
            add(holder.findView(R.id.compass_south))
            add(holder.findView(R.id.compass_west))
            add(holder.findView(R.id.compass_degree_0))
            add(holder.findView(R.id.compass_degree_45))
            add(holder.findView(R.id.compass_degree_90))
            add(holder.findView(R.id.compass_degree_135))
            add(holder.findView(R.id.compass_degree_180))
            add(holder.findView(R.id.compass_degree_225))
            add(holder.findView(R.id.compass_degree_270))
            add(holder.findView(R.id.compass_degree_315))
        }

        // Returning true consumes every touch, so touches do not reach the views beneath this one.
        holder.findView<View>(R.id.view_touch_guard)
            .setOnTouchListener { _: View?, _: MotionEvent? -> true }
        closeButton = holder.findView(R.id.button_close)
        closeButton?.setOnClickListener {
            dismiss()
        }

        return holder.root
    }

    override fun onStart() {
        super.onStart()
        // Listening only while started keeps heading updates from touching views while the dialog
        // is not visible.
        compassSensor.addListener(this)
    }

    override fun onStop() {
        compassSensor.removeListener(this)
        super.onStop()
    }

    /**
     * Turns the dial by minus the heading and each label by plus the heading; for a yaw of 90 the
     * dial sits at -90 and the labels at +90. The degree text and the red arc's end follow the
     * same heading.
     */
    override fun onHeadingChanged(yawDegrees: Int, sinY: Float, cosY: Float, reliability: Int) {
        rotateLayout?.rotation = -yawDegrees.toFloat()
        tickViews?.let { ticks ->
            for (v in ticks)
                v.rotation = yawDegrees.toFloat()
        }

        // The visible text and the spoken description are both formatted from the same heading.
        degreeLabel?.text = directionFormatter.setDegrees(yawDegrees).format()
        degreeLabel?.contentDescription =
            directionFormatter.setDegrees(yawDegrees).format(OutputFormat.ACCESSIBILITY_LABEL)

        redCircle?.setCircleEnd(yawDegrees.toFloat())
        redCircle?.invalidate()

        // Ask for calibration at most every two minutes while the reliability is 1 or -1
        if ((reliability == 1 || reliability == -1)
            && System.currentTimeMillis() - lastCalibrationToastTime > 2 * 60 * 1000
        ) {
            // Storing the time before the toast restarts the two-minute wait.
            lastCalibrationToastTime = System.currentTimeMillis()
            Toast.makeText(
                requireContext(),
                R.string.compass_calibrate_description,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Ignores null states; otherwise fills altitude, accuracy, coordinates and address from the
     * state's location.
     */
    private fun updateLocationInfo(locationState: LocationState?) {
        if (locationState == null) return

        val location = locationState.location

        // Without an altitude fix, the dash string is placed inside the my-position text.
        altitudeLabel?.let { label ->
            label.text = FormattedText.createFromResource(requireContext(), R.string.my_position)
                .setValue(
                    if (location.hasAltitude())
                        FormattedText.createFromResource(
                            requireContext(),
                            R.string.meter_above_sealevel
                        )
                            .setValue(altitudeFormatter.formatAltitude(location.altitude))
                            .build()
                    else
                        getString(R.string.text_dash)
                ).build()
        }

        // Accuracy is shown only when the location has both accuracy and altitude and the accuracy
        // is below 1000; an accuracy of 1200 or a fix without altitude shows the dash.
        accuracyLabel?.let { label ->
            val accuracyText =
                if (location.hasAccuracy()
                    && location.hasAltitude()
                    && location.accuracy < 1000
                )
                    FormattedText.createFromResource(requireContext(), R.string.gps_accuracy_info)
                        .setValue(
                            String.format(
                                lengthFormatter.formatValue(location.accuracy.toDouble())
                            )
                        )
                        .build()
                else
                    getString(R.string.text_dash)
            label.text = accuracyText
        }

        // Coordinates
        var coordinatesText = locationState.coordinates
            .joinToString("\n") { coordinate -> coordinate.title + " " + coordinate.value }

        // Show coordinate titles for pro user
        MembershipGuards.observeUserCompat(this) { user: User? ->
            if (user?.membership?.isProUser == true) {
                coordinatesText =
                    CoordinateTitleFormatter.format(requireContext(), coordinatesText, location)
            }

            // Labels, address and share button are filled inside the user observer callback, so
            // they update each time it runs, not directly from the location state.
            coordinatesLabel?.let { label ->
                label.text = coordinatesText
                // The spoken description is built in geographic format from the raw latitude and
                // longitude, not from the displayed text.
                label.contentDescription = coordinateFormatter.setCoordinates(location.latitude, location.longitude)
                    .setType(CoordinateFormat.GEOGRAPHIC).formatAccessible()
            }

            // INVISIBLE keeps the label's space in the layout; it is shown again below only when
            // an address is found.
            addressLabel?.visibility = View.INVISIBLE

            // Address
            val address = locationState.geocodeResult
                ?.formatAddressOf(", ")
                ?.let { it + "\n" }

            // The address ends in a newline, so in the shared text it sits on its own line above
            // the coordinates; a null address shares only the coordinates.
            if (!address.isNullOrBlank()) {
                addressLabel?.visibility = View.VISIBLE
                addressLabel?.text = address
            }
            AnalyticsFacade.trackTourStop()

            // Handle share button click
            shareButton?.setOnClickListener { _: View? ->
                AnalyticsFacade.trackAppBackground()
                startActivity(
                    AppNavigation.shareIntent(
                        requireContext(), (address ?: "") + coordinatesText,
                        getString(R.string.coordinates)
                    )
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Hands the result to PermissionHelper, which made the request in onActivityCreated.
        PermissionHelper.onRequestPermissionsResult(
            requireContext(),
            requestCode,
            permissions,
            grantResults
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): CompassDialogFragment {
            return CompassDialogFragment()
        }
    }
}
