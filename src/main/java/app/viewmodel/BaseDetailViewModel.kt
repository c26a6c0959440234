/*
 * Base for detail ViewModels that own at most one paging data source, built by the subclass in
 * createDataSource. initialize returns null while shouldLoad is false; otherwise it reuses or
 * creates and registers the source. The other methods forward to the source and do nothing while
 * it is null. unobserve releases the source so the next initialize builds a fresh one.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import app.livedata.PagerLiveData
import com.zendelix.sdk.objects.Identifiable

abstract class BaseDetailViewModel<T : Identifiable>(application: Application) : AndroidViewModel(application) {

    companion object {

    }

    /**
     * save() with no action deletes the selected elements.
     */
    open fun clearSelection() {
        save()
    }

    open fun save(action: PagerLiveData.PagerAction? = null) {
        // With an action, the data source performs it; with a null action, deleteSelected runs
        // instead.
        action?.let { dataSource?.performAction(it) } ?: dataSource?.deleteSelected()
    }

    private var dataSource: PagerLiveData<T>? = null

    override fun onCleared() {
        super.onCleared()
        dataSource?.unregister()
    }

    open fun start() {
        dataSource?.queryNextPage()
    }

    open fun stop() {
        dataSource?.flushPending()
    }

    open fun refresh() {
        dataSource?.refresh()
    }

    open fun setItems(listData: List<T>) {
        dataSource?.updateElements(listData)
    }

    fun unobserve(lifecycleOwner: LifecycleOwner) {
        dataSource?.removeObservers(lifecycleOwner)
        dataSource?.unregister()
        dataSource = null
    }

    fun initialize(args: Bundle?): PagerLiveData<T>? {
        // shouldLoad is checked before the cached source, so a false result returns null even when
        // a source exists.
        if (!shouldLoad(args)) {
            return null
        }
        dataSource?.let { return it }

        return createDataSource(args)?.also {
            it.register()
            dataSource = it
        }
    }

    abstract fun createDataSource(args: Bundle?): PagerLiveData<T>?

    abstract fun shouldLoad(args: Bundle?): Boolean
}
