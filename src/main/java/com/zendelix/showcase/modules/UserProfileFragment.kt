/*
 * Shows a community user's profile and lets the viewer report, block or unblock, or remove a
 * follower. onCreate records the viewed id in the recently viewed basket, and onCreateView finds
 * the toolbar, refresh layout, loading view and binder children. onActivityCreated observes the
 * user from the view model, and each non-null emission goes through updateProfileView. That method
 * sets menu and edit visibility, binds every binder and adds or removes tagged child fragments.
 * The loaded user is stored in `user`, which menu handlers, dialog callbacks and navigation
 * actions read later, so they do nothing until a load has succeeded.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.RecyclerView
import app.extensions.ViewUtils
import app.extensions.getDisplayTitle
import app.extensions.isFragmentUsable
import app.format.FormattedText
import app.format2.FormatterFactory
import app.dialog2.AlertDialogFragment
import app.feed.FeedPreviewFragment
import app.ui.IconImageProvider
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.UserViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.framework.DividerFragment
import com.zendelix.showcase.framework.DividerStyle
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import feed.OoiFeed
import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener
import userprofile.actions.UserProfileBinder

/**
 * Show user profile information.
 */
class UserProfileFragment :
    MapModuleFragment(),
    UserProfileActionListener,
    IconImageProvider.ImageUrlListener,
    SnippetListFragment.SnippetClickListener,
    OoiSnippetsGalleryFragment.OnSeeAllClickListener,
    AlertDialogFragment.ButtonClickListener {

    /**
     * Created once in onCreate from the fragment's context and passed to every binder on each
     * profile update.
     */
    private lateinit var formatter: FormatterFactory
    /**
     * Binders found among the content container's children in onCreateView; null if the container
     * is missing, and empty if no child implements UserProfileBinder.
     */
    private var contentItems: List<UserProfileBinder>? = null
    /**
     * Last user the view model emitted that was not null. It stays null until the first successful
     * load, and handlers that need it return early while it is null.
     */
    private var user: User? = null

    private lateinit var viewModel: UserViewModel

    private var toolbar: Toolbar? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var publicMessageView: TextView? = null
    private var fabEdit: FloatingActionButton? = null

    /**
     * Runs before any view exists, so it only sets up the view model and formatter and makes the
     * one-time basket update.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[UserViewModel::class.java]

        formatter = FormatterFactory.create(requireContext())

        // A missing or null user id is a hard failure, so every later lookup of ARG_USER_ID can
        // assume it is present. The factories in the companion are the intended way to set it.
        val userId = arguments?.getString(ARG_USER_ID)
            ?: throw RuntimeException("Cant be started without id argument")

        // A null saved state means this is a first creation, not a restore after rotation or
        // process death, so a profile is added to recently viewed once per visit. The local
        // default profile is never added to the basket.
        if (savedInstanceState == null && userId != UserProfileRepository.userProfileDefaultLocalId()) {
            RepositoryManager.instance(context)
                .getBaskets()
                .updateItems(
                    BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId(),
                    BasketsRepository.Utils.BasketOp.ADD,
                    userId
                )
                .async(null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?

    {
        // The binder children, toolbar, refresh layout and FAB are all looked up from this one
        // inflated layout.
        val contentView = LayoutHolder.inflate(R.layout.fragment_user_profile_module, inflater, container)
        toolbar = contentView.findView(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        // Hidden until updateProfileView knows which user is shown, so nothing can be reported,
        // blocked or removed before data arrives.
        toolbar?.menu?.findItem(R.id.item_remove_follower)?.isVisible = false
        toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = false
        toolbar?.menu?.findItem(R.id.item_ugc_block)?.isVisible = false

        loadingStateView = contentView.findView(R.id.loading_state)

        swipeRefreshLayout = contentView.findView(R.id.swipe_refresh_layout)
        // Needs a long pull before a refresh fires.
        swipeRefreshLayout?.setDistanceToTriggerSync(600)
        // Kept disabled until the first successful load, so a refresh cannot start while the
        // initial load spinner is showing.
        swipeRefreshLayout?.isEnabled = false
        swipeRefreshLayout?.setOnRefreshListener { onRefreshRequested() }

        publicMessageView = contentView.findView(R.id.user_profile_public_message)

        fabEdit = contentView.findView(R.id.fab_edit)
        fabEdit?.setOnClickListener { onEditClicked(it) }

        contentItems = contentView.findView<ViewGroup>(R.id.content_container)?.let { contentContainer ->
            ViewUtils.children(contentContainer)?.filterIsInstance<UserProfileBinder>()
        }

        return contentView.root.also { markInitialized(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Reads the id again instead of keeping the one from onCreate. onCreate already threw if
        // it was absent, so in practice this branch always runs.
        val id = arguments?.getString(ARG_USER_ID)
        if (id != null) {
            loadingStateView?.state = LoadingStateView.State.BUSY

            // Bound to the view lifecycle, so a recreated view gets a fresh observer and the old
            // one stops. Every emission ends the refresh spinner, whether it carries a user or
            // not.
            viewModel.loadUser(id).observe(viewLifecycleOwner) { user1: User? ->
                swipeRefreshLayout?.isRefreshing = false

                if (user1 != null) {
                    loadingStateView?.state = LoadingStateView.State.IDLE
                    swipeRefreshLayout?.isEnabled = true

                    user = user1
                    updateProfileView(user1)
                } else {
                    // A null user shows the error icon. Reload shows the busy state again and
                    // calls viewModel.resume(), and the next emission comes back to this observer.
                    loadingStateView?.state = LoadingStateView.State.ERRONEOUS_ICON
                    loadingStateView?.setOnReloadClickListener {
                        loadingStateView?.state = LoadingStateView.State.BUSY
                        viewModel.resume()
                    }
                }
            }
        }
    }


    /**
     * Called on every non-null emission, so it must tolerate being called again. Menu items are
     * set each time, and child fragments are guarded by tag lookups so repeated calls do not stack
     * duplicate sections.
     */
    private fun updateProfileView(user: User) {
        val repositoryManager = RepositoryManager.instance(requireContext())

        // Blocking means this device's account blocks the shown user. Blocker means the shown user
        // blocks this account. Either one suppresses the tours, regions and feed sections further
        // down.
        val isBlocking = repositoryManager.getSocialBlocking().isBlocking(user)
        val isBlocker = repositoryManager.getSocialBlockers().isBlocker(user)

        toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = true

        // Own profile: edit button and public message shown, and the title from module arguments
        // is kept. Any other profile gets its display title as the toolbar title and hides both.
        if (user.id == UserProfileRepository.userProfileDefaultLocalId()) {
            fabEdit?.show()
            publicMessageView?.visibility = View.VISIBLE
        } else {
            toolbar?.title = user.getDisplayTitle()

            // Block and remove-follower only make sense for someone else. Remove follower shows
            // only when the shown user currently follows this account.
            if (!repositoryManager.getUserProfile().isLocalUser(user.getId())) {
                toolbar?.menu?.findItem(R.id.item_remove_follower)?.isVisible = RepositoryManager.instance(requireContext()).getSocialFollowers().isFollower(user)

                toolbar?.menu?.findItem(R.id.item_ugc_block)?.let {
                    it.isVisible = true

                    // The label tracks the current state, so the same menu item toggles between
                    // block and unblock.
                    if (isBlocking) {
                        it.title = getString(R.string.user_unblock)
                    } else {
                        it.title = getString(R.string.user_block)
                    }
                }
            }

            fabEdit?.hide()
            publicMessageView?.visibility = View.GONE
        }

        val glideRequests = OAGlide.with(this)

        // Each binder gets the full user on every update. Action hosts also get this fragment as
        // listener, and their clicks come back through onAction.
        contentItems?.forEach { contentItem: UserProfileBinder ->
            contentItem.bindUser(oax(), glideRequests, formatter, user)

            if (contentItem is UserProfileActionHost) {
                contentItem.setActionListener(this)
            }
        }

        // All section changes go into one transaction, so the screen switches between blocked and
        // unblocked layouts in a single commit.
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()

        // Removing by tag means that after an unblock, the next update finds no tagged fragments
        // and adds the sections again.
        if (isBlocker || isBlocking) {
            fm.findFragmentByTag(TAG_LATEST_TOURS)?.let {
                transaction.remove(it)
            }
            fm.findFragmentByTag(TAG_LATEST_TOURS_DIVIDER)?.let {
                transaction.remove(it)
            }
            fm.findFragmentByTag(TAG_LATEST_TOURS_TOP_DIVIDER)?.let {
                transaction.remove(it)
            }
            fm.findFragmentByTag(TAG_FAVORED_REGIONS)?.let {
                transaction.remove(it)
            }
            fm.findFragmentByTag(TAG_FAVORED_REGIONS_DIVIDER)?.let {
                transaction.remove(it)
            }
            fm.findFragmentByTag(TAG_USER_FEED)?.let {
                transaction.remove(it)
            }
            fm.findFragmentByTag(TAG_USER_FEED_DIVIDER)?.let {
                transaction.remove(it)
            }
        } else {
            // Example: publishedToursCount 0 or null stats gives no tours section. With 12
            // published tours the gallery shows at most 5, subtitled with the count, and hides
            // itself if the query returns nothing.
            if (user.stats != null
                && user.stats!!.publishedToursCount > 0
                && fm.findFragmentByTag(TAG_LATEST_TOURS) == null
            ) {
                // Recently edited public tours by this user

                transaction.add(
                    R.id.latest_tours_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .setSize(32)
                            .build()
                    ),
                    TAG_LATEST_TOURS_TOP_DIVIDER
                )
                // Tours are fetched by a content query on this user's id, unlike regions, which
                // are passed as a fixed id list.
                transaction.add(
                    R.id.latest_tours_container,
                    OoiSnippetsGalleryFragment
                        .newBuilder()
                        .subtitle(getString(R.string.recentlyEditedPublicProfile))
                        .setShowCountAsSubtitle(true)
                        .setAutoHideIfEmpty(true)
                        .setListBuilder(
                            SnippetListFragment.newBuilder()
                                .query(
                                    ToursContentQuery.builder()
                                        .userId(user.getId())
                                        .build()
                                )
                                .setMaxVisibleItems(5)
                                .setSwipeToRefresh(false)
                                .setRecyclerPadding(0, 0, 0, 0)
                        )
                        .build(),
                    TAG_LATEST_TOURS
                )

                // Added after the gallery, so within latest_tours_container the order is top
                // divider, gallery, bottom divider.
                transaction.add(
                    R.id.latest_tours_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .setSize(32)
                            .setVisible(true)
                            .inset(16)
                            .lines(0)
                            .setMarginEnd(80)
                            .build()
                    ),
                    TAG_LATEST_TOURS_DIVIDER
                )
            }

            // Preferred regions this user follows

            if (user.regions.isNotEmpty()) {
                // Only the gallery tag is checked, so the divider is added only together with a
                // new gallery and is never duplicated on its own.
                if (fm.findFragmentByTag(TAG_FAVORED_REGIONS) == null) {
                    // The same resource flag turns on both auto-hide and item snapping for the
                    // regions list.
                    val isRedesignEnabled = resources.getBoolean(R.bool.travel_guide__enabled)

                    transaction.add(
                        R.id.content_container,
                        DividerFragment.newInstance(
                            DividerStyle.builder()
                                .setSize(32)
                                .build()
                        ),
                        TAG_FAVORED_REGIONS_DIVIDER
                    )

                    // Vertical list capped at 3 visible regions, built from the user's region ids
                    // rather than a query.
                    transaction.add(
                        R.id.content_container,
                        OoiSnippetsGalleryFragment
                            .newBuilder()
                            .subtitle(getString(R.string.regions))
                            .setAutoHideIfEmpty(isRedesignEnabled)
                            .setListBuilder(
                                SnippetListFragment.newBuilder()
                                    .setSwipeToRefresh(false)
                                    .setItemSnappingEnabled(isRedesignEnabled)
                                    .setOrientation(RecyclerView.VERTICAL)
                                    .setMaxVisibleItems(3)
                                    .setRecyclerPadding(0, 0, 0, 0)
                                    .ids(CollectionUtils.asIdList(user.regions))
                            )
                            .build(),
                        TAG_FAVORED_REGIONS
                    )
                }
            }

            // User feed

            if (fm.findFragmentByTag(TAG_USER_FEED) == null) {
                // The feed title depends only on whether this is the local default profile.
                val title = if (user.id == UserProfileRepository.userProfileDefaultLocalId())
                    R.string.mypage_feed_title else R.string.profile_feed_title

                // Replace clears whatever fragment sits in the feed container before adding the
                // feed. The divider is then added after it in the same container.
                transaction.replace(
                    R.id.user_page_news_feed_container,
                    FeedPreviewFragment.create(OoiFeed(user.id, OoiType.USER), showSeeAll = false, titleResId = title),
                    TAG_USER_FEED
                )

                transaction.add(
                    R.id.user_page_news_feed_container,
                    DividerFragment.newInstance(
                        DividerStyle.builder()
                            .setSize(16)
                            .setVisible(true)
                            .inset(16)
                            .lines(0)
                            .setMarginEnd(DividerStyle.DEFAULT_MARGIN_RIGHT)
                            .build()
                    ),
                    TAG_USER_FEED_DIVIDER
                )
            }
        }

        // Nothing is committed when no tag lookup led to an add or remove, or when the fragment is
        // no longer usable. This avoids an empty commit and a commit after the fragment's state is
        // gone.
        if (!transaction.isEmpty && isFragmentUsable(this)) transaction.commit()
    }

    /**
     * Report, remove follower and block are consumed here even when no user is loaded yet. Other
     * ids go to the superclass.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.item_ugc_report -> {
                val userId = user?.id ?: return true

                OoiNavigation.showUgcReport(this@UserProfileFragment, userId)

                return true
            }

            R.id.item_remove_follower -> {
                // The dialog only asks for confirmation. The delete runs in onButtonClick under
                // TAG_REMOVE_FOLLOWER_DIALOG, which reads the `user` field again at that point.
                val follower = user ?: return true
                showDialog(
                    AlertDialogFragment.FACTORY.newBuilder()
                        .setTitle(getString(R.string.user_remove_follower))
                        .setMessage(FormattedText.createFromResource(requireContext(), R.string.user_remove_follower_dialog_text)
                            .setValue(follower.getDisplayTitle() ?: "").build())
                        .setPositiveButton(getString(R.string.yes))
                        .setNegativeButton(getString(R.string.no))
                        .create(),
                    TAG_REMOVE_FOLLOWER_DIALOG
                )
                return true
            }

            R.id.item_ugc_block -> {
                // The lambda's Boolean parameter shadows the `user` field, which is why the
                // profile is reached through this@UserProfileFragment. With no member present the
                // purchase screen opens instead of the dialog.
                MembershipGuards.observeUserPresent(this@UserProfileFragment) { user ->
                    if (user) {
                        val socialBlocking = RepositoryManager.instance(requireContext()).getSocialBlocking()
                        val userToBlock = this@UserProfileFragment.user ?: return@observeUserPresent

                        // Blocking state is read when the menu is tapped to choose the dialog
                        // wording. onButtonClick reads it again, so the action matches the state
                        // at confirmation time.
                        val blockingUser = socialBlocking.isBlocking(userToBlock)
                        val dialogTitle = if (blockingUser)
                            R.string.user_unblock_dialog_title else R.string.user_block_dialog_title

                        showDialog(
                            AlertDialogFragment.FACTORY.newBuilder()
                                .setTitle(
                                    FormattedText.createFromResource(requireContext(), dialogTitle)
                                        .setValue(this@UserProfileFragment.user?.getDisplayTitle() ?: "")
                                        .build()
                                )
                                .setMessage(getString(if (blockingUser) R.string.user_unblock_dialog_text else R.string.user_block_dialog_text))
                                .setPositiveButton(getString(R.string.yes))
                                .setNegativeButton(getString(R.string.no))
                                .setCancelable(true)
                                .setCancelableOnTouchOutside(true)
                                .create(),
                            TAG_BLOCK_DIALOG
                        )
                    } else {
                        OoiNavigation.showPurchaseScreen(this@UserProfileFragment)
                    }
                }

                return true
            }

            else -> return super.onMenuItemSelected(menuItem)
        }
    }

    /**
     * One callback serves every dialog, told apart by fragment tag, and only the positive button
     * acts.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        if (TAG_REMOVE_FOLLOWER_DIALOG == fragment.tag && button == DialogInterface.BUTTON_POSITIVE) {
            val user = user
            if (user != null) {
                val appContext = requireContext()
                val repositoryManager = RepositoryManager.instance(appContext)
                val followersSync = repositoryManager.getSocialFollowers()
                // The sync is requested only after the local delete has finished in the async
                // callback, so it pushes the updated follower list.
                followersSync.delete(user)
                    .async {
                        repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWERS)
                    }
            }
        }
        if (TAG_BLOCK_DIALOG == fragment.tag && button == DialogInterface.BUTTON_POSITIVE) {
            val userToBlock = user
            if (userToBlock != null) {
                val appContext = requireContext()
                val repositoryManager = RepositoryManager.instance(appContext)

                // Toggles the block. Both directions request a SOCIAL_BLOCKING sync once the local
                // change completes.
                if (repositoryManager.getSocialBlocking().isBlocking(userToBlock)) {
                    repositoryManager.getSocialBlocking().unblock(userToBlock)
                        .async { repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING) }
                } else {
                    repositoryManager.getSocialBlocking().block(userToBlock)
                        .async { repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING) }
                }
            }
        } else if (TAG_DIALOG == fragment.tag && button == DialogInterface.BUTTON_POSITIVE) {
            // Unfollow needs the dialog's tags to hold exactly one id equal to the loaded user's
            // id. A missing, empty, multi-id or mismatched list does nothing.
            val userIds = fragment.tags ?: return
            val userId = userIds.singleOrNull() ?: return
            val user = user ?: return
            if (userId != user.getId()) return

            val repositoryManager = RepositoryManager.instance(context)
            repositoryManager.getSocialFollowing().unfollow(user)
                .async { result: Boolean? ->
                    if (!isFragmentUsable(this)) return@async

                    // Syncs only if the unfollow reported true, the fragment is still usable when
                    // the callback runs, and a network is available.
                    if (result == true && ConnectivityUtils.isNetworkAvailable(requireContext())) {
                        RepositoryManager.instance(context).requestSync(Repository.Type.SOCIAL_FOLLOWING)
                    }
                }
        }
    }

    /**
     * Gathers shared-element pairs from every binder that also implements ImageUrlListener,
     * forwarding the extras unchanged. Returns an empty list before onCreateView or when no binder
     * provides any.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val result = ArrayList<Pair<View, String>>()

        contentItems?.forEach { contentItem ->
            (contentItem as? IconImageProvider.ImageUrlListener)
                ?.getSharedElements(*extras)
                ?.also { result.addAll(it) }
        }

        return result
    }

    private fun onRefreshRequested() {
        // The feed fragment is looked up by TAG_USER_FEED rather than by its container id.
        viewModel.pause()

        (childFragmentManager.findFragmentByTag(TAG_USER_FEED) as? FeedPreviewFragment)?.refreshFeed()
    }

    /**
     * Does nothing until a user has loaded. Otherwise opens the edit screen for that user through
     * the host.
     */
    private fun onEditClicked(view: View?) {
        user?.also {
            host.showFragment(
                UserProfileEditFragment.newInstance(getString(R.string.profile_edit), it),
                null
            )
        }
    }

    /**
     * Binder actions navigate with the loaded user and this fragment's shared elements. The action
     * is dropped if no user is loaded yet.
     */
    override fun onAction(action: UserProfileAction) {
        user?.also {
            action.navigateChecked(this@UserProfileFragment, it, getSharedElements())
        }
    }

    /**
     * Snippet clicks from any child gallery, tours or regions, share this handler.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        OoiNavigation.showRepositoryList(this@UserProfileFragment, fragment)
    }

    companion object Factory {

        /**
         * The same key is read in onCreate and onActivityCreated. A missing value makes onCreate
         * throw.
         */
        private const val ARG_USER_ID = "user_id"

        /**
         * Checked in onButtonClick, and the dialog must carry one matching user id in its tags.
         */
        private const val TAG_DIALOG = "unfollow_dialog_tag"
        private const val TAG_LATEST_TOURS = "latest_tours"
        private const val TAG_LATEST_TOURS_DIVIDER = "latest_tours_divider"
        private const val TAG_LATEST_TOURS_TOP_DIVIDER = "latest_tours_top_divider"
        private const val TAG_FAVORED_REGIONS_DIVIDER = "favored_regions_divider"
        private const val TAG_FAVORED_REGIONS = "favored_regions"
        private const val TAG_USER_FEED = "user_feed"
        private const val TAG_USER_FEED_DIVIDER = "user_feed_divider"
        private const val TAG_BLOCK_DIALOG = "block_user_dialog_tag"
        private const val TAG_REMOVE_FOLLOWER_DIALOG = "remove_follower_dialog_tag"

        @JvmStatic
        fun createForUser(context: Context, user: User): UserProfileFragment {
            return createForUserId(context, user.getId())
        }

        @JvmStatic
        fun createForUserId(context: Context, userId: String): UserProfileFragment {
            // The own default local profile gets the "my profile" title, and any other id gets the
            // generic profile title.
            val moduleTitle = if (userId == UserProfileRepository.userProfileDefaultLocalId())
                context.getString(R.string.community_myProfile) else context.getString(R.string.profile)

            return create(moduleTitle, userId)
        }

        @JvmStatic
        fun createForAuthor(author: Author): UserProfileFragment {
            return create(author.getName(), author.getId())
        }

        @JvmStatic
        fun create(moduleTitle: String?, userId: String?): UserProfileFragment {
            val args = Bundle()
            args.putString("module_title", moduleTitle)
            args.putString(ARG_USER_ID, userId)
            // Every instance gets the user profile menu, whose items updateProfileView shows or
            // hides.
            args.putInt("module_toolbar_menu_id", R.menu.user_profile_menu)

            return UserProfileFragment().apply {
                arguments = args
            }
        }
    }
}
