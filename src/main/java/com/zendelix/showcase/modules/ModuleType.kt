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
import app.view.inflate.LayoutHolder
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

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeInt(iconResId ?: 0)
            dest.writeString(fragmentClassName)
            dest.writeBundle(arguments)
            dest.writeInt(if (isSubmenuEntry) 1 else 0)
        }

        override fun toString() = title.orEmpty()

        fun createFragment(): MapModuleFragment =
            (Class.forName(fragmentClassName).getDeclaredConstructor().newInstance() as MapModuleFragment).also {
                it.arguments = Bundle(arguments ?: Bundle())
            }

        companion object CREATOR : Parcelable.Creator<ModuleItem> {
            override fun createFromParcel(source: Parcel) = ModuleItem(
                source.readString(), source.readInt().takeIf { it != 0 }, source.readString().orEmpty(),
                source.readBundle(ModuleItem::class.java.classLoader), source.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<ModuleItem>(size)
        }
    }

    private val items: List<ModuleItem>
        get() = arguments?.getParcelableArray("items")?.filterIsInstance<ModuleItem>().orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_module_list, inflater, container)
        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))
        val entries = items
        layout.findView<ListView>(R.id.list)?.apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, entries)
            setOnItemClickListener { _, _, position, _ ->
                hostApi?.startWithTransitions(entries[position].createFragment(), null)
            }
        }
        markInitialized(layout.root)
        return layout.root
    }

    companion object {
        @JvmStatic
        fun createModuleItem(
            title: String?,
            iconResId: Int?,
            fragmentClass: Class<out MapModuleFragment>,
            arguments: Bundle?,
            isSubmenuEntry: Boolean
        ): ModuleItem = ModuleItem(title, iconResId, fragmentClass.name, arguments, isSubmenuEntry)
    }
}
