package app.gardavia

import com.zendelix.sdk.objects.ooi.MediaValue
import java.util.Comparator

/**
 * Casts its arguments to MediaValue, so other types throw ClassCastException. compareValues orders
 * null titles first.
 */
class TitleComparator : Comparator<Any> {

    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues((p0 as MediaValue).title, (p1 as MediaValue).title)
    }
}
