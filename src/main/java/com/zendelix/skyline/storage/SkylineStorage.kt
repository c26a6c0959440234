package com.zendelix.skyline.storage

import java.io.File

/** The Skyline photos kept on the device; [directory] is set by whoever stores them. */
class SkylineStorage private constructor() {
    var directory: File? = null

    /** Deletes every stored photo. */
    fun clear() {
        directory?.listFiles()?.forEach { it.deleteRecursively() }
    }

    companion object {
        private val instance = SkylineStorage()

        @JvmStatic fun getInstance() = instance
    }
}
