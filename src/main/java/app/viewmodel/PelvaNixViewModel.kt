/*
 * Holds a share link and a followers list as LiveData, and fetches both once at construction
 * through a client owned by this view model. Adding or removing followers, and requesting or
 * revoking the link, write their results back into the same two LiveData. onCleared cancels the
 * client.
 */
package app.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.pelvanix.Buddy

class PelvaNixViewModel(application: Application) : AndroidViewModel(application) {

    private val client: OAX = OAX(application)
    private val _shareLink: MutableLiveData<String?> = MutableLiveData(null)
    private val _followers: MutableLiveData<List<Buddy>?> = MutableLiveData(null)

    val shareLink: LiveData<String?>
        get() = _shareLink

    val followers: LiveData<List<Buddy>?>
        get() = _followers

    init {
        client.pelvaNix()
            .fetchShareLink()
            .async { _shareLink.setValue(it?.data) }
        client.pelvaNix()
            .fetchFollowersList()
            .async { _followers.setValue(it?.data) }
    }

    override fun onCleared() {
        super.onCleared()

        client.cancel()
    }

    fun addFollowers(userIds: List<String>) {
        // An empty list sends no request.
        if (userIds.isNotEmpty()) {
            client.pelvaNix()
                .addFollowers(userIds)
                .async { _followers.setValue(it?.data) }
        }
    }

    fun removeFollowers(userIds: List<String>) {
        if (userIds.isNotEmpty()) {
            client.pelvaNix()
                .removeFollowers(userIds)
                .async { result ->
                    if (result?.data == true) {
                        client.pelvaNix()
                            .fetchFollowersList(
                                CachingOptions.builder()
                                    .policy(CachingOptions.Policy.UPDATE).build()
                            )
                            .async { _followers.setValue(it?.data) }
                    }
                }
        }
    }

    fun requestShareLink() {
        client.pelvaNix()
            .requestShareLink()
            .async { _shareLink.setValue(it?.data) }
    }

    fun revokeShareLink() {
        client.pelvaNix()
            .revokeShareLink()
            .async { result ->
                if (result?.data == true) {
                    _shareLink.setValue(null)
                } else {
                    // With a null result the toast text is the string "null", because toString on
                    // a null receiver yields it.
                    Toast.makeText(getApplication(), result?.error.toString(), Toast.LENGTH_LONG)
                        .show()
                }
            }
    }
}
