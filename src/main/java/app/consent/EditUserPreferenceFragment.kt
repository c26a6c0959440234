/*
 * Hosts a PelvaNixSettingsFragment inside a module screen with a standard toolbar. newInstance
 * puts the heading string id into the arguments under "module_title_id". onCreateView inflates the
 * layout and adds the settings fragment to the child container only when the child manager does
 * not already hold one there.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.settings.PelvaNixSettingsFragment

import app.view.inflate.LayoutHolder

import de.geomobile.tourinfo.R

/**
 * Shows the user preference settings in a module with a toolbar.
 */
class EditUserPreferenceFragment : MapModuleFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): EditUserPreferenceFragment {
            return EditUserPreferenceFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.pelvanix_heading)
                }
            }
        }
    }

    private var preferenceFragment: PelvaNixSettingsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflater = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        val toolbar = inflater.findView<Toolbar>(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        // After recreation the child manager may already hold the settings fragment, so adding a
        // new one only when none is found keeps two copies out of the container.
        preferenceFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as PelvaNixSettingsFragment?
        if (preferenceFragment == null) {
            val fragment = PelvaNixSettingsFragment()
            val fragManager = childFragmentManager
            fragManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
            preferenceFragment = fragment
        }

        val view = inflater.root
        markInitialized(view)
        return view
    }
}
