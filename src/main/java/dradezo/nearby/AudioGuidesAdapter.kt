/*
 * Lists detailed points of interest as rows, each a snippet view with a darkened overlay image
 * that shows a play icon, or a headphones icon when the row's item is the one DradeZoManager
 * currently holds. The adapter creates a single view type and wraps each DradeZoView in a
 * DradeZoViewHolder. On bind it forwards the data and installs an image listener that passes the
 * tapped item on to the adapter's DradeZoClickListener. While attached to a window, each row
 * registers with DradeZoManager and recomputes its icon on item or playing changes, while a tap on
 * the snippet itself opens it through OoiNavigation.
 */
package dradezo.nearby

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.compat.ContextColors
import app.extensions.ViewUtils
import app.format2.FormatterFactory
import app.log.ColorUtils
import app.menu.OoiNavigation
import app.pages.BaseListAdapter
import app.pages.OoiBindable
import com.google.android.exoplayer2.MediaItem as PlaybackEvent
import app.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import de.geomobile.tourinfo.R

/**
 * Adapter listing audio guides, each shown as a snippet with a play overlay.
 */
class AudioGuidesAdapter(val fragment: AudioGuidesFragment) : BaseListAdapter<OoiDetailed>(fragment, null) {

    /**
     * Set by the owner through setItemClickListener; while it is null, taps on the overlay image
     * do nothing.
     */
    private var itemClickListener: DradeZoClickListener? = null

    /**
     * Only DradeZoViewHolder instances are bound. Each bind installs a fresh ImageClickListener
     * that replaces the one from the row's previous item, and it reads itemClickListener at tap
     * time, so a listener set after binding still receives clicks.
     */
    override fun bindItem(item: OoiDetailed, holder: RecyclerView.ViewHolder?) {
        if (holder is DradeZoViewHolder) {
            holder.bind(oax, OAGlide.with(fragment), formatterFactory, item)
            holder.setOnImageClickListener(object : ImageClickListener {
                override fun onImageClick(item: OoiDetailed) {
                    itemClickListener?.onItemClick(item)
                }
            })
        }
    }

    /**
     * viewType is not used here because getViewType returns 0 for every item.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // The row is built in code, so no XML attributes are passed.
        return DradeZoViewHolder(DradeZoView(context, null))
    }

    override fun getViewType(item: OoiDetailed): Int {
        return 0
    }

    fun setItemClickListener(itemClickListener: DradeZoClickListener) {
        this.itemClickListener = itemClickListener
    }

    // -------------------------------------------------------------------------------------------------------------
    // MARK: - Holders and Views
    // -------------------------------------------------------------------------------------------------------------

    inner class DradeZoView(context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs), OoiBindable,
            DradeZoManager.DradeZoListener {
        /**
         * These are assigned in init, and dradeZo is assigned in bind; the nullable types are
         * handled with safe calls everywhere they are used.
         */
        private var snippetView: OoiSnippetView? = null
        private var overlayImage: ImageView? = null
        /**
         * The last bound item; until bind sets it, updatePlayingState leaves the icon unchanged.
         */
        private var dradeZo: OoiDetailed? = null
        private var onImageClickListener: ImageClickListener? = null

        init {
            // Rows span the full width and size their height to the snippet.
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)

            snippetView = OoiSnippetView(context, 2)
            addView(snippetView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            snippetView?.let {
                ViewUtils.applyItemStyle(it)
            }

            // Adds 6dp above and below each row, so adjacent rows are 12dp apart.
            setPadding(0, DimensionUtils.dpToPx(getContext(), 6f), 0, DimensionUtils.dpToPx(getContext(), 6f))

            // Grab the overlay image from the snippet to react to played media
            // and to allow playing with a click
            overlayImage = snippetView?.findViewById(R.id.image_overlay)
            // When the snippet contains image_overlay, it is tinted black at alpha 115 of 255
            // (about 45% opacity), starts with the play icon, and is made clickable so its taps
            // are handled apart from the snippet's own click. If the overlay is not found, the
            // steps in this block and every later icon change are skipped.
            overlayImage?.let {
                it.setBackgroundColor(ColorUtils.withAlpha(115, ContextColors.getColor(getContext(), R.color.oa_black)))
                it.setImageResource(R.drawable.ic_media_play_white_16dp)
                it.visibility = View.VISIBLE
                it.isClickable = true
                it.isFocusable = true
            }
        }

        /**
         * Compares the id of the manager's currentDetailed with the bound guide's id. For example,
         * a playing id of "a1" on a row bound to "a1" shows headphones, while "b2" or no current
         * item shows play.
         */
        fun updatePlayingState() {
            val dradeZoHolder = DradeZoManager.get(context)
            val playingId: Identifiable? = dradeZoHolder.currentDetailed

            dradeZo?.let { guide ->
                if (playingId != null && playingId.getId() == guide.id) {
                    setPlayingIcon(true)
                } else {
                    setPlayingIcon(false)
                }
            }
        }

        /**
         * Does nothing when the overlay image was not found in the snippet.
         */
        fun setPlayingIcon(isPlaying: Boolean) {
            overlayImage?.let {
                if (isPlaying) {
                    it.setImageResource(R.drawable.ic_headphones_white_16dp)
                } else {
                    it.setImageResource(R.drawable.ic_media_play_white_16dp)
                }
            } ?: return
        }

        /**
         * dradeZo must be stored before updatePlayingState runs, because that method reads it.
         * Both click handlers are reassigned on every bind and capture this call's item, so a
         * recycled row never opens or reports the previous item.
         */
        override fun bind(oax: OAX?, glide: GlideRequests?, formatters: FormatterFactory?, detailed: OoiDetailed) {
            dradeZo = detailed
            snippetView?.bind(oax, glide, formatters, detailed)
            updatePlayingState()

            overlayImage?.setOnClickListener { onImageClickListener?.onImageClick(detailed) }
            snippetView?.setOnClickListener { OoiNavigation.openSnippet(fragment, detailed, null) }
        }

        /**
         * The row listens to DradeZoManager only while attached, and onDetachedFromWindow removes
         * the same instance, so detached rows get no callbacks.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            DradeZoManager.get(context).addListener(this)
        }

        override fun onDetachedFromWindow() {
            DradeZoManager.get(context).removeListener(this)
            super.onDetachedFromWindow()
        }

        /**
         * Both callbacks ignore their arguments and re-read the manager's current item through
         * updatePlayingState.
         */
        override fun onItemChanged(event: PlaybackEvent?, item: OoiDetailed?) {
            updatePlayingState()
        }

        /**
         * Buffering does not affect the icon.
         */
        override fun onBufferingChanged(buffering: Boolean) {
        }

        override fun onPlayingChanged(playing: Boolean) {
            updatePlayingState()
        }

        fun setOnImageClickListener(onImageClickListener: ImageClickListener) {
            this.onImageClickListener = onImageClickListener
        }
    }

    /**
     * The constructor only accepts an DradeZoView, so the casts of itemView below always
     * succeed.
     */
    class DradeZoViewHolder(itemView: DradeZoView): RecyclerView.ViewHolder(itemView), OoiBindable {

        /**
         * Both methods only forward to the wrapped DradeZoView.
         */
        fun setOnImageClickListener(onImageClickListener: ImageClickListener) {
            (itemView as DradeZoView).setOnImageClickListener(onImageClickListener)
        }

        override fun bind(oax: OAX?, glide: GlideRequests?, formatters: FormatterFactory?, detailed: OoiDetailed) {
            (itemView as DradeZoView).bind(oax, glide, formatters, detailed)
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // MARK: - Public interface
    // -------------------------------------------------------------------------------------------------------------

    public interface ImageClickListener {
        /**
         * Per-row hook that the adapter installs on each DradeZoView during bindItem.
         */
        public fun onImageClick(item: OoiDetailed)
    }

    /**
     * Adapter-level hook that the fragment supplies in createAdapter.
     */
    public interface DradeZoClickListener {
        public fun onItemClick(item: OoiDetailed)
    }
}
