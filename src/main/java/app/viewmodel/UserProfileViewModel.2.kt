package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.observeForeverOnce
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Keeps a single loader per view model. Repeated calls return the same registered instance, so
 * register runs once and onCleared unregisters exactly that one.
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {
    private var userData: UserProfileLoader? = null

    fun getUserData(): LiveData<User?> {
        if (userData != null) return userData!!

        val userLiveData = UserProfileLoader.create(getApplication())
        userLiveData.register()

        userData = userLiveData

        return userLiveData
    }

    fun reset() {
        userData?.load()
    }

    fun updateUser(update: (User.Builder, User) -> Unit) {
        // Waits for the next emitted user, once, so the builder starts from current data. A null
        // user skips the update. Does nothing if getUserData was never called.
        userData?.observeForeverOnce(onNext = fun(user: User?) {
            if (user == null) return

            val updatedUser = user.newBuilder()
                .apply { update(this, user) }
                .build()

            // Only marks the edit as pending. onCleared saves it if it is still pending then.
            userData?.setPendingValue(updatedUser)
        })
    }

    fun loadImage(uri: String, block: (Image?) -> Unit) {
        userData?.observeForeverOnce(onNext = fun(user: User?) {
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

    fun isImageStored(image: Image): Boolean {
        return userData?.removeImage(image) ?: false
    }

    override fun onCleared() {
        super.onCleared()

        // A pending edit is saved before the loader is unregistered.
        if (userData?.isPending() == true) {
            userData?.saveNow()
        }
        userData?.unregister()
    }
}
