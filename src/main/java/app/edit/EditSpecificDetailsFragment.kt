/*
 * Builds a map-module screen that shows the tour detail edit blocks the caller asked for and keeps
 * track of which expositions are checked. newInstance packs the object id and, for tours only, the
 * tour's expositions and the requested views as arrays of enum ordinals. onCreateView turns these
 * back into enum values, reveals the matching blocks and checks the restored expositions. Each
 * change reported by EditExpositionView is passed to the delegated listener and kept for saving
 * state.
 */
package app.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.EditExpositionView
import app.view.inflate.LayoutHolder
import app.logging.Logger2
import de.geomobile.tourinfo.R

/**
 * Used to edit specific details about a tour.
 */
class EditSpecificDetailsFragment : MapModuleFragment(), EditExpositionView.OnExpositionsChangedListener {

    /**
     * Listener for exposition changes.
     */
    interface ExpositionListener {
        fun onExpositionsSelected(selectedExpositions: Set<Exposition>)
    }

    /**
     * Listener for changes
     */
    @BaseFragment.Delegate
    private var listener: ExpositionListener? = null

    private var expositionView: EditExpositionView? = null
    /**
     * Stays null until a value is read from the arguments or from saved state. It remains null for
     * non-tour objects, because their arguments carry no "exposition" array.
     */
    private var selectedExpositions: HashSet<Exposition>? = null

    companion object {
        @JvmStatic
        fun newInstance(ooi: OoiDetailed, selectedResolvableViews: List<ResolvableView>): EditSpecificDetailsFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.details)
                putString("ooi_id", ooi.id)
                // Only tours get the exposition and view arrays. For other types both keys are
                // absent, so onCreateView reveals no optional block.
                if (ooi.type == OoiType.TOUR) {
                    val tour = ooi as? Tour
                    // Enums are stored by ordinal and read back through values()[ordinal], so both
                    // ends depend on the same declaration order.
                    putIntArray("exposition", tour?.exposition?.map { exposition -> exposition.ordinal }?.toIntArray())
                    putIntArray("resolvable_views", selectedResolvableViews.map { resolvableView -> resolvableView.ordinal }.toIntArray())
                }
            }

            return EditSpecificDetailsFragment().apply { arguments = args }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        expositionView = holder.findView<EditExpositionView>(R.id.edit_details_exposition)
        expositionView?.addExpositionsListener(this)

        // Saved state takes precedence over the arguments. If the saved array was null, the
        // selection stays null and does not fall back to the arguments.
        selectedExpositions = if (savedInstanceState != null) {
            savedInstanceState.getIntArray("exposition")
                ?.map { value -> Exposition.values()[value] }
                ?.toHashSet()
        } else {
            arguments?.getIntArray("exposition")
                ?.map { value -> Exposition.values()[value] }
                ?.toHashSet()
        }

        // Each ordinal becomes a ResolvableView. Only the two values below reveal a block, and any
        // other value is only logged.
        arguments?.getIntArray("resolvable_views")
            ?.let { ints ->
                mutableListOf<ResolvableView>().apply {
                    for (value in ints) {
                        val view = ResolvableView.values()[value]
                        add(view)
                    }
                }
            }
            ?.forEach {
                when (it) {
                    ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> {
                        holder.findView<View>(R.id.edit_details_exposition_block)?.visibility = View.VISIBLE
                    }
                    ResolvableView.BELAY_BLOCK_EDIT -> {
                        holder.findView<View>(R.id.edit_details_belay_block)?.visibility = View.VISIBLE
                    }
                    else -> {
                        Logger2.log(EditSpecificDetailsFragment::class.java.name, "Current Block not supported: " + it.name)
                    }
                }
            }

        selectedExpositions?.let {
            expositionView?.setExpositionsChecked(it, true)
        }

        expositionView?.addExpositionsListener(this)

        return holder.root.also { markInitialized(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null selection is saved as a null array, which onCreateView restores as null.
        outState.putIntArray("exposition", selectedExpositions?.map { it.ordinal }?.toIntArray())
    }

    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        listener?.onExpositionsSelected(expositions)
        // The set is copied, so later changes to the caller's set do not alter the selection saved
        // in state.
        selectedExpositions = expositions.toHashSet()
    }
}
