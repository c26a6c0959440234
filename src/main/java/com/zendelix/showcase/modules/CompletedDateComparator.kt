/*
 * Sorts challenges by participant completion date, latest first, with missing dates last;
 * non-Challenge elements fail the cast.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.Challenge
import java.util.Comparator

class CompletedDateComparator : Comparator<Any> {
    override fun compare(first: Any?, second: Any?): Int {
        return compareValues((second as Challenge).challengeParticipant?.completedDateTime, (first as Challenge).challengeParticipant?.completedDateTime)
    }
}
