/*
 * Checks that LastModifiedComparator orders tours by the last-modified value in their meta
 * timestamp. The newest comes first, and tours without a value come after all dated ones.
 */
package app.viewmodel

import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.verbose.Tour
import org.junit.Assert.assertEquals
import org.junit.Test

class LastModifiedComparatorTest {

    /**
     * Builds a tour with only an id, a title and the last-modified string, which may be null.
     */
    private fun tour(id: String, modified: String?) = Tour.builder().id(id).title(id)
        .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(modified).build()).build()).build()

    @Test
    fun sortsNewestFirstAndUndatedLast() {
        val tours = listOf(tour("old", "2024-01-01T10:00:00Z"), tour("none", null), tour("new", "2025-06-01T10:00:00Z"))
        assertEquals(listOf("new", "old", "none"), tours.sortedWith(LastModifiedComparator()).map { it.id })
    }
}
