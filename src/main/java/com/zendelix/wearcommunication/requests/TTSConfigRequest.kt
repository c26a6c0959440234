/*
 * Sends a StringPayload under the TTS config path and wraps the raw reply bytes directly in a new
 * StringPayload, or returns null when there are no bytes.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.StringPayload

class TTSConfigRequest(payload: StringPayload)
    : WearRequest<StringPayload>(TTS_CONFIG_REQUEST, payload) {
    companion object {
        const val TTS_CONFIG_REQUEST = "/tts_config_request"
    }

    override fun createResponse(byteArray: ByteArray?): StringPayload? {
        return byteArray?.let { StringPayload(it) }
    }
}
