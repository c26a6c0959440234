/*
 * Shows allow and skip buttons, and both lead to openTarget. openTarget closes this screen and
 * asks the host to open the menu entry whose raw value is stored in the arguments. When allow
 * starts a permission request, the target opens from the result callback whether or not the
 * permission was granted. Build the fragment with newInstance, since openTarget reads its target
 * from those arguments.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import app.menu.MenuType
import app.permissions.PermissionHelper
import app.view.inflate.LayoutHolder
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * Asks for the location permission after the onboarding and then opens the target menu entry
 * (skipping also opens it).
 */
class LocationPermissionFragment : MapModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_location_permission, inflater, container)
        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))
        layout.findView<Button>(R.id.button_allow)?.setOnClickListener {
            // A true result opens the target at once. On false, the target opens later from
            // onRequestPermissionsResult, matched by REQUEST_CODE.
            if (PermissionHelper.requestLocationPermission(this, REQUEST_CODE)) openTarget()
        }
        layout.findView<Button>(R.id.button_skip)?.setOnClickListener { openTarget() }
        markInitialized(layout.root)
        return layout.root
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant and denial both proceed; only the request code decides.
        if (requestCode == REQUEST_CODE) openTarget()
    }

    private fun openTarget() {
        // Without a host, nothing happens, not even closing the screen.
        val host = hostApi ?: return
        host.closeScreen()
        // An unknown or missing raw value gives no menu entry, so the screen just closes. The
        // return value of canOpen is ignored.
        MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))?.let { host.canOpen(it) }
    }

    companion object {
        private const val REQUEST_CODE = 31

        @JvmStatic
        fun newInstance(targetMenuItemType: MenuType?) = LocationPermissionFragment().apply {
            arguments = Bundle().apply {
                // A null target is stored as a null string and read back as null in openTarget.
                putString("success_target_menu_item_type", targetMenuItemType?.rawValue)
                putInt("module_title_id", R.string.location_permission_title)
            }
        }
    }
}
