package com.zendelix.skyline

import android.content.Context
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer

/** Runs the androidx.startup initializers Skyline relies on (the process lifecycle). */
object StartupInitializer {
    @JvmStatic
    fun initialize(context: Context) {
        AppInitializer.getInstance(context).initializeComponent(ProcessLifecycleInitializer::class.java)
    }
}
