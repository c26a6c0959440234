/*
 * Runs the in-app review as a fragment that shows no dialog of its own and dismisses itself once
 * the review flag returns to false. Because the view model is activity-scoped, its guard against a
 * second launch holds across fragment instances.
 */
package inappreview

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import app.dialog2.BaseDialogFragment
import de.geomobile.tourinfo.R

public class ReviewDialogFragment : BaseDialogFragment() {

    public companion object {
        @JvmStatic
        public fun create(): ReviewDialogFragment {
            return ReviewDialogFragment()
        }
    }

    public val viewModel: InAppReviewViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)
        showsDialog = false

        val reviewComplete = viewModel.requestReview(requireActivity())

        reviewComplete.observe(lifecycleOwner) { dialogIsShowing ->
            if (!dialogIsShowing) {
                // Called for the first false value, including the immediate false when reviews are
                // disabled.
                dismiss()
            }
        }
    }
}
