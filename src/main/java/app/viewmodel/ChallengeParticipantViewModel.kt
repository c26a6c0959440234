/*
 * Supplies the detail base with a paged challenge participant source built from the "ooi_id"
 * argument and an optional "show_preview" flag. Without a bundle or an id, no source is created.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.livedata.ChallengeParticipantLiveData
import app.livedata.PagerLiveData
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

class ChallengeParticipantViewModel(application: Application) : BaseDetailViewModel<ChallengeParticipant>(application) {

    override fun createDataSource(bundle: Bundle?): PagerLiveData<ChallengeParticipant>? {
        if (bundle == null) return null
        val ooiId = bundle.getString("ooi_id") ?: return null
        val showPreview = bundle.getBoolean("show_preview", false)

        return ChallengeParticipantLiveData(
            getApplication(),
            30,
            ooiId,
            showPreview,
        )
    }

    /**
     * This checks the same id as createDataSource, so a bundle that passes here always yields a
     * source there.
     */
    override fun shouldLoad(bundle: Bundle?) = bundle?.getString("ooi_id") != null
}
