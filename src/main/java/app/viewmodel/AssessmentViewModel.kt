/*
 * Exposes the assessment for one OOI id as LiveData that reloads from the comments repository on
 * sync-manager resets and on comment create, update or delete broadcasts. Only one loader is kept
 * at a time: asking for a different id unregisters the old receivers before registering new ones,
 * and clearing the ViewModel unregisters the last one.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager

/**
 * Repository type for the create, update and delete filters below, each built with "*" rather than
 * the requested ooiId.
 */
private val ASSESSMENT_REPOSITORY_TYPE = Repository.Type.COMMENTS

class AssessmentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both fields are nullable, so a missing assessment yields Assessment(null, null) rather than
     * a null value.
     */
    class Assessment(val ooiId: String?, val rating: Double?)

    /**
     * The id the loader was built for, paired with that loader; null until the first getAssessment
     * call.
     */
    private var currentLoader: Pair<String, BroadcastLiveData<Assessment>>? = null

    override fun onCleared() {
        super.onCleared()
        currentLoader?.second?.unregister()
    }

    fun getAssessment(ooiId: String): LiveData<Assessment> {
        // A repeated call with the same id returns the already registered LiveData instead of
        // building a second receiver.
        currentLoader?.let {
            if (it.first == ooiId) {
                return it.second
            }
        }

        // For a new id the previous receivers are dropped first, so observers of the old LiveData
        // stop getting updates.
        currentLoader?.second?.unregister()

        val loader =
            object : BroadcastLiveData<Assessment>(
                getApplication<Application>(), arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(
                    ASSESSMENT_REPOSITORY_TYPE,
                    "*"
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    ASSESSMENT_REPOSITORY_TYPE,
                    "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    ASSESSMENT_REPOSITORY_TYPE,
                    "*"
                ))
            ) {

                // Every matching broadcast reruns the lookup; the pair's first and second
                // components become ooiId and rating.
                override fun onUpdate() {
                    oax.util()
                        .block {
                            RepositoryManager
                                .instance(this@AssessmentViewModel.getApplication<Application>())
                                .comments
                                .getAssessmentFor(ooiId)
                        }
                        .async { assessment ->
                            value = Assessment(assessment?.first, assessment?.second)
                        }
                }
            }

        loader.register()

        currentLoader = Pair(ooiId, loader)

        return loader
    }
}
