/*
 * Requests track points by sending a timestamp as decimal text, and decodes the JSON reply into a
 * TrackSyncPayload that lists TrackSyncPointPayload entries. Both fromBytes and getByteArray turn
 * off Jackson's auto-detection, so only @JsonProperty members are written and read, and both sides
 * use the same set of keys.
 */
package com.zendelix.wearcommunication.requests

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload

class TrackSyncRequest(timestamp: Long)
    : WearRequest<TrackSyncRequest.TrackSyncPayload>(SYNC_REQUEST, StringPayload("" + timestamp)) {
    companion object {
        const val SYNC_REQUEST = "/tracksync"
    }

    /**
     * Null bytes give null, but fromBytes does not catch Jackson exceptions, so malformed JSON
     * throws out of this method.
     */
    override fun createResponse(bytes: ByteArray?): TrackSyncPayload? {
        return bytes?.let {
            TrackSyncPayload.fromBytes(bytes)
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TrackSyncPayload : IWearPayload {
        companion object {
            private const val serialVersionUID = 1L

            fun fromBytes(bytes: ByteArray): TrackSyncPayload {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule.Builder().build())
                mapper.disable(
                    MapperFeature.AUTO_DETECT_CREATORS,
                    MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS);
                return mapper.readValue<TrackSyncPayload>(bytes)
            }
        }

        constructor()

        constructor(points: List<TrackSyncPointPayload>) {
            this.points = points
        }
        @JsonProperty("points")
        var points: List<TrackSyncPointPayload>? = null

        override fun getByteArray(): ByteArray? {
            val mapper = ObjectMapper()
            mapper.disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS);
            return mapper.writeValueAsBytes(this)
        }
    }

    /**
     * One track sample. lat, lon, alt and timestamp stay null until they are set, so a point built
     * from only a timestamp serializes with null coordinates.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class TrackSyncPointPayload {
        constructor()

        constructor(lat: Double, lon: Double, timestamp: Long) {
            this.lat = lat
            this.lon = lon
            this.timestamp = timestamp
        }

        constructor(timestamp: Long) {
            this.timestamp = timestamp
        }

        @JvmField
        @JsonProperty("alt")
        var alt: Double? = null

        /**
         * Defaults to false and no constructor sets it, so it is true only when assigned directly
         * or read from JSON.
         */
        @JvmField
        @JsonProperty("segmentStart")
        var segmentStart = false

        @JvmField
        @JsonProperty("lat")
        var lat: Double? = null

        @JvmField
        @JsonProperty("lon")
        var lon: Double? = null

        @JvmField
        @JsonProperty("timestamp")
        var timestamp: Long? = null
    }
}
