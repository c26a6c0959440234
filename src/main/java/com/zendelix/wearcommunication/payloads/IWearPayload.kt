package com.zendelix.wearcommunication.payloads

import java.io.Serializable

/** Data sent between phone and watch as the bytes of one message. */
interface IWearPayload : Serializable {
    fun getByteArray(): ByteArray?
}
