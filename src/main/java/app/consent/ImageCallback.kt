/*
 * Single-method callback that receives an image and its key, either of which may be null.
 */
package app.consent

import com.zendelix.sdk.objects.ooi.verbose.Image

fun interface ImageCallback {
    fun onImageReady(key: String?, image: Image?)
}
