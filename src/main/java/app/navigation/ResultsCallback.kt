/*
 * Callback contract through which implementers receive a loaded user (nullable, with its sync
 * status) and a nullable for-you answer, each alongside the OAX, Glide requests and formatter
 * factory for rendering, plus an item-open event.
 */
package app.navigation

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User

import app.format2.FormatterFactory

interface ResultsCallback {
    fun onUserLoaded(
        oaxStash: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    )

    fun onForYouLoaded(
        oaxStash: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        forYouAnswer: ForYouAnswer?
    )

    fun onItemOpened(navigationEvent: NavigationListener?)
}
