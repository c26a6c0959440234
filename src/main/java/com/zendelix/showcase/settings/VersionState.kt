/*
 * Sealed root of the results returned by VersionInfo's version checks.
 */
package com.zendelix.showcase.settings

sealed class VersionState
