/*
 * Shows a paged carousel of subscription panels in a bottom sheet, with up to two purchase
 * buttons, terms text and footer links, and turns button taps into login prompts, purchases or
 * plan changes. onCreate gets the view models and parses offer ids, and onCreateView binds the
 * views and shows the loading state. onActivityCreated then observes the user/carousel pair and
 * either handles a missing carousel or calls showCarousel, which fills the pager, binds the
 * buttons and starts auto-advancing. Page scrolling drives onSlide, which blends the sheet's peek
 * height between per-page heights and fades the page dots. The handler and the auto-advance job
 * are shared state that onDestroy cancels.
 */
package app.paywall

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.common.BillingViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.objects.CarouselButton
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.dialog2.SheetDialogFragment
import app.extensions.isFragmentUsable
import app.format.FormattedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.purchase.BillingService
import app.purchase.BillingService.SkuData
import app.purchase.ProductSku
import app.purchase.SubscriptionPlan
import app.log.ViewHelpers.isInSplitScreen
import app.log.ViewHelpers.initDialogToolbar as setupToolbar
import app.util.DimensionUtils
import app.viewmodel.UserCarouselViewModel

/**
 * Serves as its own ViewPager page listener and as the click listener of the alert dialogs it
 * shows, so taps in the login prompt come back through onButtonClick.
 */
class PaywallCarouselDialogFragment : SheetDialogFragment(), ViewPager.OnPageChangeListener, AlertDialogFragment.ButtonClickListener {

    private lateinit var viewModel: UserCarouselViewModel
    /**
     * Assigned in onCreate from an activity-scoped ViewModelProvider, so the instance is shared
     * with other fragments of the same activity.
     */
    private lateinit var billingViewModel: BillingService

    /**
     * Parsed from the comma-separated OFFER_IDS argument and null when none was given; passed
     * unchanged to every loadSkuData call.
     */
    private var offerIds: List<String>? = null

    private var compareLink: TextView? = null

    private var viewPager: ViewPager? = null
    private var pagerAdapter: PanelPagerAdapter? = null

    private var bottomSheetView: LinearLayout? = null
    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    private var tabDots: TabLayout? = null

    private lateinit var handler: Handler

    private var fadeAnimator: Animator? = null
    /**
     * Direction of the last dots decision: -1 once a fade-out has been scheduled, 1 once a fade-in
     * has, and 0 before either. It stops each scroll callback from restarting the same animation.
     */
    private var lastDirection: Int = 0

    /**
     * Coroutine that steps through the pages. It is cancelled by the first touch on the intercept
     * view and in onDestroy.
     */
    private var autoAdvanceJob: Job? = null

    private var waitingState: LinearLayout? = null
    private var progressView: LoadingStateView? = null

    private var highlightedButton: StandardButton? = null
    private var secondaryButton: StandardButton? = null
    private var footerTitle: TextView? = null
    private var footerDesc: TextView? = null
    private var footerLinksContainer: LinearLayout? = null

    private var touchInterceptView: View? = null

    private var toolbar: Toolbar? = null

    /**
     * Height in pixels of the highlighted button, or -1 until it has been measured.
     * computeSheetHeight uses it for both button slots.
     */
    private var measuredHeight: Int = -1

    /**
     * Records the highlighted button's height and recomputes the padding of every page. If the
     * button has not finished layout, the work waits for its next layout pass. Nothing happens
     * before the views exist or when there is no highlighted button.
     */
    private fun refreshSheetHeight() {
        if (bottomSheetView == null) return

        val highlight = highlightedButton
        if (highlight != null) {
            // A pending layout request means measuredHeight may be stale, for example after the
            // button's text changed, so the height is only read once no layout is pending.
            if (ViewCompat.isLaidOut(highlight) && !highlight.isLayoutRequested) {
                measuredHeight = highlight.measuredHeight

                refreshPageHeights()
            } else {
                // Button not yet laid out
                highlight.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first so it fires once; otherwise every
                        // later layout of the button would recompute all page heights.
                        view.removeOnLayoutChangeListener(this)

                        measuredHeight = view.measuredHeight

                        refreshPageHeights()
                    }
                })
            }
        }
    }

    /**
     * True only when the adapter reports isTrailingPage and the position is not the last index.
     * With count 4, positions 0 to 2 give true and 3 gives false. A null adapter gives false.
     */
    private fun hasNextPage(position: Int): Boolean {
        return pagerAdapter?.isTrailingPage() == true && (pagerAdapter?.count ?: 0) - 1 != position
    }

    /**
     * Returns sheet height
     */
    private fun computeSheetHeight(position: Int): Int {
        // The height is built from three parts. First the button height. Then a second slot, which
        // is the button height again if the secondary button is visible and 16dp otherwise. Then
        // the footer, which is the title's measured height (tripled when a later page follows) or
        // 32dp if there is no title view. Example: button 150px, secondary visible, title 60px
        // with a next page gives 150+150+180=480px.
        if (bottomSheetView == null) return 0

        val context = requireContext()

        var footerHeight = DimensionUtils.dpToPx(context, 32f)
        if (footerTitle != null) {
            footerHeight = footerTitle!!.measuredHeight

            // A title measuring 5px or less, for example one not yet laid out, keeps its raw
            // height instead of being tripled.
            if (footerHeight > 5 && hasNextPage(position)) {
                footerHeight *= 3
            }
        }

        val buttonHeight = measuredHeight
        val secondButtonHeight = if (secondaryButton != null && secondaryButton!!.visibility == View.VISIBLE) {
            measuredHeight
        } else {
            DimensionUtils.dpToPx(requireContext(), 16f)
        }

        val sheetHeight = buttonHeight + secondButtonHeight + footerHeight

        // Width breakpoint in dp. Below 630dp with two buttons, 16dp is subtracted. Otherwise 16dp
        // is added below 650dp and 32dp from 650dp up, so the 480px example becomes 480+32dp on a
        // 700dp screen.
        val threshold = 630
        if (DimensionUtils.screenWidthDp(requireActivity()) < threshold
            && secondaryButton != null && secondaryButton!!.visibility == View.VISIBLE
        ) {
            return sheetHeight - DimensionUtils.dpToPx(requireContext(), 16f)
        }

        return sheetHeight +
            if (DimensionUtils.screenWidthDp(requireActivity()) < threshold + 20) {
                DimensionUtils.dpToPx(requireContext(), 16f)
            } else {
                DimensionUtils.dpToPx(requireContext(), 32f)
            }
    }

    /**
     * Launches a main-thread coroutine that shows each page in order, 6 seconds apart, and ends
     * after the last page without looping. The lint suppression covers the touch listener below,
     * which never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun startAutoAdvance() {
        autoAdvanceJob =
            CoroutineScope(Dispatchers.Main).launch {
                // The page count is read once when the loop starts, so pages added later are not
                // visited.
                for (i in 0 until (pagerAdapter?.count ?: 0)) {
                    // cancel() only marks the coroutine as cancelled. The current iteration still
                    // calls setCurrentItem, and the following delay throws CancellationException,
                    // which ends the job.
                    if (activity == null || activity!!.isFinishing || isDetached) {
                        cancel()
                    }

                    viewPager?.setCurrentItem(i, true)
                    delay(6000)
                }
            }

        autoAdvanceJob!!.start()

        // Any touch stops auto-advance. Returning false leaves the event unconsumed, so it still
        // reaches the pager beneath.
        touchInterceptView?.setOnTouchListener { _, _ ->
            if (autoAdvanceJob?.isActive == true) {
                autoAdvanceJob?.cancel()
            }

            false
        }
    }

    /**
     * Switches the overlay and the spinner together. Passing false sets IDLE, which also clears an
     * ERRONEOUS state set in onActivityCreated.
     */
    private fun setLoading(isLoading: Boolean) {
        waitingState?.visibility = if (isLoading) View.VISIBLE else View.GONE
        progressView?.state = if (isLoading) LoadingStateView.State.BUSY else LoadingStateView.State.IDLE
    }

    private fun showCarousel(
        user: User?,
        carousel: Carousel
    ) {
        // When isFragmentUsable reports false, the method returns before hiding the loading state.
        if (!isFragmentUsable(this)) return

        setLoading(false)

        // Anonymous users (null) and non-pro members both get true; only isProUser == true makes
        // it false.
        val showAnnualSubscriptionButtons = user?.membership?.isProUser != true

        pagerAdapter?.setPanels(carousel.panels, showAnnualSubscriptionButtons)
        // Panels are set before the adapter is assigned, so the pager builds its pages from the
        // new data. bindCarousel runs afterwards so the compare link can read the pager's current
        // item.
        viewPager?.adapter = pagerAdapter
        pagerAdapter?.updateVisibility(0)

        toolbar?.title = carousel.title
        bottomSheetView?.visibility = View.VISIBLE

        bindCarousel(user, carousel)

        startAutoAdvance()
    }

    /**
     * Fills the purchase buttons, the compare link, the terms and the footer links from the
     * carousel. It is called from showCarousel and again on every page selection. A button's price
     * text is requested only while its text is empty, so once a result has arrived, later calls do
     * not reload it.
     */
    private fun bindCarousel(
        user: User?,
        carousel: Carousel
    ) {
        if (!isFragmentUsable(this)) return

        val buttons = carousel.buttons ?: return
        if (buttons.isEmpty()) return

        val showAnnualSubscriptionButtons = user?.membership?.isProUser != true

        // Pro members never see the PRO plan, and at most two buttons are kept. For a pro user,
        // buttons [PRO, PRO_PLUS, X] become [PRO_PLUS, X].
        val displayedButtons = if (showAnnualSubscriptionButtons) {
            carousel.buttons.take(2)
        } else {
            carousel.buttons.filter { it.subscription.id != SubscriptionPlan.PRO.id }.take(2)
        }

        secondaryButton?.visibility = if (displayedButtons.size > 1) View.VISIBLE else View.GONE

        for (button in displayedButtons) {
            // A lone button always takes the highlighted slot, whatever its own flag says.
            val isHighlighted = button.isHighlighted || displayedButtons.size == 1
            val standardButton = if (isHighlighted) highlightedButton else secondaryButton

            // Buttons whose subscription id maps to no plan are still styled but get no text and
            // no click handler.
            SubscriptionPlan.fromId(button.subscription.id)?.let { productSku ->
                if (standardButton != null && standardButton.text.isNullOrEmpty()) {
                    // Product data arrives through LiveData. When it does, the text and click
                    // handler are set and the sheet height is recomputed, because the new text can
                    // change the button's height. A null product still produces a handler, with a
                    // null offerId.
                    billingViewModel.loadSkuData(
                        productSku.getStoreId(requireContext()),
                        productSku.getProductType(requireContext()),
                        offerIds
                    ).observe(observerLifecycleOwner()) { product: SkuData? ->
                        val subscriptionTitle = button.subscription.title
                        val buttonText = button.buttonText
                        // Passed to the formatter in dp; it is 0 if the button has not been laid
                        // out yet.
                        val buttonWidth = DimensionUtils.pxToDp(requireContext(), standardButton.width)
                        standardButton.text = OfferTextFormatter.buildOfferText(
                            subscriptionTitle,
                            buttonText,
                            product,
                            buttonWidth,
                            requireContext()
                        )
                        standardButton.setOnClickListener { handleSubscriptionSelect(user, button.subscription.id, product?.offerId) }

                        refreshSheetHeight()
                    }
                }
            }

            styleButton(standardButton, button, isHighlighted)
        }

        // Re-evaluated on every page change because onPageSelected calls this method, so the link
        // hides on the last page.
        viewPager?.let { pager ->
            compareLink?.visibility = if (hasNextPage(pager.currentItem)) View.VISIBLE else View.GONE
        }

        val footer = carousel.footer
        footerTitle?.text = footer.subscriptionTermsTitle
        footerDesc?.text = footer.subscriptionTermsText

        // Cleared first because bindCarousel runs on every page change; without this the links
        // would be appended again each time.
        footerLinksContainer?.removeAllViews()
        for (footerLink in footer.footerLinks) {
            val linkButton = androidx.appcompat.widget.AppCompatButton(
                requireContext(),
                null,
                android.R.style.Widget_Button_Small
            )
            // Resolves the theme's selectable background, with references followed, so the link
            // button shows touch feedback.
            val outValue = TypedValue()
            requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            linkButton.setBackgroundResource(outValue.resourceId)
            linkButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.accentBlue))
            linkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, linkButton.resources.getDimension(R.dimen.text_small))
            linkButton.paintFlags = linkButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            val layoutParams = LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            linkButton.layoutParams = layoutParams
            linkButton.isAllCaps = false
            linkButton.minHeight = 0
            linkButton.setTypeface(null, Typeface.NORMAL)
            val padding = DimensionUtils.dpToPx(requireContext(), 4f)
            linkButton.setPadding(padding, padding, padding, padding)
            linkButton.text = footerLink.linkText
            linkButton.setOnClickListener {
                // getLinkIntent may return null, in which case the tap does nothing.
                AppNavigation.getLinkIntent(linkButton.context, footerLink.link)
                    ?.let { startActivity(it) }
            }
            footerLinksContainer?.addView(linkButton)
        }

        refreshSheetHeight()
    }

    /**
     * Routes a purchase tap. Unknown or non-subscription products are ignored, anonymous users get
     * a login prompt, existing pro members go through startPurchase, and everyone else starts a
     * fresh purchase.
     */
    private fun handleSubscriptionSelect(user: User?, productId: String?, offerId: String?) {
        val productSku = SubscriptionPlan.fromId(productId) ?: return

        // Only subscription products are handled here
        if (!productSku.isSubscription(requireContext())) return

        // Show a login prompt, if the user is anonymous
        if (user == null) {
            showLoginPrompt(productSku == ProductSku.SUBSCRIPTION_PRO_PLUS)
            return
        }

        if (productSku == ProductSku.SUBSCRIPTION_PRO_PLUS) {
            if (user.membership?.isProUser == true) {
                startPurchase(user = user, upgradeFrom = ProductSku.SUBSCRIPTION_PRO_PLUS, upgradeTo = ProductSku.SUBSCRIPTION_PRO, offerId = offerId)
            } else {
                startPurchaseFlow(ProductSku.SUBSCRIPTION_PRO_PLUS, offerId)
            }
        } else if (productSku == ProductSku.SUBSCRIPTION_PRO) {
            if (user.membership?.isProUser == true) {
                startPurchase(user = user, upgradeFrom = ProductSku.SUBSCRIPTION_PRO, upgradeTo = ProductSku.SUBSCRIPTION_PRO_PLUS, offerId = offerId)
            } else {
                startPurchaseFlow(ProductSku.SUBSCRIPTION_PRO, offerId)
            }
        }
    }

    /**
     * Both variants share the ASK_TO_LOGIN_DIALOG tag, which is how onButtonClick tells them apart
     * from other alerts. isPro only chooses the title and message text.
     */
    private fun showLoginPrompt(isPro: Boolean) {
        if (isPro) {
            showDialogSafely(
                AlertDialogFragment.FACTORY.newBuilder()
                    .setTitle(getString(R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(R.string.alert_login_pro_plus_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .create(),
                ASK_TO_LOGIN_DIALOG
            )
        } else {
            showDialogSafely(
                AlertDialogFragment.FACTORY.newBuilder()
                    .setTitle(getString(R.string.purchase_proMember_none))
                    .setMessage(getString(R.string.alert_login_pro_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .create(),
                ASK_TO_LOGIN_DIALOG
            )
        }
    }

    /**
     * Subscribes once the activity exists. A null carousel triggers a membership check. Pro-plus
     * members see the sheet dismissed and an "already pro plus" alert; offline users get the error
     * state, whose reload button calls refresh. Otherwise the loading state remains.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.getUserCarousel().observe(observerLifecycleOwner()) { pair ->
            val user = pair?.first
            val carousel = pair?.second
            if (carousel == null) {
                MembershipGuards.observeUserPresentAltCompat(this) { isProPlus ->
                    if (isProPlus) {
                        // The host's builder is obtained before dismiss(), and the alert is shown
                        // through it rather than through this closing dialog.
                        val fragment = baseHost?.createTaskBuilder()
                        dismiss()

                        fragment?.showDialog(
                            AlertDialogFragment.FACTORY
                                .newBuilder()
                                .setMessage(getString(R.string.membership_alreadyProPlus))
                                .setPositiveButton(getString(R.string.ok))
                                .create(),
                            null
                        )
                    } else if (!ConnectivityUtils.isNetworkAvailable(requireContext())) {
                        progressView?.state = LoadingStateView.State.ERRONEOUS
                    }
                }
            } else {
                showCarousel(user, carousel)
            }
        }
    }

    /**
     * Screen width feeds the thresholds in computeSheetHeight, so heights are recomputed after
     * rotation or resizing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        refreshSheetHeight()
    }

    /**
     * The view models are created here so they exist before onActivityCreated subscribes. The
     * offer argument "a,b" becomes the list [a, b].
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = Handler(Looper.getMainLooper())

        viewModel = ViewModelProvider(this)[UserCarouselViewModel::class.java]
        billingViewModel = ViewModelProvider(requireActivity())[BillingViewModel::class.java]

        val offerIds = arguments?.getString(OFFER_IDS)
        if (offerIds != null) {
            this.offerIds = offerIds.split(",")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_paywall_carousel, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        setupToolbar(this, toolbar)

        bottomSheetView = view.findViewById(R.id.bottomSheetView)
        // BottomSheetBehavior.from throws unless the view sits in a CoordinatorLayout and has a
        // BottomSheetBehavior set.
        bottomSheetBehavior = if (bottomSheetView != null) BottomSheetBehavior.from(bottomSheetView!!) else null
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {

            }

            // Keeps the page dots attached above the sheet while it is dragged.
            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float
            ) {
                updateFooterPosition()
            }
        })

        touchInterceptView = view.findViewById(R.id.touchintercept)

        highlightedButton = view.findViewById(R.id.highlightedButton)
        secondaryButton = view.findViewById(R.id.secondaryButton)

        footerTitle = view.findViewById(R.id.footerTitle)
        footerDesc = view.findViewById(R.id.footerDesc)
        footerLinksContainer = view.findViewById(R.id.footerLinksContainer)

        waitingState = view.findViewById(R.id.waiting_state)
        progressView = view.findViewById(R.id.progressView)
        // The retry shows the loading state and asks for fresh data; the new emission re-enters
        // the observer in onActivityCreated.
        progressView?.setOnReloadClickListener {
            setLoading(true)

            viewModel.refresh()
        }

        compareLink = view.findViewById(R.id.compareLink)
        val s = SpannableString(getString(R.string.paywall_compare_products))
        // The underline spans the whole string.
        s.setSpan(UnderlineSpan(), 0, s.length, 0)
        compareLink?.text = s
        // Jumps to the last page with animation; nothing happens before an adapter exists.
        compareLink?.setOnClickListener {
            pagerAdapter?.also { pagerAdapter ->
                viewPager?.setCurrentItem(pagerAdapter.count - 1, true)
            }
        }
        // Stays hidden until bindCarousel decides, based on the current page.
        compareLink?.visibility = View.GONE

        viewPager = view.findViewById(R.id.view_pager)
        // Keeps one page on each side of the current one alive.
        viewPager?.offscreenPageLimit = 1
        // Created empty; it is attached to the pager only in showCarousel, after its panels are
        // set.
        pagerAdapter = PanelPagerAdapter(requireContext())
        viewPager?.addOnPageChangeListener(this)

        tabDots = view.findViewById(R.id.tabDots)
        // With autoRefresh true, the dots follow later changes to the pager's adapter.
        tabDots?.setupWithViewPager(viewPager, true)
        viewPager?.addOnPageChangeListener(this)

        updateFooterPosition()

        // The loading overlay shows until showCarousel or the error path replaces it.
        setLoading(true)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The buttons are usually not laid out yet at this point, so refreshSheetHeight normally
        // defers to the layout listener.
        refreshSheetHeight()
    }

    /**
     * Places the tab dots 40dp above the sheet's current top edge. It is skipped when the fragment
     * has no context.
     */
    private fun updateFooterPosition() {
        if (context == null) return

        bottomSheetView?.also {
            tabDots?.y = it.y - DimensionUtils.dpToPxFloat(requireContext(), 40F)
        }
    }

    /* ViewPager.OnPageChangeListener functions */

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // The height update runs before the split-screen check, so the peek height follows
        // scrolling in every mode; only the dots fade is skipped in split screen.
        onSlide(position, positionOffset)

        if (isInSplitScreen(requireActivity())) return

        tabDots?.also {
            val oldFadeAnimation = fadeAnimator
            val previousDirection = lastDirection

            // Resting (offset 0) on any page but the first fades the dots out over 300ms after an
            // 800ms delay. Anything else, whether scrolling or resting on page 0, fades them in.
            if (positionOffset == 0F && position > 0) {
                // Repeated callbacks in the same direction return early so the running animation
                // is not restarted.
                if (previousDirection == -1) return

                lastDirection = -1

                // The dots are already invisible; the direction is still recorded so a later
                // fade-in is not skipped.
                if (it.alpha == 0F) return

                fadeAnimator = AnimatorSet()
                val fadeDotsAnimation = ObjectAnimator.ofFloat(it, "alpha", 1F, 0F)
                fadeDotsAnimation.duration = 300
                fadeDotsAnimation.startDelay = 800

                // An interrupted fade-in is finished first, over the remaining fraction of 300ms.
                // At alpha 0.4 it takes 300×0.6=180ms before the fade-out starts.
                if (it.alpha != 1.0f && previousDirection == 1) {
                    val fadeDotsInAnimation: Animator =
                        ObjectAnimator.ofFloat(it, "alpha", it.alpha, 1F)
                    fadeDotsInAnimation.duration = (300 * (1f - it.alpha)).toLong()
                    (fadeAnimator as AnimatorSet).playSequentially(
                        fadeDotsInAnimation,
                        fadeDotsAnimation
                    )
                } else {
                    (fadeAnimator as AnimatorSet).playSequentially(fadeDotsAnimation)
                }
            } else {
                if (previousDirection == 1) return

                lastDirection = 1

                // Dots are already fully visible, so we don't have to do anything
                if (it.alpha == 1.0f) {
                    oldFadeAnimation?.cancel()

                    return
                }

                fadeAnimator = ObjectAnimator.ofFloat(it, "alpha", it.alpha, 1F)
                fadeAnimator!!.duration = 300
            }

            // The previous animator is cancelled so two animators do not compete for the dots'
            // alpha.
            oldFadeAnimation?.cancel()

            fadeAnimator?.start()
        }
    }

    override fun onPageSelected(position: Int) {
        // Rebinds from the last cached carousel, because the compare link depends on the new
        // position.
        viewModel.getUserCarousel().value?.also {
            bindCarousel(it.first, it.second)
        }

        pagerAdapter?.updateVisibility(position)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Locks the activity to sensor portrait outside split screen; onPause releases the lock so it
     * does not outlive the dialog's foreground time.
     */
    override fun onResume() {
        super.onResume()

        val activity = activity
        if (activity != null && !isInSplitScreen(activity)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onPause() {
        super.onPause()

        val activity = activity
        if (activity != null && !isInSplitScreen(activity)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Removes the delayed footer updates posted by onSlide and stops auto-advance.
     */
    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacksAndMessages(null)

        autoAdvanceJob?.cancel()
    }

    /**
     * Slide action.
     *
     * @param position The position.
     * @param offset   The offset.
     * @return The new height in pixels.
     */
    private fun onSlide(position: Int, offset: Float): Int {
        // Blends linearly between this page's height and the next. With page heights 480 and 300
        // at offset 0.25, the result is 480×0.75+300×0.25=435. An offset of 0 skips computing the
        // next page.
        val oldHeight = computeSheetHeight(position)

        val sheetHeight =
            (oldHeight * (1 - offset) + (if (offset == 0f) oldHeight else computeSheetHeight(position + 1)) * offset).toInt()

        bottomSheetBehavior?.setPeekHeight(sheetHeight)

        updateFooterPosition()

        // Runs again 30ms later so the dots track the sheet after the new peek height has moved
        // it. Pending runs are cleared in onDestroy.
        handler.postDelayed({ updateFooterPosition() }, 30)

        return sheetHeight
    }

    /**
     * Does nothing when the product has no plan or the fragment has no activity. Otherwise it
     * hands the purchase to the billing view model with the activity and closes the sheet.
     */
    private fun startPurchaseFlow(
        productSku: ProductSku,
        offerId: String?
    ) {
        val subscriptionPlan = productSku.toSubscriptionPlan() ?: return
        val activity = activity ?: return

        billingViewModel.purchase(
            activity,
            productSku.getStoreId(activity),
            productSku.getProductType(activity),
            subscriptionPlan.id,
            offerId
        )

        dismiss()
    }

    /**
     * Uses the first PRO or PRO_PLUS subscription that is active or cancelled, and returns
     * silently if none exists. A Google Play purchase made in this project starts an in-app
     * upgrade. Other Google Play, Apple and remaining platforms each get an alert naming where the
     * plan was bought.
     */
    private fun startPurchase(
        user: User,
        upgradeFrom: ProductSku,
        upgradeTo: ProductSku,
        offerId: String?
    ) {
        val subscription = user.membership?.subscriptions?.firstOrNull { subscription ->
            (subscription.payedContentId == SubscriptionPlan.PRO_PLUS.id
                    || subscription.payedContentId == SubscriptionPlan.PRO.id)
                    && (subscription.status == Subscription.Status.ACTIVE
                    || subscription.status == Subscription.Status.CANCELLED)
        } ?: return

        if (subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING
            && subscription.buyPlace == resources.getString(R.string.app__project_id)
        ) {
            val subscriptionPlan = upgradeFrom.toSubscriptionPlan() ?: return
            val activity = activity ?: return

            billingViewModel.purchaseUpgrade(
                activity,
                upgradeFrom.getStoreId(activity),
                upgradeTo.getStoreId(activity),
                upgradeFrom.getProductType(activity),
                subscriptionPlan.id,
                offerId
            )

            dismiss()
        } else if (subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING) {
            showDialogSafely(
                AlertDialogFragment.FACTORY.newBuilder()
                    .setMessage(
                        FormattedText.createFromResource(
                            requireContext(),
                            R.string.alert_upgrade_sub_text_android
                        )
                            .setValue(subscription.buyPlaceDisplayName)
                            .build()
                    )
                    .setPositiveButton(getString(R.string.ok))
                    .create(),
                AlertDialogFragment::class.java.name
            )
        } else if (subscription.platform == Subscription.Platform.APPLE_STORE) {
            showDialogSafely(
                AlertDialogFragment.FACTORY.newBuilder()
                    .setMessage(
                        FormattedText.createFromResource(
                            requireContext(),
                            R.string.alert_upgrade_sub_text_ios
                        )
                            .setValue(subscription.buyPlaceDisplayName)
                            .build()
                    )
                    .setPositiveButton(getString(R.string.ok))
                    .create(),
                AlertDialogFragment::class.java.name
            )
        } else {
            showDialogSafely(
                AlertDialogFragment.FACTORY.newBuilder()
                    .setMessage(
                        FormattedText.createFromResource(
                            requireContext(),
                            R.string.alert_upgrade_sub_text_web
                        )
                            .setValue(subscription.buyPlaceDisplayName)
                            .build()
                    )
                    .setPositiveButton(getString(R.string.ok))
                    .create(),
                AlertDialogFragment::class.java.name
            )
        }
    }

    /**
     * A null button is ignored. Highlighted buttons get black plan icons and secondary ones white;
     * plans other than PRO and PRO_PLUS get no icon. The left padding is 20dp, and the right is
     * 20dp when highlighted or 30dp otherwise, with no vertical padding.
     */
    private fun styleButton(
        button: StandardButton?,
        carouselButton: CarouselButton,
        isHighlighted: Boolean
    ) {
        if (button == null) return

        val icon = if (carouselButton.subscription.id == SubscriptionPlan.PRO_PLUS.id) {
            ContextCompat.getDrawable(
                requireContext(),
                if (isHighlighted) R.drawable.ic_pro_plus_black_24dp else R.drawable.ic_pro_plus_white_24dp
            )
        } else if (carouselButton.subscription.id == SubscriptionPlan.PRO.id) {
            ContextCompat.getDrawable(
                requireContext(),
                if (isHighlighted) R.drawable.ic_pro_24dp else R.drawable.ic_pro_white_24dp
            )
        } else {
            null
        }
        button.setCompoundDrawablesWithIntrinsicBounds(
            icon,
            null,
            null,
            null
        )

        val iconBasedPadding = DimensionUtils.dpToPx(requireContext(), 20f)
        val overhangPadding =
            if (isHighlighted) DimensionUtils.dpToPx(requireContext(), 20f) else
                DimensionUtils.dpToPx(
                    requireContext(),
                    30f
                )

        button.setPadding(iconBasedPadding, 0, overhangPadding, 0)

        button.gravity = Gravity.CENTER
    }

    /**
     * Only the login prompt is handled. It is dismissed on any button, and the login screen opens
     * only on the positive one; clicks on other alerts are ignored.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (ASK_TO_LOGIN_DIALOG == fragment.tag) {
            fragment.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                OoiNavigation.showLogin(this)
            }
        }
    }

    /**
     * Gives each page padding that matches the sheet height at that page. It depends on
     * measuredHeight, so it runs only after the button has been measured.
     */
    private fun refreshPageHeights() {
        pagerAdapter?.also {
            for (i in 0 until it.count) {
                val heightForPage = computeSheetHeight(i)

                pagerAdapter?.updatePanelPadding(i, heightForPage)
            }
        }
    }

    /**
     * newInstance stores the offer ids as one comma-separated string, which onCreate splits.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            offerIds: String? = null
        ): PaywallCarouselDialogFragment {
            val args = Bundle()
            args.putBoolean("start_expanded", true)
            args.putBoolean("full_width", true)
            args.putBoolean("lock_bottom_sheet", true)
            args.putString(OFFER_IDS, offerIds)

            val paywall = PaywallCarouselDialogFragment()
            paywall.arguments = args
            return paywall
        }

        /**
         * Tag that marks the login prompt for onButtonClick.
         */
        private const val ASK_TO_LOGIN_DIALOG = "ask_to_login_dialog"
        private const val OFFER_IDS = "offer_ids"
    }
}
