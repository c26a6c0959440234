package app.pages

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.image.ImageGalleryFragment
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDatalistItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetGalleryItem
import com.zendelix.sdk.objects.project.PageWidgetImageItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetItemAction
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.objects.project.PageWidgetTextItem
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.AdMobBannerFragment
import com.zendelix.showcase.framework.AdMobHelper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerFragment
import com.zendelix.showcase.framework.DividerStyle
import pagewidget.ButtonWidgetFragment
import pagewidget.DividerWidgetFragment
import pagewidget.StaticMapWidgetFragment
import pagewidget.TeaserWidgetFragment

/**
 * Converts [PageWidgetItem]s into [BaseFragment]s.
 */
object PageWidgetFragments {

    /**
     * An implementation of [PageWidgetItemAction] to create a fragment based on the corresponding
     * PageWidgetItem* classes.
     */
    private class WidgetFragmentCreator(private val pageType: ProjectPage.Type?) :
        PageWidgetItemAction {
        /**
         * The fragment stays null unless one of the handle methods runs. The caller then gets null
         * and adds no widget fragment.
         */
        private var fragment: BaseFragment? = null

        override fun handle(imageItem: PageWidgetImageItem) {
            fragment = ImageGalleryFragment.newInstanceWithImages(
                true,
                imageItem.title,
                imageItem.htmlText,
                CollectionUtils.wrap(imageItem.image),
                5,
                imageItem.isCollapsible
            )
        }

        override fun handle(textItem: PageWidgetTextItem) {
            fragment = ImageGalleryFragment.newInstance(
                true,
                textItem.title,
                textItem.htmlText,
                null,
                textItem.isCollapsible
            )
        }

        override fun handle(datalistItem: PageWidgetDatalistItem) {
            var showHeaderButton = true
            var whiteBackground = false
            var pullToRefresh = false
            // This is a val without an initializer, so every branch below must assign it exactly
            // once or the code does not compile.
            val itemsClickable: Int
            var noFragmentIfEmpty = false
            var showSnippetCopyrights = 0
            // A single data id overrides the appearance entirely: clickable mode 9, no header
            // button and large header padding.
            if (datalistItem.dataIds.size == 1) {
                itemsClickable = 9
                showHeaderButton = false
                whiteBackground = true
            } else {
                when (datalistItem.appearance) {
                    PageWidgetDatalistItem.Appearance.TILE_SLIDER, PageWidgetDatalistItem.Appearance.TILE_SNIPPET -> {
                        itemsClickable = 3
                    }
                    PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET, PageWidgetDatalistItem.Appearance.SINGLE_SLIDER -> {
                        itemsClickable = 7
                        showHeaderButton = false
                        noFragmentIfEmpty = true
                    }
                    PageWidgetDatalistItem.Appearance.SNIPPET_SLIDER_LARGE -> {
                        itemsClickable = 6
                    }
                    PageWidgetDatalistItem.Appearance.LIST_SNIPPET -> {
                        if (pageType == ProjectPage.Type.CHALLENGES_PAGE) {
                            itemsClickable = 1
                            showHeaderButton = false
                        } else {
                            itemsClickable = 10
                            pullToRefresh = true
                        }
                        showSnippetCopyrights = 1
                    }
                    PageWidgetDatalistItem.Appearance.FLAT_SNIPPET -> {
                        itemsClickable = 8
                        showHeaderButton = false
                        noFragmentIfEmpty = true
                    }
                    else -> {
                        // also covers a missing appearance
                        itemsClickable = 5
                    }
                }
            }
            val listBuilder = SnippetListFragment.newBuilder()
                .setMode(itemsClickable)
                .setSwipeToRefresh(pullToRefresh)
                .setAutoHideIfEmpty(noFragmentIfEmpty)
                .setEnableAds(false)
                .setActionMenus(
                    *if (pageType == ProjectPage.Type.CHALLENGES_PAGE) intArrayOf() else intArrayOf(
                        R.menu.bookmark_menu
                    )
                )
                .setIdListSource(CollectionUtils.asIdList(datalistItem.dataIds))
                .setOrientation(showSnippetCopyrights)
            fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(datalistItem.title)
                .setHeaderSubtitle(datalistItem.htmlText)
                .setHeaderShowButton(showHeaderButton)
                .setUseLargeHeaderPadding(whiteBackground)
                .setListBuilder(listBuilder)
                .build()
        }

        override fun handle(pageWidgetTeaserItem: PageWidgetTeaserItem) {
            fragment = TeaserWidgetFragment.create(pageWidgetTeaserItem)
        }

        override fun handle(pageWidgetMapItem: PageWidgetMapItem) {
            fragment = StaticMapWidgetFragment.create(pageWidgetMapItem)
        }

        override fun handle(pageWidgetDividerItem: PageWidgetDividerItem) {
            fragment = DividerWidgetFragment.create(pageWidgetDividerItem)
        }

        override fun handle(pageWidgetButtonItem: PageWidgetButtonItem) {
            fragment = ButtonWidgetFragment.create(pageWidgetButtonItem)
        }

        override fun handle(pageWidgetGalleryItem: PageWidgetGalleryItem) {
            // determine correct settings for this gallery
            val appearance = pageWidgetGalleryItem.appearance
            // This when is an expression over a nullable enum, so it must stay exhaustive. A
            // missing appearance is treated like DEFAULT.
            val (iconSize, noFragmentIfEmpty) = when (appearance) {
                null, PageWidgetGalleryItem.Appearance.DEFAULT, PageWidgetGalleryItem.Appearance.GALLERY_SINGLE_SLIDER, PageWidgetGalleryItem.Appearance.GALLERY_TEASER_LARGE ->
                    7 to true
                PageWidgetGalleryItem.Appearance.GALLERY_SLIDER_MEDIUM -> 6 to true
                PageWidgetGalleryItem.Appearance.GALLERY_SQUARE_GRID -> 3 to false
            }
            val listBuilder = SnippetListFragment.newBuilder()
                .setMode(iconSize)
                .setAutoHideIfEmpty(noFragmentIfEmpty)
                .setEnableAds(false)
                .setIdListSource(CollectionUtils.asIdList(pageWidgetGalleryItem.dataIds))
                .setSwipeToRefresh(false)
                .setShowSnippetCopyrights(false)
                .setOrientation(0)
            // The gallery header never shows a button and carries no subtitle.
            fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(pageWidgetGalleryItem.title)
                .setHeaderShowButton(false)
                .setListBuilder(listBuilder)
                .build()
        }

        val baseFragment: BaseFragment?
            get() = fragment
    }

    /**
     * Returns a [BaseFragment] representation for [pageWidget], or null if a fragment can not be created.
     */
    private fun createFragment(pageWidget: PageWidgetItem, pageType: ProjectPage.Type?): BaseFragment? {
        // Each widget gets a new creator, so a fragment built for an earlier widget can never be
        // returned for this one.
        val creator = WidgetFragmentCreator(pageType)
        pageWidget.apply(creator)
        return creator.baseFragment
    }

    /**
     * Adds [BaseFragment]s based on the given List<[PageWidgetItem]> to the given
     * [FragmentTransaction].
     *
     * Any existing [Fragment]s with the same tag will not be added a second time.
     *
     * @param context              a Context.
     * @param pageWidgets          a List<[PageWidgetItem]>
     * @param fragmentManager      the FragmentManager.
     * @param commitTransaction    the FragmentTransaction to store the created fragments. If `null`,
     * a new transaction will be created.
     * @param containerViewId      a container view id.
     * @param fragmentTagPrefix    a fragment tag prefix.
     * @return the given transaction, or a newly created one if `commitTransaction` was `null`.
     */
    fun addFragments(
        context: Context,
        pageWidgets: List<PageWidgetItem>,
        pageType: ProjectPage.Type? = null,
        fragmentManager: FragmentManager,
        commitTransaction: FragmentTransaction?,
        containerViewId: Int,
        fragmentTagPrefix: String?,
        monetizationEnabled: Boolean = context.resources.getBoolean(R.bool.firebase__admob__enabled)
    ): FragmentTransaction {
        // The transaction is only filled here and never committed; the caller must commit the
        // returned transaction.
        val t = commitTransaction ?: fragmentManager.beginTransaction()

        var adCount = 1
        val count = pageWidgets.size
        for (i in 0 until count) {
            val pageWidget = pageWidgets[i]

            // the fragment tag based on a prefix plus the index within the widgets list
            val tag = if (fragmentTagPrefix != null) {
                // The tag depends on the list position. For example, prefix "home" and index 3
                // give "home_3". Reordering the list therefore matches existing fragments to
                // different widgets.
                fragmentTagPrefix + "_" + i
            } else {
                i.toString()
            }

            // an existing fragment with the same tag is not added a second time
            if (fragmentManager.findFragmentByTag(tag) == null) {
                val fragment = createFragment(pageWidget, pageType)
                // For i == 0 this is null, which makes showDividerBottom false for the first
                // divider.
                val previousWidget = pageWidgets.getOrNull(i - 1)

                // A leading divider goes above the first widget and after any widget that is not a
                // non-collapsible text item, so a plain text item runs straight into whatever
                // follows it. The divider is added even when no fragment is created for this
                // widget.
                if (i == 0 || previousWidget == null || previousWidget.type != PageWidgetItem.Type.TEXT || previousWidget.isCollapsible) {
                    // add a divider unless the previous item is a text item that is not collapsible
                    val showDividerBottom = previousWidget?.isCollapsible ?: false
                    t.add(
                        containerViewId,
                        DividerFragment.newInstance(
                            DividerStyle.builder()
                                .setSize(32)
                                .setShowBottom(showDividerBottom)
                                .setColor(16)
                                .setLines(0)
                                .build()
                        )
                    )
                }

                if (fragment != null) {
                    t.add(containerViewId, fragment, tag)
                }

                // One banner follows every third widget by list position (indices 2, 5, 8, …),
                // counted only for widgets whose tag was not already present. For example, seven
                // new widgets get banners after indices 2 and 5, numbered 1 and 2 by adCount.
                if (monetizationEnabled && 0 == (i + 1) % 3) {
                    // Only discover pages use the DISCOVER banner type. Every other page type,
                    // including a null one, uses EXTERNAL.
                    val type = if (pageType == ProjectPage.Type.DISCOVER_PAGE) {
                        AdMobHelper.BannerType.DISCOVER
                    } else {
                        AdMobHelper.BannerType.EXTERNAL
                    }
                    t.add(
                        containerViewId,
                        AdMobBannerFragment.newInstance(type, adCount)
                    )
                    adCount++
                }
            }
        }

        return t
    }

    /**
     * Adds [BaseFragment]s based on the given List<[PageWidgetItem]> to the given container.
     *
     * @param context           a Context.
     * @param items             a List<[PageWidgetItem]>
     * @param fragmentManager   the FragmentManager.
     * @param containerViewId   a container view id.
     * @param fragmentTagPrefix a fragment tag prefix.
     */
    @JvmStatic
    fun addFragmentsSimple(
        context: Context,
        items: List<PageWidgetItem>,
        fragmentManager: FragmentManager,
        containerViewId: Int,
        fragmentTagPrefix: String?
    ): FragmentTransaction {
        // With no transaction passed in, a new one is begun. With no page type, the bookmark menu
        // is kept and banners are EXTERNAL. Monetization falls back to the resource flag.
        return addFragments(
            context,
            items,
            null,
            fragmentManager,  /*commitTransaction=*/
            null,
            containerViewId,
            fragmentTagPrefix
        )
    }

    /**
     * Adds [BaseFragment]s based on the given List<[PageWidgetItem]> and adds ad-banners whether
     * monetization is enabled. The fragments are added to the given LinearLayout.
     *
     * @param context           a Context.
     * @param items             a List<[PageWidgetItem]>
     * @param fragmentManager   the FragmentManager.
     * @param linearLayout      the container layout.
     * @param fragmentTagPrefix a fragment tag prefix.
     */
    @JvmStatic
    fun addFragmentsToLayout(
        context: Context,
        items: List<PageWidgetItem>,
        projectPageType: ProjectPage.Type,
        fragmentManager: FragmentManager,
        commitTransaction: FragmentTransaction?,
        linearLayout: LinearLayout,
        fragmentTagPrefix: String,
        monetizationEnabled: Boolean = context.resources.getBoolean(R.bool.firebase__admob__enabled)
    ): FragmentTransaction {
        // The layout's id is used as the container id, so the fragments are placed into this
        // layout through the given manager.
        return addFragments(
            context,
            items,
            projectPageType,
            fragmentManager,  /* commitTransaction= */
            commitTransaction,
            linearLayout.id,
            fragmentTagPrefix,
            monetizationEnabled
        )
    }
}
