package com.zendelix.sdk.api.contents

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Compares two OoiSnippet by the index orders from the ids.
 */
internal class ContentsIdComparator(
    private val ids: List<String>,
) : Comparator<OoiSnippet> {

    override fun compare(
        left: OoiSnippet,
        right: OoiSnippet,
    ): Int {
        // Ids missing from the list get index -1, so they sort before all listed ids. A duplicated
        // id uses its first index.
        val idsIndexLeft: Int = ids.indexOf(left.id)
        val idsIndexRight: Int = ids.indexOf(right.id)

        return idsIndexLeft.compareTo(idsIndexRight)
    }
}
