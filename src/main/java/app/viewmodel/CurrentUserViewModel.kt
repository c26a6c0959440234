package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view model that keeps a source for the currently logged in user. When the view model is
 * cleared, pending changes at the source are saved and the hold on the source is released.
 */
class CurrentUserViewModel(application: Application) : AndroidViewModel(application) {

    private var userSource: UserProfileLoader? = null

    override fun onCleared() {
        super.onCleared()
        // Saving has to come before unregister, while this view model still holds the source.
        if (userSource?.isPending == true) {
            userSource?.saveNow()
        }
        userSource?.unregister()
    }

    /**
     * One source per view model, obtained on the first call and reused afterwards.
     */
    fun getUser(): LiveData<User?> {
        userSource?.also {
            return it
        }

        return UserProfileLoader.obtain(getApplication())
            .also { source ->
                source.register()
                userSource = source
            }
    }

}
