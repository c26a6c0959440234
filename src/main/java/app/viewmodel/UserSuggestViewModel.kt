/*
 * Backs a user type-ahead. search sends trimmed queries to a UserTypeAheadRequester with this view
 * model as listener; results land in suggestions, and loading tracks whether a request is pending.
 * An empty query, a rejected query or an error clears the list and sets loading to false.
 * onCleared cancels any pending request.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.pelvanix.UserSuggestQuery
import com.zendelix.sdk.objects.pelvanix.UserSuggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.UserTypeAheadRequester

class UserSuggestViewModel(application: Application) :
    AndroidViewModel(application), ContinuousRequester.Listener<List<UserSuggestion>> {

    private val oax: OAX = OAX(application)

    private val requester: UserTypeAheadRequester = UserTypeAheadRequester(
        oax.pelvaNix()
    )

    private var mutableSuggestions: MutableLiveData<List<UserSuggestion>> = MutableLiveData()
    val suggestions: LiveData<List<UserSuggestion>> get() = mutableSuggestions

    private val mutableLoading: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }
    val loading: LiveData<Boolean> get() = mutableLoading

    override fun onCleared() {
        super.onCleared()
        requester.cancel()
    }

    fun clearSuggestions() {
        requester.cancel()
        mutableSuggestions.setValue(emptyList())
    }

    override fun onError() {
        mutableLoading.value = false
        mutableSuggestions.value = emptyList()
    }

    fun search(query: String) {
        // Only the exact empty string takes this path. A query like "  " is not empty, so it is
        // trimmed to "" and still sent.
        if (query.isEmpty()) {
            clearSuggestions()
            mutableLoading.value = false
            return
        }

        val requestQuery = UserSuggestQuery.builder()
            .query(query.trim())
            .build()

        // A false result means the requester did not accept the query; loading mirrors this flag.
        val requestResult = requester.query(requestQuery, this)
        if (!requestResult) {
            clearSuggestions()
        }

        mutableLoading.value = requestResult
    }

    override fun onUpdate(result: List<UserSuggestion>?) {
        mutableLoading.value = false
        // A null result ends loading but keeps the previous suggestions.
        result?.let { mutableSuggestions.value = it }
    }

}
