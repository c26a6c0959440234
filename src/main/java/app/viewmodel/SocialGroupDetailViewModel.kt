/*
 * Edits a social group through the repository made by createRepository and exposes the current
 * user on request. applyBuilder takes the group the repository delivers, lets the caller change a
 * builder copy, and stores the built result as the pending value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.extensions.observeForeverOnce
import app.livedata.OoiEditViewModel
import app.livedata.SocialGroupDetailViewModel as SocialGroupRepository
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User

class SocialGroupDetailViewModel(application: Application) : EditOoiViewModel<SocialGroup, SocialGroup.Builder>(application) {
    private var user: UserProfileLoader? = null

    override fun createRepository(
        application: Application,
        oafId: String?,
        editInfo: Bundle?,
        savedInstanceState: Bundle?
    ): OoiEditViewModel<SocialGroup> {
        return SocialGroupRepository(
            application,
            oafId,
            savedInstanceState
        )
    }

    /**
     * The block runs inside the observer callback, so the edit is applied when the repository
     * delivers a group, not during this call.
     */
    override fun applyBuilder(block: (SocialGroup.Builder, SocialGroup) -> Unit) {
        repository.observeForeverOnce(
            { socialGroup: SocialGroup? -> applyEdit(block, socialGroup) }
        )
    }

    private fun applyEdit(block: (SocialGroup.Builder, SocialGroup) -> Unit, socialGroup: SocialGroup?) {
        // With a null group the block is not called and no pending value is set.
        if (socialGroup == null) return
        val builder: SocialGroup.Builder = socialGroup.newBuilder()
        block(builder, socialGroup)
        repository.setPendingValue(builder.build())
    }

    fun getUser(): LiveData<User?> {
        // The loader is created and registered only on the first call; later calls return the same
        // instance.
        if (user != null) return user as LiveData<User?>

        return UserProfileLoader.create(getApplication()).also {
            it.register()
            this.user = it
        }
    }

    override fun onCleared() {
        // Releases the loader and drops the reference before the base onCleared runs.
        user?.unregister()
        user = null
        super.onCleared()
    }

}
