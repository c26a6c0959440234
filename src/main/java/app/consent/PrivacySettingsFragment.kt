/*
 * Embeds a PrivacyZonesFragment, built with "privacy" and false, in fragment_container of the
 * privacy settings module layout, and sets up the toolbar with defaults. A child already in that
 * container is reused, so one restored by the fragment manager is not duplicated. Otherwise a new
 * child is added, but only if isFragmentUsable holds. newInstance passes the community privacy
 * title as an argument.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.extensions.isFragmentUsable
import app.view.inflate.LayoutHolder
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.settings.PrivacyZonesFragment
import de.geomobile.tourinfo.R

/**
 * An auxilliary module for initializing [PrivacyZonesFragment].
 */
class PrivacySettingsFragment : MapModuleFragment() {

    /**
     * Null until onCreateView runs. It is still null afterwards when no child existed and
     * isFragmentUsable was false.
     */
    var settingsFragment: PrivacyZonesFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.create(R.layout.fragment_edit_user_privacy_settings_module, inflater, container)

        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))

        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as PrivacyZonesFragment?
        if (isFragmentUsable && settingsFragment == null) {
            // commit() runs the transaction asynchronously, but the field is set at once so the
            // child can be reached before the transaction executes.
            val fragment = PrivacyZonesFragment.newInstance("privacy", false)
            childFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
            settingsFragment = fragment
        }

        markInitialized(layout.root)
        return layout.root
    }

    /* ------------------------------------------------------------------------------------------------
     * Companion
     * ------------------------------------------------------------------------------------------------ */

    companion object {

        @JvmStatic
        fun newInstance(): PrivacySettingsFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.community_privacy)

            val fragment = PrivacySettingsFragment()
            fragment.arguments = args
            return fragment
        }

    }

}
