// Stand-in for the Skyline peak-view screen (the maker's camera/AR renderer, not served here): a plain
// screen that shows the launch options it got in its intent and nothing else.
package com.zendelix.skyline

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class SkylineActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        setContentView(TextView(this).apply {
            text = extras?.keySet()?.sorted()?.joinToString("\n") { "$it: ${extras.get(it)}" } ?: ""
        })
    }
}
