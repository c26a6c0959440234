package com.zendelix.showcase.settings

/**
 * The version has not changed compared to the previously recorded version code
 */
object NoVersionChange : VersionState()
