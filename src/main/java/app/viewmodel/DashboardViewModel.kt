/*
 * Backs a dashboard with six independently loaded sources: the user profile, the more recently
 * modified of a track and a tour, offline map status, profile banners, one detailed OOI chosen by
 * id, and the for-you recommendations. Each loader builds its source on the first call, registers
 * it and keeps it in a field, so repeated calls hand back the same object. onCleared unregisters
 * every source that was created. The reload methods call onUpdate on an existing source and do
 * nothing before the first load. Only the detailed OOI source is replaced at runtime, when a
 * different id is requested or it is cleared.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.chainCombineOptional
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import app.livedata.BroadcastLiveData
import app.livedata.BroadcastOoiDetailLiveData
import app.livedata.OfflineMapsLiveData
import app.livedata.UserProfileLoader

class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    private var user: UserProfileLoader? = null

    private var trackOrTour: BroadcastLiveData<OoiDetailed>? = null

    private var statusSource: OfflineMapsLiveData? = null

    private var profileBanners: BroadcastLiveData<List<ProfileBanner>>? = null

    private var detailedOoi: BroadcastOoiDetailLiveData? = null

    private var forYou: BroadcastLiveData<ForYouAnswer>? = null

    override fun onCleared() {
        super.onCleared()

        user?.unregister()
        trackOrTour?.unregister()
        statusSource?.unregister()
        profileBanners?.unregister()
        detailedOoi?.unregister()
        forYou?.unregister()
    }

    fun loadUser(): LiveData<User> {
        user?.let { return it }
        val result = UserProfileLoader.getInstance(getApplication()).also {
            it.register()
            user = it
        }
        return result
    }

    /**
     * Loads the newest track or tour as [BroadcastLiveData].
     */
    fun loadTrackOrTour(): LiveData<OoiDetailed> {
        // Listens for create, update and delete on both tracks and tours, because either kind can
        // become the one shown.
        trackOrTour?.let { return it }
        val result: BroadcastLiveData<OoiDetailed> = object : BroadcastLiveData<OoiDetailed>(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
            )
        ) {
            // Runs two one-item queries, the tour query first with the track query chained onto
            // it, and passes the resulting pair to setNewerOoi.
            override fun onUpdate() {
                val tracksQueryBuilder = TracksRepositoryQuery
                    .builder()
                    .count(1)
                val toursQueryBuilder = ToursRepositoryQuery
                    .builder()
                    .count(1)

                // We have to exclude the current recorded track by its ID
                TrackRecorderSettings(getApplication())
                    .getActiveTrackId()?.let {
                        tracksQueryBuilder.excludeIds(it)
                    }

                val newestTour: BaseRequest<OoiDetailed?> = RepositoryManager
                    .instance(getApplication())
                    .loadOois(toursQueryBuilder.build())
                    .transformOptional {
                        it?.firstOrNull()
                    }

                // setNewerOoi reads the first element of this pair as the tour and the second as
                // the track.
                val compareTourUpdateDate: BaseRequest<Pair<OoiDetailed?, OoiDetailed?>> = newestTour.chainCombineOptional {
                    RepositoryManager
                        .instance(getApplication())
                        .loadOois(tracksQueryBuilder.build())
                        .transformOptional {
                            it?.firstOrNull()
                        }
                }

                compareTourUpdateDate.async {
                    setNewerOoi(this, it)
                }
            }

            private fun setNewerOoi(
                liveData: BroadcastLiveData<OoiDetailed>,
                tourAndTrack: Pair<OoiDetailed?, OoiDetailed?>?
            ) {
                // A null pair is treated as no tour and no track, which ends in a null value.
                val (tour, track) = tourAndTrack ?: (null to null)
                // The comparison is strict, so the tour wins only when it was modified later, and
                // on equal times the track is shown. For example, a tour modified at 10:00 and a
                // track modified at 10:05 gives the track.
                liveData.value = if (
                    TimestampUtils.millisFromIso8601Timestamp(tour?.meta?.timestamp?.lastModifiedAt ?: "") >
                    TimestampUtils.millisFromIso8601Timestamp(track?.meta?.timestamp?.lastModifiedAt ?: "")
                ) {
                    tour
                } else {
                    track
                }
            }
        }.also {
            it.register()
            trackOrTour = it
        }

        return result
    }

    /**
     * Does nothing until loadTrackOrTour has created the source. Otherwise it re-runs both
     * queries.
     */
    fun reloadTrackOrTour() {
        trackOrTour?.onUpdate()
    }

    fun loadProfileBanners(): LiveData<List<ProfileBanner>> {
        profileBanners?.let { return it }
        val result = ProfileBannersLiveData(getApplication()).also {
            it.register()
            profileBanners = it
        }
        return result
    }

    fun reloadProfileBanners() {
        profileBanners?.onUpdate()
    }

    /**
     * Returns the concrete OfflineMapsLiveData type rather than LiveData, and registers it only on
     * the first call.
     */
    fun getStatusSource(): OfflineMapsLiveData {
        statusSource?.let { return it }
        val result: OfflineMapsLiveData = OfflineMapsLiveData.getInstance(getApplication())
        result.register()
        statusSource = result
        return result
    }

    fun loadDetailedOoi(id: String): LiveData<OoiDetailed> {
        // The same id reuses the live source. A different id unregisters the old source before
        // building a new one, so at most one detailed OOI source is registered at a time.
        detailedOoi?.takeIf { it.id == id }?.let { return it }
        detailedOoi?.unregister()
        return BroadcastOoiDetailLiveData(getApplication(), id).also {
            it.register()
            detailedOoi = it
        }
    }

    /**
     * Nulling the field makes the next loadDetailedOoi build a fresh source, even for the same id.
     */
    fun clearDetailedOoi() {
        detailedOoi?.unregister()
        detailedOoi = null
    }

    fun loadForYou(): LiveData<ForYouAnswer> {
        forYou?.let { return it }
        // Listens only to user profile updates and sync resets, not to create or delete
        // broadcasts.
        val result = ForYouLiveData(
            getApplication(),
            arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
            )
        )
        forYou = result
        result.register()
        return result
    }
}
