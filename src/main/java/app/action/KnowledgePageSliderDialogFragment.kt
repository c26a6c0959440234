/*
 * Shows a full-screen dialog that pages through knowledge pages, one child page per parcelable
 * config passed in its arguments, with page dots only when there are two or more pages. Child
 * pages report taps through the Listener methods, and onActionClicked turns each ButtonAction into
 * navigation, an intent, a preference write or a Callback call. After the action it dismisses the
 * dialog, except for the two login actions or when a link or item action finds no value in its
 * bundle. The login actions record a request state in the view model, and the user-data observer
 * dismisses the dialog once a user appears while that request is pending. The selected page index
 * lives in currentPage and survives recreation through the saved state bundle.
 */
package app.action

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager.widget.ViewPager
import app.dialog2.BaseDialogFragment
import app.log.AutostartIntents.getHuaweiAutostartIntent
import app.membership.MembershipGuards
import app.menu.MenuType
import app.menu.OoiNavigation
import app.navigation.NavigationAction
import app.viewmodel.UserViewModel2
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.settings.DialogSettings
import de.geomobile.tourinfo.R
import kotlinx.coroutines.launch

class KnowledgePageSliderDialogFragment : BaseDialogFragment(), KnowledgePageFragment.Listener {

    private lateinit var viewModel: UserViewModel2

    /**
     * Set in onCreate from the arguments; missing arguments give an empty list, so the pager then
     * has zero pages.
     */
    private lateinit var knowledgePageConfigs: List<KnowledgePageFragment.Config>
    private var viewPager: ViewPager? = null
    private var pageDots: TabLayout? = null
    /**
     * Index of the selected page, kept in sync by the page change listener and written to the
     * saved state so a recreated view reopens on the same page.
     */
    private var currentPage = 0
    private var pagerAdapter: KnowledgePagerAdapter? = null

    /**
     * Receives open and close requests; every use is null-safe, so without a callback those
     * notifications are simply skipped.
     */
    @BaseFragment.Delegate
    private var callback: Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)

        viewModel = ViewModelProvider(this).get(UserViewModel2::class.java)

        // The parcelable list is copied into a read-only list, and a missing list falls back to
        // empty rather than failing.
        knowledgePageConfigs = arguments?.getParcelableArrayList<KnowledgePageFragment.Config>(ARG_KNOWLEDGE_PAGE_CONFIGS)?.toList()
                ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsFacade.trackFragment(null, this)

        val view = inflater.inflate(R.layout.fragment_knowledge_page_slider, container, false)

        viewPager = view.findViewById(R.id.knowledge_page_view_pager)

        // create the adapter for the viewPager
        pagerAdapter = KnowledgePagerAdapter(childFragmentManager, knowledgePageConfigs)
        // With one page or none, the dots are never bound and pageDots stays null.
        if (knowledgePageConfigs.size > 1) {
            pageDots = view.findViewById(R.id.knowledge_page_view_pager_dots)
            pageDots?.setupWithViewPager(viewPager, true)
        }
        viewPager?.adapter = pagerAdapter
        // Keeps up to 10 pages on each side of the current one alive; with 11 pages, for example,
        // all of them stay created while swiping.
        viewPager?.offscreenPageLimit = 10

        // set the current item when the Fragment is recreated
        if (savedInstanceState != null) {
            // currentPage is restored before the listener is attached, so the restored value does
            // not depend on onPageSelected firing.
            currentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, 0)
            viewPager?.currentItem = currentPage
        }

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // do nothing here
            }

            override fun onPageSelected(position: Int) {
                // The only listener callback that does anything: it records the new position for
                // onSaveInstanceState.
                currentPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // do nothing here
            }
        })

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the tracked index so onCreateView can jump back to it after recreation.
        outState.putInt(STATE_CURRENT_PAGE, currentPage)
    }

    /**
     * [KnowledgePageFragment.Listener]
     */

    override fun onNextClicked(fragment: KnowledgePageFragment) {
        (viewPager?.currentItem)?.let {
            // Advances one page from the pager's own current item rather than from currentPage.
            viewPager?.currentItem = it + 1
        }
    }

    override fun onReadOnClicked(fragment: KnowledgePageFragment, ooiId: String) {
        // Opens the detail screen for the id as a knowledge page; unlike most button actions, this
        // does not dismiss the dialog.
        baseHost?.startWithTransitions(OoiDetailsFragment.newInstanceForId(ooiId, OoiType.KNOWLEDGE_PAGE), null)
    }

    override fun onCloseRequested(fragment: KnowledgePageFragment) {
        // Dismissing after the state is saved would throw, so in that case neither the callback
        // nor dismiss runs.
        if (!isDetached && !isStateSaved) {
            callback?.onCloseRequested(this)
            dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The observer is tied to this fragment's lifecycle and reacts to every user-data change.
        viewModel.observeUserData().observe(this, Observer { user: User? ->
            val state = viewModel.requestState
            // Acts only when a login was requested through a button and a user is present; the
            // request state is read once, before the coroutine starts.
            if (state != UserViewModel2.AuthRequestState.NONE && user != null) {
                lifecycleScope.launch {
                    // The block waits until the fragment is resumed, for example after returning
                    // from the purchase screen, and runs again on each later resume.
                    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        dismissAfterLogin(state == UserViewModel2.AuthRequestState.REQUESTED_WITH_REDIRECT)
                    }
                }
            }
        })
    }

    /**
     * Returns without doing anything once the fragment is detached or its state is saved; with a
     * pending redirect it asks the host about the community menu before dismissing with state loss
     * allowed.
     */
    private fun dismissAfterLogin(pendingRedirect: Boolean) {
        if (isDetached || isStateSaved) {
            return
        }

        if (pendingRedirect) {
            baseHost?.canOpen(MenuType.COMMUNITY)
        }

        dismissAllowingStateLoss()
    }

    override fun onActionClicked(fragment: KnowledgePageFragment, action: KnowledgePageFragment.ButtonAction) {
        when (action) {
            // Both actions open the URL from the page's bundle; a survey also suppresses the
            // "survey_dialog" setting. With no URL, the early return skips the final dismiss.
            KnowledgePageFragment.ButtonAction.OPEN_LINK, KnowledgePageFragment.ButtonAction.OPEN_SURVEY -> {
                if (action == KnowledgePageFragment.ButtonAction.OPEN_SURVEY) {
                    DialogSettings(requireContext()).suppressDialog("survey_dialog")
                }
                fragment.config.bundle?.getString(ARG_BUNDLE_URL)?.let { url ->
                    val intent = AppNavigation.createUrlIntent(requireContext(), url)
                    startActivity(intent)
                } ?: return
            }
            KnowledgePageFragment.ButtonAction.OPEN_OOI -> {
                // The id is required, while the type is optional and becomes null when it is
                // missing or is not an OoiType.
                fragment.config.bundle?.getString(ARG_BUNDLE_OOI_ID)?.let { ooiId ->
                    val ooiType = (fragment.config.bundle?.getSerializable(ARG_BUNDLE_OOI_TYPE) as? OoiType)
                    baseHost?.startWithTransitions(
                            OoiDetailsFragment.newInstanceForId(ooiId, ooiType),
                            null
                    )
                } ?: return
            }
            KnowledgePageFragment.ButtonAction.OPEN_TOUR_PLANNER -> {
                OoiNavigation.showRoutePlannerFromFragment(fragment)
            }
            KnowledgePageFragment.ButtonAction.LOGIN -> {
                // When a user is already present, the dialog closes directly. Otherwise it marks
                // REQUESTED and shows the purchase screen, leaving the dialog open for the
                // user-data observer to close later.
                MembershipGuards.observeUserPresentCompat(this) { isLoggedIn ->
                    if (isLoggedIn) {
                        dismissAfterLogin(false)
                    } else {
                        viewModel.requestState = UserViewModel2.AuthRequestState.REQUESTED
                        OoiNavigation.showMenuPurchaseScreenWithTag(this, true, null)
                    }
                }
            }
            KnowledgePageFragment.ButtonAction.LOGIN_WITH_REDIRECT -> {
                MembershipGuards.observeUserPresentCompat(this) { isLoggedIn ->
                    if (isLoggedIn) {
                        dismissAfterLogin(true)
                    } else {
                        // Unlike LOGIN, this branch dismisses first and then records
                        // REQUESTED_WITH_REDIRECT before showing the purchase screen.
                        dismiss()
                        viewModel.requestState = UserViewModel2.AuthRequestState.REQUESTED_WITH_REDIRECT
                        OoiNavigation.showMenuPurchaseScreenWithTag(this, false, null)
                    }
                }
            }
            KnowledgePageFragment.ButtonAction.OPEN_PLANS -> {
                baseHost?.let { NavigationAction.openPlans(it, requireContext()) }
            }
            KnowledgePageFragment.ButtonAction.OPEN_HUAWEI_SETTINGS -> {
                // No intent means nothing is started; a SecurityException from the launch is
                // reported with a short error toast.
                getHuaweiAutostartIntent(requireContext())?.let { intent ->
                    try {
                        startActivity(intent)
                    } catch (e: SecurityException) {
                        Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            KnowledgePageFragment.ButtonAction.OPEN_FEATURE -> {
                // OPEN_FEATURE and OPEN_LIST both end up in the same callback method.
                callback?.onOpenRequested(this)
            }
            KnowledgePageFragment.ButtonAction.BECOME_PRO -> {
                OoiNavigation.showMenuPurchaseScreen(this)
            }
            KnowledgePageFragment.ButtonAction.OPEN_LIST -> {
                callback?.onOpenRequested(this)
            }
            KnowledgePageFragment.ButtonAction.MAP_LOCK -> {
                // Stores true under the map-lock preference key; apply writes asynchronously.
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(
                                requireContext().getString(R.string.preference_key_app_general_map_lock),
                                true
                        )
                        .apply()
            }
            KnowledgePageFragment.ButtonAction.DISMISS -> {
                // Goes through onCloseRequested so the callback is told, whereas CLOSE dismisses
                // without notifying it.
                onCloseRequested(fragment)
            }
            KnowledgePageFragment.ButtonAction.CLOSE -> {
                dismiss()
            }
        }
        // Every action that reaches this point, other than the two login actions, closes the
        // dialog.
        if (action != KnowledgePageFragment.ButtonAction.LOGIN && action != KnowledgePageFragment.ButtonAction.LOGIN_WITH_REDIRECT) {
            dismiss()
        }
    }

    interface Callback {
        fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment)
        fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment)
    }

    /**
     * Creates one child page per config; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
     * visible page reaches the resumed state.
     */
    class KnowledgePagerAdapter(
            fragmentManager: FragmentManager,
            private val knowledgePages: List<KnowledgePageFragment.Config>
    ) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            // The second argument is VISIBLE for every page but the last; for example, with 3
            // configs, positions 0 and 1 get VISIBLE and position 2 gets GONE.
            return KnowledgePageFragment.newInstance(
                    knowledgePages[position],
                    if (position < knowledgePages.size - 1) View.VISIBLE else View.GONE
            )
        }

        override fun getCount(): Int {
            return knowledgePages.size
        }
    }

    /**
     * Holds the argument and saved state keys, plus the keys read from each page config's bundle
     * in onActionClicked.
     */
    companion object Factory {

        private const val STATE_CURRENT_PAGE = "current_page"

        private const val ARG_KNOWLEDGE_PAGE_CONFIGS = "knowledge_page_configs"

        private const val ARG_BUNDLE_URL = "url"

        private const val ARG_BUNDLE_OOI_ID = "ooi_id"

        private const val ARG_BUNDLE_OOI_TYPE = "ooi_type"

        @JvmStatic
        fun newInstance(knowledgePageConfigs: List<KnowledgePageFragment.Config>) =
                KnowledgePageSliderDialogFragment().apply {
                    arguments = Bundle().apply {
                        // The list is wrapped in an ArrayList because putParcelableArrayList
                        // accepts only that type.
                        putParcelableArrayList(ARG_KNOWLEDGE_PAGE_CONFIGS, ArrayList(knowledgePageConfigs))
                    }
                }
    }
}
