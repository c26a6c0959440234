/*
 * Converts an exercise session and its timed segments to and from JSON, so they can travel as an
 * IWearPayload. The fromBytes and fromString methods build a Jackson mapper with the Kotlin module
 * and getter auto-detection turned off, then read the payload. getJsonString writes the payload
 * from its fields, and getByteArray encodes that text. The status value lets either side mark a
 * payload as data being sent or as received.
 */
package com.zendelix.wearcommunication.payloads

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Keys the reader does not recognise are skipped, so an unknown key in the JSON does not stop
 * parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class HealthConnectPayload : IWearPayload {

    companion object {
        /**
         * New payloads start with this status. The receiving side can set STATUS_RECEIVED (2)
         * instead.
         */
        const val STATUS_SEND_DATA: Int = 1
        const val STATUS_RECEIVED: Int = 2

        /**
         * Reads JSON from raw bytes. The Kotlin module lets Jackson build the nested data classes
         * through their constructors. Badly formed JSON makes readValue throw.
         */
        fun fromBytes(bytes: ByteArray): HealthConnectPayload {
            var mapper = JsonMapper.Builder(JsonMapper())
                .disable(MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS)
                .build()
            mapper.registerModule(KotlinModule.Builder().build())
            return mapper.readValue(bytes)
        }

        /**
         * Does the same as fromBytes but takes the JSON as text.
         */
        fun fromString(string: String): HealthConnectPayload {
            var mapper = JsonMapper.Builder(JsonMapper())
                .disable(MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS)
                .build()
            mapper.registerModule(KotlinModule.Builder().build())
            return mapper.readValue(string)
        }
    }

    /**
     * In JSON this property uses the key storage_id, not the Kotlin name.
     */
    @JsonProperty("storage_id")
    var databaseId: String? = null

    @JsonProperty("local_id")
    var localId: String? = null

    @JsonProperty("exercise")
    var exercise: HealthExerciseSessionRecord? = null

    /**
     * This stays null until the first call to add, so a payload with no segments writes null here.
     */
    @JsonProperty("segments")
    var segments: MutableList<HealthSegment>? = null

    @JsonProperty("status")
    var status: Int = STATUS_SEND_DATA

    /**
     * Creates the list the first time it is needed, then appends. Segments keep the order in which
     * add was called.
     */
    fun add(segment: HealthSegment) {
        if (null == segments) {
            segments = ArrayList()
        }
        segments?.add(segment)
    }

    // serializes via fields only; getters, setters and creators are not auto-detected
    fun getJsonString(): String {

        var mapper = JsonMapper.Builder(JsonMapper())
            .disable(MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS)
            .build()

        // registerModule returns this same mapper, so the setVisibility calls that follow change
        // it before it writes.
        mapper.registerModule(KotlinModule.Builder().build())
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
        val string = mapper.writeValueAsString(this)

        return string
    }

    override fun getByteArray(): ByteArray {

        val string = getJsonString()
        // Kotlin's toByteArray encodes the text as UTF-8.
        return string.toByteArray()
    }

    /**
     * Start and end are required Longs. The other fields are nullable, and only calories can be
     * changed after the segment is built.
     */
    data class HealthSegment(
        @JsonProperty("start") val start: Long,
        @JsonProperty("end") val end: Long,
        @JsonProperty("distance") val distance: Double?,
        @JsonProperty("elevationGain") val elevationGain: Double?,
        @JsonProperty("calories") var calories: Double?,
        @JsonProperty("speed") val speed: MutableList<HealthSpeedSample>?,
        @JsonProperty("heartRate") val heartRate: MutableList<HealthHeartRateSample>?,
    ) {
    }


    /**
     * This JSON key is the lower-case heartrate, while the segment's list key is heartRate.
     */
    data class HealthHeartRateSample(
        @JsonProperty("time") val time: Long,
        @JsonProperty("heartrate") val heartrate: Double
    ) {
    }

    data class HealthSpeedSample(
        @JsonProperty("time") val time: Long,
        @JsonProperty("speed") val speed: Double
    ) {
    }

    /**
     * Type and title must be present as strings. Notes may be null.
     */
    data class HealthExerciseSessionRecord(
        @JsonProperty("start") val start: Long,
        @JsonProperty("end") val end: Long,
        @JsonProperty("type") val type: String,
        @JsonProperty("title") val title: String,
        @JsonProperty("notes") val notes: String?
    ) {
    }

}
