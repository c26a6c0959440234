/*
 * Requests one map tile by sending TileDetails, a style plus x, y and a step value sent under key
 * z, as JSON, and wraps the reply bytes in a BitmapPayload. TileDetails is both the outgoing
 * payload and what fromBytes rebuilds. Auto-detection is disabled on both sides, so only annotated
 * members map to JSON keys, and read errors propagate from fromBytes.
 */
package com.zendelix.wearcommunication.requests.map

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.IWearPayload

class TileRequest(payload: TileDetails) : WearRequest<BitmapPayload>(TILE_REQUEST, payload) {
    companion object {
        const val TILE_REQUEST = "/tile_request"
    }

    /**
     * Unlike the other requests here, null bytes are not filtered out; BitmapPayload receives them
     * as they are.
     */
    override fun createResponse(bytes: ByteArray?): BitmapPayload {
        return BitmapPayload(bytes)
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TileDetails : IWearPayload {
        companion object {
            private const val serialVersionUID = 6856379603886136889L

            fun fromBytes(bytes: ByteArray): TileDetails? {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule.Builder().build())
                mapper.disable(
                    MapperFeature.AUTO_DETECT_CREATORS,
                    MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS)
                return mapper.readValue<TileDetails>(bytes)
            }
        }

        constructor()

        /**
         * The z argument lands in step, which is written under the JSON key z. For example,
         * TileDetails("s", 3, 5, 12) yields keys mapStyle "s", x 3, y 5 and z 12.
         */
        constructor(mapStyle:String, x:Int, y:Int, z:Int) {
            this.mapStyle = mapStyle
            this.x = x
            this.y = y
            this.step = z
        }

        val load_scale = 1

        @JsonProperty("mapStyle")
        var mapStyle: String? = null

        @JsonProperty("x")
        var x: Int? = null

        @JsonProperty("y")
        var y: Int? = null

        @JsonProperty("z")
        var step: Int? = null

        /**
         * For the example tile this gives "s 3 5 12"; with a null style it gives "no map 3 5 12",
         * and null coordinates print as null.
         */
        override fun toString() : String {
            return if(mapStyle != null) {
                mapStyle + " " + x +  " " + y + " " + step
            } else {
                "no map $x $y $step"
            }
        }

        /**
         * Besides returning the JSON bytes, it prints them as UTF-8 text to standard output.
         */
        @JsonIgnore
        override fun getByteArray(): ByteArray? {
            val mapper = ObjectMapper()
            mapper.disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS)
            val result = mapper.writeValueAsBytes(this)
            println(result.toString(Charsets.UTF_8))
            return result
        }
    }
}
