/*
 * Embeds an AccountPreferenceFragment in fragment_container of the user preference module layout,
 * below a toolbar set up with defaults. onCreateView reuses a child already present in the
 * container and otherwise adds a fresh one with no further condition, so the field is set once
 * onCreateView returns. newInstance sets the language and region string as the module title
 * argument.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.view.inflate.LayoutHolder
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.settings.AccountPreferenceFragment
import de.geomobile.tourinfo.R

/**
 * Hosts a AccountPreferenceFragment inside fragment_container.
 */
class UserPreferenceFragment : MapModuleFragment() {

    /**
     * Set by onCreateView to either the child that was found or the newly created one. It is null
     * before that.
     */
    var preferenceFragment: AccountPreferenceFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.create(R.layout.fragment_edit_user_preference_module, inflater, container)

        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))

        // Reusing a child the fragment manager already holds avoids adding a second preference
        // screen when the view is recreated.
        preferenceFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as AccountPreferenceFragment?

        if (preferenceFragment == null) {
            val fragment = AccountPreferenceFragment()
            childFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
            preferenceFragment = fragment
        }

        markInitialized(layout.root)
        return layout.root
    }

    /* ------------------------------------------------------------------------------------------------
     * Companion
     * ------------------------------------------------------------------------------------------------ */

    companion object {

        @JvmStatic
        fun newInstance(): UserPreferenceFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.settings_language_and_region)

            val fragment = UserPreferenceFragment()
            fragment.arguments = args
            return fragment
        }

    }

}
