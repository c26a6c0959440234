/*
 * Pairs a knowledge page snippet with the current user into one LiveData for a page screen.
 * loadKnowledgePage builds a KnowledgePageLiveData for the requested name and merges it with a
 * UserProfileLoader in a CompositeLiveData. It caches both, so a repeat call with the same name
 * returns the same LiveData. refresh reloads only the snippet, and onCleared unregisters the
 * snippet source and the composite.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.isNumeric
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User

class KnowledgePageViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Source for the page currently loaded; its pageName is the key loadKnowledgePage compares to
     * decide whether the cached result can be reused.
     */
    private var snippetSource: KnowledgePageLiveData? = null
    private var knowledgePageResult: CompositeLiveData<Pair<KnowledgePageSnippet?, User?>?>? =
        null

    private val userSource: UserProfileLoader =
        UserProfileLoader.create(application)
    /**
     * Set by the first user callback and never reset, so it stays true across later page changes;
     * until then snippet values are not emitted.
     */
    private var userLoaded = false

    fun loadKnowledgePage(pageName: String): LiveData<Pair<KnowledgePageSnippet?, User?>?> {
        var source = knowledgePageResult
        var snippetSource = snippetSource
        // Reuse needs both cached objects and the same name; any other name builds a fresh snippet
        // source and composite.
        if (source != null && snippetSource != null && snippetSource.pageName == pageName) {
            return source
        }
        if (source != null) {
            source.unregister()
        }
        snippetSource = KnowledgePageLiveData(getApplication(), pageName)
        this.snippetSource = snippetSource

        source = CompositeLiveData(getApplication())
        source.addSource<KnowledgePageSnippet>(
            snippetSource,
            { value: KnowledgePageSnippet? ->
                if (userLoaded) {
                    // Once a user value has arrived, every snippet value is paired with the
                    // current user, a null snippet included.
                    source.value = Pair(value, userSource.value)
                }
            })
        source.addSource(
            userSource,
            { value: User? ->
                userLoaded = true
                // Reads the field rather than the local and skips emitting while no snippet has
                // loaded, so a user arriving first waits for the page.
                if (this.snippetSource?.value != null) {
                    source.value = Pair(this.snippetSource?.value, value)
                }
            })
        source.register()
        knowledgePageResult = source
        return source
    }

    fun refresh() {
        val snippetSource = snippetSource
        if (snippetSource != null) {
            snippetSource.onUpdate()
        }
    }

    override fun onCleared() {
        super.onCleared()

        val snippetSource = snippetSource
        if (snippetSource != null) {
            snippetSource.unregister()
        }
        knowledgePageResult?.unregister()
    }

    class KnowledgePageLiveData(application: Application, val pageName: String) :
        BroadcastLiveData<KnowledgePageSnippet>(application, null) {

        override fun onUpdate() {
            fetch()
        }

        override fun refresh() {
            // Unlike onUpdate, which passes no caching options, this forces the UPDATE policy.
            fetch(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
        }

        fun fetch(cachingOptions: CachingOptions? = null) {
            // Names accepted by isNumeric go to loadKnowledgePageSnippet and all others to
            // lookupKnowledgePageSnippet; both paths end in setValue with the result as delivered.
            if (pageName.isNumeric) {
                oax.contents().loadKnowledgePageSnippet(pageName, cachingOptions)
                    .async { value: KnowledgePageSnippet? -> postSnippet(value) }
            } else {
                oax.platformData().lookupKnowledgePageSnippet(pageName, cachingOptions)
                    .async { value: KnowledgePageSnippet? -> postSnippetFromLookup(value) }
            }
        }

        private fun postSnippet(knowledgePageSnippet: KnowledgePageSnippet?) {
            setValue(knowledgePageSnippet)
        }

        private fun postSnippetFromLookup(knowledgePageSnippet: KnowledgePageSnippet?) {
            setValue(knowledgePageSnippet)
        }
    }
}
