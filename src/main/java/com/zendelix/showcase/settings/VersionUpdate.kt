package com.zendelix.showcase.settings

/**
 * To be used when the version got updated compared to the previously recorded version code
 */
data class VersionUpdate(val previousVersionCode: Int, val newVersionCode: Int) : VersionState()
