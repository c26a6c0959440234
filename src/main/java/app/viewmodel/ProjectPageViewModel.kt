/*
 * Loads the discover project page and the ad ids for the project, each through its own cached
 * loader, and can merge both into one LiveData of pairs. The combined LiveData only emits once
 * both loaders hold a value, so consumers never see a pair built from a half-finished load. The
 * loaders are created lazily by their getters; forceReload and loadAll act only on loaders that
 * already exist. Each loader's onUpdate uses default caching, while refresh asks for the UPDATE
 * policy.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import de.geomobile.tourinfo.R
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.ProjectPage

class ProjectPageViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cached so repeated calls share one merged LiveData and do not add duplicate sources.
     */
    private var combinedLiveData: CompositeLiveData<Pair<ProjectPage?, List<String>?>>? = null

    private var adIdsLoader: BroadcastLiveData<List<String>?>? = null
    private var pageLoader: BroadcastLiveData<ProjectPage?>? = null

    override fun onCleared() {
        super.onCleared()

        pageLoader?.unregister()
        adIdsLoader?.unregister()
    }

    // Loads the AdIDs required to show ads on this project.
    fun getAdIds(): LiveData<List<String>?> {
        adIdsLoader?.let { return it }
        // The second constructor argument is the initial value null, before any ad ids are loaded.
        return object : BroadcastLiveData<List<String>?>(getApplication(), null) {

            override fun onUpdate() {
                // When the ads resource flag is off no query is made and null is posted, so the
                // combined pair can still complete with null ad ids.
                if (!oax.context.resources.getBoolean(R.bool.ads_campaign__enabled)) {
                    value = null
                    return
                }

                oax
                    .adsCampaign()
                    .findAdIds(AdsCampaignQuery.builder().build())
                    .async { response ->
                        value = response?.ids
                    }
            }

            /**
             * Reloads with the UPDATE caching policy. onUpdate uses the default caching.
             */
            override fun refresh() {
                if (!oax.context.resources.getBoolean(R.bool.ads_campaign__enabled)) {
                    value = null
                    return
                }

                oax
                    .adsCampaign()
                    .findAdIds(
                        AdsCampaignQuery.builder().build(),
                        CachingOptions.builder()
                            .policy(CachingOptions.Policy.UPDATE)
                            .build(),
                    )
                    .async { response ->
                        value = response?.ids
                    }
            }
        }
            .also {
                adIdsLoader = it
                it.register()
            }
    }

    fun getProjectPage(): LiveData<ProjectPage?> {
        pageLoader?.let { return it }
        // Same shape as the ad ids loader: default caching on update, UPDATE policy on refresh.
        return object : BroadcastLiveData<ProjectPage?>(getApplication(), null) {
            override fun onUpdate() {
                oax
                    .project()
                    .loadPage(ProjectPage.Type.DISCOVER_PAGE)
                    .async { page ->
                        value = page
                    }
            }

            override fun refresh() {
                oax
                    .project()
                    .loadPage(
                        ProjectPage.Type.DISCOVER_PAGE,
                        CachingOptions.builder()
                            .policy(CachingOptions.Policy.UPDATE)
                            .build(),
                    ).async { page ->
                        value = page
                    }
            }
        }
            .also {
                pageLoader = it
                it.register()
            }
    }

    fun getProjectPageWithAdIds(): LiveData<Pair<ProjectPage?, List<String>?>> {
        combinedLiveData?.let { return it }
        return CompositeLiveData<Pair<ProjectPage?, List<String>?>>(getApplication(), null)
            .apply {
                // Calling getProjectPage here sets pageLoader before the callback can run; the
                // emitted value itself is ignored and both loaders are read directly.
                addSource(getProjectPage()) {
                    val pageLoader = pageLoader ?: return@addSource
                    val adIdsLoader = adIdsLoader ?: return@addSource
                    // For example, if the page arrives first nothing is emitted; when the ads flag
                    // is off and null ad ids are then posted, the result is Pair(page, null).
                    if (pageLoader.isValueSet() && adIdsLoader.isValueSet()) {
                        value = Pair(pageLoader.value, adIdsLoader.value)
                    }
                }
                addSource(getAdIds()) {
                    val pageLoader = pageLoader ?: return@addSource
                    val adIdsLoader = adIdsLoader ?: return@addSource
                    if (pageLoader.isValueSet() && adIdsLoader.isValueSet()) {
                        value = Pair(pageLoader.value, adIdsLoader.value)
                    }
                }
            }
            .also {
                combinedLiveData = it
                it.register()
            }
    }

    /**
     * Reloads with the UPDATE caching policy; a loader not yet created by its getter is skipped.
     */
    fun forceReload() {
        pageLoader?.refresh()
        adIdsLoader?.refresh()
    }

    /**
     * Reruns both loads with default caching, unlike forceReload.
     */
    fun loadAll() {
        pageLoader?.onUpdate()
        adIdsLoader?.onUpdate()
    }
}
