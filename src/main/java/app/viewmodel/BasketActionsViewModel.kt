/*
 * Builds one combined view state for the basket list, merging the signed-in user from
 * UserProfileLoader with basket snippets loaded from the repository into a StateHolder of status
 * and BasketSnapshot. getBasketState must run before bookmark, which reads that cached state and
 * throws otherwise. Bookmarking publishes BOOKMARKING, creates or updates a basket asynchronously,
 * then publishes BOOKMARKED or ERROR. Every update copies user and snippets out of the current
 * value, so each new snapshot carries forward what is already known.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Manage the list of baskets.
 */
class BasketActionsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * LOADING_BASKETS holds until snippets arrive, BOOKMARKING and BOOKMARKED come only from
     * bookmark, and ERROR marks both a failed snippet load and a failed basket write.
     */
    enum class BasketStatus {
        ERROR, LOADING_BASKETS, LOADED_BASKETS, BOOKMARKING, BOOKMARKED
    }

    /**
     * basket is non-null only right after a successful bookmark; every other state change rebuilds
     * the snapshot with basket set to null.
     */
    class BasketSnapshot(
            val user: User?,
            val snippets: List<BasketSnippet>? = null,
            val basket: Basket? = null
    )

    /**
     * Null until the first getBasketState call, and again briefly inside reload.
     */
    private var viewState: CompositeLiveData<StateHolder<BasketStatus, BasketSnapshot>>? = null

    /**
     * Repeated calls return the cached instance, so both sources are attached and registered once
     * per cached state.
     */
    fun getBasketState(): LiveData<StateHolder<BasketStatus, BasketSnapshot>> {
        if (viewState != null) {
            return viewState!!
        }

        // A broadcast live data to load the baskets.
        val snippetsLiveData = object : BroadcastLiveData<List<BasketSnippet>>(getApplication(), null) {
            override fun onUpdate() {
                val repositoryManager = RepositoryManager.instance(this@BasketActionsViewModel.getApplication())

                // The recently viewed basket is excluded, so it never appears in the list.
                val query = BasketsRepositoryQuery.builder()
                    .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                    .build()

                repositoryManager.baskets.loadBasketSnippets(query).async {
                    onSnippets(it)
                }
            }

            private fun onSnippets(snippets: List<BasketSnippet>?) {
                value = snippets
            }
        }

        // Combine the previous live data with the signed-in user and use the composite live data as view state.
        val compositeLiveData = CompositeLiveData<StateHolder<BasketStatus, BasketSnapshot>>(
            getApplication()
        )
        // Seeding LOADING_BASKETS before the sources are added gives UserHandler a status to keep
        // if the user arrives before the snippets.
        compositeLiveData.value = StateHolder.create(
            BasketStatus.LOADING_BASKETS
        )
        compositeLiveData.addSource(
            UserProfileLoader.getInstance(
                compositeLiveData.application
            ), UserHandler(compositeLiveData))
        compositeLiveData.addSource(
            snippetsLiveData, SnippetsHandler(compositeLiveData))

        // Registration comes after both sources are attached.
        compositeLiveData.register()
        viewState = compositeLiveData
        return compositeLiveData
    }

    /**
     * Unregisters and drops the cached state, then builds a fresh one that loads the snippets
     * again. Callers must observe the returned instance.
     */
    fun reload(): LiveData<StateHolder<BasketStatus, BasketSnapshot>> {
        viewState?.unregister()
        viewState = null
        return getBasketState()
    }

    override fun onCleared() {
        super.onCleared()
        viewState?.unregister()
    }

    /**
     * With a null basketId a new basket titled title is created holding ooiIds; otherwise ooiIds
     * are applied to the existing basket. Exactly one id toggles membership, while zero or several
     * are added, e.g. three ids use ADD.
     */
    fun bookmark(basketId: String?, title: String?, ooiIds: Collection<String>) {
        val compositeLiveData = viewState ?: throw IllegalStateException(
            "ViewModelState was not initialized"
        )

        val user = compositeLiveData.value?.data?.user
        val snippets = compositeLiveData.value?.data?.snippets

        // Keeps user and snippets but clears any basket left from an earlier bookmark.
        compositeLiveData.value = StateHolder.create(
            BasketStatus.BOOKMARKING,
            BasketSnapshot(user, snippets, null)
        )

        val basketsRepository = RepositoryManager
            .instance(getApplication())
            .baskets

        if (basketId == null) {
            // The new basket is built locally from a bundle holding the title, and its items are
            // set before create, so one create call persists both.
            val basket = Bundle().apply {
                putString("title", title)
            }.let { basketsRepository.newItem(it) }.let { newBasket ->
                when (ooiIds.size) {
                    1 -> BasketsRepository.Utils.BasketOp.TOGGLE
                    else -> BasketsRepository.Utils.BasketOp.ADD
                }.let { op ->
                    BasketsRepository.Utils.updateItems(
                        getApplication<Application>(),
                        newBasket,
                        op,
                        *ooiIds.toTypedArray()
                    )
                }
            }

            basketsRepository
                .create(basket)
                .async {
                    onBasketCreated(compositeLiveData, it)
                }
        } else {
            when (ooiIds.size) {
                1 -> BasketsRepository.Utils.BasketOp.TOGGLE
                else -> BasketsRepository.Utils.BasketOp.ADD
            }.let {
                basketsRepository
                    .updateItems(basketId, it, *ooiIds.toTypedArray())
                    .async {
                        onBasketUpdated(compositeLiveData, it)
                    }
            }
        }

    }

    /**
     * User and snippets are read when the callback runs, not captured in bookmark, so updates that
     * arrived meanwhile are kept. A null basket yields ERROR.
     */
    private fun onBasketCreated(
            compositeLiveData: CompositeLiveData<StateHolder<BasketStatus, BasketSnapshot>>,
            basket: Basket?
    ) {
        val user = compositeLiveData.value?.data?.user
        val snippets = compositeLiveData.value?.data?.snippets

        compositeLiveData.value = if (basket != null) {
            StateHolder.create(
                BasketStatus.BOOKMARKED,
                BasketSnapshot(user, snippets, basket)
            )
        } else {
            StateHolder.create(
                BasketStatus.ERROR,
                BasketSnapshot(user, snippets, null)
            )
        }
    }

    private fun onBasketUpdated(
            compositeLiveData: CompositeLiveData<StateHolder<BasketStatus, BasketSnapshot>>,
            basket: Basket?
    ) {
        val user = compositeLiveData.value?.data?.user
        val snippets = compositeLiveData.value?.data?.snippets

        compositeLiveData.value = if (basket != null) {
            StateHolder.create(
                BasketStatus.BOOKMARKED,
                BasketSnapshot(user, snippets, basket)
            )
        } else {
            StateHolder.create(
                BasketStatus.ERROR,
                BasketSnapshot(user, snippets, null)
            )
        }
    }

    /**
     * Stores the loaded [User] in the [CompositeLiveData].
     */
    class UserHandler(
            private val compositeLiveData: CompositeLiveData<StateHolder<BasketStatus, BasketSnapshot>>
    ) : Function1<User?, Unit> {
        /**
         * Replaces only the user, keeping the current status and snippets; basket is reset to
         * null.
         */
        override fun invoke(user: User?) {
            val status = compositeLiveData.value?.state
                    ?: BasketStatus.LOADING_BASKETS // Use LOADING until the status has been replaced with LOADED_BASKETS below.
            val snippets = compositeLiveData.value?.data?.snippets
            compositeLiveData.value = StateHolder.create(
                status,
                BasketSnapshot(user, snippets, null)
            )
        }
    }

    /**
     * Stores the loaded [BasketSnippet]s in the [CompositeLiveData].
     */
    class SnippetsHandler(
            private val compositeLiveData: CompositeLiveData<StateHolder<BasketStatus, BasketSnapshot>>
    ) : Function1<List<BasketSnippet>?, Unit> {
        /**
         * A null list publishes ERROR with no snapshot, so the user held so far is gone from the
         * value until UserHandler runs again. Any non-null list, even an empty one, publishes
         * LOADED_BASKETS with the current user.
         */
        override fun invoke(snippets: List<BasketSnippet>?) {
            compositeLiveData.value = if (snippets == null) {
                StateHolder.create(BasketStatus.ERROR)
            } else {
                StateHolder.create(
                    BasketStatus.LOADED_BASKETS,
                    BasketSnapshot(
                        compositeLiveData.value?.data?.user,
                        snippets,
                        null
                    )
                )
            }
        }
    }
}
