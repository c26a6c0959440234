/*
 * Text sent as UTF-8 bytes; a null string and null bytes map to each other both ways.
 */
package com.zendelix.wearcommunication.payloads

/** A UTF-8 text. */
class StringPayload(val string: String?) : IWearPayload {
    constructor(bytes: ByteArray?) : this(bytes?.toString(Charsets.UTF_8))

    override fun getByteArray(): ByteArray? = string?.toByteArray(Charsets.UTF_8)
}
