package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import app.menu.OoiNavigation
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * Lists categories; tapping one opens its subcategories, or the search results of a leaf
 * category ([OoiNavigation.showCategory]).
 */
open class CategoryListFragment : MapModuleFragment() {

    private var listView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_module_list, inflater, container)
        setupToolbarWithDefaults(layout.findView<Toolbar>(R.id.toolbar))
        listView = layout.findView(R.id.list)
        arguments?.getString(ARG_TREE)?.let { ObjectMappers.getSharedMapper().readValue(it, CategoryTree::class.java) }
            ?.let { showCategories(it.categories) }
        markInitialized(layout.root)
        return layout.root
    }

    protected fun showCategories(categories: List<CategoryTree>) {
        val titles = categories.map { it.title.orEmpty() }
        listView?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, titles)
        listView?.setOnItemClickListener { _, _, position, _ -> OoiNavigation.showCategory(this, categories[position]) }
    }

    companion object {
        const val ARG_TREE = "category_tree"

        @JvmStatic
        fun newInstance(title: String?, tree: CategoryTree) = CategoryListFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putString(ARG_TREE, ObjectMappers.getSharedMapper().writeValueAsString(tree))
            }
        }
    }
}
