package app.coordinates

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import de.geomobile.tourinfo.R
import org.locationtech.proj4j.ProjCoordinate as CoordinateRecord

/**
 * A UI strip that contains a tappable title, collapsible view containing its own coordinate input.
 *
 * Holds one textView that handles title and collapse events.
 *
 * Derived classes may override [validateCoordinate] and [createEntry].
 * Derived classes add their coordinate input views with [setCoordinatesViews].

 * The row maintains three ViewGroup panes, each holding ordered child views
 * ([CoordinateEditText] fields, [RadioGroup]s or spacer/label [TextView]s). These containers determine
 * how raw input is sequenced to later compose
 *
 */
open class CoordinateEntryRow(context: Context) : ConstraintLayout(context),
    CoordinateEditText.CoordinateInputCallback {

    /** Listener for events emitted by the row lifecycle (focus, validation, data entry, clear). */
    interface CoordinateEntryListener {
        fun onFocusRequested(type: String)
        fun onRowBlurred(type: String)
        fun onRowValidityChanged(type: String, isValid: Boolean)
        fun onCoordinatesEntered(entry: CoordinateRecord)
        fun onRowCleared(type: String)

    }
    /**
     * Scratch buffer reused by getCoordinate.
     */
    private val coordinateText = StringBuilder()


    /** Whether the collapsible body is currently expanded. */
    private var expanded = true

    /** The coordinate [type] this row represents. */
    var type: String? = null
        private set

    /** External listener notified about focus, validity and data events. */
    var listener: CoordinateEntryListener? = null
        private set
    private var titleView: TextView? = null
    private var container: ViewGroup? = null
    private var expandButton: ImageButton? = null
    private var errorMessageView: TextView? = null


    // Containers for coordinate inputs, read in order: first → second → third.
    // Each container holds ordered child views (CoordinateEditText fields, radio groups or spacer TextViews)
    // whose text is composed into the final coordinate string.
    var coordinateViewFirst: ViewGroup? = null
        private set
    var coordinateViewSecond: ViewGroup? = null
        private set
    var coordinateViewThird: ViewGroup? = null
        private set



    /** Resets only the editable coordinate fields in the three view groups. */
    fun clearCoordinateViews() {
        coordinateViewFirst?.let { group ->
            for (j in 0 until group.childCount) {
                val child = group.getChildAt(j)
                if (child is CoordinateEditText) child.clear()
            }
        }
        coordinateViewSecond?.let { group ->
            for (j in 0 until group.childCount) {
                val child = group.getChildAt(j)
                if (child is CoordinateEditText) child.clear()
            }
        }
        coordinateViewThird?.let { group ->
            for (j in 0 until group.childCount) {
                val child = group.getChildAt(j)
                if (child is CoordinateEditText) child.clear()
            }
        }
    }

    /** Builds one radio button with consistent styling and id. */
    fun createRadioButton(label: String?, checked: Boolean, id: Int): RadioButton {
        return RadioButton(context).apply {
            text = label
            isChecked = checked
            // Ids come from the button's index in getRadioGroup, so every group reuses 0, 1, …;
            // checked buttons are looked up only inside their own group.
            this.id = id
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
        }
    }

    /**
     * Generic helper to add a row of radio buttons.
     *
     * @param directions the list of labels for each radio button
     * @param defaultIndex which index should be selected by default
     * @return a configured [RadioGroup]
     */
    fun getRadioGroup(
        directions: List<String>,
        defaultIndex: Int = 0
    ): RadioGroup {
        return RadioGroup(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // For each label and index…
            directions.forEachIndexed { index, label ->
                addView(
                    createRadioButton(
                        label,
                        checked = index == defaultIndex,
                        id = index
                    )
                )
            }
        }
    }

    /** Creates a simple non-editable label or spacer TextView. */
    fun getTextView(label: String, gone: Boolean = false): TextView {
        return TextView(context).apply {
            text = label
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            // INVISIBLE keeps the view's space in the layout, and getCoordinate still reads its
            // text because visibility is never checked there.
            visibility = if (gone) View.INVISIBLE else View.VISIBLE
        }
    }

    /** Inflates the layout, looks up the views and wires up the expand/collapse clicks. */
    init {
        // inflate attaches the layout to this row, so v is the row itself; ids missing from the
        // layout leave the matching fields null and later calls skip them.
        val v = inflate(context, R.layout.view_coordinates_entry_row, this)
        container = v.findViewById(R.id.parentContainer)
        titleView = v.findViewById(R.id.title)
        expandButton = v.findViewById(R.id.expand_collapse_button)
        coordinateViewFirst = v.findViewById(R.id.coordinate_view_first)
        coordinateViewSecond = v.findViewById(R.id.coordinate_view_second)
        coordinateViewThird = v.findViewById(R.id.coordinate_view_third)
        // Both the button and the title toggle the same flag, so either keeps the icon and
        // visibility in step.
        expandButton?.setOnClickListener {
            setExpanded(!expanded)
        }
        titleView?.setOnClickListener {
            setExpanded(!expanded)
        }
        errorMessageView = v.findViewById(R.id.error_message)
    }



    /**
     * Walks all three child containers in order, concatenating the checked radio button's text
     * or each view's text, stitching them together to form a coordinate
     */
    private fun getCoordinate(): String {
        // The builder is shared between calls, so it must be emptied before composing or earlier
        // input would be prepended.
        coordinateText.clear()
        this.coordinateViewFirst?.let { group ->
            for (j in 0 until group.childCount) {
                val child = group.getChildAt(j)
                if (child is RadioGroup) {
                    val checkedId = child.checkedRadioButtonId
                    val radioButton = child.findViewById<RadioButton>(checkedId)
                    // checkedRadioButtonId is -1 when nothing is checked, the lookup returns null
                    // and the group adds nothing to the string.
                    if (radioButton != null) coordinateText.append(radioButton.text)
                    continue
                } else {
                    // Every child that is not a RadioGroup is cast to TextView, so any other view
                    // type in this container throws ClassCastException. Spacer and label TextViews
                    // contribute their text too, e.g. a spacer " " between "12" and "34" yields
                    // "12 34".
                    coordinateText.append( (child as TextView).text.toString())

                }

            }
        }
        this.coordinateViewSecond?.let { group ->
            for (j in 0 until group.childCount) {
                val child = group.getChildAt(j)
                if (child is RadioGroup) {
                    val checkedId = child.checkedRadioButtonId
                    val radioButton = child.findViewById<RadioButton>(checkedId)
                    if (radioButton != null) coordinateText.append(radioButton.text)
                    continue
                } else {
                    coordinateText.append(  (child as TextView).text.toString())
                }
            }
        }
        this.coordinateViewThird?.let { group ->
            for (j in 0 until group.childCount) {
                val child = group.getChildAt(j)
                // This container has no RadioGroup branch, so a RadioGroup here would fail the
                // TextView cast; only TextView children belong in the third container.
                coordinateText.append( (child as TextView).text.toString())

            }
        }
        return coordinateText.toString()
    }

    /**
     * Gather the composed coordinate string from the three view containers, in order,
     * then delegates to [validateCoordinate] and, unless it returns true, to [createEntry] to build
     * a type-specific [CoordinateRecord]. The record is then emitted via [listener]
     */
    fun submitCoordinate() {
        // Without a type set via setTitle nothing is composed or emitted.
        type?.let { type ->
            val value = getCoordinate()
            // Only an explicit true stops submission; the default null and false both go on to
            // createEntry.
            if (validateCoordinate(value) == true) {
                return
            }
            val entry = createEntry(type, value)
            // The default createEntry returns null, so the base row never emits an entry.
            if (entry != null) listener?.onCoordinatesEntered(entry)
        }
    }


       /** Returns true if any editable field in this group contains non-blank text. */
       fun ViewGroup?.hasNonEmptyInput(): Boolean {
           // A missing container counts as having no input.
           this ?: return false
           return children.filterIsInstance<CoordinateEditText>()
               .any { !it.text.isNullOrBlank() }
       }

    /**
     * Clears any visible validation error text and hides the error message view.
     * Safe to call multiple times.
     */
    fun clearError() {
        errorMessageView?.text = ""
        errorMessageView?.visibility = GONE

    }

    companion object

    /**
     * Focuses the first [CoordinateEditText] within [coordinateViewFirst] by calling its
     * [CoordinateEditText.focus] method and highlights the row, if [type] matches this row.
     */
    open fun focusFirstEmptyField(type: String?) {
        type ?: return
        // Every row may receive the call; only the row whose type matches reacts.
        if (this.type != type) return
        // The first CoordinateEditText child is focused whether or not it already holds text.
        val firstEditText = coordinateViewFirst?.children?.firstOrNull { it is CoordinateEditText } as? CoordinateEditText
        firstEditText?.focus()
        setHighlighted(true)
    }

    /** Shows [message] in the dedicated error view. */
    fun showError(message: String) {
        errorMessageView?.text = message
        errorMessageView?.visibility = VISIBLE
    }

    /** Clears all inputs, hides the error and removes the highlight. */
    fun resetCoordinates(type: String?) {
        // Any non-null value resets this row; it is not compared with this row's type.
        type ?: return
        clearCoordinateViews()
        clearError()
        setHighlighted(false)
    }

    /**
     * Sets the visible title text using a friendly familiar spelling
     * and records the raw [type] for later event emission.
     */
    fun setTitle(type: String) {
        this.type = type
        titleView?.text = CoordinateTitleFormatter.format(context, type)
    }

    /** Convenience overload. */
    fun setTitle(type: CoordinatesItem.Type) = setTitle(type.mRawValue)

    /** @return true if any coordinate field in any container holds user input. */
    fun hasAnyInput(): Boolean =
        coordinateViewFirst.hasNonEmptyInput() ||
                coordinateViewSecond.hasNonEmptyInput() ||
                coordinateViewThird.hasNonEmptyInput()

    /**
     * Append the provided views to up to three distinct container groups.
     *
     * Nothing is added if [firstViews] is null or empty. Otherwise [firstViews] go to the first
     * container, [secondViews] to the second and [thirdViews] to the third, if provided.
     */
     fun setCoordinatesViews(
        firstViews: List<View>?,
        secondViews: List<View>? = null,
        thirdViews: List<View>? = null) {
        // An empty or null first list also skips the second and third lists.
        firstViews ?: return
         if (firstViews.isEmpty()) return
        // Views are appended, so calling this twice adds a second set after the first and both are
        // read by getCoordinate.
        firstViews.forEach { coordinateViewFirst?.addView(it) }
        secondViews?.forEach { coordinateViewSecond?.addView(it) }
        thirdViews?.forEach { coordinateViewThird?.addView(it) }
    }


    /**
     * Toggles the highlight background of the row.
     */
    fun setHighlighted(value: Boolean) {


        container?.setBackgroundColor(
            ContextCompat.getColor(context, if (value) R.color.oa_gray_d7 else R.color.oa_gray_f3)
        )

    }
    /**
     * Notifies the listener about focus changes; removes the highlight when focus is lost without input.
     */
     override fun onFocusChanged(isFocused: Boolean) {

        // Input state is read once before branching so blur handling decides on the current field
        // contents.
        val hasInput = hasAnyInput()
        if (!isFocused) {
            // Rows with input keep their highlight and report the blur; empty rows just lose the
            // highlight.
            if (hasInput)
                type?.let { listener?.onRowBlurred(it) }
             else setHighlighted(false)
        } else {
            type?.let { listener?.onFocusRequested(it) }
        }
    }

    /**
     * Shows or hides the three containers and swaps the expand/collapse icon.
     */
    fun setExpanded(visible: Boolean) {
        if (!visible) {
            this.coordinateViewFirst?.visibility = GONE
            this.coordinateViewSecond?.visibility = GONE
            this.coordinateViewThird?.visibility = GONE
            this.expandButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_up_16dp))

            // Tracked here so the next click toggles back correctly.
            expanded = false
        } else {
            this.coordinateViewFirst?.visibility = VISIBLE
            this.coordinateViewSecond?.visibility = VISIBLE
            this.coordinateViewThird?.visibility = VISIBLE
            this.expandButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_down_16dp))
            expanded = true

        }

    }

     /**
      * Hook for subclasses to validate the composed [coordinate].
      * @return true to stop the submission, null or false to continue
      */
     open fun validateCoordinate(coordinate: String): Boolean? {
        return null
     }

      /** Implemented by subclasses to construct a concrete [CoordinateRecord]
       * for the given [type] and [coordinate].
       */
      open fun createEntry(type: String, coordinate: String): CoordinateRecord? = null

  /**
   * Hook for subclasses; does nothing by default.
   */
    open fun onRowUpdated(type:String?,valid: Boolean){
    }

    /**
     * Emits a validity change to the listener.
     * The row only reports invalid (and clears the error) when it is invalid and holds no input.
     * @param valid whether the row currently contains valid data
     */
    override fun onValidationChanged(valid: Boolean) {
        type?.let { type->
            if(valid || hasAnyInput()) {

                // Invalid but partly filled rows are still reported as valid, e.g. a half-typed
                // value gives true; false is sent only when the row is invalid and every field is
                // blank.
                listener?.onRowValidityChanged(
                    type,
                    true
                )
        }else{
                // The error is cleared only on the empty, invalid path.
                clearError()
            listener?.onRowValidityChanged(
                type,
                false
            )
        }

    }}

    /** Blocks any non-letter characters. */
    val letterInputFilter: InputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            for (i in start until end) {
                // Returning "" drops the whole inserted chunk, so pasting "AB1" inserts nothing
                // rather than "AB"; returning null keeps the input unchanged.
                if (!source[i].isLetter()) return@InputFilter ""
            }
            null
        }

    /** Allows alphanumeric characters only (letters & digits). */
    val letterOrDigitInputFilter: InputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            for (i in start until end) {
                // Same whole-chunk rule as the letter filter: one symbol rejects the entire
                // insertion.
                if (!source[i].isLetterOrDigit()) return@InputFilter ""
            }
            null
        }

    /** Spacer label. */
    val spacerView: TextView
        get() = getTextView(" ")

    /**
     * The listener setter is private, so this is the only way to attach one.
     */
    fun setConversionListener(listener: CoordinateEntryListener) {
        this.listener = listener
    }


}
