/*
 * Lets the user pick compass directions with eight check boxes and mirrors the choice on an
 * embedded ExpositionView. Each box's listener goes through updateExposition, which shows or hides
 * the matching direction, updates the shared selectedExpositions set and notifies every registered
 * listener. setExpositionChecked updates the drawing and the set itself and then sets the box;
 * when that changes the box state, its listener runs updateExposition again, so programmatic
 * changes also reach listeners.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.sdk.objects.ooi.Exposition
import de.geomobile.tourinfo.R

class EditExpositionView(context: Context, attrs: AttributeSet?) : CoordinatorLayout(context, attrs) {

    private var northCheckBox: CheckBox? = null
    private var northEastCheckBox: CheckBox? = null
    private var eastCheckBox: CheckBox? = null
    private var southEastCheckBox: CheckBox? = null
    private var southCheckBox: CheckBox? = null
    private var southWestCheckBox: CheckBox? = null
    private var westCheckBox: CheckBox? = null
    private var northWestCheckBox: CheckBox? = null
    private var expositionView: ExpositionView? = null
    /**
     * The same HashSet instance is passed to listeners, so a listener that keeps it sees later
     * changes and can alter this view's selection.
     */
    private val selectedExpositions = HashSet<Exposition>()
    /**
     * Listeners are called in the order added; one added twice is called twice, and none can be
     * removed.
     */
    private val listeners = ArrayList<OnExpositionsChangedListener>()

    /**
     * This block must stay below the property declarations: Kotlin runs initializers in
     * declaration order, so a field declared after it would run its null or new-collection
     * initializer after init and wipe what init stored.
     */
    init {
        init(context)
    }

    interface OnExpositionsChangedListener {
        fun onExpositionsChanged(selectedExpositions: Set<Exposition>)
    }

    private fun init(context: Context) {
        ViewGroup.inflate(context, R.layout.view_edit_exposition, this)

        northCheckBox = findViewById(R.id.check_box_0)
        northEastCheckBox = findViewById(R.id.check_box_45)
        eastCheckBox = findViewById(R.id.check_box_90)
        southEastCheckBox = findViewById(R.id.check_box_135)
        southCheckBox = findViewById(R.id.check_box_180)
        southWestCheckBox = findViewById(R.id.check_box_225)
        westCheckBox = findViewById(R.id.check_box_270)
        northWestCheckBox = findViewById(R.id.check_box_315)

        // Check box ids carry degrees clockwise from north, 0 through 315 in steps of 45, each
        // paired with the matching Exposition value.
        northCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.NORTH,
                isChecked
            )
        }
        northEastCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.NORTH_EAST,
                isChecked
            )
        }
        eastCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.EAST,
                isChecked
            )
        }
        southEastCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.SOUTH_EAST,
                isChecked
            )
        }
        southCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.SOUTH,
                isChecked
            )
        }
        southWestCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.SOUTH_WEST,
                isChecked
            )
        }
        westCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.WEST,
                isChecked
            )
        }
        northWestCheckBox?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            updateExposition(
                Exposition.NORTH_WEST,
                isChecked
            )
        }

        expositionView = findViewById(R.id.exposition_view)
    }

    /**
     * When checked already matches the box, setting isChecked changes nothing and no listener
     * fires; for example unchecking NORTH while it is unchecked only repeats the remove.
     */
    fun setExpositionChecked(exposition: Exposition, checked: Boolean) {
        expositionView?.setExpositionVisible(exposition, checked)
        if (checked) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }

        // Any other Exposition value has no box, so only the drawing and the set change.
        when (exposition) {
            Exposition.NORTH -> northCheckBox?.isChecked = checked
            Exposition.NORTH_EAST -> northEastCheckBox?.isChecked = checked
            Exposition.EAST -> eastCheckBox?.isChecked = checked
            Exposition.SOUTH_EAST -> southEastCheckBox?.isChecked = checked
            Exposition.SOUTH -> southCheckBox?.isChecked = checked
            Exposition.SOUTH_WEST -> southWestCheckBox?.isChecked = checked
            Exposition.WEST -> westCheckBox?.isChecked = checked
            Exposition.NORTH_WEST -> northWestCheckBox?.isChecked = checked
            else -> {}
        }
    }

    fun setExpositionsChecked(expositions: Set<Exposition>, checked: Boolean) {
        for (item in expositions) {
            setExpositionChecked(item, checked)
        }
    }

    /**
     * Adding to or removing from a HashSet is idempotent, so the repeat triggered by
     * setExpositionChecked leaves the set unchanged; listeners are still called.
     */
    private fun updateExposition(exposition: Exposition, appear: Boolean) {
        expositionView?.setExpositionVisible(exposition, appear)

        if (appear) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }
        for (l in listeners) {
            l.onExpositionsChanged(selectedExpositions)
        }
    }

    fun addExpositionsListener(newListener: OnExpositionsChangedListener) {
        listeners.add(newListener)
    }
}
