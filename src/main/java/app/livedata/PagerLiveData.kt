/*
 * Loads a Pager page by page and publishes the accumulated elements as PagerData. initPager clears
 * the state, asks the subclass's fetchPager for a new pager, stores reload marks in its context
 * data and fetches the first page. queryNextPage continues with the same pager, or starts over
 * through onUpdate when there is none. Each loaded page goes through onPageLoaded, which appends
 * to elements, advances pageIndex and sets value, except while a reload is still short of the
 * previous element count. pager, pageIndex, pendingRequest and elements are shared by these steps,
 * and resetPager cancels any request still running.
 */
package app.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import app.logging.Logger2
import app.map.features.PagerData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/** The pager's context data, which also carries this live data's reload marks. */
private val Pager<*>.contextData get() = getContextData() as MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST")
abstract class PagerLiveData<T : Identifiable>(
    application: Application,
    val pageSize: Int,
    val unwrapResults: Boolean,
    val loadWhenEmpty: Boolean,
    broadcastFilters: Array<IntentFilter>?
) : PendingLiveData<PagerData<T>>(
    application, broadcastFilters
) {
    private var pager: Pager<T>? = null

    // Zero-based index of the next page; reset by resetPager, raised only for a non-null page
    // result.
    private var pageIndex = 0

    private var pendingRequest: BaseRequest<List<T>>? = null

    // Accumulates every loaded element; postState replaces it with a copy of allElements.
    private var elements: MutableList<T> = mutableListOf()

    // Does nothing while value is null. Example: with pageSize 20 and 45 new elements, the page
    // elements are indices 25 to 44; with 12 elements, all 12 are kept.
    fun updateElements(newData: List<T>) {
        value?.let {
            // The last page holds at most pageSize of the new elements
            val pageElements = ArrayList(
                newData.subList(maxOf(newData.size - pageSize, 0), newData.size)
            )
            postState(PagerData(it.pager, newData, pageElements))
        }
    }

    // Only with an existing value and non-null pagerData; elements becomes a copy, so later pages
    // append to the posted list.
    open fun postState(pagerData: PagerData<T>?) {
        value?.let {
            if (pagerData != null) {
                elements = pagerData.allElements.toMutableList()
                super.setPendingValue(pagerData)
            }
        }
    }

    fun queryNextPage() {
        Logger2.log(TAG, "pagerLiveData queryNextPage() pager is null?${pager != null}")
        // Without a pager, onUpdate runs initPager instead of loading a page.
        pager?.let { fetchNextPage(it) } ?: onUpdate()
    }

    fun isPagerReady(): Boolean = pager != null

    private fun resetPager(pager: Pager<T>?) {
        this.pager = pager
        pageIndex = 0
        pendingRequest?.cancel()
        elements = mutableListOf()
    }

    fun initPager(forceRefresh: Boolean = false, keepElementCount: Boolean = false) {
        Logger2.log(TAG, "pagerLiveData initPager()")
        //clear pager at the beginning
        resetPager(null)
        fetchPager(oax, pageSize, forceRefresh) { pager ->
            pager?.let {
                pager.contextData.put("force_refresh", forceRefresh)
                if (keepElementCount) {
                    // Stores -1 when there is no value yet; onPageLoaded only recovers for counts
                    // above 0.
                    pager.contextData.put(
                        "previous_pager_all_elements_cout",
                        value?.allElements?.size ?: -1
                    )
                }
                resetPager(pager)
                fetchNextPage(pager)
            }
        }
    }

    private fun fetchNextPage(pager: Pager<T>) {
        Logger2.log(TAG, "loading page $pageIndex")
        // If next() returns null, no page loads and value stays as it was.
        pendingRequest = pager.next()
        Logger2.log(
            TAG,
            "current request null ${pendingRequest} , ${pendingRequest == null}"
        )
        pendingRequest?.async { list -> onPageLoaded(this@PagerLiveData, pager, list) }
    }

    open fun deleteSelected() {
        performAction(PagerAction.DELETE)
    }

    abstract fun fetchPager(
        oax: OAX,
        pageSize: Int,
        forceRefresh: Boolean,
        listener: (Pager<T>?) -> Unit
    )

    abstract fun performAction(action: PagerAction)

    override fun onUpdate() {
        // forceRefresh is true only on a first load, when there is no value yet and loadWhenEmpty
        // is set.
        initPager(value == null && loadWhenEmpty)
    }

    override fun onReceive(intent: Intent) {
        // Broadcasts reload without forcing, keeping the count so the list can regain its length.
        initPager(false, true)
    }

    override fun refresh() {
        initPager(true)
    }

    enum class PagerAction {
        DELETE,
        RESTORE
    }

    companion object {
        fun <T : Identifiable> onPageLoaded(
            pagerLiveData: PagerLiveData<T>,
            pager: Pager<T>,
            list: List<T>?
        ) {
            // With unwrapResults, null entries are dropped from the page.
            val pageResults = if (pagerLiveData.unwrapResults) {
                list?.filterNotNull()
            } else {
                list
            }
            // A null page skips appending and index advance, yet value is still set with null page
            // results.
            pageResults?.let {
                pagerLiveData.elements.addAll(it)
                Logger2.log(
                    TAG,
                    "added ${pageResults.size} elements for page ${pagerLiveData.pageIndex}"
                )

                Logger2.log(
                    TAG,
                    "all elements have size ${pagerLiveData.elements.size} at page ${pagerLiveData.pageIndex}"
                )
                pagerLiveData.pageIndex++
                // After a reload, keep loading pages until the previous element count is reached again
                val totalFetchedElements =
                    pager.contextData.get("previous_pager_all_elements_cout") as? Int ?: -1
                // Example: previous count 45, pageSize 20. After page 0 there are 20 elements and
                // a full page, so page 1 is fetched; after page 1 there are 40, so page 2 is
                // fetched; at 45, or on a short page, value is finally set.
                if (totalFetchedElements > 0 && totalFetchedElements > pagerLiveData.elements.size &&
                    (list?.size ?: 0) >= pagerLiveData.pageSize && pager.hasNext()
                ) {
                    Logger2.log(
                        TAG,
                        "Trying to recover to $totalFetchedElements elements, current size is ${pagerLiveData.elements.size}"
                    )
                    pagerLiveData.fetchNextPage(pager)
                    return
                }
            }
            // Sets value directly, not through setPendingValue, with this page's results as the
            // page elements.
            pagerLiveData.value = PagerData(pager, pagerLiveData.elements, pageResults)
        }

        private val TAG = "PagerLiveData"
    }
}
