package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.TourClientEdit

import de.geomobile.tourinfo.R

import app.units.ConverterFactory
import app.format2.FormatterFactory
import app.format.FormattedText
import app.log.TextWatcherAdapter
import units2.UnitSystem

import kotlin.math.roundToInt

/**
 * View that displays the calculated duration and elevation values of a tour and lets the user edit them.
 */
class TourStatsView(
    context: Context?,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), DurationPickerDialog.OnDurationSetListener {

    interface TourEditListener {
        fun onEditChanged(edit: TourClientEdit)
    }

    enum class ElevationField { ASCENT, DESCENT, MIN_ALTITUDE, MAX_ALTITUDE }

    private lateinit var ascentEditText: EditText
    private lateinit var ascentUnitTextView: TextView
    private lateinit var calculatedRadioButton: RadioButton
    private lateinit var descentEditText: EditText
    private lateinit var descentUnitTextView: TextView
    private lateinit var displayRadioButton: RadioButton
    private lateinit var durationInputTextView: TextView
    private lateinit var durationTextView: TextView
    private lateinit var maxAltitudeEditText: EditText
    private lateinit var maxAltitudeUnitTextView: TextView
    private lateinit var minAltitudeEditText: EditText
    private lateinit var minAltitudeUnitTextView: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var resetAscentButton: ImageButton
    private lateinit var resetDescentButton: ImageButton
    private lateinit var resetMaxAltitudeButton: ImageButton
    private lateinit var resetMinAltitudeButton: ImageButton

    private var listener: TourEditListener? = null

    private var durationInputListener: ((TourPathSummary?) -> Unit) = {}

    private var imperial: Boolean = false
    private var pathSummary: TourPathSummary? = null
    private var edit: TourClientEdit? = null
    private var metrics: Metrics? = null

    private lateinit var formatter: FormatterFactory

    /**
     * Keyed by EditText, so each field has at most one watcher.
     */
    private val textWatchers: MutableMap<EditText, TextWatcherAdapter> = mutableMapOf()
    private var checkedChangeListener: RadioGroup.OnCheckedChangeListener? = null

    init {
        // The listener is kept in a field because restoreRadioListener reattaches this same
        // instance after every programmatic check.
        checkedChangeListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
            onDurationModeChanged(checkedId)
        }
        initViews(context, attrs)
    }

    /**
     * Selecting the user option first keeps the radio listener from treating the picked value as a
     * switch back to the calculated duration.
     */
    override fun onDurationSelected(fragment: DurationPickerDialog, days: Int, hours: Int, minutes: Int) {
        checkRadioButton(R.id.radio_button_display)
        // Total in minutes as a Double, because of the 60.0 factor; for example 1 day, 2 hours, 30
        // minutes gives 1440 + 120 + 30 = 1590.0.
        val durationMinutes = days * 24 * 60 + hours * 60.0 + minutes
        updateDuration(durationMinutes)
    }

    /**
     * Initializes the views and listeners.
     *
     * @param context is the context for inflating the layout
     * @param attrs - optional attribute set
     */
    private fun initViews(context: Context?, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_tour_stats, this)

        calculatedRadioButton = findViewById(R.id.radio_button_calculated)
        displayRadioButton = findViewById(R.id.radio_button_display)
        radioGroup = findViewById(R.id.duration_radio_group)
        durationTextView = findViewById(R.id.calculated_duration)
        durationInputTextView = findViewById(R.id.duration_input)
        ascentEditText = findViewById(R.id.ascent_input)
        descentEditText = findViewById(R.id.descent_input)
        minAltitudeEditText = findViewById(R.id.min_altitude_input)
        maxAltitudeEditText = findViewById(R.id.max_altitude_input)
        resetMinAltitudeButton = findViewById(R.id.reset_min_altitude)
        resetMaxAltitudeButton = findViewById(R.id.reset_max_altitude)
        resetAscentButton = findViewById(R.id.reset_ascent)
        resetDescentButton = findViewById(R.id.reset_descend)
        ascentUnitTextView = findViewById(R.id.ascent_unit)
        descentUnitTextView = findViewById(R.id.descend_unit)
        minAltitudeUnitTextView = findViewById(R.id.min_altitude_unit)
        maxAltitudeUnitTextView = findViewById(R.id.max_altitude_unit)

        formatter = FormatterFactory.create(getContext())
        // The unit system is read once at inflation; a later change of setting is not seen by this
        // view.
        imperial = formatter.resolveUnitSystem() == UnitSystem.IMPERIAL

        // All four elevation fields share one unit label.
        FormattedText.createFromResource(getContext(), if (imperial) R.string.unit_foot else R.string.unit_meter).setValue("").build().trim().also {
            ascentUnitTextView.text = it
            descentUnitTextView.text = it
            maxAltitudeUnitTextView.text = it
            minAltitudeUnitTextView.text = it
        }

        // The underline marks the duration input as clickable.
        durationInputTextView.paintFlags = durationInputTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // The current path summary is passed at click time, so the callback sees the latest data
        // set by setData.
        durationInputTextView.setOnClickListener { durationInputListener(pathSummary) }

        resetMinAltitudeButton.setOnClickListener { view ->
            setElevation(ElevationField.MIN_ALTITUDE, null)
        }

        resetMaxAltitudeButton.setOnClickListener { view ->
            setElevation(ElevationField.MAX_ALTITUDE, null)
        }

        resetAscentButton.setOnClickListener { view ->
            setElevation(ElevationField.ASCENT, null)
        }

        resetDescentButton.setOnClickListener { view ->
            setElevation(ElevationField.DESCENT, null)
        }

        attachTextWatchers()
    }


    /**
     * Updates the views to show the specified data. <br></br>
     * **Note:** If the duration is user edited, the radio button with the user input is selected.
     *
     * @param pathSummary is the calculated summary of the tour path
     * @param edit is the edit which holds user edits of the path summary
     * @param metrics the original metrics of the ooi
     */
    fun setData(pathSummary: TourPathSummary?, edit: TourClientEdit?, metrics: Metrics?) {
        // Replaces all three values and refreshes the view without notifying the listener.
        this.pathSummary = pathSummary
        this.edit = edit
        this.metrics = metrics
        updateAllFields()
    }

    /**
     * Sets the value of the given elevation field. A null value resets it to the calculated value.
     *
     * @param field is the field to set
     * @param value is the value in the displayed unit system, or null
     */
    fun setElevation(field: ElevationField, value: Int?) {
        // Values typed in imperial units are converted so the edit always stores metric values,
        // rounded to whole numbers.
        val intValue = (if (imperial && value != null) {
            ConverterFactory.lengthConverter().feetToMeters(value.toDouble()).roundToInt()
        } else {
            value
        }) ?: when (field) {
            ElevationField.ASCENT -> pathSummary?.ascent?.roundToInt()
            ElevationField.DESCENT -> pathSummary?.descent?.roundToInt()
            ElevationField.MIN_ALTITUDE -> pathSummary?.minAltitude?.roundToInt()
            ElevationField.MAX_ALTITUDE -> pathSummary?.maxAltitude?.roundToInt()
        } ?: 0

        // With no edit yet, start from the original metrics, or failing that from the calculated
        // elevations. Otherwise setting one field would leave the other three empty.
        if (edit == null) {
            if (metrics != null) {
                edit = TourClientEdit.builder()
                    .metrics(metrics!!)
                    .build()
            } else if (pathSummary != null) {
                val elevationBuilder = Elevation.builder()
                pathSummary?.ascent?.let { elevationBuilder.ascent(it.roundToInt()) }
                pathSummary?.descent?.let { elevationBuilder.descent(it.roundToInt()) }
                pathSummary?.maxAltitude?.let { elevationBuilder.maxAltitude(it.roundToInt()) }
                pathSummary?.minAltitude?.let { elevationBuilder.minAltitude(it.roundToInt()) }
                edit = TourClientEdit.builder()
                    .metrics(Metrics.builder().elevation(elevationBuilder.build()).build())
                    .build()
            }
        }

        // Only the chosen field changes; the other elevation values and the rest of the metrics
        // are carried over from the current edit.
        val elevation = when (field) {
            ElevationField.ASCENT ->
                edit?.metrics?.elevation?.newBuilder()
                    ?.ascent(intValue)
                    ?.build()
                    ?: Elevation.builder()
                        .ascent(intValue)
                        .build()

            ElevationField.DESCENT ->
                edit?.metrics?.elevation?.newBuilder()
                    ?.descent(intValue)
                    ?.build()
                    ?: Elevation.builder()
                        .descent(intValue)
                        .build()

            ElevationField.MIN_ALTITUDE ->
                edit?.metrics?.elevation?.newBuilder()
                    ?.minAltitude(intValue)
                    ?.build()
                    ?: Elevation.builder()
                        .minAltitude(intValue)
                        .build()

            ElevationField.MAX_ALTITUDE ->
                edit?.metrics?.elevation?.newBuilder()
                    ?.maxAltitude(intValue)
                    ?.build()
                    ?: Elevation.builder()
                        .maxAltitude(intValue)
                        .build()
        }

        val metrics = edit?.metrics?.newBuilder()
            ?.elevation(elevation)
            ?.build()
            ?: Metrics.builder()
                .elevation(elevation)
                .build()

        edit = edit?.newBuilder()
            ?.metrics(metrics)
            ?.build()
            ?: TourClientEdit.builder()
                .metrics(metrics)
                .build()

        // This rewrites the fields, so it must not run while the text watchers are attached.
        // updateAllFields detaches them itself.
        updateAllFields()
        notifyListener()
    }

    /**
     * Sets the callback invoked when the duration input text view is clicked.
     * @param listener is the callback, receiving the current path summary
     */
    fun setDurationInputOnClickListener(listener: (TourPathSummary?) -> Unit) {
        durationInputListener = listener
    }

    fun setListener(listener: TourEditListener) {
        this.listener = listener
    }

    /**
     * Returns the text watcher for the specified [ElevationField], creating it if needed.
     *
     * @param field is the field to get the text watcher for
     *
     * @return the TextWatcher for the specified field
     */
    private fun watcherFor(field: ElevationField): TextWatcherAdapter {
        val target = when (field) {
            ElevationField.ASCENT -> ascentEditText
            ElevationField.DESCENT -> descentEditText
            ElevationField.MIN_ALTITUDE -> minAltitudeEditText
            ElevationField.MAX_ALTITUDE -> maxAltitudeEditText
        }

        // The same watcher instance is kept per EditText so that detachTextWatchers removes
        // exactly the instance that was added.
        return textWatchers.getOrPut(target) {
            object : TextWatcherAdapter() {
                override fun onAfterTextChanged(editable: Editable) {
                    // parse the entered value and apply it to the field
                    editable.toString().toDoubleOrNull()?.also {
                        it.roundToInt().let { setElevation(field, it) }
                    }
                }
            }
        }
    }

    /**
     * Helper method to select the radio button with the given id.
     *
     * @param checkId is the id of the button which has to be activated
     */
    private fun checkRadioButton(checkId: Int) {
        // Without removing the listener, a programmatic check would run onDurationModeChanged and
        // could overwrite the user duration.
        clearRadioListener()
        radioGroup.check(checkId)
        restoreRadioListener()
    }

    /**
     * Called when the selected duration option changes. With null, the option is selected from the current data.
     *
     * @param checkedId is the id of the selected radio button option
     */
    private fun onDurationModeChanged(checkedId: Int?) {

        // Switching to the calculated option resets the stored duration only when the user
        // duration differs from the calculated one.
        if (checkedId == R.id.radio_button_calculated) {
            if (edit?.metrics?.duration
                    ?.let { it.minimal != pathSummary?.duration } == true) {
                updateDuration(null)
            }
        } else if (checkedId == R.id.radio_button_display) {
            edit?.metrics?.duration?.also {
                it.minimal.equals(pathSummary?.duration)
            }
        } else if (checkedId == null) {
            // select the calculated option unless a user duration differs from the calculated one
            if ((edit?.metrics?.duration?.minimal == null) or
                (edit?.metrics?.duration?.let { it.minimal.roundToInt() } == pathSummary?.duration?.roundToInt()) or
                (edit?.metrics?.duration?.minimal == 0.0)
            ) {
                checkRadioButton(R.id.radio_button_calculated)
            } else {
                checkRadioButton(R.id.radio_button_display)
            }
        }
    }

    /**
     * Helper method to (re-)attach all text watchers
     */
    private fun attachTextWatchers() {
        // Creates any missing watcher first, so all four fields are covered even on the first
        // call.
        for (field in ElevationField.values()) {
            watcherFor(field)
        }
        textWatchers.forEach { it.key.addTextChangedListener(it.value) }
    }

    /**
     * Helper method to detach the text watchers.
     */
    private fun detachTextWatchers() {
        textWatchers.forEach { it.key.removeTextChangedListener(it.value) }
    }

    /**
     * Shows the given value in the [EditText] of the specified field, unless that field has the focus.
     *
     * @param field is the text field to update
     * @param value is the value to show in this field
     */
    private fun setElevationValue(field: ElevationField, value: Int?) {
        val target = when (field) {
            ElevationField.ASCENT -> ascentEditText
            ElevationField.DESCENT -> descentEditText
            ElevationField.MIN_ALTITUDE -> minAltitudeEditText
            ElevationField.MAX_ALTITUDE -> maxAltitudeEditText
        }

        // A focused field is left alone so a value being typed is not replaced or reformatted
        // under the cursor.
        if (!target.hasFocus()) {
            target.setText(formatElevation(value?.toDouble() ?: 0.0), TextView.BufferType.EDITABLE)
        }
    }

    /**
     * Update the duration with the specific time. If no duration is given, the calculated duration of the
     * path summary is used.
     *
     * @param duration is the specific duration to set
     */
    private fun updateDuration(duration: Double?) {
        // With a null duration the calculated duration is shown and stored, or 0.0 without a path
        // summary.
        durationInputTextView.text = formatter
            .createTimeFormatter()
            .formatTertiary(duration ?: pathSummary?.duration ?: 0.0)
            .formatDurationText(false)

        // The duration is stored in the edit even when it equals the calculated one, so the
        // listener is always notified with it.
        val duration = duration ?: pathSummary?.duration ?: 0.0
        val durationResult = edit?.metrics?.duration?.newBuilder()
            ?.minimal(duration)
            ?.build()
            ?: Duration.builder()
                .minimal(duration)
                .build()

        val metrics = edit?.metrics?.newBuilder()
            ?.duration(durationResult)
            ?.build()
            ?: Metrics.builder()
                .duration(durationResult)
                .build()

        edit = edit?.newBuilder()
            ?.metrics(metrics)
            ?.build()
            ?: TourClientEdit.builder()
                .metrics(metrics)
                .build()

        updateTextColors()
        notifyListener()
    }

    /**
     * Updates the text colors: edited values are shown in black, calculated ones in gray.
     */
    private fun updateTextColors() {
        durationTextView.setTextColor(resources.getColor(R.color.oa_black))

        // The duration input is black whenever the edit holds a minimal duration, even if that
        // equals the calculated one.
        durationInputTextView.setTextColor(resources.getColor(
            edit?.metrics?.duration?.minimal?.let { R.color.oa_black }
                ?: R.color.oa_gray_7b
        ))

        // An elevation field is black only if the edit holds a value and it differs from the
        // calculated one (0 without a path summary).
        ascentEditText.setTextColor(resources.getColor(
            if (edit?.metrics?.elevation?.ascent != pathSummary?.ascent?.roundToInt() ?: 0
                && edit?.metrics?.elevation?.ascent != null
            ) R.color.oa_black
            else R.color.oa_gray_7b
        ))

        descentEditText.setTextColor(resources.getColor(
            if (edit?.metrics?.elevation?.descent != pathSummary?.descent?.roundToInt() ?: 0
                && edit?.metrics?.elevation?.descent != null
            ) R.color.oa_black
            else R.color.oa_gray_7b
        ))

        minAltitudeEditText.setTextColor(resources.getColor(
            if (edit?.metrics?.elevation?.minAltitude != pathSummary?.minAltitude?.roundToInt() ?: 0
                && edit?.metrics?.elevation?.minAltitude != null
            ) R.color.oa_black
            else R.color.oa_gray_7b
        ))

        maxAltitudeEditText.setTextColor(resources.getColor(
            if (edit?.metrics?.elevation?.maxAltitude == null ||
                edit?.metrics?.elevation?.maxAltitude == pathSummary?.maxAltitude?.roundToInt() ?: 0)
                R.color.oa_gray_7b
            else R.color.oa_black
        ))
    }

    /**
     * Updates all text fields, the text colors and the selected duration option.
     */
    private fun updateAllFields() {
        // Local copy, so every field below is filled from the same edit.
        val edit = edit
        val duration = pathSummary?.duration ?: 0.0
        val durationEdit = edit?.metrics?.duration?.minimal
        // A user duration is used only when it is greater than zero; otherwise the calculated one
        // is shown. Either way the value is non-null, so the !! below cannot throw.
        val durationValue = if ((durationEdit ?: 0.0) > 0.0) durationEdit else duration

        // Setting the text below would otherwise fire the watchers, call setElevation and re-enter
        // this method.
        detachTextWatchers()

        durationTextView.text = formatter
            .createTimeFormatter()
            .formatTertiary(duration)
            .formatDurationText(true)

        durationInputTextView.text = formatter
            .createTimeFormatter()
            .formatTertiary(durationValue!!)
            .formatDurationText(true)

        setElevationValue(
            ElevationField.ASCENT,
            edit?.metrics?.elevation?.ascent
                ?: pathSummary?.let { it.ascent.roundToInt() }
                ?: 0
        )

        setElevationValue(
            ElevationField.DESCENT,
            edit?.metrics?.elevation?.descent
                ?: pathSummary?.let { it.descent.roundToInt() }
                ?: 0
        )

        setElevationValue(
            ElevationField.MIN_ALTITUDE,
            edit?.metrics?.elevation?.minAltitude
                ?: pathSummary?.minAltitude?.roundToInt()
                ?: 0
        )

        setElevationValue(
            ElevationField.MAX_ALTITUDE,
            edit?.metrics?.elevation?.maxAltitude
                ?: pathSummary?.maxAltitude?.roundToInt()
                ?: 0
        )

        updateTextColors()
        attachTextWatchers()

        // Runs after the fields are filled, so the option selected reflects the data just shown.
        onDurationModeChanged(null)
    }

    /**
     * Stored values are metric; imperial display converts first and then rounds, so a round trip
     * through the field can shift by one unit.
     */
    private fun formatElevation(altitude: Double): String {
        return (
            if (imperial) ConverterFactory.lengthConverter().metersToFeet(altitude) else altitude
        ).roundToInt().toString()
    }

    /**
     * Removes the [RadioGroup.OnCheckedChangeListener] so that checking a button programmatically does not
     * trigger it.
     */
    private fun clearRadioListener() {
        radioGroup.setOnCheckedChangeListener(null)
    }

    /**
     * Restores the [RadioGroup.OnCheckedChangeListener] on the [RadioGroup].
     */
    private fun restoreRadioListener() {
        radioGroup.setOnCheckedChangeListener(checkedChangeListener)
    }

    private fun notifyListener() {
        // Nothing is reported while there is no edit.
        edit?.also { listener?.onEditChanged(it) }
    }
}
