package app.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.CategoryTreeType
import app.livedata.CategoryTreeType.CategoryTreeTypeValues
import app.livedata.CompositeLiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory
import kotlin.math.max
import kotlin.math.min

class CategoryTreesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A list of all category trees handled by this view model.
     */
    private val trees = mutableListOf<CategoryTree>()

    /**
     * Category tree loaders handled by this view model, used to retry loaders without a value.
     *
     * @see retryEmptyLoaders
     */
    private val categoryLoaders = mutableListOf<CategoryTreeType>()

    /**
     * A composite live data which loads all category trees.
     */
    private var treeLoader: CompositeLiveData<List<CategoryTree>>? = null

    override fun onCleared() {
        treeLoader?.unregister()

        super.onCleared()
    }

    /**
     * Only loaders that have not produced a value are asked to load again. Loaders that already
     * have a tree are left alone.
     */
    fun retryEmptyLoaders() {
        categoryLoaders.forEach { loader ->
            if (loader.value == null) {
                loader.onUpdate()
            }
        }
    }

    /**
     * Loads a list of category trees. Trees are returned in the order of the input parameters.
     */
    fun loadCategoryTrees(categoryDefinitions: List<Pair<OoiType, String?>>): LiveData<List<CategoryTree>> {
        // After the first call, the same composite is returned, whatever definitions are passed.
        if (treeLoader != null) {
            return treeLoader!!
        }

        trees.clear()
        categoryLoaders.clear()

        // Grouping by type means each ooi type gets one category tree loader, shared by all of its
        // category ids.
        val groupedByOoiType = mutableMapOf<OoiType?, MutableList<String?>>()
        categoryDefinitions.forEach {
            groupedByOoiType.getOrPut(it.first) { mutableListOf() }.add(it.second)
        }

        val loader = CompositeLiveData<List<CategoryTree>>(getApplication())
        var completed = 0
        val positions = mutableListOf<Int>()

        groupedByOoiType.forEach { entry ->
            entry.key?.let { ooiType ->
                val categoryLoader = CategoryTreeType(
                    getApplication(),
                    CategoryTreeTypeValues.fromOoiType(ooiType),
                )
                categoryLoaders += categoryLoader

                loader.addSource(categoryLoader) { tree ->

                    if (tree == null) {
                        // A missing tree clears the composite value instead of publishing a
                        // partial list.
                        loader.value = null
                        return@addSource
                    }

                    entry.value.forEach { categoryId ->
                        categoryId?.let {
                            tree.findCategory(categoryId)?.let { categoryTree ->
                                // Let's fill the list of trees in the correct order that the caller desired
                                val position = categoryDefinitions.indexOfFirst { it.first == entry.key && it.second == categoryId }
                                val index = max(0, min(trees.size, positions.count { it < position }))
                                positions.add(index, position)
                                trees.add(index, categoryTree)
                            }
                        }
                    }

                    // The list is published when the count of non-null tree callbacks reaches the
                    // number of type groups.
                    if (++completed == groupedByOoiType.size) {
                        // toList hands observers a copy, so later inserts into trees do not change
                        // an emitted list.
                        treeLoader?.value = trees.toList()
                    }
                }
            }
        }

        // treeLoader is assigned before register(), so callbacks can already publish through it.
        treeLoader = loader
        loader.register()

        return treeLoader!!
    }
}
