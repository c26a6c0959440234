/*
 * Callback that receives the media id the audio panel switched to.
 */
package app.dradezo

interface MediaSelectionListener {

    fun onMediaIdSelected(mediaId: String?)
}
