/*
 * Shows a swipeable set of images where each page is either a zoomable photo loaded through Glide
 * or a YouTube player, chosen by whether the image has a YouTube id. instantiateItem inflates a
 * page, wraps it in a PageHolder that starts loading at once, and stores the holder by position.
 * destroyItem removes the view and recycles that holder. Glide requests and the player lifecycle
 * observers are both tied to the fragment passed in. After a failed load the reload button calls
 * notifyDataSetChanged, and because getItemPosition answers POSITION_NONE the pager rebuilds its
 * pages with fresh holders that load again.
 */
package app.image

import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import app.view.inflate.LayoutHolder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import de.geomobile.tourinfo.R
import app.ui.IconImageProvider

class ImagePagerAdapter(
    fragment: BaseFragment,
) : PagerAdapter() {

    /**
     * Receives taps from a page: photo taps pass the image, and touches over a video page pass
     * null; both shown calls pass false for isExpandRequested.
     */
    interface ImageSelectListener {
        fun onImageSelected(image: Image?, isExpandRequested: Boolean)
    }

    var listener: ImageSelectListener? = null

    private val glideRequests: GlideRequests

    private val lifecycle: Lifecycle

    /**
     * The adapter's own copy of the data set, replaced as a whole by setImages; getCount and
     * instantiateItem read it by position.
     */
    private val images = mutableListOf<Image>()

    /**
     * Live page holders keyed by adapter position, filled in instantiateItem and emptied in
     * destroyItem, so updateActivePage only visits pages the pager currently keeps.
     */
    private val holders = SparseArray<PageHolder>()

    /**
     * Binds one inflated page to one image and owns its loading state; a holder is created per
     * instantiation and is never rebound to another image.
     */
    class PageHolder(
        private val adapter: ImagePagerAdapter,
        private val image: Image,
        layout: LayoutHolder,
    ) {

        // Copied from the adapter when the holder is created, so changing the adapter's listener
        // later only reaches pages instantiated afterwards.
        var listener: ImageSelectListener? = null

        private val touchView = layout.findView<View>(R.id.touchInterceptView)
        private val loadingState = layout.findView<LoadingStateView>(R.id.loading_state)
        private val photoView = layout.findView<PhotoView>(R.id.image)

        private val videoIcon = layout.findView<ImageView>(R.id.video_icon)
        private val youtubePlayerView = layout.findView<YouTubePlayerView>(R.id.youtube_player_view)

        // True while the page content still has to be loaded
        private var bound = true

        init {
            photoView.adjustViewBounds = true
            photoView.isZoomable = true
            // A minimum size equal to the display lets the photo view fill the page before any
            // drawable arrives.
            photoView.minimumWidth = photoView.resources.displayMetrics.widthPixels
            photoView.minimumHeight = photoView.resources.displayMetrics.heightPixels
            photoView.setOnPhotoTapListener { view: ImageView, x: Float, y: Float -> onPhotoTap(view, x, y) }

            // Starts busy; the load callbacks switch it to IDLE or ERRONEOUS.
            loadingState.state = LoadingStateView.State.BUSY

            if (image.videoInfo?.youtubeId != null) {
                videoIcon.isVisible = true
                youtubePlayerView.isVisible = true

                // Touches over the video are reported to the listener without being consumed
                touchView.setOnTouchListener { view, event -> onPhotoTouch(view, event) }
            }
            else {
                videoIcon.isVisible = false
                youtubePlayerView.isVisible = false
            }
        }

        private fun onPhotoTap(view: ImageView, x: Float, y: Float) {
            listener?.onImageSelected(image, false)
        }

        // Returning false leaves the event unconsumed so the player underneath still receives it;
        // the listener is told on every touch event, moves included.
        private fun onPhotoTouch(view: View, event: MotionEvent): Boolean {
            listener?.onImageSelected(null, false)
            return false
        }

        // Cancels a pending Glide load on the photo view, then detaches the player from the
        // fragment lifecycle and releases it.
        fun recycle() {
            adapter.glideRequests.clear(photoView) // aborts glide requests if needed
            adapter.lifecycle.removeObserver(youtubePlayerView)
            youtubePlayerView.release()
        }

        // Called from instantiateItem right after construction; it runs once, and only a failure
        // callback makes it runnable again.
        fun load() {
            if (!bound) return
            bound = false

            if (image.videoInfo?.youtubeId != null) {
                // YouTube loader: turns off loading state once the player is ready

                adapter.lifecycle.addObserver(youtubePlayerView)
                // The player was registered as a fragment lifecycle observer just above; onReady
                // cues the video at 0 seconds without starting playback.
                youtubePlayerView.initialize(object : AbstractYouTubePlayerListener() {
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        loadingState.state = LoadingStateView.State.IDLE
                        image.videoInfo?.youtubeId?.let {
                            youTubePlayer.cueVideo(
                                it,
                                0.0f
                            )
                        }
                    }

                    // Shows the error state, marks the content as unloaded again and offers a
                    // reload that rebuilds the pages through notifyDataSetChanged.
                    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                        loadingState.state = LoadingStateView.State.ERRONEOUS
                        bound = true
                        loadingState.setOnReloadClickListener {
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
            }
            else {
                // Image loader: turns off loading state once the image has loaded

                ImageRequests.loadObjectImage(
                    photoView.context,
                    adapter.glideRequests,
                    null,
                    null,
                    image
                )
                    .listener(object : RequestListener<Drawable> {
                        // Returning true tells Glide the result was handled here, so Glide does
                        // not set the drawable into the view itself; the steps below do that
                        // instead.
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean,
                        ): Boolean {
                            loadingState.state = LoadingStateView.State.IDLE

                            // Carry the photo view's matrix over the drawable change
                            val matrix = Matrix()
                            photoView.getSuppMatrix(matrix)
                            photoView.setImageDrawable(resource)
                            photoView.setDisplayMatrix(matrix)

                            return true
                        }

                        // Returning false lets Glide carry on with its usual failure handling on
                        // the target after the error state and reload action are set.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean,
                        ): Boolean {
                            loadingState.state = LoadingStateView.State.ERRONEOUS
                            bound = true
                            loadingState.setOnReloadClickListener {
                                adapter.notifyDataSetChanged()
                            }
                            return false
                        }
                    })
                    .into(photoView)
            }
        }

        // Called by updateActivePage for each live page; a page that becomes active before its
        // image has loaded gets no transition name until a later call.
        fun setActive(active: Boolean) {
            if (!active) {
                // Only the active page keeps a transition name
                ViewCompat.setTransitionName(photoView, null)
            }
            else {
                // Set the transition name once the image has been loaded
                if (photoView.drawable != null) {
                    ViewCompat.setTransitionName(photoView, IconImageProvider.getIcon(null, image.id))
                }
            }
        }

        // The pause runs once the player is ready, or right away if it already is.
        fun pauseVideo() {
            youtubePlayerView.getYouTubePlayerWhenReady(PausePlayerAction())
        }

        class PausePlayerAction : YouTubePlayerCallback {
            override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                youTubePlayer.pause()
            }
        }
    }

    init {
        // Glide requests made through this object follow the fragment, and the fragment's
        // lifecycle drives the YouTube player views.
        this.glideRequests = OAGlide.with(fragment)
        this.lifecycle = fragment.lifecycle
    }

    /**
     * Example: with holders kept at positions 2, 3 and 4 and activePagePosition 3, page 3 gets its
     * transition name, while pages 2 and 4 lose theirs and have their video paused.
     */
    fun updateActivePage(activePagePosition: Int) {
        for (index in 0 until holders.size()) {
            val holder = holders.valueAt(index)
            val isActive = holders.keyAt(index) == activePagePosition

            if (isActive) {
                holder.setActive(true)
            }
            else {
                holder.setActive(false)
                holder.pauseVideo()
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView((item as View))

        // Recycling before removal releases the Glide and player resources; get yields null when
        // no holder is stored at that position.
        holders.get(position)?.recycle()
        holders.remove(position)
    }

    /**
     * POSITION_NONE makes each notifyDataSetChanged destroy and reinstantiate all kept pages,
     * which is how new images and reload clicks take effect.
     */
    override fun getItemPosition(item: Any): Int {
        return POSITION_NONE
    }

    override fun getCount(): Int {
        return images.size
    }

    fun setImages(images: List<Image>) {
        this.images.clear()
        this.images.addAll(images)

        notifyDataSetChanged()
    }

    /**
     * instantiateItem returns the page's root view itself as the key object, so identity
     * comparison suffices.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view == item
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(view.context)
        val holder = LayoutHolder.createFromInflater(R.layout.pager_item_image, inflater, view)
        // Index 0 inserts the page below any views already in the container.
        view.addView(holder.root, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val pageHolder = PageHolder(this, images[position], holder).apply {
            listener = this@ImagePagerAdapter.listener
            load()
        }
        holders.put(position, pageHolder)

        return holder.root
    }

    /**
     * Bounds-checked access: an index of -1 or images.size yields null instead of throwing.
     */
    fun getImage(index: Int): Image? {
        return if (index >= 0 && index < images.size) images[index] else null
    }
}
