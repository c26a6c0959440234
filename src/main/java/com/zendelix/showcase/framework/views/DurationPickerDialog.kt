/*
 * A cancelable dialog fragment where the user picks a duration in days, hours and minutes on three
 * NumberPicker wheels, and the result goes to an OnDurationSetListener. Ranges and initial
 * selections are kept in plain fields. Callers can therefore set them through setDayRange,
 * setHourRange and setSelectedValues before or after the view exists, and updatePickers copies the
 * fields onto whichever pickers are present. When the dialog is recreated, onSaveInstanceState
 * stores the values shown on screen, onCreate reads them back into the selection fields, and
 * onCreateView then builds the pickers from those fields.
 */
package com.zendelix.showcase.framework.views

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import app.dialog2.BaseDialogFragment
import app.view.inflate.LayoutHolder

class DurationPickerDialog : BaseDialogFragment() {

    @BaseFragment.Delegate
    private var listener: OnDurationSetListener? = null

    private var dayPicker: NumberPicker? = null
    private var minutePicker: NumberPicker? = null
    private var hourPicker: NumberPicker? = null
    private var okButton: StandardButton? = null
    private var cancelButton: StandardButton? = null

    /**
     * Bundle keys for saved state, one for each lower bound, upper bound and current value of each
     * unit.
     */
    private val minDayKey: String = "min_day"
    private val dayKey: String = "day"
    private val maxDayKey: String = "max_day"
    private val minHourKey: String = "min_hour"
    private val hourKey: String = "hour"
    private val maxHourKey: String = "max_hour"
    private val minMinuteKey: String = "min_min"
    private val minuteKey: String = "min"
    private val maxMinuteKey: String = "max_min"

    private var minDay: Int = 0
    private var maxDay: Int = 365
    private var selectedDay: Int = 0

    // minuteRange and hourRange hold the pickers' maximum values
    private var minMinute: Int = 0
    private var minuteRange: Int = 60
    private var selectedMinute: Int = 0

    private var minHour: Int = 0
    private var hourRange: Int = 24
    private var selectedHour: Int = 0

    /**
     * Called only from the OK button with the values shown on the pickers, and this dialog passed
     * as picker.
     */
    fun interface OnDurationSetListener {
        fun onDurationSelected(picker: DurationPickerDialog, day: Int, hour: Int, minutes: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved bundle, each ?: keeps the field's default and the setSelectedValues calls
        // get null, so the selection is unchanged. With a bundle, getInt gives 0 for a missing
        // key. The pickers do not exist yet here, so the updatePickers calls inside
        // setSelectedValues only change fields.
        minHour = savedInstanceState?.getInt(minHourKey) ?: minHour
        hourRange = savedInstanceState?.getInt(maxHourKey) ?: hourRange
        setSelectedValues(hour = savedInstanceState?.getInt(hourKey))
        minMinute = savedInstanceState?.getInt(minMinuteKey) ?: minMinute
        minuteRange = savedInstanceState?.getInt(maxMinuteKey) ?: minuteRange
        setSelectedValues(minutes = savedInstanceState?.getInt(minuteKey))
        minDay = savedInstanceState?.getInt(minDayKey) ?: minDay
        maxDay = savedInstanceState?.getInt(maxDayKey) ?: maxDay
        setSelectedValues(day = savedInstanceState?.getInt(dayKey))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = LayoutHolder.inflate(R.layout.alert_duration_picker, inflater, container).root
        dayPicker = view.findViewById(R.id.number_picker_day)
        hourPicker = view.findViewById(R.id.number_picker_hour)
        minutePicker = view.findViewById(R.id.number_picker_minutes)

        // Minutes wrap around past the ends of their range, while days and hours stop at their
        // bounds.
        dayPicker?.wrapSelectorWheel = false
        hourPicker?.wrapSelectorWheel = false
        minutePicker?.wrapSelectorWheel = true

        okButton = view.findViewById(R.id.ok_button)
        cancelButton = view.findViewById(R.id.cancel_button)

        okButton?.setOnClickListener { confirmSelection(it) }
        cancelButton?.setOnClickListener { onCancelClicked(it) }

        // Pushes the ranges and selections that were set before the view existed, or restored in
        // onCreate, onto the new pickers.
        updatePickers()

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(minDayKey, minDay)
        // Stores what the pickers show rather than the selection fields, so a scrolled but
        // unconfirmed choice survives recreation. If the view was never created, 0 is saved.
        outState.putInt(dayKey, dayPicker?.value ?: 0)
        outState.putInt(maxDayKey, maxDay)
        outState.putInt(minHourKey, minHour)
        outState.putInt(hourKey, hourPicker?.value ?: 0)
        outState.putInt(maxHourKey, hourRange)
        outState.putInt(minMinuteKey, minMinute)
        outState.putInt(minuteKey, minutePicker?.value ?: 0)
        outState.putInt(maxMinuteKey, minuteRange)
    }


    /**
     * Only non-null arguments overwrite the stored selection. For example, setSelectedValues(hour
     * = 2) keeps day and minutes as they were.
     */
    fun setSelectedValues(day: Int? = null, hour: Int? = null, minutes: Int? = null) {
        if (day != null) {
            selectedDay = day
        }
        if (hour != null) {
            selectedHour = hour
        }
        if (minutes != null) {
            selectedMinute = minutes
        }

        updatePickers()
    }


    fun setDayRange(minDay: Int, maxDay: Int) {
        this.minDay = minDay
        this.maxDay = maxDay

        updatePickers()
    }

    fun setHourRange(minHour: Int, maxHour: Int) {
        this.minHour = minHour
        // The upper bound is stored in hourRange, which becomes the hour picker's maxValue.
        hourRange = maxHour

        updatePickers()
    }

    fun setListener(listener: OnDurationSetListener) {
        this.listener = listener
    }

    private fun updatePickers() {
        // Bounds are set before values so that each value is checked against the new range. On the
        // non-wrapping day picker, a selectedDay of 0 after setDayRange(1, 30) shows 1, while the
        // selectedDay field keeps 0.
        dayPicker?.minValue = minDay
        dayPicker?.maxValue = maxDay

        minutePicker?.minValue = minMinute
        minutePicker?.maxValue = minuteRange

        hourPicker?.minValue = minHour
        hourPicker?.maxValue = hourRange

        dayPicker?.value = selectedDay
        hourPicker?.value = selectedHour
        minutePicker?.value = selectedMinute
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun confirmSelection(view: View) {
        // Reads the pickers rather than the selection fields, so the listener gets what is on
        // screen. The listener is skipped if any picker is missing, and the dialog is dismissed
        // either way.
        val selectedDay = dayPicker?.value
        val selectedHour = hourPicker?.value
        val selectedMinute = minutePicker?.value

        if (selectedDay != null && selectedHour != null && selectedMinute != null) {
            listener?.onDurationSelected(this, selectedDay, selectedHour, selectedMinute)
        }

        dismiss()
    }

}
