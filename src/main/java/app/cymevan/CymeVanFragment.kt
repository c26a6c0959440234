/*
 * Shows the user's privacy zones in a grid and lets the user add or delete them. The zone list
 * comes from the user data observed through PrivateZoneViewModel, and every change refills the
 * adapter in onChanged. A delete goes from the adapter's delete callback to a confirmation dialog
 * that carries the row position as its only item. It then comes back through onButtonClick to
 * removeZone. The toolbar menu item opens EditPrivateZoneFragment, and so does a first load with
 * no zones.
 */
package app.cymevan

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.DividerStyle
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import ui.header.HeaderDecoration
import app.dialog2.AlertDialogFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.PrivateZoneViewModel

internal class CymeVanFragment : MapModuleFragment(), Observer<User?>, AlertDialogFragment.ButtonClickListener {

    private lateinit var viewModel: PrivateZoneViewModel

    private var adapter: PrivateZonesAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * True until the first user value is handled. It starts false when the fragment is restored
     * from saved state, so the editor only opens on its own after a fresh start.
     */
    private var firstLaunch = true

    override fun onButtonClick(fragment: AlertDialogFragment, buttonType: Int) {
        if (TAG_CONFIRM_DELETE == fragment.tag) {
            fragment.dismiss()
            if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                // The position travels as the dialog's only item string, set in confirmDelete, and
                // is read back here; the negative button only dismisses.
                fragment.tags?.firstOrNull()?.toInt()?.let {
                    viewModel.removeZone(it)
                }
            }
        }
    }

    private fun confirmDelete(position: Int) {
        // Showing the dialog under TAG_CONFIRM_DELETE lets onButtonClick tell its clicks apart
        // from those of other dialogs.
        showDialog(
            AlertDialogFragment.builder()
                .setMessage(getString(R.string.delete_from_account))
                .setTitle(getString(R.string.delete_privacy_zone))
                .setPositiveButton(getString(R.string.ok))
                .setNegativeButton(getString(R.string.cancel))
                .setItems(listOf(position.toString()))
                .create(),
            TAG_CONFIRM_DELETE
        )
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.item_create_private_zone) {
            hostApi.startWithTransitions(EditPrivateZoneFragment.newInstance(), null)
            return true
        }
        return super.onMenuItemSelected(menuItem)
    }

    override fun onChanged(t: User?) {
        adapter?.setItems(t?.accountSettings?.cymeVan ?: emptyList())

        // The check holds when the zone list is null or empty. A fresh screen with no zones
        // therefore opens the editor at once, but later changes do not, even to an empty list.
        if (firstLaunch && t?.accountSettings?.cymeVan?.isEmpty() != false) {
            hostApi.startWithTransitions(EditPrivateZoneFragment.newInstance(), null)
        }
        firstLaunch = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.observeUserData().observe(lifecycleOwner, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(PrivateZoneViewModel::class.java)
        firstLaunch = savedInstanceState == null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LayoutHolder.inflate(R.layout.fragment_edit_private_zones_module, inflater, container).apply {
            setupToolbar(findView(R.id.toolbar))

            // The adapter is still null on first creation, so the grid starts with one column. Its
            // span count is set from the adapter once the adapter exists below.
            recyclerView = findView<RecyclerView>(R.id.recycler_view)?.also {
                it.layoutManager = GridLayoutManager(requireContext(), adapter?.spanCount ?: 1)
            }
            recyclerView?.addItemDecoration(HeaderDecoration(requireContext(), DividerStyle.builder().lines(4).build()))

            // A delete tap does not remove the row at once; it opens a confirmation dialog with
            // the row position.
            adapter = PrivateZonesAdapter(requireActivity()).also {
                it.setOnDeleteListener { position ->
                    confirmDelete(position)
                }

                (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount = it.spanCount
                recyclerView?.adapter = it
            }

            markInitialized(root)
        }.root

    companion object {

        private const val TAG_CONFIRM_DELETE = "delete_private_zone_tag"

        @JvmStatic
        fun newInstance(): CymeVanFragment =
            CymeVanFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt("module_title_id", R.string.title_privacy_privacyZones)
                        putInt("module_toolbar_menu_id", R.menu.create_private_zone_menu)
                    }
            }
    }
}
