/*
 * Shows a project page from ProjectPageViewModel as a header, child fragments for each basic
 * content block, and view modules declared in the layout. onCreateView sets up the refresh and
 * loading views and collects the layout's ProjectPageOpener children. onActivityCreated subscribes
 * to the view model, and each emission goes through showDiscoverContent, which builds a single
 * child-fragment transaction. A page hash saved across recreation decides whether the existing
 * child fragments are kept or replaced. After that transaction commits, showPage hands the page to
 * every collected module, or showError shows the error state when no page arrived.
 */
package app.consent

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import androidx.core.view.children
import app.extensions.isFragmentUsable
import app.format2.FormatterFactory
import app.image.ImageGalleryFragment
import app.log.ResourceHelper
import app.log.ViewHelpers
import app.menu.OoiNavigation
import app.pages.PageWidgetFragments
import app.project.action.ProjectPageAction
import app.project.action.ProjectPageActionListener
import app.project.action.ProjectPageOpener
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.util.DimensionUtils
import app.viewmodel.ProjectPageViewModel
import app.view.inflate.LayoutHolder

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.AdMobHelper
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView

import de.geomobile.tourinfo.R

/**
 * Displays the discover project page with its header, content modules and a banner ad.
 */
class DiscoverPageFragment : MapModuleFragment(),
    SnippetListFragment.SnippetClickListener,
    OoiSnippetsGalleryFragment.OnSeeAllClickListener,
    ImageGalleryFragment.OnImageClickListener,
    ProjectPageActionListener {

    companion object

    private lateinit var viewModel: ProjectPageViewModel

    private var mainContainer: LinearLayout? = null
    private var contentContainer: ViewGroup? = null
    /**
     * The page most recently passed to showDiscoverContent; it is null before the first emission
     * and after an error emission.
     */
    private var page: ProjectPage? = null
    private var loadingState: LoadingStateView? = null
    /**
     * Direct children of mainContainer that implement ProjectPageOpener, filled once in
     * onCreateView and opened with each page in showPage.
     */
    private var modules: MutableList<ProjectPageOpener>? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var adView: AdMobView? = null
    private lateinit var formatter: FormatterFactory
    /**
     * Hash of the last page shown, or 0 when none was shown; it is saved and restored so a
     * recreated fragment can tell whether the same page is arriving again.
     */
    private var lastLoadedPageHash = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ProjectPageViewModel::class.java)
        formatter = FormatterFactory.create(requireContext())

        // Replaces missing arguments with an empty Bundle, so later reads of arguments get a
        // Bundle instead of null.
        if (arguments == null) {
            arguments = Bundle()
        }

        // With no saved state the hash stays 0, so the first page to arrive is treated as new and
        // its child fragments are built.
        lastLoadedPageHash = savedInstanceState?.getInt("state_last_loaded-project_page_hash_code", 0) ?: 0

        // The impression is tracked only when isConfigurationChanged is false.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.DISCOVER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_discover_page_module, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        // Sets the pull distance to 180 dp; a swipe calls forceReload and leaves the spinner to
        // the swipe layout until showPage or showError clears it.
        swipeRefresh = layoutHolder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.also {
            it.setDistanceToTriggerSync(DimensionUtils.dpToPx(requireContext(), 180f))
            it.setOnRefreshListener { onRefresh() }
        }

        // The view starts busy until the first page or error arrives; its reload button calls
        // onReloadClick.
        loadingState = layoutHolder.findView<LoadingStateView>(R.id.loading_state)?.apply {
            setOnReloadClickListener { onReloadClick(it) }
            state = LoadingStateView.State.BUSY
        }

        contentContainer = layoutHolder.findView(R.id.discover_content_container)

        modules = mutableListOf()

        mainContainer = layoutHolder.findView<LinearLayout>(R.id.discover_content_main_container)
            ?.apply {
                ViewHelpers.applyPanePadding(requireActivity(), this)
            }
            ?.also {
                // Only direct children are checked, so a ProjectPageOpener nested deeper in the
                // layout is never opened.
                it.children?.forEach { childView ->
                    if (childView is ProjectPageOpener) {
                        modules?.add(childView)
                    }
                }
            }

        adView = layoutHolder.findView(R.id.ad_view_top)

        // Add logo if possible
        val resId = ResourceHelper.getResourceId(
            requireContext(),
            "discover__header_logo",
            "drawable"
        )

        // The logo drawable is looked up by name at runtime, and 0 means it does not exist; when
        // it does, the text title is cleared and the logo is centred in the toolbar instead.
        if (resId != 0) {
            toolbar.title = ""
            toolbar.addView(ImageView(context).apply {
                setImageResource(resId)
                adjustViewBounds = true
            }, Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }

        markInitialized(layoutHolder.root)
        return layoutHolder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission carries a page and the consented ad unit ids together, and every emission
        // rebuilds the content through showDiscoverContent.
        viewModel.getProjectPageWithAdIds().observe(lifecycleOwner) { (page, consentedAdunitIds) ->
            showDiscoverContent(page, consentedAdunitIds)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the hash is in the bundle that onCreate reads back under the
        // same key.
        outState.putInt("state_last_loaded-project_page_hash_code", lastLoadedPageHash)
        super.onSaveInstanceState(outState)
    }

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        OoiNavigation.showRepositoryList(this, fragment)
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    override fun onImageClicked(fragment: ImageGalleryFragment, images: List<Image>, image: Image) {
        ImageGalleryFragment.handleImageClick(this, fragment, images, image)
    }

    /**
     * Actions that arrive while no page is loaded are dropped.
     */
    override fun onActionSelected(action: ProjectPageAction) {
        page?.let {
            action.perform(this, it)
        }
    }

    override val isTopLevel: Boolean = false

    private fun onRefresh() {
        viewModel.forceReload()
    }

    /**
     * Unlike a swipe, the reload button calls loadAll and sets the busy state itself.
     */
    private fun onReloadClick(v: View) {
        viewModel.loadAll()
        loadingState?.state = LoadingStateView.State.BUSY
    }

    /**
     * Returns early while isFragmentUsable is false, so no transaction is started.
     */
    private fun showDiscoverContent(page: ProjectPage?, consentedAdunitIds: List<String>?) {
        if (!isFragmentUsable) {
            return
        }

        var fragmentTransaction = childFragmentManager.beginTransaction()

        // Example: a first load with a page whose hash is 12345 and a stored hash of 0 gives
        // false, so all child fragments are rebuilt and 12345 is stored. If the same page arrives
        // again, for example after recreation, it gives true, and the fragments the manager
        // already holds are kept.
        val hasDefaultPage = page != null && page.hashCode() == lastLoadedPageHash
        // A null page stores 0, so the next non-null page always counts as new.
        lastLoadedPageHash = page?.hashCode() ?: 0

        this.page = page

        // A copy of the list is iterated because removals are only queued on the transaction; this
        // clears the old header and widget fragments before the new ones are added.
        if (!hasDefaultPage) {
            childFragmentManager.fragments.toList().forEach { fragment ->
                fragmentTransaction.remove(fragment)
            }
        }

        if (page != null) {

            // Only the first matching branch builds a header, checked in this order: featured
            // items, then consented ad unit ids, then a primary image with exactly one image, then
            // more than one image. A page that matches none gets no header.
            when {
                page.featured.isNotEmpty() -> {
                    // Featured

                    val gallery = OoiSnippetsGalleryFragment.newBuilder()
                        .setListBuilder(
                            SnippetListFragment.newBuilder()
                                .setMode(7)
                                .setIdListSource(CollectionUtils.asIdList(page.featured))
                                .setItemSnappingEnabled(true)
                                .setCarouselItemSnappingEnabled(true)
                                .setItemPadding(
                                    intArrayOf(
                                        0,
                                        0,
                                        0,
                                        DimensionUtils.dpToPx(requireContext(), 16f)
                                    )
                                )
                                .setBackgroundColor(R.color.oa_gray_background)
                                .setOrientation(RecyclerView.HORIZONTAL)
                        )
                        .build()

                    if (!hasDefaultPage) {
                        fragmentTransaction.add(
                            R.id.discover_content_header_container,
                            gallery,
                            "featured"
                        )
                    }
                }

                // Reached only when the page has no featured items, so featured content takes
                // precedence over the ad campaign gallery.
                !consentedAdunitIds.isNullOrEmpty() -> {
                    // Ads

                    val gallery = OoiSnippetsGalleryFragment.newBuilder()
                        .setListBuilder(
                            SnippetListFragment.newBuilder()
                                .setMode(7)
                                .setIdListSource(consentedAdunitIds)
                                .setItemSnappingEnabled(true)
                                .setCarouselItemSnappingEnabled(true)
                                .setItemPadding(
                                    intArrayOf(
                                        0,
                                        0,
                                        0,
                                        DimensionUtils.dpToPx(requireContext(), 16f)
                                    )
                                )
                                .setBackgroundColor(R.color.oa_gray_background)
                                .setOrientation(RecyclerView.HORIZONTAL)
                        )
                        .build()

                    if (!hasDefaultPage) {
                        fragmentTransaction.add(
                            R.id.discover_content_header_container,
                            gallery,
                            "adsCampaign"
                        )
                    }
                }

                // A primary image with zero images, or with several, does not match here; several
                // images fall through to the gallery branch below.
                page.primaryImage != null && page.images.count() == 1 -> {
                    // Primary image

                    val fragment = ImageGalleryFragment.newInstance(
                        true,
                        null,
                        null,
                        CollectionUtils.wrap<Image>(
                            Image.builder().id(
                                page.primaryImage?.id
                            ).build()
                        )
                    )

                    if (!hasDefaultPage) {
                        fragmentTransaction.add(R.id.discover_content_header_container, fragment, "primaryImage")
                    }
                }

                page.images.count() > 1 -> {
                    // Images

                    val gallery = OoiSnippetsGalleryFragment.newBuilder()
                        .setListBuilder(
                            SnippetListFragment.newBuilder()
                                .setMode(7)
                                .setImageSource(page.images)
                                .setItemSnappingEnabled(true)
                                .setItemPadding(
                                    intArrayOf(
                                        0,
                                        0,
                                        0,
                                        DimensionUtils.dpToPx(requireContext(), 16f)
                                    )
                                )
                                .setBackgroundColor(R.color.oa_gray_background)
                                .setOrientation(RecyclerView.HORIZONTAL)
                        )
                        .build()

                    if (!hasDefaultPage) {
                        fragmentTransaction.add(
                            R.id.discover_content_header_container,
                            gallery,
                            "images"
                        )
                    }
                }
            }

            // BasicContents

            if (!hasDefaultPage) {
                // Each basic block's widget fragments are tagged with the page hash, the block
                // index and a trailing underscore, for example "12345_0_", so tags from different
                // blocks and pages stay apart.
                val basic = page.basic

                basic.forEachIndexed { index, basicContent ->
                    val fragments = mainContainer?.let {
                        PageWidgetFragments.addFragmentsToLayout(
                            requireContext(),
                            basicContent.items,
                            page.type,
                            childFragmentManager,
                            fragmentTransaction,
                            it,
                            "${page.hashCode()}_${index}_"
                        )
                    }

                    // When addFragmentsToLayout returns a transaction, the following blocks and
                    // the final commit continue on that one.
                    if (fragments != null) {
                        fragmentTransaction = fragments
                    }
                }
            }

            // Runs only after the transaction commits, so the loading state is cleared once the
            // new child fragments are attached.
            fragmentTransaction.runOnCommit {
                showPage(page)
            }

        } else {
            // Error

            fragmentTransaction.runOnCommit {
                showError()
            }
        }

        // The commit covers removals, additions and the callback together; on an error emission it
        // also removes the old fragments, because hasDefaultPage is false for a null page.
        fragmentTransaction.commit()
    }

    /**
     * Stops both busy indicators and shows the content, then passes the page to each layout module
     * and registers this fragment as its action listener, which routes module actions to
     * onActionSelected.
     */
    private fun showPage(page: ProjectPage) {
        loadingState?.state = LoadingStateView.State.IDLE

        swipeRefresh?.isRefreshing = false

        contentContainer?.visibility = View.VISIBLE

        modules?.forEach {
            it.open(oax, formatter, page)
            it.setActionListener(this)

            AdMobHelper.showBannerOnConsent(this, adView)
        }
    }

    /**
     * Hides the content and switches the loading view to its error state, where its reload button
     * leads to onReloadClick.
     */
    private fun showError() {
        contentContainer?.visibility = View.GONE
        loadingState?.state = LoadingStateView.State.ERRONEOUS_ICON
        swipeRefresh?.isRefreshing = false
    }
}
