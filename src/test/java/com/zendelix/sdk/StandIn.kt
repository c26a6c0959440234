package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import contentserver.ContentServer

/** The content server stand-in and an SDK instance that talks to it. */
class StandIn {
    val server: ContentServer = ContentServer.start(0)

    fun oax(context: Context): OAX {
        val configuration = Configuration.builder()
            .projectId("tourinfo")
            .apiKey("tourinfo-app")
            .apiServer(Configuration.ApiServer.other("localhost:" + server.port()))
            .build()
        OA.sharedConfiguration = configuration
        return OAX(context, configuration)
    }

    fun stop() {
        server.stop()
        OA.sharedConfiguration = null
        // The repository manager is a singleton bound to this server: the next test gets a new one.
        RepositoryManager::class.java.getDeclaredField("unique").apply { isAccessible = true }.set(null, null)
    }
}
