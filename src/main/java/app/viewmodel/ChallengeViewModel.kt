/*
 * Loads challenges by id as LiveData backed by broadcast-driven loaders, and ties each loader's
 * registration to this view model's lifetime. Each loadChallenge call builds a fresh
 * ChallengeLoader. Its onUpdate fetches the challenge asynchronously and sets the result, which
 * may be null, as its value.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.verbose.Challenge

class ChallengeViewModel(application: Application) : AndroidViewModel(application) {

    // Keep the loader for unregister when cleared
    private var loader: BroadcastLiveData<Challenge>? = null
    /**
     * Holds every loader created so far, so onCleared unregisters all of them rather than only the
     * latest one kept in loader.
     */
    private val loaders = mutableListOf<BroadcastLiveData<Challenge>>()

    override fun onCleared() {
        super.onCleared()

        loaders.forEach { it.unregister() }
        loaders.clear()
    }

    /**
     * Each call registers a new loader and replaces the stored reference; onCleared unregisters
     * every loader registered here.
     */
    fun loadChallenge(id: String): LiveData<Challenge> {
        return ChallengeLoader(id, getApplication()).apply {
            loader = this
            loaders.add(this)
            register()
        }
    }

    private class ChallengeLoader(private val id: String, application: Application) :
        BroadcastLiveData<Challenge>(application, null) {

        override fun onUpdate() {
            oax.contents()
                .loadChallenge(id)
                .async { this.postChallenge(it) }
        }

        private fun postChallenge(challenge: Challenge?) {
            value = challenge
        }
    }
}
