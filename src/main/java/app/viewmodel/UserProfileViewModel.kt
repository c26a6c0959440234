/*
 * Holds one UserProfileLoader, obtained on the first getUser call, and routes edits and image work
 * through it. updateUser, loadImage and addImage each act only once observeForeverOnce hands them
 * a value from the loader. All three do nothing when getUser has not been called yet. On clear,
 * pending changes are saved before the loader is unregistered.
 */
package app.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.extensions.observeForeverOnce
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view model that keeps a source for the currently logged in user and releases its hold on
 * the source when it is cleared. [userFor] uses the instance of the fragment's activity when the
 * fragment is attached to one.
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    companion object {

        /**
         * Scoping to the activity lets every fragment of that activity share one instance; a
         * fragment without an activity gets its own.
         */
        @JvmStatic
        fun userFor(fragment: Fragment): LiveData<User?> {
            val activity = fragment.activity
            return if (activity != null) {
                ViewModelProvider(activity)[UserProfileViewModel::class.java].getUser()
            } else {
                ViewModelProvider(fragment)[UserProfileViewModel::class.java].getUser()
            }
        }

    }

    private var userData: UserProfileLoader? = null

    override fun onCleared() {
        super.onCleared()

        // The save comes before unregister, while this view model still holds the loader.
        if (userData?.isPending == true) {
            userData?.saveNow()
        }
        userData?.unregister()
    }

    fun getUser(): LiveData<User?> {
        userData?.also {
            return it
        }

        return UserProfileLoader.obtain(getApplication())
            .also { source ->
                source.register()
                userData = source
            }
    }

    /**
     * An alias for getUser that returns the same loader.
     */
    fun getUserData(): LiveData<User?> = getUser()

    fun reset() {
        userData?.refresh()
    }

    fun updateUser(update: (User.Builder, User) -> Unit) {
        // Passes a modified copy built from the current user to the loader as its pending value; a
        // null user leaves the pending value as it was.
        userData?.observeForeverOnce(fun(user: User?) {
            if (user == null) return

            val updatedUser = user.newBuilder()
                .apply { update(this, user) }
                .build()

            userData?.setPendingValue(updatedUser)
        })
    }

    fun loadImage(uri: String, block: (Image?) -> Unit) {
        userData?.observeForeverOnce(fun(user: User?) {
            // block receives whatever newImageFromUri returns, including null; the delivered user
            // itself is not used.
            block(userData?.newImageFromUri(uri))
        })
    }

    fun addImage(image: Image) {
        userData?.observeForeverOnce {
            userData?.putImage(image)
        }
    }

    fun containsImage(image: Image): Boolean {
        return userData?.containsImage(image) ?: false
    }

    /**
     * Runs the same check as containsImage and returns false when there is no loader.
     */
    fun isImageStored(image: Image): Boolean {
        return userData?.containsImage(image) ?: false
    }

}
