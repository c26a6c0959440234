/*
 * Shows a sheet dialog with a welcome layout whose button simply dismisses it, and restyles that
 * layout when the observed user profile's membership has a higher level. createInstance is the way
 * to build it, because it puts the start_expanded flag into the arguments before the sheet is
 * shown.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialog2.SheetDialogFragment
import app.extensions.hasHigherLevel
import app.viewmodel.UserProfileViewModel
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

class ProWelcomeFragment : SheetDialogFragment() {

    companion object {
        /**
         * Factory method to create a new [ProWelcomeFragment].
         *
         * @return The created [ProWelcomeFragment]
         */
        @JvmStatic
        fun createInstance(): ProWelcomeFragment {
            // Only start_expanded is stored; the sheet base class reads the arguments.
            val bundle = Bundle()
            bundle.putBoolean("start_expanded", true)
            val fragment = ProWelcomeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_pro_welcome, container, false)
        rootView.findViewById<StandardButton>(R.id.button_lets_go).setOnClickListener { dismiss() }
        val viewModel = UserProfileViewModel.userFor(this)
        // Each emitted profile is checked again. A null profile, a null membership or a membership
        // without a higher level leaves the layout's default background and closing words as they
        // are, and nothing switches them back once they have been changed.
        viewModel.observe(observerLifecycleOwner) { result ->
            result?.membership?.takeIf { it.hasHigherLevel }?.let {
                rootView.findViewById<ConstraintLayout>(R.id.content_container)
                    .setBackgroundResource(R.drawable.pro_plus)
                rootView.findViewById<TextView>(R.id.final_words).setText(getString(R.string.purchase_membership_finalWords_pro_plus))
            }
        }
        return rootView
    }
}
