/*
 * Carries an optional authentication block from one side to the other as JSON. Both directions use
 * a Jackson mapper with all auto-detection turned off, so only fields marked with @JsonProperty
 * are read or written. fromBytes parses the bytes into this class. getByteArray writes the same
 * annotated fields back out. The nested AuthenticationPayload holds only nullable strings, so a
 * missing key leaves its field null.
 */
package com.zendelix.wearcommunication.payloads

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

@JsonIgnoreProperties(ignoreUnknown = true)
class WearInitPayload() : IWearPayload {

    companion object {
        private const val serialVersionUID = 1L
        fun fromBytes(bytes: ByteArray): WearInitPayload {
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule.Builder().build())
            mapper.disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS
            )
            // Badly formed JSON makes readValue throw. The auth key may be absent, in which case
            // authPayload stays null.
            return mapper.readValue<WearInitPayload>(bytes)
        }
    }

    /**
     * In JSON this property uses the key auth.
     */
    @JsonProperty("auth")
    var authPayload: AuthenticationPayload? = null

    /**
     * This marker keeps the method from being treated as a JSON property.
     */
    @JsonIgnore
    override fun getByteArray(): ByteArray {
        val mapper = ObjectMapper()
        mapper.disable(
            MapperFeature.AUTO_DETECT_CREATORS,
            MapperFeature.AUTO_DETECT_FIELDS,
            MapperFeature.AUTO_DETECT_GETTERS,
            MapperFeature.AUTO_DETECT_IS_GETTERS
        )
        // If authPayload is null, the output holds auth as null rather than leaving the key out.
        return mapper.writeValueAsBytes(this)
    }

    /**
     * Unknown keys inside the auth object are skipped as well, so a new field does not stop
     * parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AuthenticationPayload {
        @JsonProperty("token")
        var token: String? = null

        @JsonProperty("accountId")
        var accountId: String? = null

        @JsonProperty("userId")
        var userId: String? = null

        @JsonProperty("username")
        var username: String? = null

        @JsonProperty("logonOrgId")
        var logonOrgId: String? = null

        /**
         * This is kept as a plain string. No code shown here parses it as a time or checks its
         * format.
         */
        @JsonProperty("tokenExpiresAt")
        var tokenExpiresAt: String? = null

        @JsonProperty("lastLogin")
        var lastLogin: String? = null
    }

}
