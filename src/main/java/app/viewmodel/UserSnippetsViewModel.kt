/*
 * Loads the user snippets for the responsibles returned by a community CMS fetch and exposes them
 * as LiveData. The loader is created and registered on the first getUserSnippets() call and reused
 * afterwards; refresh() reruns its fetch directly and onCleared() unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * ViewModel to load all users the current client is responsible for.
 */
class UserSnippetsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the first getUserSnippets call, so refresh() before that does nothing.
     */
    private var loader: UserSnippetsLoader? = null
    override fun onCleared() {
        super.onCleared()
        loader?.unregister()
    }

    fun getUserSnippets(): LiveData<List<UserSnippet>> {
        if (loader != null) {
            return loader as LiveData<List<UserSnippet>>
        }

        loader = UserSnippetsLoader(getApplication())
        loader?.register()

        return loader as LiveData<List<UserSnippet>>
    }

    fun refresh() {
        loader?.onUpdate()
    }

    class UserSnippetsLoader(application: Application) :
        BroadcastLiveData<List<UserSnippet>>(application, null) {

        companion object {
            private fun handleResult(loader: UserSnippetsLoader, result: CommunityResult<List<User>>?) {
                // A null result or null data sets the value to null, not to an empty list.
                val users: List<User>? = result?.data

                val snippets = users?.let {
                    // The labelled lambda is invoked at once; users whose asSnippet() returns null
                    // are skipped, so three users with one such case give a list of two.
                    snippets@ {
                        val userSnippets = mutableListOf<UserSnippet>()
                        for (user in it) {
                            val userSnippet = user.asSnippet()
                            if (userSnippet != null) {
                                userSnippets.add(userSnippet)
                            }
                        }
                        userSnippets
                    }()
                }

                loader.value = snippets
            }
        }

        /**
         * The fetched responsibles are handed to handleResult in the async callback, which sets
         * the LiveData value.
         */
        override fun onUpdate() {
            oax
                .communityX()
                .cms()
                .fetchResponsibles()
                .async { communityResult ->
                    handleResult(
                        this,
                        communityResult
                    )
                }
        }
    }
}
