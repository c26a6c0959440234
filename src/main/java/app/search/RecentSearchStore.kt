/*
 * Keeps a capped, de-duplicated history of search suggestions in shared preferences. Each
 * suggestion is stored as JSON under a key that is its save time in milliseconds. addSuggestion
 * writes a new entry and then lets loadRecentEntries prune the store to the ten newest distinct
 * values. loadSuggestions parses those entries, deletes any it cannot parse and caches the list
 * that filterSuggestions narrows. Any add or clear drops that cache.
 */
package app.search

import android.content.Context
import androidx.annotation.IntRange
import androidx.core.content.edit
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.search.Suggestion
import de.geomobile.tourinfo.R
import java.io.IOException

class RecentSearchStore private constructor(private val context: Context) {

    /**
     * getInstance builds a new store on each call, so every instance keeps its own cached list.
     */
    companion object {

        /**
         * The maximum number of stored recent searches.
         */
        private const val MAX_COUNT = 10

        /**
         * Create a new instance.
         */
        @JvmStatic
        fun getInstance(context: Context) = RecentSearchStore(context)

    }

    private val preferences = context.getSharedPreferences("recent_search_preferences", Context.MODE_PRIVATE)
    private val mapper = ObjectMappers.getSharedValidatingMapper()

    /**
     * Parsed result of the last loadSuggestions, or null when stale; filterSuggestions reloads
     * when it is null.
     */
    private var suggestions: List<Suggestion>? = null

    /**
     * Load the recent searches from the store.
     */
    fun loadSuggestions(): List<Suggestion> {
        val allEntries = loadRecentEntries()

        val validSuggestions = mutableListOf<Suggestion>()
        val invalidSuggestions = mutableListOf<String>()

        // The map keeps newest-first insertion order, so the result is newest first.
        for ((json, timestamp) in allEntries) {
            try {
                val suggestion = mapper.readValue(json, Suggestion::class.java)
                validSuggestions.add(suggestion)
            } catch (e: IOException) {
                // The key of an entry is its timestamp, so this queues the unreadable entry for
                // deletion.
                invalidSuggestions.add(timestamp.toString())
            }
        }

        removeEntries(invalidSuggestions)

        suggestions = validSuggestions
        return validSuggestions
    }

    /**
     * Return the newest distinct entries (JSON to timestamp) and remove all other keys from the store.
     */
    fun loadRecentEntries(): Map<String, Long> {
        val validKeys = mutableListOf<Long>()
        val invalidKeys = mutableListOf<String>()

        for (key in preferences.all.keys) {
            val timestamp = key.toLongOrNull()
            if (timestamp != null) {
                validKeys.add(timestamp)
            } else {
                invalidKeys.add(key)
            }
        }

        // Descending order puts the newest timestamps first.
        val sortedKeys = validKeys.sortedWith { lhs, rhs -> -lhs.compareTo(rhs) }

        val topEntries = mutableMapOf<String, Long>()
        for (key in sortedKeys) {
            val currentEntry = preferences.getString(key.toString(), null)

            // Only the newest key for each JSON value is kept; e.g. keys 300→"A", 200→"B", 100→"A"
            // give A→300 and B→200, and key 100 is removed below. Keys with a null value are
            // skipped and so are also removed.
            if (currentEntry != null && !topEntries.containsKey(currentEntry)) {
                topEntries[currentEntry] = key

                // Stops after MAX_COUNT distinct values; all older keys fall into keysToRemove.
                if (topEntries.size == MAX_COUNT) {
                    break
                }
            }
        }

        // Every numeric key not chosen above is deleted along with the non-numeric keys.
        val keysToRemove = validKeys
            .subtract(topEntries.values)
            .map { it.toString() }

        invalidKeys.addAll(keysToRemove)

        removeEntries(invalidKeys)
        return topEntries
    }

    /**
     * @suppress
     */
    fun removeEntries(keys: List<String>) {
        preferences.edit {
            for (key in keys) {
                remove(key)
            }
        }
    }

    /**
     * Add a single [Suggestion] to the store.
     */
    fun addSuggestion(suggestion: Suggestion?) {
        if (suggestion != null
            && suggestion.isValid()
            && suggestion.title != context.getString(R.string.current_location)
        ) {
            try {
                val serializedSuggestion = mapper.convertValue(suggestion, ObjectNode::class.java)
                val entryValue = mapper.writeValueAsString(serializedSuggestion)

                // A second add within the same millisecond overwrites the first entry.
                val entryId = System.currentTimeMillis().toString()

                preferences
                    .edit()
                    .putString(entryId, entryValue)
                    .apply()

                // apply updates the in-memory preferences at once, so this prune sees the new key;
                // re-adding an existing suggestion drops its older copy and moves it to the front.
                loadRecentEntries()

                // Forces the next filterSuggestions call to re-read the store.
                suggestions = null
            } catch (e: JsonProcessingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Load a filtered list of suggestions.
     */
    fun filterSuggestions(
        @IntRange(from = 1) count: Int = MAX_COUNT,
        titleFilter: String? = null,
        typeFilter: Suggestion.Type? = null
    ): List<Suggestion> {
        var result = suggestions ?: loadSuggestions()

        if (titleFilter != null) {
            // Case-sensitive substring match on the title.
            result = result.filter { item ->
                item.title.contains(titleFilter)
            }
        }

        if (typeFilter != null) {
            // Matches by reference identity.
            result = result.filter { item ->
                item.type === typeFilter
            }
        }

        // The filters run before the cap, so count limits the matching items, not the stored ones.
        return result.take(count)
    }

    /**
     * Clear all suggestions.
     */
    fun clear() {
        // Removes every key in this preferences file, including any non-numeric ones.
        preferences.edit {
            clear()
        }
        suggestions = null
    }

}
