/*
 * Keeps one detailed OOI, looked up by id, in a live value that reloads when matching broadcasts
 * arrive. The base class is given the intent filters from createFilters. onUpdate and refresh both
 * go through load, which picks the caching policy and the share token. The result is passed to
 * forwardDetail. A share id given to the constructor is written to TokenCache, so later instances
 * for the same id that have no share id still take the share path with the stored token.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import app.common.TokenCache
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository.Broadcast
import com.zendelix.sdk.api.sync.Repository.Type
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The share id and the auto-update flag only affect how load builds its request. The id also picks
 * which id-specific broadcasts this instance listens to.
 */
class BroadcastOoiDetailLiveData(
    application: Application,
    val id: String,
    val ooiType: OoiType? = null,
    val shareId: String? = null,
    val autoUpdate: Boolean = false
) : BroadcastLiveData<OoiDetailed>(application, createFilters(id)) {

    override fun onUpdate() {
        // A forced update happens here only when autoUpdate is on and no detail is held yet. For
        // example, with autoUpdate true and value null, the load bypasses the cache; once a detail
        // is set, later updates use the default caching again.
        load(autoUpdate && value == null)
    }

    override fun refresh() {
        // Refresh always forces the update policy, whatever autoUpdate says.
        load(true)
    }

    private fun load(forceUpdate: Boolean) {
        // Null means no caching options are passed, so the SDK's default caching applies.
        val cachingOptions =
            when {
                forceUpdate -> CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                else -> null
            }

        val shareToken =
            when {
                // An explicit share id wins over any stored token. It is saved under this id
                // before use, so the next instance built without a share id can reuse it.
                shareId != null -> {
                    TokenCache.saveToken(application.applicationContext, id, shareId)
                    shareId
                }
                else -> {
                    // returns the shareId used to load this ooi before
                    TokenCache.loadToken(application.applicationContext, id)
                }
            }

        (when {
            // With a token, the detail is loaded through the community share call. Without one, it
            // falls back to the plain content load. Both receive the same id, type and caching
            // options, and both deliver the result through the same callback.
            shareToken != null -> oax.community().share().load(id, ooiType, shareToken, cachingOptions)
            else -> oax.contents().loadOoi(id, ooiType, cachingOptions)
        }).async { forwardDetail(this, it) }
    }

    companion object {

        /**
         * Writes the loaded detail, or null, as the current value. A null value means the next
         * onUpdate forces an update again when autoUpdate is set.
         */
        private fun forwardDetail(liveData: BroadcastOoiDetailLiveData, detailed: OoiDetailed?) {
            liveData.value = detailed
        }

        /**
         * Entries built with "*" are not tied to this id. Entries built with id only concern this
         * OOI. For some types only update and delete are registered, and for starred baskets only
         * create and delete.
         */
        private fun createFilters(id: String) =
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                // Generic USER_PROFILE changes
                Broadcast.createUpdateIntentFilterFor(Type.USER_PROFILE, "*"),

                // Own following/followers changes
                Broadcast.createCreateIntentFilterFor(Type.SOCIAL_FOLLOWING, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.SOCIAL_FOLLOWING, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.SOCIAL_FOLLOWING, "*"),
                Broadcast.createCreateIntentFilterFor(Type.SOCIAL_FOLLOWERS, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.SOCIAL_FOLLOWERS, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.SOCIAL_FOLLOWERS, "*"),

                // Own blocking/blockers changes
                Broadcast.createCreateIntentFilterFor(Type.SOCIAL_BLOCKING, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.SOCIAL_BLOCKING, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.SOCIAL_BLOCKING, "*"),
                Broadcast.createCreateIntentFilterFor(Type.SOCIAL_BLOCKERS, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.SOCIAL_BLOCKERS, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.SOCIAL_BLOCKERS, "*"),

                // Comments
                Broadcast.createUpdateIntentFilterFor(Type.COMMENTS, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.COMMENTS, "*"),

                // OOI Specific (Own data structures)
                Broadcast.createUpdateIntentFilterFor(Type.PURCHASES, id),
                Broadcast.createUpdateIntentFilterFor(Type.BASKETS, id),
                Broadcast.createDeleteIntentFilterFor(Type.BASKETS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_BASKETS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_BASKETS, id),
                Broadcast.createUpdateIntentFilterFor(Type.CONDITIONS, id),
                Broadcast.createDeleteIntentFilterFor(Type.CONDITIONS, id),
                Broadcast.createUpdateIntentFilterFor(Type.CHALLENGES, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.CHALLENGES, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_CONDITIONS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_CONDITIONS, id),

                // Own data structures
                Broadcast.createUpdateIntentFilterFor(Type.TOURS, id),
                Broadcast.createDeleteIntentFilterFor(Type.TOURS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_TOURS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_TOURS, id),
                Broadcast.createUpdateIntentFilterFor(Type.TRACKS, id),
                Broadcast.createDeleteIntentFilterFor(Type.TRACKS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_TRACKS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_TRACKS, id),
                Broadcast.createUpdateIntentFilterFor(Type.POIS, id),
                Broadcast.createDeleteIntentFilterFor(Type.POIS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_POIS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_POIS, id),
                Broadcast.createUpdateIntentFilterFor(Type.GASTRONOMIES, id),
                Broadcast.createDeleteIntentFilterFor(Type.GASTRONOMIES, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_GASTRONOMIES, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_GASTRONOMIES, id),
                Broadcast.createUpdateIntentFilterFor(Type.IMAGES, id),
                Broadcast.createDeleteIntentFilterFor(Type.IMAGES, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_IMAGES, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_IMAGES, id),
                Broadcast.createUpdateIntentFilterFor(Type.FACILITIES, id),
                Broadcast.createDeleteIntentFilterFor(Type.FACILITIES, id),
                Broadcast.createUpdateIntentFilterFor(Type.SOCIAL_GROUPS, id),
                Broadcast.createDeleteIntentFilterFor(Type.SOCIAL_GROUPS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_FACILITIES, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_FACILITIES, id),

                // Own starred basket id changes
                Broadcast.createCreateIntentFilterFor(Type.STARRED_BASKETS, id),
                Broadcast.createDeleteIntentFilterFor(Type.STARRED_BASKETS, id),

                // Own team activities changes
                Broadcast.createUpdateIntentFilterFor(Type.TEAM_ACTIVITIES, id),
                Broadcast.createDeleteIntentFilterFor(Type.TEAM_ACTIVITIES, id),

                // Offline Maps
                IntentFilter().apply {
                    // This action is not made through the Broadcast helpers. It is listened for as
                    // a plain action string, so whatever sends it must use exactly this text.
                    addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED")
                }
            )
    }
}
