/*
 * Shows a cancelable sheet dialog with a pager of rendered share images for one point of interest,
 * and buttons that share the visible image to Instagram, Facebook or another app, or save it to
 * photos. onCreate must run first: it reads the snippet and images that newInstance stores in the
 * arguments and computes one square size, which both the pager previews and the share requests
 * use. onCreateView builds the pages; page 0 is the snippet's own image and the rest are its
 * images. Button taps send the current page to ShareViewModel. The observer registered in
 * onActivityCreated turns the resulting state into a share intent or a toast.
 */
package com.zendelix.showcase

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter

import app.dialog2.BaseDialogFragment
import app.dialog2.SheetDialogFragment
import app.util.DimensionUtils
import app.util.DisplayMetricsHolder
import app.format2.FormatterFactory
import app.log.ViewHelpers
import app.view.inflate.LayoutHolder
import app.viewmodel.ShareViewModel
import units2.UnitSystem

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.zendelix.sdk.GlideRequest
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.views.HeightWrapViewPager
import com.zendelix.showcase.framework.views.LoadingStateView

import de.geomobile.tourinfo.R

import java.util.Locale

class ShareOoiStoriesDialog : SheetDialogFragment() {

    /**
     * rawValue holds the Instagram and Facebook package names; Facebook's is also the package that
     * gets the URI read grant in the observer. SAVEPHOTOS carries a plain marker instead of a
     * package.
     */
    enum class ShareTarget(val rawValue: String) {
        INSTAGRAM("com.instagram.android"),
        FACEBOOK("com.facebook.katana"),
        SAVEPHOTOS("save");
    }

    /**
     * Declared inner so each page can read the dialog's snippet, imageSize and context while
     * building its image request.
     */
    inner class ImagePagerAdapter(fragment: BaseDialogFragment, private val ids: List<String>) : PagerAdapter() {

        private val requests: GlideRequests = OAGlide.with(fragment)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = LayoutInflater.from(context)
                ?.inflate(R.layout.list_item_social_sharing_image, container, false) as ViewGroup

            val loadingStateView = layout.findViewById<LoadingStateView>(R.id.loading_state)
            loadingStateView.state = LoadingStateView.State.BUSY

            val value = layout.findViewById<ImageView>(R.id.page_image)

            val id = ids[position]

            // Page 0 passes a null imageId, so the rendered image is the snippet's default one;
            // later pages pass their image id. The save and share paths map the pager index the
            // same way, so the image sent matches the one previewed.
            val request: GlideRequest<Drawable> = requests.asDrawable()
                .load(
                    SocialShareImage.builder(snippet.id)
                        .imageId(if (position == 0) null else id)
                        .maintainAspect(imageSize, imageSize)
                        .distanceUnitTypeImperial(FormatterFactory.create(requireContext()).resolveUnitSystem() == UnitSystem.IMPERIAL)
                        .build()
                )
                .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                .run {
                    // When a modification time exists, it becomes the Glide cache signature, so an
                    // edited snippet is fetched again instead of served stale; otherwise the
                    // default cache key is kept.
                    val lastModifiedAt = snippet.meta?.timestamp?.lastModifiedAt
                    if (lastModifiedAt != null) {
                        signature(ObjectKey(lastModifiedAt))
                    } else {
                        this
                    }
                }
                .error(R.drawable.ic_image_snippet_fg_48dp)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingStateView.state = LoadingStateView.State.ERRONEOUS_ICON
                        // Retry sets the spinner again and rebuilds the pages. Because
                        // getItemPosition returns POSITION_NONE, every page is destroyed and
                        // instantiated anew, which reissues the load.
                        loadingStateView.setOnReloadClickListener {
                            loadingStateView.state = LoadingStateView.State.BUSY
                            notifyDataSetChanged()
                        }
                        return false // Pass to error handler in request!
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Loading finished, so the spinner is hidden; the drawable is still set on
                        // the ImageView by Glide because false is returned.
                        loadingStateView.state = LoadingStateView.State.IDLE
                        return false // false if the target should use its defaults (e.g. setting the Drawable on the view)
                    }
                })

            request.into(value)

            // The inflated page root is both added and returned as the key object, which is why
            // isViewFromObject compares by identity and destroyItem casts it back to a View.
            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }

        override fun isViewFromObject(view: View, item: Any) = view == item

        override fun getCount() = ids.size

        /**
         * Reporting every item as gone makes notifyDataSetChanged rebuild all pages; without it
         * the retry above would leave the failed page as it is.
         */
        override fun getItemPosition(item: Any) = POSITION_NONE
    }

    private lateinit var viewModel: ShareViewModel

    private var viewPager: HeightWrapViewPager? = null
    private var instagramButton: Button? = null
    private var facebookButton: Button? = null
    private var othersButton: Button? = null
    private var saveButton: Button? = null
    private var buttonsContainer: LinearLayout? = null

    private lateinit var snippet: OoiSnippet
    /**
     * Set once in onCreate from the screen size and reused for both the preview requests and the
     * share requests.
     */
    private var imageSize = 0
    private var images: List<Image> = ArrayList()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.state.observe(lifecycleOwner) {

            when (it.state) {

                ShareViewModel.ShareState.ShareStatus.SUCCESS -> {
                    // Sharing needs both a file and a target. The else-if branch is reached only
                    // when one of them is null; for the save target, it only confirms with a
                    // toast.
                    if (it.file != null && it.appType != null) {
                        AnalyticsFacade.trackPlatformOoi(
                            snippet.id,
                            snippet.title,
                            snippet.type.mRawValue,
                            snippet.category?.id,
                            it.appType.name.lowercase(Locale.ENGLISH)
                        )

                        // The authority string must match a FileProvider declared for the app, or
                        // getUriForFile throws IllegalArgumentException.
                        val uri = FileProvider.getUriForFile(requireContext(), "de.geomobile.tourinfo.files", it.file)
                        val intent = AppNavigation.createShareIntent(requireContext(), it, uri)

                        intent?.let { its ->
                            if (it.appType == ShareTarget.FACEBOOK) {
                                // Facebook's package gets an explicit read permission on the
                                // content URI before the share activity starts.
                                activity?.grantUriPermission(ShareTarget.FACEBOOK.rawValue, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            startActivity(intent)
                        }
                    } else if (it.appType == ShareTarget.SAVEPHOTOS) {
                        Toast.makeText(requireContext(), getString(R.string.skyline_screenshot_saved_to_photos), Toast.LENGTH_LONG).show()
                    }
                }

                ShareViewModel.ShareState.ShareStatus.ERROR -> {
                    Toast.makeText(requireContext(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show()
                }

                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)

        images = BundleUtils.getImages(arguments, "images")
            ?: throw IllegalArgumentException("Must not be started without images argument")
        snippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")
            ?: throw IllegalArgumentException("Must not be started without snippet argument")

        val screenWidth = DisplayMetricsHolder.sizeFor(requireContext()).width
        val screenHeight = DisplayMetricsHolder.sizeFor(requireContext()).height
        // Takes three quarters of the shorter screen side, e.g. 1080 x 1920 gives 1080 * 3 / 4 =
        // 810 px for each side of the square.
        imageSize = Math.min(screenWidth, screenHeight) * 3 / 4
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = super.onCreateDialog(savedInstanceState).apply {
        setCancelable(true)
        setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = LayoutHolder.inflate(R.layout.fragment_share_ooi_stories_dialog, inflater, container)

        //setup toolbar
        val toolbar = root.findView<Toolbar>(R.id.toolbar)
        ViewHelpers.initDialogToolbar(this, toolbar, getString(R.string.share))

        val sidePadding: Int
        val spacing: Int
        // A full-screen landscape sheet drops the toolbar to save height and uses a fixed 40dp
        // side padding with 20dp between pages. Portrait or split screen scales padding with the
        // width instead.
        if (ViewHelpers.isLandscape(requireContext()) && !ViewHelpers.isInSplitScreen(requireActivity())) {
            toolbar?.visibility = View.GONE

            sidePadding = DimensionUtils.dpToPixels(requireContext(), 40f)
            spacing = sidePadding / 2
        } else {
            toolbar?.visibility = View.VISIBLE

            // A tenth of the screen width pads each side, e.g. width 1080 gives sidePadding = 108 and
            // spacing = 108 / 8 = 13 (integer division).
            sidePadding = DisplayMetricsHolder.sizeFor(requireContext()).width * 1 / 10
            spacing = sidePadding / 8
        }

        buttonsContainer = root.findView(R.id.buttons_view)

        // first page shows the snippet itself, the rest its images
        val ids = mutableListOf(snippet.id).apply {
            this.addAll(images.map { it.id })
        }

        viewPager = root.findView<HeightWrapViewPager>(R.id.view_pager)?.apply {
            // Keeps two pages on each side alive. With clipToPadding off and side padding set,
            // neighbouring pages stay visible at the edges.
            offscreenPageLimit = 2
            clipToPadding = false
            setPadding(sidePadding, 0, sidePadding, 0)
            pageMargin = spacing

            adapter = ImagePagerAdapter(this@ShareOoiStoriesDialog, ids)
        }

        instagramButton = root.findView<Button>(R.id.instagram)
        // Each social button is shown and wired only when the install check passes; otherwise it
        // is removed from the layout.
        if (AppNavigation.isSocialAppInstalled(context, ShareTarget.INSTAGRAM)) {
            instagramButton?.visibility = View.VISIBLE

            instagramButton?.setOnClickListener {
                shareTo(ShareTarget.INSTAGRAM, ids)
            }
        } else {
            instagramButton?.visibility = View.GONE
        }

        facebookButton = root.findView<Button>(R.id.facebook)
        if (AppNavigation.isSocialAppInstalled(context, ShareTarget.FACEBOOK)) {
            facebookButton?.visibility = View.VISIBLE

            facebookButton?.setOnClickListener {
                shareTo(ShareTarget.FACEBOOK, ids)
            }
        } else {
            facebookButton?.visibility = View.GONE
        }

        othersButton = root.findView<Button>(R.id.others)?.apply {
            setOnClickListener {
                // Opens a separate progress dialog with only the snippet id and title, so the
                // selected pager page is not passed on.
                showDialogSafely(
                    ShareProgressDialog.newInstance(snippet.id, snippet.title),
                    ShareProgressDialog::class.java.name
                )
            }
        }

        saveButton = root.findView<Button>(R.id.save)?.apply {
            setOnClickListener {
                // Falls back to page 0, the snippet image, when the pager is missing. Saving goes
                // through shareImage, while the social buttons use shareImageFile via shareTo.
                val imageIndex = viewPager?.currentItem ?: 0
                viewModel.shareImage(
                    requireContext(),
                    snippet.id,
                    if (imageIndex != 0) ids[imageIndex] else null,
                    imageSize,
                    ShareTarget.SAVEPHOTOS
                )
            }
        }

        return root.root
    }

    /**
     * Resolves the current page to an image id (null for page 0) and asks the view model for a
     * file to share. The outcome arrives through the state observer, not as a return value.
     */
    private fun shareTo(shareTarget: ShareTarget, ids: List<String>) {
        val imageIndex = viewPager?.currentItem ?: 0
        viewModel.shareImageFile(
            requireContext(),
            snippet.id,
            if (imageIndex != 0) ids[imageIndex] else null,
            imageSize,
            shareTarget
        )
    }

    // Factory
    companion object Factory {
        /**
         * The argument keys must match the ones onCreate reads, or onCreate throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun newInstance(ooiSnippet: OoiSnippet, images: List<Image>): ShareOoiStoriesDialog {
            return ShareOoiStoriesDialog().apply {
                arguments = Bundle().apply {
                    BundleUtils.put(this, "images", images)
                    BundleUtils.put(this, "ooi_snippet", ooiSnippet)
                    putBoolean("start_expanded", true)
                }
            }
        }
    }
}
