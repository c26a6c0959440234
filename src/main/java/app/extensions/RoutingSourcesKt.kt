/*
 * Collects the distinct routing sources named by every vector source of an offline map config,
 * dropping raw values that RoutingSource.from maps to null. When no source remains, it returns OSM
 * alone.
 */
@file:JvmName("RoutingSourcesKt")
package app.extensions

import app.basemap.OfflineMapConfig2
import com.zendelix.sdk.modules.RoutingModule

fun OfflineMapConfig2.collectRoutingSources(): Set<RoutingModule.RoutingSource> {
    val set = mutableSetOf<RoutingModule.RoutingSource>()

    vectorSources.forEach { item ->
        set.addAll(item.sources.mapNotNull { source -> RoutingModule.RoutingSource.from(source.mRawValue) })
    }

    return if (set.isEmpty()) setOf(RoutingModule.RoutingSource.OSM) else set
}
