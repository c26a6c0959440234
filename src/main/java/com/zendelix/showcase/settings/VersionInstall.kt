/*
 * Result for a first launch, carrying the current version code.
 */
package com.zendelix.showcase.settings

data class VersionInstall(val versionCode: Int) : VersionState()
