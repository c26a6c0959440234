/*
 * Edits the three getting-there texts of an object and its public-transport-friendly flag. The
 * companion turns an object's texts into a map keyed by TextType. It then stores that map, a title
 * resource id and the flag in the fragment's argument Bundle, and onCreateView reads the same keys
 * back into the edit fields and the switch. User edits leave the fragment only through the
 * Listener: each switch toggle and each text change is forwarded with its new value, and a text
 * change also carries its TextType. The Bundle key for a text is the enum constant's name, so
 * renaming a constant changes the key on both the writing and the reading side.
 */
package app.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import app.log.TextWatcherAdapter
import app.log.setTextIfUnfocused
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

class GettingThereFragment : MapModuleFragment() {

    enum class TextType {
        PUBLIC_TRANSIT,
        GETTING_THERE,
        PARKING,
    }

    companion object Factory {

        /**
         * Null entries are dropped, so the map holds only the texts that are present, and a null
         * Texts gives an empty map. For example, if only parking is set, the result is
         * {PARKING=that text}.
         */
        fun textMapFrom(texts: Texts?): Map<TextType, String> {
            val textMap = mutableMapOf<TextType, String?>()
            if (texts != null) {
                textMap[TextType.PUBLIC_TRANSIT] = texts.publicTransit
                textMap[TextType.GETTING_THERE] = texts.gettingThere
                textMap[TextType.PARKING] = texts.parking
            }
            return textMap.filterValues { it != null }.mapValues { it.value!! }
        }

        @JvmStatic
        fun create(textValues: Map<TextType, String>, publicTransportFriendly: Boolean): GettingThereFragment {
            val fragment = GettingThereFragment()

            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.gettingThereAndApproaches)
            arguments.putBoolean("public_transport_friendly", publicTransportFriendly)
            // Types missing from the map get no key, so getString returns null for them in
            // onCreateView.
            textValues.forEach {
                arguments.putString(it.key.name, it.value)
            }

            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        fun fromOoi(ooi: OoiDetailed): GettingThereFragment {
            val textValues = textMapFrom(ooi.texts)
            // The flag is true only for a Tour that carries the public-transport-friendly label;
            // any other object type gives false.
            return create(
                textValues,
                (ooi as? Tour)?.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY) == true,
            )
        }
    }

    @BaseFragment.Delegate
    private var listener: Listener? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_getting_there_module, inflater, container)
        setupToolbar(holder.findView<Toolbar?>(R.id.toolbar))

        val editTextPublicTransit = holder.findEditText(R.id.edit_text_public_transport)
        val switchPublicTransportFriendly = holder.findView<Switch?>(R.id.switch_public_transport_friendly)
        val editTextGettingThere = holder.findEditText(R.id.edit_text_getting_there)
        val editTextParking = holder.findEditText(R.id.edit_text_parking)

        // Initial values are applied before the listeners below are attached, so filling the
        // fields and setting the switch is not reported back to the listener.
        arguments?.apply {
            switchPublicTransportFriendly?.isChecked = getBoolean("public_transport_friendly", false)
            editTextPublicTransit?.setTextIfUnfocused(getString(TextType.PUBLIC_TRANSIT.name))
            editTextGettingThere?.setTextIfUnfocused(getString(TextType.GETTING_THERE.name))
            editTextParking?.setTextIfUnfocused(getString(TextType.PARKING.name))
        }

        switchPublicTransportFriendly?.setOnCheckedChangeListener { _, isChecked ->
            onSwitchChanged(isChecked)
        }
        editTextPublicTransit?.addTextChangedListener(createTextWatcher(TextType.PUBLIC_TRANSIT))
        editTextGettingThere?.addTextChangedListener(createTextWatcher(TextType.GETTING_THERE))
        editTextParking?.addTextChangedListener(createTextWatcher(TextType.PARKING))

        val view = holder.root
        markInitialized(view)
        return view
    }

    private fun onSwitchChanged(isOn: Boolean) {
        listener?.onPublicTransportChanged(isOn)
    }

    /**
     * Each watcher captures its own type, so the single listener method can tell which of the
     * three fields changed.
     */
    fun createTextWatcher(type: GettingThereFragment.TextType): TextWatcher {
        return object : TextWatcherAdapter() {
            override fun onTextEdited(editable: Editable) {
                listener?.onTextChanged(type, editable.toString())
            }
        }
    }

    interface Listener {

        fun onPublicTransportChanged(publicTransportFriendly: Boolean)

        fun onTextChanged(type: TextType, text: String)
    }
}
