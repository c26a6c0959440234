/*
 * Shows a header made of a title, a subtitle and a button, two stacked snippet lists and an
 * optional large "See all" button. All of these are configured from the arguments bundle that the
 * Builder writes. The top list is built from this fragment's own arguments, and the bottom list
 * from a nested bundle. The child lists report clicks and loaded data back through the two
 * listener interfaces. Loaded data is routed by fragment tag to updateVisibility, which can hide
 * empty lists and, once both are gone, the header and the button. Clicks on either "See all"
 * control go to the delegate listener.
 */
package app.ui.decoration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import app.extensions.isFragmentUsable
import app.log.LabelTextViews
import app.map.features.PagerData
import app.menu.OoiNavigation
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.util.DimensionUtils

class UserBasketsGalleryFragment : BaseFragment(), SnippetListFragment.SnippetClickListener, SnippetListFragment.SnippetsLoadedListener {

    /**
     * Receives "See all" clicks from both buttons; while it is null, those clicks do nothing.
     */
    @BaseFragment.Delegate
    private var listener: OnSeeAllClickListener? = null

    /**
     * Kept as a field because updateVisibility reads it long after onCreateView has parsed the
     * arguments.
     */
    private var autoHideIfEmpty = false
    /**
     * A value of 0 means there is no large button. updateVisibility checks it again before showing
     * the button container.
     */
    private var largeButtonTextResId = 0

    /**
     * Either found in childFragmentManager after recreation or newly created in onCreateView.
     * onDataLoaded passes each list's sibling from these fields.
     */
    private var topFragment: SnippetListFragment? = null
    private var bottomFragment: SnippetListFragment? = null

    private var headerLayout: ViewGroup? = null
    private var largeSeeAllButtonContainer: View? = null

    class Builder : OoiSnippetsGalleryFragment.BaseGalleryBuilder<Builder, UserBasketsGalleryFragment>() {

        /**
         * Defaults to a fresh builder, so toBundle always writes a nested bundle even if
         * setSnippetBuilder is never called.
         */
        private var snippetBuilder: SnippetListFragment.SnippetListBuilder = SnippetListFragment.newBuilder()

        override fun self(): Builder = this

        override fun toBundle(): Bundle =
            super.toBundle().apply {
                // onCreateView reads this key and unwraps it with !!, so the key must match
                // exactly.
                putBundle("ARG_SECOND_SNIPPET_BUILDER", snippetBuilder.createArguments())
            }

        /**
         * The arguments are set before the fragment is attached, so onCreateView can read them.
         */
        fun build(): UserBasketsGalleryFragment =
            UserBasketsGalleryFragment().also { it.arguments = this.toBundle() }

        fun setSnippetBuilder(snippetBuilder: SnippetListFragment.SnippetListBuilder): Builder {
            this.snippetBuilder = snippetBuilder
            return self()
        }
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Navigation is started from the child list fragment that was clicked, not from this
        // gallery.
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    override fun onDataLoaded(fragment: SnippetListFragment, data: PagerData<OoiSnippet>) {
        // Only the two tags used in the commit transactions are handled. Each branch passes the
        // opposite list as the sibling, and data from a fragment with any other tag is ignored.
        when (fragment.tag) {
            FRAGMENT_TOP -> updateVisibility(fragment, data, bottomFragment)
            FRAGMENT_BOTTOM -> updateVisibility(fragment, data, topFragment)

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val holder = LayoutHolder
            .inflate(R.layout.fragment_user_baskets_gallery_snippets, inflater, container)

        headerLayout = holder
            .findView<ViewGroup>(R.id.header_layout)

        largeSeeAllButtonContainer = holder
            .findView<View>(R.id.large_see_all_button_container)

        val headerTitleText = holder
            .findView<TextView>(R.id.header_text_title)

        val headerSubtitleText = holder
            .findView<TextView>(R.id.header_text_subtitle)

        val headerButton = holder
            .findView<View>(R.id.header_button)

        val largeSeeAllButton = holder
            .findView<StandardButton>(R.id.large_see_all_button)

        var headerTitle: String? = null
        var headerSubtitle: String? = null
        var headerButtonVisible = true
        var useLargePadding = true
        var backgroundColorResId = 0
        var secondSnippetBuilderArgs: Bundle? = null

        // When there are no arguments, the local defaults stay in place, so useLargePadding
        // remains true. A bundle that lacks the key yields false instead.
        arguments?.let { args ->
            headerTitle = args.getString("header_title")
            headerSubtitle = args.getString("header_subtitle")
            headerButtonVisible = args.getBoolean("header_show_button", true)
            autoHideIfEmpty = args.getBoolean("auto_hide_if_empty", false)
            useLargePadding = args.getBoolean("use_large_header_padding", false)
            backgroundColorResId = args.getInt("background_color_res_id", 0)
            largeButtonTextResId = args.getInt("large_button_text_res_id", 0)
            secondSnippetBuilderArgs = args.getBundle("ARG_SECOND_SNIPPET_BUILDER")
        }

        // Header

        LabelTextViews.setTextOrHide(headerTitleText, headerTitle)
        LabelTextViews.setTextOrHide(headerSubtitleText, headerSubtitle)

        if (useLargePadding) {
            // Sets 16 dp above the title and below the subtitle, and keeps the other padding sides
            // as they were.
            val largePadding = DimensionUtils.dpToPx(requireContext(), 16f)
            headerTitleText.setPadding(headerTitleText.paddingLeft, largePadding,
                headerTitleText.paddingRight, headerTitleText.paddingBottom)
            headerSubtitleText.setPadding(headerSubtitleText.paddingLeft, headerSubtitleText.paddingTop,
                headerSubtitleText.paddingRight, largePadding)
        }

        if (!headerButtonVisible) {
            headerButton.visibility = View.GONE
        } else {
            // The method reference fits View.OnClickListener because it takes the single View
            // parameter.
            headerButton.setOnClickListener(::onHeaderButtonClick)

            // Place the subtitle text below the header button if the title text is gone

            if (headerTitleText.isGone) {
                // The cast assumes the subtitle sits in a RelativeLayout. Reassigning layoutParams
                // makes the new BELOW rule take effect.
                val params = headerSubtitleText.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.BELOW, R.id.header_button)
                headerSubtitleText.layoutParams = params
            }
        }

        // Large "See all" button

        if (largeButtonTextResId != 0) {
            largeSeeAllButtonContainer?.visibility = View.VISIBLE
            largeSeeAllButton.setOnClickListener(::onSeeAllButtonClick)
            largeSeeAllButton.setText(largeButtonTextResId)
        } else {
            largeSeeAllButtonContainer?.visibility = View.GONE
        }

        // Hide the whole header if all of its parts are gone

        if (headerTitleText.isGone && headerSubtitleText.isGone && headerButton.isGone) {
            // This check runs after the button step, so a header button hidden by the arguments
            // counts as gone here.
            headerLayout?.visibility = View.GONE
        }

        if (backgroundColorResId != 0) {
            holder.root.setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColorResId))
        }

        // Fragments

        topFragment = childFragmentManager.findFragmentById(R.id.fragment_container_top) as SnippetListFragment?
        if (topFragment == null && isFragmentUsable) {
            // A list is created and committed only when none already exists in the container. The
            // top list reads the same bundle that holds the header keys. build() may return null,
            // which leaves topFragment null.
            topFragment = SnippetListFragment.builderFrom(requireArguments()).build()?.also { snippetListFragment ->
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_top, snippetListFragment, FRAGMENT_TOP)
                    .commit()
            }
        }

        bottomFragment = childFragmentManager.findFragmentById(R.id.fragment_container_bottom) as SnippetListFragment?
        if (bottomFragment == null && isFragmentUsable) {
            // The !! throws if the arguments carry no nested bundle, for example when they were
            // not produced by Builder.
            bottomFragment = SnippetListFragment.builderFrom(secondSnippetBuilderArgs!!).build()?.also { snippetListFragment ->
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_bottom, snippetListFragment, FRAGMENT_BOTTOM)
                    .commit()
            }
        }

        return holder.root
    }

    private fun onHeaderButtonClick(view: View) {
        // Unlike the large button, the header button also records a COLLECTIONS feature impression
        // before notifying the listener.
        AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.COLLECTIONS)
        listener?.onSeeAllClicked(this)
    }

    private fun onSeeAllButtonClick(view: View) {
        listener?.onSeeAllClicked(this)
    }

    private fun updateVisibility(fragment: SnippetListFragment,
                                 pagerData: PagerData<OoiSnippet>?,
                                 otherFragment: SnippetListFragment?) {

        // When auto-hide is off, loaded data never changes visibility.
        if (autoHideIfEmpty) {
            // Both null data and an empty element list count as empty.
            if (pagerData?.allElements.isNullOrEmpty()) {
                fragment.view?.visibility = View.GONE
                // The header and the button are hidden only once the sibling's view is already
                // gone; a null sibling view keeps them. For example, if the top list loads empty
                // while the bottom list is visible, only the top list hides. When the bottom list
                // later loads empty, the header and the button hide as well.
                if (otherFragment?.view?.isGone == true) {
                    headerLayout?.visibility = View.GONE
                    largeSeeAllButtonContainer?.visibility = View.GONE
                }
            } else {
                fragment.view?.visibility = View.VISIBLE
                headerLayout?.visibility = View.VISIBLE
                // Any non-empty load restores the header, but the button returns only if a text
                // resource was given.
                largeSeeAllButtonContainer?.visibility = if (largeButtonTextResId == 0) View.GONE else View.VISIBLE
            }
        }
    }

    companion object {

        /**
         * These tags are used both when committing the child lists and when routing onDataLoaded.
         */
        private const val FRAGMENT_TOP = "fragment_top"
        private const val FRAGMENT_BOTTOM = "fragment_bottom"

        @JvmStatic
        fun newBuilder(): Builder = Builder()

        interface OnSeeAllClickListener {
            fun onSeeAllClicked(fragment: UserBasketsGalleryFragment)
        }
    }
}
