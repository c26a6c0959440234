/*
 * Keeps the project's challenges page as observable data: onUpdate loads it with default caching
 * options and refresh loads it with an explicit UPDATE caching policy, both writing the result
 * straight into value.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.ProjectPage
import app.livedata.BroadcastLiveData

class ChallengesPageLiveData(application: Application, receiverFilters: Array<IntentFilter>) :
    BroadcastLiveData<ProjectPage>(application, receiverFilters) {
    override fun onUpdate() {
        oax
            .project()
            .loadPage(ProjectPage.Type.CHALLENGES_PAGE)
            .async {
                setCachedPage(this, it)
            }
    }

    /**
     * Writes whatever the load delivered, so a null page clears the observed value rather than
     * keeping the previous one.
     */
    private fun setCachedPage(pageLiveData: ChallengesPageLiveData, projectPage: ProjectPage?) {
        pageLiveData.value = projectPage
    }

    override fun refresh() {
        oax
            .project()
            .loadPage(
                ProjectPage.Type.CHALLENGES_PAGE,
                CachingOptions
                    .builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .build()
            )
            .async {
                setUpdatedPage(this, it)
            }
    }

    private fun setUpdatedPage(pageLiveData: ChallengesPageLiveData, projectPage: ProjectPage?) {
        pageLiveData.value = projectPage
    }
}
