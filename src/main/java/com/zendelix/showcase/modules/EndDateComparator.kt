/*
 * Sorts challenges by end date, latest first, with null end dates last; every element must be a
 * Challenge.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.Challenge
import java.util.Comparator

class EndDateComparator : Comparator<Any> {
    override fun compare(first: Any?, second: Any?): Int {
        return compareValues((second as Challenge).endDateTime, (first as Challenge).endDateTime)
    }
}
