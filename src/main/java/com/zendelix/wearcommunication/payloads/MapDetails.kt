/*
 * Holds a map style string and sends it as a JSON payload. Only the annotated style field is read
 * or written, because auto-detection of creators, fields, getters and is-getters is turned off.
 * version, innerStep and outerStep have no annotation, so they never go into the JSON.
 */
package com.zendelix.wearcommunication.payloads

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

@JsonIgnoreProperties(ignoreUnknown = true)
class MapDetails(style: String) : IWearPayload {

    companion object {
        fun fromBytes(bytes: ByteArray): MapDetails {
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule.Builder().build())
            mapper.disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS
            )

            // The received JSON carries no step values.
            val mapDetails = mapper.readValue<MapDetails>(bytes)
            // These lines set the step values back to 18 and 3 after parsing.
            mapDetails.innerStep = 18
            mapDetails.outerStep = 3


            return mapDetails
        }
    }

    var version = 1

    @JsonProperty("style")
    var style = style

    var innerStep = 18

    var outerStep = 3
    /**
     * The JSON written holds only the style key. For example, style "dark" gives {"style":"dark"}.
     */
    override fun getByteArray(): ByteArray {
        val mapper = ObjectMapper()
        mapper.disable(
            MapperFeature.AUTO_DETECT_CREATORS,
            MapperFeature.AUTO_DETECT_FIELDS,
            MapperFeature.AUTO_DETECT_GETTERS,
            MapperFeature.AUTO_DETECT_IS_GETTERS
        )
        return mapper.writeValueAsBytes(this)
    }


}
