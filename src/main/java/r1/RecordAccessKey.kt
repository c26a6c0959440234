/*
 * Pairs a Health Connect record class with an integer access type and gives the pair value
 * equality, so keys match only when both parts are equal.
 */
package r1

import androidx.annotation.Keep as Keep2
import kotlin.reflect.KClass
import androidx.health.connect.client.records.Record as RecordType

class RecordAccessKey(val recordType: KClass<out RecordType>, val accessType: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecordAccessKey) return false
        if (recordType != other.recordType) return false
        return accessType == other.accessType
    }

    /**
     * Mixes both fields used by equals; for example, a class hash of 10 with access type 2 gives
     * 10*31+2 = 312.
     */
    override fun hashCode(): Int = recordType.hashCode() * 31 + accessType

    companion object
    {
        const val ACCESS_READ_N_WRITE: Int = 2

        @Keep2
        fun forRecordType( recordType: KClass<out RecordType>) = RecordAccessKey(recordType, ACCESS_READ_N_WRITE)
    }
}
