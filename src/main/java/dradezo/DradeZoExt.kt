package dradezo

import android.content.Context
import android.net.Uri
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Returns the images of this `OoiDetailed` that are valid for the audio guide.
 */
internal fun OoiDetailed.dradeZoImages(): List<Image>? {
    // A null or empty image list yields null rather than an empty list. If no image matches, the
    // result is an empty list, not null.
    if (images == null || images!!.isEmpty()) {
        return null
    }
    return images!!.filter { it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_DRADEZO) }
        .filterNotNull()
}

/**
 * Returns `true` if this `OoiDetailed` has images valid for the audio guide.
 */
internal fun OoiDetailed.hasAudioImages(): Boolean {
    // Uses the same test as dradeZoImages, so the two must be changed together to stay
    // consistent. Null or no images gives false.
    if (images == null || images!!.isEmpty()) {
        return false
    }
    return images!!.any { it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_DRADEZO) }
}

/**
 * Image ids are passed in list order, because buildMediaItems matches the returned URLs to images
 * by position.
 */
fun List<Image>.toMediaItems(context: Context, callback: ResultListener<List<MediaItem>>) {
    RepositoryManager.instance(context)
        .getAudioUrls(map { it.id })
            .async(ResultListener { overriddenUrls ->
                buildMediaItems(callback, overriddenUrls)
            })
}

// Prefers the URL returned for the same index over the image's own audio file.
private fun List<Image>.buildMediaItems(
    callback: ResultListener<List<MediaItem>>,
    overriddenUrls: List<String?>?
) {
    val items =
        mapIndexed { index, image ->
            val overriddenUrl = overriddenUrls?.get(index)
            val uri = Uri.parse(overriddenUrl ?: image.audioInfo.audioFile)

            val builder = MediaItem.Builder()
                .setMediaId(image.id)
                .setUri(uri)
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(image.title)
                    .build())


            // The long text is preferred, then the short one. If texts is null, null is passed.
            builder.setTag(image.texts?.long ?: image.texts?.short)
            builder.build()
        }
    callback.onResult(items.toList())
}

/**
 * Builds one progressive source per item from a single shared factory, keeping the input order.
 */
fun List<MediaItem>.toMediaSources(dataSourceFactory: DataSource.Factory): List<MediaSource> {
    val result = mutableListOf<MediaSource>()

    val progressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)

    for (mediaItem in this) {
        val mediaSource = progressiveMediaSource.createMediaSource(mediaItem)
        result += mediaSource
    }

    return result
}

/**
 * `true` if the snippet has a POI type.
 */
val OoiSnippet.isPoiType: Boolean
    get() =
        type == OoiType.POI || type == OoiType.LODGING || type == OoiType.HUT || type == OoiType.FACILITY || type == OoiType.GASTRONOMY
