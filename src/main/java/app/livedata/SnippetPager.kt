/*
 * Adapts PagerLiveData to OoiSnippet pages loaded through an OoiDataSource and writes edits of the
 * current value back to the backing store. fetchPager asks the data source for a pager and can
 * force a cache update. performAction then compares the edited value with the saved one, or copies
 * it, into baskets, offline regions or repositories, chosen by the data source type. Asynchronous
 * writes report back through the companion's listeners, which reset the pager and request a
 * repository sync once a non-null result arrives. isActionAllowed gates performAction.
 */
package app.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.offline.OfflineRegionHelper
import java.lang.ref.WeakReference
import app.ooi.source.BasketOoiDataSource
import app.ooi.source.OoiDataSource
import app.ooi.source.OoiDataSource.OoiDataSourceType
import app.ooi.source.RepositoryQueryLoader
import app.healthconnect.HealthConnectManager
import app.livedata.PagerLiveData.PagerAction

/**
 * Customization for a `PagerLiveData` that loads objects of type [OoiSnippet]
 * and allows deleting or restoring them depending on the underlying data source.
 *
 * @param application The application context.
 * @param pageSize The page size.
 * @param dataSource Provides the objects and orchestrates deleting or restoring.
 *
 * @see OoiDataSource.loadSnippetPager
 */
class SnippetPager(
    application: Application,
    pageSize: Int,
    private val dataSource: OoiDataSource
) : PagerLiveData<OoiSnippet>(
    application,
    pageSize,
    dataSource.isPinned,
    false,
    dataSource.intentFilters
) {

    /**
     * Only the REPOSITORY_QUERY path outside MY_MAP and BUDDY_BEACON checks whether action is
     * DELETE or RESTORE. The other paths write the edited state the same way for both.
     */
    override fun performAction(action: PagerAction) {
        if (isActionAllowed().not()) return

        val pagerValue = value ?: return

        when (dataSource.type) {
            OoiDataSourceType.BASKET -> {
                // A BASKET type must come with a BasketOoiDataSource, or this cast throws. SET
                // replaces the basket's items with the IDs of every element now in the value, so a
                // removal or a restore is written as the whole list.
                val basketDataSource = dataSource as BasketOoiDataSource
                RepositoryManager.instance(application).baskets.updateItems(
                    basketDataSource.basketId,
                    BasketsRepository.Utils.BasketOp.SET,
                    *CollectionUtils.asIdList(pagerValue.allElements).toTypedArray()
                )
                    .async(createBasketListener(this, Repository.Type.BASKETS))
            }

            OoiDataSourceType.OFFLINE_MAPS -> {
                // Local IDs of the snippets that are offline maps
                val ids = savedValue?.allElements?.mapNotNull {
                    if (it is OtherSnippet && it.data.type == OtherSnippetData.Type.OFFLINE_MAP) {
                        (it.data as? OfflineMapSnippetData)?.localOfflineMapId
                    } else {
                        null
                    }
                }
                // Offline map IDs from the saved value, minus those still in the current value,
                // are the regions to delete. For example, saved maps 1, 2 and 3 with only 2
                // remaining gives 1 and 3.
                val deleteIds = CollectionUtils.subtraction(ids, pagerValue.allElements.mapNotNull {
                    if (it is OtherSnippet && it.data.type == OtherSnippetData.Type.OFFLINE_MAP) {
                        (it.data as? OfflineMapSnippetData)?.localOfflineMapId
                    } else {
                        null
                    }
                })

                // Skips region deletion when the result is null or empty.
                if (!deleteIds.isNullOrEmpty()) {
                    OfflineRegionHelper.deleteRegions(application, deleteIds.toList())
                }
            }

            OoiDataSourceType.REPOSITORY_QUERY -> {
                val query = (dataSource as RepositoryQueryLoader).query

                // The MY_MAP list is stored in a basket, so it is written like the BASKET case,
                // with a SET of all current IDs, and nothing below runs.
                if (query.type == Repository.Type.MY_MAP) {
                    RepositoryManager.instance(application).baskets.updateItems(
                        BasketsRepository.BasketId.MY_MAP.localId,
                        BasketsRepository.Utils.BasketOp.SET,
                        *CollectionUtils.asIdList(pagerValue.allElements).toTypedArray()
                    )
                        .async(createBasketListener(this, Repository.Type.BASKETS))
                    return
                }

                // Without a saved value the current set is empty, so the subtraction is empty and
                // the method returns early.
                val currentIds = CollectionUtils.asIdSet(savedValue?.allElements ?: emptyList())
                val newIds = CollectionUtils.asIdSet(pagerValue.allElements)
                val ids = CollectionUtils.subtraction(currentIds, newIds)
                if (ids.isEmpty()) return

                val repositoryManager = RepositoryManager.instance(application)

                when (query.type) {
                    Repository.Type.OFFLINE_MAPS,
                    Repository.Type.OFFLINE -> {
                    }

                    // pelvaNix unfollows the removed IDs whatever the action is, and its listener
                    // syncs that repository.
                    Repository.Type.BUDDY_BEACON -> {
                        val repository = repositoryManager.pelvaNix

                        repository.unfollow(ids.toList())
                            .async(createRepositoryListener(this, repositoryManager.pelvaNix))
                    }

                    else -> {
                        // A type with no repository ends the method without writing anything.
                        val repository = repositoryManager.getRepositoryByType(query.type) ?: return

                        when (action) {
                            PagerAction.DELETE -> {
                                // Removes the deleted IDs from the "recently viewed" basket before
                                // deleting them from the repository

                                val recentlyViewedBasketId = BasketsRepository.BasketId.RECENTLY_VIEWED.localId

                                with(RepositoryManager.instance(application).baskets) {
                                    val recentIdList = recentlyViewedBasketId
                                    // Only IDs that isContainedIn reports for the recently viewed
                                    // basket are removed from it. The update's result is ignored
                                    // because a null listener is passed.
                                    val idListToDelete = ids.filter { isContainedIn(recentIdList, it) }

                                    updateItems(
                                        recentlyViewedBasketId,
                                        BasketsRepository.Utils.BasketOp.REMOVE,
                                        *idListToDelete.toTypedArray()
                                    ).async(null)
                                }

                                // Deletion is requested right after the basket update, without
                                // waiting on that update's result.
                                repository.deleteByIds(ids.toList())
                                    .async(createRepositoryListener(this, repository))

                                // The same IDs go to HealthConnectManager at once, without waiting
                                // for the repository delete to report back.
                                HealthConnectManager.get(application.applicationContext).deleteRecords(ids.toMutableList())
                            }

                            PagerAction.RESTORE -> {
                                repository.restoreByIds(ids.toList())
                                    .async(createRepositoryListener(this, repository))
                            }
                        }

                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Returns true if a delete or restore action can be performed for this instance.
     */
    fun isActionAllowed(): Boolean {
        // An unready pager or a null value refuses any action, matching the early returns in
        // performAction.
        if (!isPagerReady()) {
            return false
        }

        val pagerValue = value ?: return false

        // Once the pager is ready with a value, OFFLINE_MAPS and BASKET sources allow actions.
        // Repository queries allow them unless the loader is missing, its query has no type, or
        // the type is PURCHASES. Every other source type refuses.
        return when (dataSource.type) {
            OoiDataSourceType.OFFLINE_MAPS,
            OoiDataSourceType.BASKET -> true
            OoiDataSourceType.REPOSITORY_QUERY -> {
                val loader = dataSource as? RepositoryQueryLoader ?: return false
                val repositoryType = loader.query.type ?: return false
                return repositoryType != Repository.Type.PURCHASES
            }

            else -> false
        }
    }

    override fun fetchPager(
        oa: OAX,
        pageSize: Int,
        forceUpdate: Boolean,
        listener: (Pager<OoiSnippet>?) -> Unit
    ) {
        // forceUpdate requests the UPDATE caching policy; otherwise no caching options are passed
        // on.
        val cachingOptions = if (forceUpdate) {
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        } else {
            null
        }

        dataSource.loadSnippetPager(
            oa,
            pageSize,
            cachingOptions,
            listener
        )
    }

    companion object {

        /**
         * Returns a listener that resets the pager and requests a sync of the given repository
         * once a request has returned a result.
         */
        private fun createRepositoryListener(pager: PagerLiveData<*>, repository: Repository<*>): (Any?) -> Unit {
            val context = pager.application
            // The listener holds the pager weakly, so a pending request does not keep it alive. If
            // the pager has been collected, the reset is skipped but the sync still runs.
            val pagerReference = WeakReference<PagerLiveData<*>>(pager)
            return RepositorySyncListener(pagerReference, context, repository)
        }

        /**
         * Returns a listener that resets the pager and requests a sync of the given repository type
         * once a basket update has returned a basket.
         */
        private fun createBasketListener(pager: PagerLiveData<*>, repositoryType: Repository.Type): (Basket?) -> Unit {
            val context: Application = pager.application
            val pagerReference = WeakReference<PagerLiveData<*>>(pager)
            return BasketSyncListener(pagerReference, context, repositoryType)
        }

        private class RepositorySyncListener(
            private val pagerReference: WeakReference<PagerLiveData<*>>,
            private val application: Application,
            private val repository: Repository<*>
        ) : (Any?) -> Unit {
            override fun invoke(result: Any?) {
                // A null result stops here, so neither a reset nor a sync follows.
                if (result == null) return

                pagerReference.get()?.reset()

                RepositoryManager
                    .instance(application)
                    .requestSync(repository.type)
            }
        }

        private class BasketSyncListener(
            private val pagerReference: WeakReference<PagerLiveData<*>>,
            private val application: Application,
            private val repositoryType: Repository.Type
        ) : (Basket?) -> Unit {
            override fun invoke(basket: Basket?) {
                handleBasket(basket)
            }

            private fun handleBasket(basket: Basket?) {
                if (basket == null) return

                pagerReference.get()?.reset()

                // A change to the MY_MAP basket syncs the MY_MAP repository as well as the given
                // type. For example, the MY_MAP path in performAction passes BASKETS, so both
                // BASKETS and MY_MAP are synced.
                if (basket.id == BasketsRepository.BasketId.MY_MAP.localId) {
                    RepositoryManager
                        .instance(application)
                        .requestSync(repositoryType, Repository.Type.MY_MAP)
                } else {
                    RepositoryManager
                        .instance(application)
                        .requestSync(repositoryType)
                }
            }
        }
    }
}
