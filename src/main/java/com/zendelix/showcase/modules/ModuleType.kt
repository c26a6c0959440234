/*
 * Shows a toolbar and a list of menu entries read from the "items" argument, and turns a tapped
 * entry into a new fragment by reflection. Each ModuleItem carries its fragment's class name
 * rather than an instance, so entries can travel in a Bundle as Parcelables. createGroup packs
 * them under "items", and the list reads them back. openItem builds the named class, gives it a
 * copy of the entry's arguments, and then either shows it as a dialog or passes it to the host's
 * startWithTransitions.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.view.inflate.LayoutHolder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * A menu screen: the list of module entries passed as "items" (submenus and the legal pages);
 * tapping an entry opens the module fragment it names with its arguments.
 */
class ModuleType : MapModuleFragment() {

    /** One entry: title, optional icon, the module fragment class and its arguments. */
    class ModuleItem(
        val title: String?,
        val iconResId: Int?,
        val fragmentClassName: String,
        val arguments: Bundle?,
        val isSubmenuEntry: Boolean
    ) : Parcelable {

        override fun describeContents() = 0

        /**
         * The write order must match the read order in createFromParcel field by field. A null
         * icon is written as 0, and 0 reads back as null, so an icon id of 0 cannot be told apart
         * from no icon.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeInt(iconResId ?: 0)
            dest.writeString(fragmentClassName)
            dest.writeBundle(arguments)
            dest.writeInt(if (isSubmenuEntry) 1 else 0)
        }

        /**
         * ArrayAdapter labels each row with toString, so an entry with a null title shows as an
         * empty row.
         */
        override fun toString() = title.orEmpty()

        /**
         * The named class needs a no-argument constructor and must be a Fragment, or the call
         * throws. Null arguments become an empty Bundle, and the fragment gets a new Bundle rather
         * than the entry's own instance.
         */
        fun createFragment(): Fragment =
            (Class.forName(fragmentClassName).getDeclaredConstructor().newInstance() as Fragment).also {
                it.arguments = Bundle(arguments ?: Bundle())
            }

        /**
         * A named companion is how this Kotlin class exposes the static CREATOR field that
         * Parcelable requires.
         */
        companion object CREATOR : Parcelable.Creator<ModuleItem> {
            override fun createFromParcel(source: Parcel) = ModuleItem(
                source.readString(), source.readInt().takeIf { it != 0 }, source.readString().orEmpty(),
                source.readBundle(ModuleItem::class.java.classLoader), source.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<ModuleItem>(size)
        }
    }

    /**
     * Read again on each access; without arguments or an "items" array the list is empty, and
     * elements that are not ModuleItem are dropped.
     */
    private val items: List<ModuleItem>
        get() = arguments?.getParcelableArray("items")?.filterIsInstance<ModuleItem>().orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_module_list, inflater, container)
        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))
        // Taken once so the click handler indexes the same list the adapter shows; position 2
        // opens entries[2].
        val entries = items
        layout.findView<ListView>(R.id.list)?.apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, entries)
            setOnItemClickListener { _, _, position, _ ->
                openItem(requireActivity(), hostApi, entries[position])
            }
        }
        markInitialized(layout.root)
        return layout.root
    }

    companion object {
        /**
         * Stores only the class name, which createFragment later resolves with Class.forName.
         */
        @JvmStatic
        fun createModuleItem(
            title: String?,
            iconResId: Int?,
            fragmentClass: Class<out Fragment>,
            arguments: Bundle?,
            isSubmenuEntry: Boolean
        ): ModuleItem = ModuleItem(title, iconResId, fragmentClass.name, arguments, isSubmenuEntry)

        /** A menu screen titled [title] listing [items]. */
        @JvmStatic
        fun createGroup(title: String?, items: List<ModuleItem>) = ModuleType().apply {
            // "module_title" and "items" are the keys that the title and the items property read
            // back.
            arguments = Bundle().apply { putString("module_title", title); putParcelableArray("items", items.toTypedArray()) }
        }

        /** Opens the item: a dialog over [activity], a module on the host's stack. */
        @JvmStatic
        fun openItem(activity: FragmentActivity, host: BaseFragment.HostActivityApi?, item: ModuleItem) {
            // A DialogFragment is shown under its class name as tag; a MapModuleFragment is
            // started only when a host is given; any other fragment is created and not used.
            when (val fragment = item.createFragment()) {
                is DialogFragment -> fragment.show(activity.supportFragmentManager, item.fragmentClassName)
                is MapModuleFragment -> host?.startWithTransitions(fragment, null)
            }
        }
    }
}
