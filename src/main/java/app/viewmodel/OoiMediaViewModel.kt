/*
 * Holds the state of a media screen for a tour or track. This covers the detail LiveData, the list
 * of audio options, the chosen music (persisted in FlightVideoSettings), flight video creation
 * responses and the publish outcome. publish copies the current Track or Tour with workflow
 * PUBLISHED, updates it through RepositoryManager, then syncs and writes SUCCESS or ERROR to
 * publishState. Detail and media LiveData are created on demand, registered, and unregistered in
 * onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.metaBuilder
import app.extensions.requestSyncAndAwait
import app.livedata.BroadcastLiveData
import app.livedata.BroadcastOoiDetailLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.showcase.modules.FlightVideoSettings
import java.util.concurrent.TimeUnit

/**
 * ViewModel which provides flight videos and the audio options
 */
class OoiMediaViewModel(application: Application) : AndroidViewModel(application) {

    // Flight videos
    private val flightVideos = MutableLiveData<List<FlightVideoCreationResponse>?>(null)

    // Audio options
    private val musicSelection: MutableLiveData<Pair<String?, String?>> = MutableLiveData(
        Pair(
            FlightVideoSettings.getPredefinedMusicTitle(application),
            FlightVideoSettings.getPredefinedMusicName(application)
        )
    )

    /**
     * null means no outcome to report, either before any publish or after clearPublishState.
     */
    private val publishState: MutableLiveData<PublishState?> = MutableLiveData(null)
    private val oax = OAX(application)
    private var media: BroadcastLiveData<List<MediaValue>?>? = null
    /**
     * Created by the first loadDetail and dropped by clearDetail, so a later loadDetail can use
     * another id.
     */
    private var detail: BroadcastOoiDetailLiveData? = null

    override fun onCleared() {
        super.onCleared()
        media?.unregister()
        detail?.unregister()
        oax.cancel()
    }

    /**
     * A null tour means the update produced nothing, so ERROR is reported without syncing.
     */
    private fun onTourUpdated(repositoryManager: RepositoryManager, tour: Tour?) {

        tour ?: kotlin.run {
            publishState.value = PublishState.ERROR
            return
        }

        // The TOURS sync is user-triggered. No SyncError maps to SUCCESS and any error maps to
        // ERROR.
        repositoryManager.requestSyncAndAwait(SyncTrigger.USER, Repository.Type.TOURS) { error: SyncError? ->
            publishState.value = if (error == null) PublishState.SUCCESS else PublishState.ERROR
        }
    }

    /**
     * Same flow as onTourUpdated, but it syncs the TRACKS repository.
     */
    private fun onTrackUpdated(repositoryManager: RepositoryManager, track: Track?) {

        track ?: kotlin.run {
            publishState.value = PublishState.ERROR
            return
        }

        repositoryManager.requestSyncAndAwait(SyncTrigger.USER, Repository.Type.TRACKS) { error: SyncError? ->
            publishState.value = if (error == null) PublishState.SUCCESS else PublishState.ERROR
        }
    }

    fun loadDetail(id: String, type: OoiType?): LiveData<OoiDetailed> {

        // An existing detail is returned whatever id and type are passed; call clearDetail first
        // to load another object.
        detail?.let { return it }

        val detailLiveData = BroadcastOoiDetailLiveData(getApplication(), id, type)
        detailLiveData.register()
        detail = detailLiveData
        return detailLiveData
    }

    fun clearDetail() {
        detail?.unregister()
        detail = null
    }

    /**
     * The choice is written both to the LiveData and to settings, so the next instance's initial
     * musicSelection reads it back.
     */
    fun setMusic(musicDisplayName: String, musicFileName: String?) {
        musicSelection.value = Pair(musicDisplayName, musicFileName)
        FlightVideoSettings(getApplication()).apply {
            setPredefinedMusicTitle(musicDisplayName)
            setPredefinedMusicName(musicFileName)
        }
    }

    fun loadMedia(): LiveData<List<MediaValue>?> {
        media?.let { return it }

        val mediaLiveData = MediaLiveData(getApplication())
        media = mediaLiveData
        mediaLiveData.register()
        return mediaLiveData
    }

    /**
     * LiveData not yet created by loadDetail or loadMedia are skipped.
     */
    fun refreshAll() {
        media?.onUpdate()
        detail?.onUpdate()
    }

    /**
     * Only a Track or Tour detail is published. A null or other value does nothing, and if
     * tryUpdate returns null, publishState stays unchanged.
     */
    fun publish() {

        val repositoryManager = RepositoryManager.instance(getApplication())

        when(val value = detail?.value) {
            is Track -> repositoryManager.tracks.tryUpdate(value.newBuilder().meta(value.meta.metaBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()).build())?.async { onTrackUpdated(repositoryManager, it) }
            is Tour -> repositoryManager.tours.tryUpdate(value.newBuilder().meta(value.meta.metaBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()).build())?.async { onTourUpdated(repositoryManager, it) }
        }
    }

    /**
     * Set flight videos will automatically inform observers of this liveData
     */
    private fun setFlightVideos(flightVideos: List<FlightVideoCreationResponse>?) {
        this.flightVideos.value = flightVideos
    }

    /**
     * Clear list flight videos we have cached
     */
    fun clearFlightVideos() {
        flightVideos.value = null
    }

    /**
     * Clear the publish state
     */
    fun clearPublishState() {
        publishState.value = null
    }

    /**
     * Written to settings at once; no LiveData here reflects the change.
     */
    fun setPrivate(isPrivate: Boolean) {
        FlightVideoSettings(getApplication()).setUploadToYoutubeEnabled(isPrivate)
    }

    fun setLocked(isLocked: Boolean) {
        FlightVideoSettings(getApplication()).setOneMinuteVideoEnabled(isLocked)
    }

    /**
     * Retrieve the latest flightVideos list, observe the returned liveData for changes.
     */
    fun getFlightVideos(): LiveData<List<FlightVideoCreationResponse>?> {
        return flightVideos
    }

    fun getPublishState(): LiveData<PublishState?> {
        return publishState
    }

    fun getMusicSelection(): LiveData<Pair<String?, String?>> {
        return musicSelection
    }

    /**
     * The response replaces the flightVideos value and notifies its observers. The request runs on
     * this ViewModel's oax, which onCleared cancels.
     */
    fun requestFlightVideo(ooiId: String, ooiType: String, musicName: String?, oneMinuteVideoEnabled: Boolean, uploadToYoutubeEnabled: Boolean, privatizeYoutubeVideo: Boolean) {
        oax.projectX().requestFlightVideoCreation(ooiId, ooiType, musicName, oneMinuteVideoEnabled, uploadToYoutubeEnabled, privatizeYoutubeVideo)
            .async { setFlightVideos(it) }
    }

    /**
     * The absence of a state is expressed as null in publishState, not as an enum constant.
     */
    enum class PublishState {
        ERROR, SUCCESS
    }

    /**
     * A LiveData wrapper class for the loadFlightVideoAudios request
     */
    private class MediaLiveData(application: Application) : BroadcastLiveData<List<MediaValue>?>(application, null) {

        fun postMedia(medias: List<MediaValue>?) {
            value = medias
        }

        /**
         * Uses the LiveData's own oax and accepts cached audio data up to one day stale, which is
         * 86400 seconds.
         */
        override fun onUpdate() {
            oax.platformData().loadFlightVideoAudios(
                CachingOptions.builder()
                    .maxStale(TimeUnit.DAYS.toSeconds(1).toInt())
                    .build()
            ).async(::postMedia)
        }
    }
}
