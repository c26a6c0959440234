package com.zendelix.wearcommunication

/** A request received from another device: its uri, payload, and where the response goes. */
class DataPackage(val uri: String, val payload: ByteArray, val requestId: Int, val sourceNodeId: String)
