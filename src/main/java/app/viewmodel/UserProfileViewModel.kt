package app.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view model that keeps a source for the currently logged in user and releases its hold on
 * the source when it is cleared. [userFor] uses the instance of the fragment's activity when the
 * fragment is attached to one.
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    companion object {

        @JvmStatic
        fun userFor(fragment: Fragment): LiveData<User?> {
            // Scoping to the activity shares one view model, and so one user source, among all of
            // its fragments. A detached fragment gets its own.
            val activity = fragment.activity
            return if (activity != null) {
                ViewModelProvider(activity)[UserProfileViewModel::class.java].getUser()
            } else {
                ViewModelProvider(fragment)[UserProfileViewModel::class.java].getUser()
            }
        }

    }

    private var userSource: UserProfileLoader? = null

    override fun onCleared() {
        super.onCleared()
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
