/*
 * Builds a module that stacks up to two snippet lists, with an optional divider between them,
 * inside one container. The Builder writes both data sources and the flags into the arguments
 * Bundle, and onCreateView reads them back. onCreateView adds only the first list as a child
 * fragment. The second list and the divider are added later, from onDataLoaded, and only once the
 * first list has reported at least one element. Tags on the child fragments keep each list from
 * being added twice when the view is created again.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import app.extensions.isFragmentUsable
import app.map.features.PagerData
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.ooi.source.IdDataSource
import app.ooi.source.OoiDataSource
import app.ooi.source.RepositoryQueryLoader
import app.purchase.PurchaseManager
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.DividerFragment
import com.zendelix.showcase.framework.DividerStyle
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

class ListsModuleFragment : MapModuleFragment(), SnippetListFragment.SnippetClickListener,
    SnippetListFragment.SnippetsLoadedListener {
    /**
     * Opens the tapped snippet through the shared navigation helper, whichever child list it came
     * from.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    /**
     * Source of the top list, read from ARG_SECOND_FIRST_SOURCE or promoted from dataSource when
     * it is the only source given.
     */
    private var firstSource: OoiDataSource? = null
    /**
     * Source of the lower list, which is added only after the top list has loaded some data.
     */
    private var dataSource: OoiDataSource? = null
    private var showDivider = false
    private var autoHideIfEmpty = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder: LayoutHolder = LayoutHolder.inflate(R.layout.fragment_my_lists_module, inflater, container)
        val toolbar: Toolbar = layoutHolder.findView(R.id.toolbar)

        setupToolbarWithDefaults(toolbar)

        // Without arguments all four fields keep their defaults, so firstSource is null and the
        // early-return path below is taken.
        arguments?.let {
            firstSource = it.getParcelable<OoiDataSource>(ARG_SECOND_FIRST_SOURCE)
            dataSource = it.getParcelable<OoiDataSource>(ARG_SECOND_DATA_SOURCE)
            showDivider = it.getBoolean(ARG_SHOW_DIVIDER)
            autoHideIfEmpty = it.getBoolean(ARG_AUTO_HIDE_IF_EMPTY)
            // A lone second source is shown as the first list, without a divider
            if (dataSource != null && firstSource == null) {
                firstSource = dataSource
                dataSource = null
                showDivider = false
            }
        }

        // The create-basket menu is inflated in the callback, so it appears once the user is
        // present or the pro upgrade is enabled.
        MembershipGuards.observeUserPresentView(this) { isUserPresent ->
            if (isUserPresent || PurchaseManager.isProUpgradeEnabled(requireContext())) {
                toolbar.inflateMenu(R.menu.create_basket_menu)
            }
        }

        // After recreation the child fragment manager may already hold the first list under its
        // tag, so adding it again is skipped.
        if (isFragmentUsable(this) && childFragmentManager.findFragmentByTag(LIST_PLACEHOLDER_FIRST_TAG) == null) {

            // True unless firstSource is a RepositoryQueryLoader with a query or an IdDataSource
            // with at least one id; for example, a null source or an empty id list gives true.
            val hasNoRequestedItems = (firstSource as? RepositoryQueryLoader)?.query == null &&
                ((firstSource as? IdDataSource)?.ids.isNullOrEmpty())

            if (hasNoRequestedItems) {
                // With nothing to request no child list is added, but the module is still marked
                // initialized before returning the bare layout.
                markInitialized(layoutHolder.findView(R.id.fragment_container))

                return layoutHolder.root
            }


            // The first list gets no action menus, and the second list gets them through
            // setActionMenus.
            SnippetListFragment.newBuilder().apply {
                clearActionMenus()
                setNestedScrollingEnabled(false)
                setSwipeToRefresh(false)
                setAutoHideIfEmpty(autoHideIfEmpty)

                // Sources of any other type set no source on the builder.
                when (val source = firstSource) {
                    is RepositoryQueryLoader -> setRepositorySource(source.query)
                    is IdDataSource -> setIdListSource(source.ids)
                }
            }.build().also { listFragment ->
                childFragmentManager.beginTransaction().add(
                    R.id.fragment_container, listFragment,
                    LIST_PLACEHOLDER_FIRST_TAG
                ).commit()
            }
        }

        markInitialized(layoutHolder.findView(R.id.fragment_container))

        return layoutHolder.root
    }

    /**
     * Called by the child lists; only the result from the first list drives anything here.
     */
    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>) {
        if (!isFragmentUsable(this)) return

        if (LIST_PLACEHOLDER_FIRST_TAG == fragment.tag) {
            // For example, if the first list loads 0 elements, no divider and no second list are
            // added; if it loads 3, both are added once, and the tag check stops later loads from
            // adding them again.
            if (pagerData.allElements.isNotEmpty() && childFragmentManager.findFragmentByTag(
                    LIST_PLACEHOLDER_SECOND_TAG
                ) == null
            ) {
                // The divider and the second list share one transaction, so they appear together
                // and in this order inside the container.
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                if (showDivider) {
                    val dividerStyle: DividerStyle = DividerStyle.builder()
                        .setSize(0x40)
                        .setShowBottom(true)
                        .setColor(0x10)
                        .setLines(0)
                        .build()
                    transaction.add(
                        R.id.fragment_container,
                        DividerFragment.newInstance(dividerStyle)
                    )
                }

                // Same emptiness test as for the first source, applied to dataSource.
                val hasNoRequestedItems =
                    (dataSource as? RepositoryQueryLoader)?.query == null && (dataSource as? IdDataSource)?.ids.isNullOrEmpty()
                if (hasNoRequestedItems) {
                    return
                }

                SnippetListFragment.newBuilder().apply {
                    setActionMenus()
                    setNestedScrollingEnabled(false)
                    setSwipeToRefresh(false)
                    setAutoHideIfEmpty(autoHideIfEmpty)

                    when (val source = this@ListsModuleFragment.dataSource) {
                        is RepositoryQueryLoader -> setRepositorySource(source.query)
                        is IdDataSource -> setIdListSource(source.ids)
                    }
                }.build().also { listFragment ->
                    transaction.add(
                        R.id.fragment_container, listFragment,
                        LIST_PLACEHOLDER_SECOND_TAG
                    )
                }

                // Committed only after the second list has been added.
                transaction.commit()
            }
        }
    }

    /**
     * Collects the module's settings and serializes them into the fragment's arguments; nothing is
     * checked until toBundle or build runs.
     */
    class Builder {
        private var firstSource: OoiDataSource? = null
        private var dataSource: OoiDataSource? = null
        private var title: String? = null
        private var showDivider = false
        private var autoHideIfEmpty = false
        private var titleId = View.NO_ID

        /**
         * When the user is present, runs a recently-viewed-excluding basket query through a
         * SnippetListFragment builder and reads back the data source stored in its arguments.
         * Otherwise it clears the first source.
         */
        fun setRecentlyViewedSource(isUserPresent: Boolean) = apply {
            val dataSource =
                when (isUserPresent) {
                    true -> SnippetListFragment.builderFrom(
                        SnippetListFragment.newBuilder().setDataSource(
                            RepositoryQueryLoader(
                                BasketsRepositoryQuery.builder()
                                    .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId).build()
                            )
                        ).build().requireArguments()
                    ).dataSource

                    false -> null
                }
            this.firstSource = dataSource
        }

        /**
         * Same round trip through SnippetListFragment arguments, but with the starred-baskets
         * query, and it sets the lower list's source. Passing false clears that source.
         */
        fun setStarredSource(isUserPresent: Boolean) = apply {
            val dataSource =
                when (isUserPresent) {
                    true -> SnippetListFragment.builderFrom(
                        SnippetListFragment.newBuilder().setDataSource(
                            RepositoryQueryLoader(
                                StarredBasketsRepositoryQuery.builder().build()
                            )
                        ).build().requireArguments()
                    ).dataSource

                    false -> null
                }
            this.dataSource = dataSource
        }

        fun setAutoHideIfEmpty(autoHideIfEmpty: Boolean) = apply { this.autoHideIfEmpty = autoHideIfEmpty }

        fun setFirstSource(dataSource: OoiDataSource) = apply { this.firstSource = dataSource }

        fun setDataSource(dataSource: OoiDataSource) = apply { this.dataSource = dataSource }

        fun setShowDivider(showDivider: Boolean) = apply { this.showDivider = showDivider }

        fun setTitleId(@StringRes titleId: Int) = apply { this.titleId = titleId }

        fun setTitle(title: String) = apply { this.title = title }


        /**
         * If neither a title string nor a title resource is set, the title falls back to
         * R.string.lists. If both are set, both keys are written.
         */
        fun toBundle() = Bundle().apply {
            if (title == null && titleId == View.NO_ID)
                titleId = R.string.lists
            if (titleId != View.NO_ID)
                putInt("module_title_id", titleId)
            title?.let { putString("module_title", it) }
            putBoolean(ARG_SHOW_DIVIDER, showDivider)
            // Null sources are stored as null parcelables, and onCreateView later reads them back
            // as null.
            putParcelable(ARG_SECOND_FIRST_SOURCE, firstSource)
            putParcelable(ARG_SECOND_DATA_SOURCE, dataSource)
            putBoolean(ARG_AUTO_HIDE_IF_EMPTY, autoHideIfEmpty)
        }

        /**
         * Each call creates a new fragment with a freshly built arguments Bundle.
         */
        fun build() = ListsModuleFragment().apply {
            arguments = toBundle()
        }
    }


    companion object {
        /**
         * Tags that identify the two child lists in the child fragment manager.
         */
        private const val LIST_PLACEHOLDER_FIRST_TAG = "first_fragment"
        private const val LIST_PLACEHOLDER_SECOND_TAG = "second_fragment"

        /**
         * Argument keys shared by Builder.toBundle and onCreateView; changing one side alone
         * breaks the round trip.
         */
        const val ARG_SECOND_FIRST_SOURCE = "ARG_SECOND_FIRST_SOURCE"
        const val ARG_SECOND_DATA_SOURCE = "ARG_SECOND_DATA_SOURCE"
        const val ARG_SHOW_DIVIDER = "ARG_SHOW_DIVIDER"
        const val ARG_AUTO_HIDE_IF_EMPTY = "auto_hide_if_empty"

        @JvmStatic
        fun newBuilder() = Builder()
    }
}
