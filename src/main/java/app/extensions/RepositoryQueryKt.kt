/*
 * Tells whether a repository query targets the MY_MAP or PURCHASES type; any other type gives
 * false.
 */
@file:JvmName("RepositoryQueryKt")
package app.extensions

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.RepositoryQuery

fun RepositoryQuery.isMapOrPurchase(): Boolean {
    return type == Repository.Type.MY_MAP
            || type == Repository.Type.PURCHASES
}
