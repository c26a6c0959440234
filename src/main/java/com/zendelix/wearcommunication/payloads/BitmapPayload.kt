/*
 * Carries an image between phone and watch as PNG bytes: a bitmap is compressed once when the
 * payload is made, and decoded again each time its bitmap is read.
 */
package com.zendelix.wearcommunication.payloads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** An image, sent as PNG. */
class BitmapPayload(private val bytes: ByteArray?) : IWearPayload {
    constructor(bitmap: Bitmap?) : this(bitmap?.let {
        ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }.toByteArray()
    })

    /**
     * Decodes anew on every read; null when there are no bytes or they hold no image.
     */
    val bitmap: Bitmap?
        get() = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    override fun getByteArray(): ByteArray? = bytes
}
