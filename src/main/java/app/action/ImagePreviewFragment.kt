/*
 * Shows a preview of the images attached to one related item, with an optional button for adding a
 * new image. The item and two flags arrive as arguments from newInstance and are read in onCreate.
 * onCreateView wires the views, and onActivityCreated starts observing the fragment-scoped
 * ImagesViewModel, whose results reach onImagesLoaded. The loading state view moves from busy to
 * idle or erroneous as results arrive. Clicks on the preview open either a gallery or a fullscreen
 * image through hostApi.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.pages.ListPageFactory
import app.image.ImageFullscreenFragment
import app.menu.OoiNavigation
import app.membership.MembershipGuards
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.ImagesViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.CommentEditFragment
import de.geomobile.tourinfo.R

class ImagePreviewFragment : BaseFragment() {

    private lateinit var relatedOoi: RelatedOoi
    private var showCreateButton: Boolean = true
    private lateinit var viewModel: ImagesViewModel

    private var loadingStateView: LoadingStateView? = null
    private var imageView: ViewPagerPrimaryImageView? = null
    private var createButton: Button? = null

    companion object {

        /**
         * Packs the item and both flags into the arguments bundle under the keys that onCreate and
         * onActivityCreated read back.
         */
        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean,
            forceRefreshInitialLoad: Boolean
        ): ImagePreviewFragment {
            return ImagePreviewFragment().apply {
                arguments = Bundle().apply {
                    BundleUtils.put(this, "relatedOoi", relatedOoi)
                    putBoolean("show_create_button", showCreateButton)
                    putBoolean("force_refresh_on_initial_load", forceRefreshInitialLoad)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The related item is mandatory: missing arguments or a missing entry throw
        // IllegalArgumentException, so the lateinit field is never left unset.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")

        // The true fallback applies only when there are no arguments at all; if arguments exist
        // but lack the key, getBoolean yields false.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true

        // Scoped to this fragment, so later reloads act on the same view model and its data.
        viewModel = ViewModelProvider(this).get(ImagesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LayoutHolder.inflate(R.layout.fragment_community_images_preview, inflater, container).apply {
            loadingStateView = findView(R.id.loading_state)
            loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }

            imageView = findView(R.id.view_pager_primary_image_view)

            createButton = findView(R.id.button_create_image)
            // Only the visibility depends on the flag; the click listener is attached either way.
            if (!showCreateButton) {
                createButton?.visibility = View.GONE
            }
            createButton?.setOnClickListener { onCreateButtonClicked(it) }

            return root
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stays busy until the first emission, when onImagesLoaded switches it to idle or
        // erroneous.
        loadingStateView?.state = LoadingStateView.State.BUSY

        val forceRefresh = arguments?.getBoolean("force_refresh_on_initial_load", false) ?: false

        viewModel.getImages(relatedOoi.id, updateIfEmpty = forceRefresh).observe(lifecycleOwner, Observer { images ->
            onImagesLoaded(images)
        })
    }

    fun reloadImages() {
        // Skips the refresh once the fragment is detached or its state has been saved.
        if (!isDetached && !isStateSaved) {
            viewModel.refresh()
        }
    }

    private fun onImagesLoaded(images: List<Image>?) {
        // A null list counts as a failed load; the reload button of the loading view then leads to
        // onReloadClicked.
        if (images == null) {
            loadingStateView?.state = LoadingStateView.State.ERRONEOUS
            return
        }

        loadingStateView?.state = LoadingStateView.State.IDLE

        // An empty result is not an error: the loader goes idle and the preview is simply hidden.
        if (images.isEmpty()) {
            imageView?.visibility = View.GONE
            return
        }

        imageView?.visibility = View.VISIBLE
        // The first image's id marks the primary image, and the whole list goes along with it.
        imageView?.updateImageWithoutOverlay(OAGlide.with(this), null, null, null, images.firstOrNull()?.getId(), images)
        imageView?.setItemClickListener { image ->
            val fragmentToStart = if (images.size > 1) {
                ListPageFactory.createPage(
                    R.string.gallery,
                    SnippetListFragment.newBuilder()
                        .setMode(4)
                        .setImageSource(images)
                        .setItemsClickable(false)
                        .build()
                )
            } else {
                ImageFullscreenFragment.createFromSnippetsAt(images, images.indexOf(image))
            }

            hostApi.startWithTransitions(fragmentToStart, imageView?.getTransitionElements())
        }
    }

    private fun onReloadClicked(v: View) {
        viewModel.load()
    }

    private fun onCreateButtonClicked(v: View) {
        // Opens the image contribution editor for this item when a user is present, otherwise the
        // login screen.
        MembershipGuards.observeUserPresent(this) { userPresent ->
            if (userPresent) {
                hostApi.startWithTransitions(
                    CommentEditFragment.FACTORY.create(
                        null,
                        CommentEditFragment.ContributionType.IMAGES,
                        relatedOoi
                    ),
                    null
                )
            } else {
                OoiNavigation.showLogin(this@ImagePreviewFragment)
            }
        }
    }
}
