/*
 * Embeds a category picker in a module without a toolbar and turns the first picked category into
 * a search results screen. The picker is added once under TAG. On later view creations it is found
 * by that tag rather than added again. A close request from a child is handled as a back press on
 * the module.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.extensions.isFragmentUsable
import app.menu.OoiNavigation
import app.view.inflate.LayoutHolder
import category.picker.CategoryPickerFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * Module hosting a [CategoryPickerFragment] that opens a search for the first picked type.
 */
class OoiPickerModule : MapModuleFragment(), CategoryPickerFragment.Listener {

    override fun onCategoriesSelected(
        categoryPickerFragment: CategoryPickerFragment?,
        categoryTypes: List<OoiType>?,
    ) {
        // Only the first type counts: picking [A, B] searches for A alone. A null or empty list,
        // or a type for which SearchType.from returns null, opens nothing.
        categoryTypes?.firstOrNull()?.let {
            SearchType.from(it)?.let { searchType ->
                OoiNavigation.showSearchResults(this, searchType)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_container_module_without_toolbar,
            inflater,
            container,
        )

        val fragment = childFragmentManager.findFragmentByTag(
            TAG
        )
        // The tag lookup stops a restored picker from being duplicated after recreation;
        // isFragmentUsable must also hold before a new one is added.
        if (fragment == null && isFragmentUsable) {
            childFragmentManager.beginTransaction()
                .add(
                    de.geomobile.tourinfo.R.id.fragment_container,
                    CategoryPickerFragment.newInstance(
                        emptySet(),
                        false,
                        true,
                        emptySet()
                    ),
                    TAG
                )
                .commit()
        }

        return holder.root.also {
            markInitialized(it)
        }
    }

    /**
     * The fragment argument is ignored; any caller gets the module's own back handling.
     */
    fun onCloseRequested(fragment: BaseFragment) {
        handleBack()
    }

    companion object {

        private const val TAG: String = "ooi_picker_module_fragment"

        /**
         * Factory method to create new instances of this fragment using the provided parameters.
         *
         * @param title The module title.
         * @return A new instance of fragment [OoiPickerModule].
         */
        @JvmStatic
        fun newInstance(title: String? = null): OoiPickerModule {
            val instance = OoiPickerModule()

            instance.arguments = Bundle().apply {
                // A null title leaves the module_title key out of the arguments entirely.
                title?.let { putString("module_title", it) }
            }

            return instance
        }
    }
}
