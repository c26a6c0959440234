/*
 * Hands out two cached loaders for a category, one for resolvable views and one for tag groups,
 * each created on its first request. Each getter compares the requested category with the one it
 * last saw. A match returns the existing loader; a different category unregisters the old loader,
 * then registers and keeps a new one. The two getters track their categories separately, so asking
 * for views of one category never replaces the tag group loader. onCleared unregisters whichever
 * loaders exist.
 */
package app.viewmodel

import android.app.Application
import androidx.annotation.MainThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView

/**
 * Loads and keeps the resolvable views and the tag groups of a category
 */
class CategoryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until getResolvableViews is first called; afterwards it holds the registered loader for
     * the category stored below.
     */
    private var resolvableViews: BroadcastLiveData<List<ResolvableView>>? = null
    private var tagGroups: BroadcastLiveData<List<TagGroup>>? = null

    private var category: String? = null
    private var tagGroupsCategory: String? = null

    /**
     * Loaders that were never requested are still null and are skipped.
     */
    override fun onCleared() {
        super.onCleared()
        tagGroups?.unregister()
        resolvableViews?.unregister()
    }

    fun getResolvableViews(category: String): LiveData<List<ResolvableView>> {
        resolvableViews?.let {
            // The check uses the category last passed to this getter.
            if (this.category == category) {
                return it
            }
        }

        // Storing the category here decides whether a later call may return the cached source.
        this.category = category

        // Example: calls with "a", "a" and then "b" create a loader, return the same one again,
        // then unregister it and register a fresh loader for "b".
        return ResolvableViewsLoader(category, getApplication())
            .also { loader ->
                resolvableViews?.unregister()
                loader.register()
                resolvableViews = loader
            }
    }

    fun getTagGroups(category: String): LiveData<List<TagGroup>> {
        tagGroups?.let {
            if (tagGroupsCategory == category) {
                return it
            }
        }

        tagGroupsCategory = category

        // Works like getResolvableViews, but it compares against tagGroupsCategory, so it is
        // independent of the views cache.
        return TagGroupsLoader(category, getApplication())
            .also { loader ->
                tagGroups?.unregister()
                loader.register()
                tagGroups = loader
            }
    }

    class ResolvableViewsLoader(
        private val category: String,
        application: Application,
    ) : BroadcastLiveData<List<ResolvableView>>(application) {

        /**
         * Starts a request for the category; the callback stores the list as the new value, or
         * null when the request yields none.
         */
        override fun onUpdate() {
            val request = oax.platformData().loadResolvableViews(category)
            request.async { result ->
                postResult(result)
            }
        }

        /**
         * LiveData only allows value to be written directly on the main thread, hence the
         * annotation.
         */
        @MainThread
        private fun postResult(result: List<ResolvableView>?) {
            value = result
        }

    }

    class TagGroupsLoader(
        private val category: String,
        application: Application,
    ) : BroadcastLiveData<List<TagGroup>>(application) {

        override fun onUpdate() {
            val request = oax.platformData().loadTags(category)
            request.async { result ->
                postResult(result)
            }
        }

        @MainThread
        private fun postResult(result: List<TagGroup>?) {
            value = result
        }

    }

}
