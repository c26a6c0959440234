/*
 * Holds SDK-wide limits, the log tag and the API version.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.api.contents.DisplayOption

internal object Constants {

    const val ID_REQUEST_MAX_SIZE = 35000

    @JvmStatic
    fun ooiRequestBlockSize(displayOption: DisplayOption?) =
        when (displayOption) {
            DisplayOption.SNIPPET -> 50
            DisplayOption.VERBOSE -> 25
            else -> 50
        }

    /**
     * Logging prefix for warnings, errors, etc.
     */
    internal const val LOG_TAG = "OASDK"

    /**
     * API version.
     */
    internal const val VERSION = 1
}
