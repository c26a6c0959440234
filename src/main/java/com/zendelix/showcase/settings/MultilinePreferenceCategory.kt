package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * PreferenceCategory without the limit of one line of text for the summary.
 */
class MultilinePreferenceCategory(context: Context, attrs: AttributeSet?) :
    PreferenceCategory(context, attrs) {

    /**
     * The summary view must exist and be a TextView, or the cast throws.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        (holder.findViewById(android.R.id.summary) as TextView).apply {
            isSingleLine = false
        }
    }
}
