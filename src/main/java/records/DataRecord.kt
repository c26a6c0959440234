/*
 * Holds the common metadata of a health record, with value equality over all its properties and
 * one shared instance built entirely from the defaults.
 */
package records

import androidx.health.connect.client.records.metadata.Device
import java.time.Instant

class DataRecord(
    val id: String = "",
    val dataOrigin: PackageName = PackageName(""),
    val lastModifiedTime: Instant = Instant.EPOCH,
    val clientRecordId: String? = null,
    val clientRecordVersion: Long = 0,
    device: Device? = null
) {
    // The device passed to the constructor is not kept; it always reads as null.
    val device: Device?
        get() = null

    companion object {
        /**
         * One shared instance; every property is a read-only val, so it can be handed out
         * repeatedly.
         */
        @JvmField
        val EMPTY: DataRecord = DataRecord()
    }

    /**
     * Two records are equal when every property matches; dataOrigin compares through
     * PackageName.equals, so distinct wrappers with the same name still match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataRecord) return false

        if (id != other.id) return false
        if (dataOrigin != other.dataOrigin) return false
        if (lastModifiedTime != other.lastModifiedTime) return false
        if (clientRecordId != other.clientRecordId) return false
        if (clientRecordVersion != other.clientRecordVersion) return false
        if (device != other.device) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the same properties as equals, in the same order, with the usual 31 multiplier, so
        // equal records hash alike; a null clientRecordId or device contributes 0.
        var result = id.hashCode()
        result = 31 * result + dataOrigin.hashCode()
        result = 31 * result + lastModifiedTime.hashCode()
        result = 31 * result + (clientRecordId?.hashCode() ?: 0)
        result = 31 * result + clientRecordVersion.hashCode()
        result = 31 * result + (device?.hashCode() ?: 0)
        return result
    }
}
