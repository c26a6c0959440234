package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.CategoryTreeType
import app.livedata.CategoryTreeType.CategoryTreeTypeValues
import com.zendelix.sdk.objects.category.CategoryTree

/**
 * A view model which holds one category tree live data instance ([CategoryTreeType]) and reuses
 * it once it has been created.
 */
class CategoryPickerViewModel(application: Application) : AndroidViewModel(application) {

    private var categoryLoader: CategoryTreeType? = null

    override fun onCleared() {
        super.onCleared()

        categoryLoader?.unregister()
    }

    fun reset() {
        // Triggers a new load on the existing loader. Before loadCategoryTree has been called,
        // this does nothing.
        categoryLoader?.onUpdate()
    }

    fun loadCategoryTree(dataSource: CategoryTreeTypeValues, alwaysFetchFromService: Boolean): LiveData<CategoryTree> {
        // Once a loader exists, later arguments are ignored and the same instance is returned.
        categoryLoader = categoryLoader
            ?: CategoryTreeType(getApplication(), dataSource, alwaysFetchFromService).also { it.register() }

        return categoryLoader!!
    }
}
