package app.consent

import android.os.Bundle
import androidx.core.util.Pair
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The category-tree menu entry: loads the category trees of the configured (content type,
 * category id) pairs and lists the subcategories of those categories (all categories of the type
 * when the id is the tree itself).
 */
class CategoryTreeFragment : CategoryListFragment() {

    private val requests = ArrayList<BaseRequest<CategoryTree>>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val types = arguments?.getStringArrayList(ARG_TYPES).orEmpty()
        val ids = arguments?.getStringArrayList(ARG_IDS).orEmpty()
        val found = arrayOfNulls<List<CategoryTree>>(types.size)
        types.forEachIndexed { index, rawType ->
            val type = OoiType.from(rawType) ?: return@forEachIndexed
            OAX(requireContext()).category().loadTree(type).also { requests.add(it) }.async { tree ->
                found[index] = tree?.let { find(it, ids[index]) }?.categories.orEmpty()
                if (isAdded && found.all { it != null }) showCategories(found.flatMap { it!! })
            }
        }
    }

    private fun find(tree: CategoryTree, id: String): CategoryTree? =
        if (tree.id == id) tree else tree.categories.firstNotNullOfOrNull { find(it, id) }

    override fun onDestroy() {
        requests.forEach { it.cancel() }
        super.onDestroy()
    }

    companion object {
        private const val ARG_TYPES = "category_types"
        private const val ARG_IDS = "category_ids"

        @JvmStatic
        fun putCategories(arguments: Bundle, categories: List<Pair<OoiType, String>>?) {
            arguments.putStringArrayList(ARG_TYPES, categories?.mapTo(ArrayList()) { it.first!!.mRawValue })
            arguments.putStringArrayList(ARG_IDS, categories?.mapTo(ArrayList()) { it.second!! })
        }
    }
}
