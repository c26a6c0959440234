/*
 * Edits the text sections of a tour description, with one edit field for each TourSection. Initial
 * values travel in the arguments bundle keyed by each section's enum name; newInstance builds that
 * bundle from a section map, which toTextMap derives from a Texts object. Each field is filled
 * first and only then gets a watcher, and every later edit reports the section and its whole
 * current text to the Listener. The fragment keeps no copy of the edited texts, so the host holds
 * the current state.
 */
package app.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.log.TextWatcherAdapter
import app.log.setTextIfUnfocused
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

class EditTourDescriptionFragment : MapModuleFragment() {

    /**
     * Called after every change, including each keystroke, always with the field's full text,
     * never just the difference.
     */
    interface Listener {
        /**
         * Called when the users change a text value
         */
        fun onTextChanged(section: TourSection, text: String)
    }

    @BaseFragment.Delegate
    var listener: Listener? = null

    companion object {
        /**
         * Collects the texts of the given [Texts] by section, filtering out all null values.
         */
        fun toTextMap(texts: Texts?): Map<TourSection, String> {
            // A LinkedHashMap keeps the sections in the order listed here. A null Texts gives an
            // empty map, and the !! below cannot fail because filterValues has already removed the
            // nulls.
            return LinkedHashMap<TourSection, String?>().apply {
                if (texts != null) {
                    this[TourSection.SHORT] = texts.short
                    this[TourSection.LONG] = texts.long
                    this[TourSection.DIRECTIONS] = texts.directions
                    this[TourSection.STARTING_POINT] = texts.startingPoint
                    this[TourSection.DESTINATION] = texts.destination
                    this[TourSection.TERMS] = texts.terms
                    this[TourSection.TIP] = texts.tip
                    this[TourSection.SAFETY_GUIDELINES] = texts.safetyGuidelines
                    this[TourSection.EQUIPMENT] = texts.equipment
                    this[TourSection.ADDITIONAL_INFO] = texts.additionalInformation
                }
            }.filterValues { it != null }.mapValues {
                it.value!!
            }
        }

        @JvmStatic
        fun newInstance(textValues: Map<TourSection, String>): EditTourDescriptionFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.description)
            for ((section, value) in textValues) {
                args.putString(section.name, value)
            }
            return EditTourDescriptionFragment().apply {
                this.arguments = args
            }
        }

        @JvmStatic
        fun fromOoiDetailed(ooi: OoiDetailed) =
            newInstance(toTextMap(ooi.texts))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutHolder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container).apply {
            val toolbar = findView<Toolbar>(R.id.toolbar)
            setupToolbar(toolbar)

            // Each lookup is used with ?., so a field missing from the layout skips both its
            // prefill and its watcher.
            val editTextShort = findEditText(R.id.edit_text_short)
            val editTextLong = findEditText(R.id.edit_text_long)
            val editTextDirections = findEditText(R.id.edit_text_directions)
            val editTextStartingPoint = findEditText(R.id.edit_text_starting_point)
            val editTextDestination = findEditText(R.id.edit_text_destination)
            val editTextTerms = findEditText(R.id.edit_text_terms)
            val editTextTip = findEditText(R.id.edit_text_tip)
            val editTextSafetyGuidelines = findEditText(R.id.edit_text_safety_guidelines)
            val editTextEquipment = findEditText(R.id.edit_text_equipment)
            val editTextAdditionalInfo = findEditText(R.id.edit_text_additional_info)

            // Fields are filled before any watcher is attached, so the initial values are not
            // reported back through onTextChanged.
            editTextShort?.setTextIfUnfocused(arguments?.getString(TourSection.SHORT.name))
            editTextLong?.setTextIfUnfocused(arguments?.getString(TourSection.LONG.name))
            editTextDirections?.setTextIfUnfocused(arguments?.getString(TourSection.DIRECTIONS.name))
            editTextStartingPoint?.setTextIfUnfocused(arguments?.getString(TourSection.STARTING_POINT.name))
            editTextDestination?.setTextIfUnfocused(arguments?.getString(TourSection.DESTINATION.name))
            editTextTerms?.setTextIfUnfocused(arguments?.getString(TourSection.TERMS.name))
            editTextTip?.setTextIfUnfocused(arguments?.getString(TourSection.TIP.name))
            editTextSafetyGuidelines?.setTextIfUnfocused(arguments?.getString(TourSection.SAFETY_GUIDELINES.name))
            editTextEquipment?.setTextIfUnfocused(arguments?.getString(TourSection.EQUIPMENT.name))
            editTextAdditionalInfo?.setTextIfUnfocused(arguments?.getString(TourSection.ADDITIONAL_INFO.name))

            // Each watcher is tied to its own section, so each edit is reported under the right
            // key.
            editTextShort?.addTextChangedListener(createTextWatcher(TourSection.SHORT))
            editTextLong?.addTextChangedListener(createTextWatcher(TourSection.LONG))
            editTextDirections?.addTextChangedListener(createTextWatcher(TourSection.DIRECTIONS))
            editTextStartingPoint?.addTextChangedListener(createTextWatcher(TourSection.STARTING_POINT))
            editTextDestination?.addTextChangedListener(createTextWatcher(TourSection.DESTINATION))
            editTextTerms?.addTextChangedListener(createTextWatcher(TourSection.TERMS))
            editTextTip?.addTextChangedListener(createTextWatcher(TourSection.TIP))
            editTextSafetyGuidelines?.addTextChangedListener(createTextWatcher(TourSection.SAFETY_GUIDELINES))
            editTextEquipment?.addTextChangedListener(createTextWatcher(TourSection.EQUIPMENT))
            editTextAdditionalInfo?.addTextChangedListener(createTextWatcher(TourSection.ADDITIONAL_INFO))

            markInitialized(root)
        }.root
    }

    /**
     * The listener is read each time the text changes, so a listener assigned after the view was
     * created still receives later edits.
     */
    private fun createTextWatcher(section: TourSection): TextWatcher =
        object : TextWatcherAdapter() {
            override fun onAfterTextChanged(editable: Editable) {
                listener?.onTextChanged(section, editable.toString())
            }
        }

}
