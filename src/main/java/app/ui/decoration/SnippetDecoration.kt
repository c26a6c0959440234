/*
 * Draws status badges over each visible RecyclerView row after the rows themselves are painted.
 * Icons are decoded once at construction and tinted through one shared Paint, whose
 * LightingColorFilter multiplies each pixel by the chosen color so the white source bitmaps take
 * that color. For each child, onDrawOver maps the view back to an OoiSnippet through getSnippetAt
 * and derives deleted, locked, offline and my-map flags. It then stacks the matching icons along
 * the bottom edge from the right corner leftward, mirrored when the right-to-left flag is set,
 * while a primary-image badge goes in the opposite top corner.
 */
package app.ui.decoration

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.edit.EditImagesFragment
import app.extensions.contentOf
import app.feed.FeedItemAdapter
import app.livedata.OfflineMapsLiveData
import app.log.ViewHelpers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import de.geomobile.tourinfo.R
import app.util.DimensionUtils

/**
 * Adds symbol overlay to snippets (or OOIs in general)
 */
class SnippetDecoration(context: Context, @ColorRes iconColor: Int = R.color.oa_gray_4b, private val margin: Int = DimensionUtils.dpToPx(context, 8f)) : RecyclerView.ItemDecoration() {

    /**
     * Shared by every drawBitmap call; its filter is fixed at construction, so a dark-mode switch
     * only shows in a newly created decoration.
     */
    private val paint: Paint

    private val offlineIcon: Bitmap
    private val lockIcon: Bitmap
    private val myMapIcon: Bitmap
    private val trashIcon: Bitmap
    private val imageIcon: Bitmap

    /**
     * Read once from a boolean resource; it flips the side the bottom badges start from and moves
     * the image badge to the other side.
     */
    private var isRightToLeft: Boolean

    init {
        offlineIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_offline_alt_white)
        lockIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_lock_white)
        myMapIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_added_to_my_map_white)
        trashIcon = BitmapFactory.decodeResource(context.resources, R.drawable.trash_can)
        imageIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_image)

        isRightToLeft = context.resources.getBoolean(R.bool.is_right_to_left)

        paint = Paint().apply {
            isAntiAlias = true
            // In dark mode the iconColor argument is ignored and a fixed gray is used instead.
            colorFilter = if (ViewHelpers.isDarkMode(context)) {
                LightingColorFilter(
                        ContextCompat.getColor(context, R.color.oa_gray_97),
                        0
                )
            } else {
                LightingColorFilter(
                        ContextCompat.getColor(context, iconColor),
                        0
                )
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Looked up once per frame rather than per child; when it or its value is null, snippets
        // that are not offline-map snippets never count as offline.
        val offlineMapsLiveData = OfflineMapsLiveData.findInstance(parent.context)
        val myMap = RepositoryManager.instance(parent.context)
                .myMap

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildViewHolder(child).bindingAdapterPosition
            // Rows that do not resolve to a snippet are left without badges.
            val snippet = getSnippetAt(parent, adapterPosition) ?: continue

            val isInMyMap = myMap.hasId(snippet.id)
            // A snippet is visible when published, and avalanche reports, other and challenge
            // types are visible whatever their workflow; a null meta never counts as published.
            val isVisible = snippet.meta?.workflow == Meta.WorkflowState.PUBLISHED || (snippet.type == OoiType.AVALANCHE_REPORT
                    || snippet.type == OoiType.OTHER || snippet.type == OoiType.CHALLENGE)
            val isDeleted = snippet.meta?.workflow == Meta.WorkflowState.DELETED

            // Offline-map snippets count as offline when they carry a local map id; every other
            // snippet counts when the offline-maps state lists it as downloaded or pending.
            val isSelected: Boolean = if (snippet is OtherSnippet && snippet.data is OfflineMapSnippetData) {
                (snippet.data as? OfflineMapSnippetData)?.localOfflineMapId != null
            } else {
                offlineMapsLiveData?.value?.let {
                    it.hasOfflineMap(snippet.id) || it.isOfflinePending(snippet.id)
                } ?: false
            }

            val imagePrimary = snippet is ImageSnippet && snippet.hasRelation(ImageSnippet.Relation.IS_PRIMARY)

            // Deleted takes precedence over locked, so at most one of trash and lock is drawn, and
            // it takes the outermost bottom slot.
            when {
                isDeleted -> {
                    // Example, left-to-right: a child with right edge 100, margin 8 and a
                    // 24px-wide trash icon gives left = 100 - 24 - 8 = 68.
                    val left = if (isRightToLeft) child.left + margin else child.right - trashIcon.width - margin
                    val top = child.bottom - trashIcon.height - margin
                    c.drawBitmap(trashIcon, left.toFloat(), top.toFloat(), paint)
                }
                !isVisible -> {
                    val left = if (isRightToLeft) child.left + margin else child.right - lockIcon.width - margin
                    val top = child.bottom - lockIcon.height - margin
                    c.drawBitmap(lockIcon, left.toFloat(), top.toFloat(), paint)
                }
            }

            if (isSelected) {
                // Starts at the outermost slot and shifts one icon width inward when a trash or
                // lock icon already sits there, so the badges touch without a gap.
                var left = if (isRightToLeft) child.left + margin else child.right - offlineIcon.width - margin
                val top = child.bottom - offlineIcon.height - margin
                if (isDeleted) {
                    left = if (isRightToLeft) left + trashIcon.width else left - trashIcon.width
                } else if (!isVisible) {
                    left = if (isRightToLeft) left + lockIcon.width else left - lockIcon.width
                }
                c.drawBitmap(offlineIcon, left.toFloat(), top.toFloat(), paint)
            }

            if (imagePrimary) {
                // The image badge sits on the top edge at the side opposite the bottom badges.
                val left = if (isRightToLeft) child.right - imageIcon.width - margin else child.left + margin
                val top = child.top + margin
                c.drawBitmap(imageIcon, left.toFloat(), top.toFloat(), paint)
            }

            if (isInMyMap) {
                // Shifts past the trash or lock slot and past the offline slot, so with all three
                // present this icon is third from the corner. Example, left-to-right, right edge
                // 100, margin 8, all icons 24px wide, deleted and offline: 68, then 44, then 20.
                var left = if (isRightToLeft) child.left + margin else child.right - myMapIcon.width - margin
                val top = child.bottom - myMapIcon.height - margin
                if (isDeleted) {
                    left = if (isRightToLeft) left + trashIcon.width else left - trashIcon.width
                } else if (!isVisible) {
                    left = if (isRightToLeft) left + lockIcon.width else left - lockIcon.width
                }
                if (isSelected) {
                    left = if (isRightToLeft) left + offlineIcon.width else left - offlineIcon.width
                }
                c.drawBitmap(myMapIcon, left.toFloat(), top.toFloat(), paint)
            }
        }
    }

    /**
     * Resolves a list position by checking the adapter's concrete type; a feed adapter yields the
     * snippet held by the FeedItem through contentOf, and an unknown adapter or a null item gives
     * null.
     */
    fun getSnippetAt(recyclerView: RecyclerView, listPosition: Int): OoiSnippet? {
        when {
            recyclerView.adapter is OoiSnippetAdapter -> {
                val adapter = recyclerView.adapter as OoiSnippetAdapter?
                return adapter?.getItem(listPosition)
            }
            recyclerView.adapter is EditImagesFragment.ImagesAdapter -> {
                val adapter = recyclerView.adapter as EditImagesFragment.ImagesAdapter?
                return adapter?.getImage(listPosition)
            }
            recyclerView.adapter is FeedItemAdapter -> {
                val adapter = recyclerView.adapter as FeedItemAdapter?
                val feedItem: FeedItem = adapter?.getItem(listPosition) ?: return null

                return feedItem.contentOf()
            }
        }

        return null
    }

}
