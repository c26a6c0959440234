package app.viewmodel

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A [Comparator] which orders [OoiDetailed] items by their last modified time.
 * This comparator sorts in descending order: The item with the latest
 * modification time is ordered first.
 *
 * @see OoiRelatedViewModel
 */
class LastModifiedComparator : Comparator<Any> {

    override fun compare(ooi1: Any, ooi2: Any): Int {
        // Throws ClassCastException for anything that is not an OoiDetailed.
        val timestamp1 = (ooi1 as OoiDetailed).meta?.timestamp?.lastModifiedAt
        val timestamp2 = (ooi2 as OoiDetailed).meta?.timestamp?.lastModifiedAt

        // The arguments are swapped to sort newest first. compareValues ranks null lowest, so
        // items without a timestamp end up last.
        return compareValues(timestamp2, timestamp1)
    }
}
