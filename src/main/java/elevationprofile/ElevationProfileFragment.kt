/*
 * Full-screen dialog with one tour's or track's elevation profile, with way info and touch
 * interaction everywhere. newInstance stores id, type and title in the arguments; onCreateView
 * builds a toolbar above the profile layout, and onViewCreated asks the shared view model for the
 * details by id and type and passes each emitted value to the profile. Any other kind of content
 * leaves the profile empty.
 */
package elevationprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.dialog2.BaseDialogFragment
import app.log.ViewHelpers
import app.util.DimensionUtils
import app.viewmodel.OoiDetailsViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView
import de.geomobile.tourinfo.R

/**
 * The extended elevation profile of a tour or track: the whole profile with way types and labels,
 * full screen. The content comes from the detail page's shared view model.
 */
class ElevationProfileFragment : BaseDialogFragment() {

    /**
     * Assigned in onCreateView; show reads it, so details must not be shown before the view
     * exists.
     */
    private lateinit var layout: ElevationProfileLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is created, as setStyle requires.
        setStyle(STYLE_NORMAL, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val toolbar = Toolbar(context)
        ViewHelpers.initDialogToolbar(this, toolbar, arguments?.getString(ARG_TITLE))
        layout = ElevationProfileLayout(context).apply {
            val padding = DimensionUtils.dpToPx(context, 16f)
            setPadding(padding, padding, padding, padding)
            elevationProfileView.setExtendedElevationProfile(true)
            elevationProfileView.setWithWayInfo(true)
            elevationProfileView.setInteractionMode(ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // Height 0 with weight 1 gives the profile all the height left below the toolbar.
            addView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // The view model is taken from the parent fragment when there is one, so both share one
        // instance; without a parent the fragment owns its own.
        val owner = parentFragment ?: this
        // The id must be in the arguments, as newInstance puts it; the type may be null. Observing
        // with the view's lifecycle stops updates once the view is destroyed.
        ViewModelProvider(owner).get(OoiDetailsViewModel::class.java)
            .getDetails(args.getString(ARG_ID)!!, args.getSerializable(ARG_TYPE) as OoiType?)
            .observe(viewLifecycleOwner) { show(it) }
    }

    /**
     * Each branch calls setData with its smart-cast type; anything else, null included, is
     * ignored.
     */
    private fun show(detailed: OoiDetailed?) {
        when (detailed) {
            is Tour -> layout.elevationProfileView.setData(detailed)
            is Track -> layout.elevationProfileView.setData(detailed)
            else -> Unit
        }
    }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TYPE = "ooi_type"
        private const val ARG_TITLE = "ooi_title"

        @JvmStatic
        fun newInstance(detailed: OoiDetailed) = ElevationProfileFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, detailed.id)
                putSerializable(ARG_TYPE, detailed.type)
                putString(ARG_TITLE, detailed.title)
            }
        }
    }
}
