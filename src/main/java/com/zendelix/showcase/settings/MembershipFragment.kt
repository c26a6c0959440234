/*
 * Shows the user's plan and one action button, both driven by the user LiveData of
 * UserProfileViewModel. show runs on every user update and sets the text, the button label and the
 * click listener anew each time. A member's button opens the Play Store subscriptions page for
 * this app's package; anyone else's button opens the help page.
 */
package com.zendelix.showcase.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.menu.OoiNavigation
import app.view.inflate.LayoutHolder
import app.viewmodel.UserProfileViewModel
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * The user's membership: the current plan, with the store's subscription management for members
 * and the Pro offer (paywall) for everyone else.
 */
class MembershipFragment : MapModuleFragment() {

    private var planView: TextView? = null
    private var actionButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_membership, inflater, container)
        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))
        planView = layout.findView(R.id.membership_plan)
        actionButton = layout.findView(R.id.membership_action)
        // The view model is scoped to the activity, so the same user object is shared with that
        // activity's other fragments. Observing with viewLifecycleOwner stops updates once the
        // view is destroyed.
        ViewModelProvider(requireActivity())[UserProfileViewModel::class.java].getUser().observe(viewLifecycleOwner) { show(it) }
        markInitialized(layout.root)
        return layout.root
    }

    private fun show(user: User?) {
        val membership = user?.membership
        val isMember = membership?.isProUser == true
        // A null user or a null membership counts as not a member. A member without a title gets
        // the generic Pro label.
        planView?.text = if (isMember) membership?.title ?: getString(R.string.pro) else getString(R.string.membership_basic)
        actionButton?.setText(if (isMember) R.string.membership_manage else R.string.membership_become_pro)
        // The listener captures this update's isMember and is replaced on the next update.
        actionButton?.setOnClickListener {
            if (isMember) {
                // Appends this app's package name as the package parameter of the store address.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUBSCRIPTIONS_URL + requireContext().packageName)))
            } else {
                OoiNavigation.showHelpPage(this)
            }
        }
    }

    companion object {
        private const val SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions?package="

        @JvmStatic
        fun newInstance() = MembershipFragment().apply {
            // The toolbar title is passed as a string resource id under module_title_id.
            arguments = Bundle().apply { putInt("module_title_id", R.string.membership) }
        }
    }
}
