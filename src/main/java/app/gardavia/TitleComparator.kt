/*
 * Orders MediaValue items by title using compareValues, so null titles sort first.
 */
package app.gardavia

import com.zendelix.sdk.objects.ooi.MediaValue
import java.util.Comparator

class TitleComparator : Comparator<Any> {

    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as MediaValue).title, (b as MediaValue).title)
    }
}
