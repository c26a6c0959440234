/*
 * Shows a premium-purchase panel on a tour or literature detail screen, kept hidden unless in-app
 * purchases are enabled and the user lacks access to the item. The host must call launchPurchase
 * with a fragment and billing service before bind, because bind and refresh throw otherwise. After
 * that, bind stores the item and refresh lays out the bullet points and checkmarks, then hands off
 * to bindPurchase. bindPurchase observes SKU data through the fragment's view lifecycle and sets
 * the button's label, enabled state and click action. For literature, the two switch rows flip
 * showingTours between the tour bundle and the printed book, and each flip runs refresh again.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.action.OoiAction
import app.action.VerboseActionListener
import app.format.FormattedText
import app.format2.FormatterFactory
import app.membership.MembershipGuards
import app.menu.OoiNavigation.showPurchaseScreen
import app.menu.OoiNavigation.showPurchaseScreenWithTag
import app.purchase.BillingService
import app.purchase.ProductSku
import app.purchase.PurchaseLauncher
import app.purchase.PurchaseManager

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment

import de.geomobile.tourinfo.R

import app.compat.ContextColors

import app.detail.OoiDetailView

class PremiumView constructor(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs), OoiDetailView, PurchaseLauncher {

    private var switchLayout: ConstraintLayout? = null
    private var purchaseButton: Button? = null
    private var tourText: TextView? = null
    private var tourSwitch: LinearLayout? = null
    private var literatureSwitch: LinearLayout? = null
    private var checkmark1 : ImageView? = null
    private var checkmark2 : ImageView? = null
    private var bulletPoint0: TextView? = null
    private var bulletPoint1: TextView? = null
    private var bulletPoint2: TextView? = null
    private var bulletPoint3: TextView? = null
    private var bulletPoint4: TextView? = null
    private var unlockedText: TextView? = null
    private var printText: TextView? = null
    private var fragment: BaseFragment? = null
    private var viewModel: BillingService? = null
    /**
     * Only matters for Literature items: true offers the tour bundle through billing, and false
     * offers the printed book through the shop action.
     */
    private var showingTours = true

    private var listener: VerboseActionListener? = null

    /**
     * The item from the latest bind call; while it is null, refresh hides the view and stops.
     */
    private var detailed: OoiDetailed? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // The layout is inflated straight into this ConstraintLayout, and the view starts GONE
        // until refresh decides whether any offer applies.
        inflate(context, R.layout.ooi_details_module_premium, this)
        visibility = GONE
        switchLayout = findViewById(R.id.premium_switch_layout)
        purchaseButton = findViewById(R.id.description_button_purchase)
        tourText = findViewById(R.id.premium_tour_text)
        bulletPoint0 = findViewById(R.id.premium_bulletpoint_0)
        bulletPoint1 = findViewById(R.id.premium_bulletpoint_1)
        bulletPoint2 = findViewById(R.id.premium_bulletpoint_2)
        bulletPoint3 = findViewById(R.id.premium_bulletpoint_3)
        bulletPoint4 = findViewById(R.id.premium_bulletpoint_4)
        unlockedText = findViewById(R.id.premium_unlocked)
        printText = findViewById(R.id.premium_print_text)
        checkmark1 = findViewById(R.id.checkmark1)
        checkmark2 = findViewById(R.id.checkmark2)
        // One oval drawable instance is sized from checkmark1's max dimensions and set as the
        // background of both checkmarks.
        var img = ShapeDrawable(OvalShape()).apply {
            checkmark1?.let { intrinsicHeight = it.maxHeight }
            checkmark1?.let { intrinsicWidth = it.maxWidth }
            paint.color = ContextColors.getColor(context, R.color.customer_colors__group_b)
        }
        checkmark1?.background = img
        checkmark2?.background = img
        checkmark1?.setColorFilter(
            ContextColors.getColor(context, R.color.customer_colors__group_b_text))
        checkmark2?.setColorFilter(
            ContextColors.getColor(context, R.color.customer_colors__group_b_text))

        // Tapping either switch row only changes showingTours and redraws, so the purchase button
        // is rebound for the chosen offer.
        tourSwitch = findViewById(R.id.premium_switch_1)
        tourSwitch?.setOnClickListener {
            showTourPurchase()
        }
        literatureSwitch = findViewById(R.id.premium_switch_2)
        literatureSwitch?.setOnClickListener {
            showLiteraturePurchase()
        }
    }

    private fun bindPurchase(detailed: OoiDetailed) {
        // The button is reset to the error label and disabled first, so it shows nothing from a
        // previous binding while SKU data is still loading.
        purchaseButton?.text = context.getString(R.string.error_price)
        purchaseButton?.isEnabled = false

        // Both the type tag and the runtime class must agree before the item is treated as
        // literature and cast.
        val isLiterature = detailed.type == OoiType.LITERATURE && detailed is Literature

        // The printed-book path skips billing entirely: the button is enabled only when a price
        // text exists and OPEN_SHOP_URL is available, and a click forwards that action to the
        // listener.
        if (isLiterature && !showingTours) {
            val priceText = (detailed as Literature).priceInfo?.priceText
            purchaseButton?.isEnabled = priceText != null &&
                    OoiAction.OPEN_SHOP_URL.isActionAvailable(context, detailed)
            purchaseButton?.text = priceText?.let {
                FormattedText.createFromResource(context, R.string.printed_book_price)
                    .setValue(priceText)
                    .build()
            } ?: context.getString(R.string.error_price)

            purchaseButton?.setOnClickListener {
                listener?.onAction(OoiAction.OPEN_SHOP_URL)
            }
            return
        }
        // When no product matches the premium price info, this returns and leaves the button
        // disabled with the error label.
        val product = ProductSku.findByPriceInfo(detailed.meta?.premium) ?: return
        val storeId = product.getStoreId(context)
        val productType = product.getProductType(context)

        // Throws IllegalStateException with this message when the fragment or its view lifecycle
        // owner is null.
        val lifecycleOwner = checkNotNull(fragment?.viewLifecycleOwner) {
            "apply(OoiDetailed) called although Fragment viewLifecycle is null"
        }
        // Observation is tied to the fragment's view lifecycle, and each call to bindPurchase
        // registers another observer. A null skuData counts as CURRENTLY_NOT_AVAILABLE.
        viewModel?.loadSkuData(storeId, productType, null)
            ?.observe(lifecycleOwner) { skuData ->
            val availability = skuData?.availability
                ?: BillingService.Availability.CURRENTLY_NOT_AVAILABLE

            // This hides the whole panel even after refresh made it visible, whatever the
            // availability turns out to be.
            if (!PurchaseManager.isPurchasesEnabled(context)) {
                visibility = GONE
                return@observe
            }
            visibility = VISIBLE

            // The store's final price is preferred, with the server-side premium price text as the
            // fallback.
            val skuPrice =
                skuData?.finalPrice ?: detailed.meta?.premium?.priceText
            // Subscription products always get fixed labels, chosen only by item kind. Any other
            // product gets the unknown label when no price exists. Otherwise it gets the formatted
            // price, with the unlock-all-tours wording for literature and the unlock-tour wording
            // for a tour.
            val priceText = when {
                product == ProductSku.SUBSCRIPTION_PRO -> {
                    if (isLiterature) context.getString(R.string.buyLiterature_pro) else context.getString(
                        R.string.buyTour_pro)
                }
                product == ProductSku.SUBSCRIPTION_PRO_PLUS -> {
                    if (isLiterature) context.getString(R.string.buyLiterature_proPlus) else context.getString(
                        R.string.buyTour_proPlus)
                }
                skuPrice == null -> FormattedText.createFromResource(context, R.string.unknown).build()
                isLiterature -> FormattedText.createFromResource(context, R.string.unlock_all_tours_price)
                    .setValue(skuPrice)
                    .build()
                else -> FormattedText.createFromResource(context, R.string.unlock_tour_price)
                    .setValue(skuPrice)
                    .build()
            }

            // USER_NOT_LOGGED_IN enables the button with the price just like AVAILABLE, so the
            // click handler can route a user who is not logged in.
            when (availability) {
                BillingService.Availability.AVAILABLE -> {
                    purchaseButton?.isEnabled = true
                    purchaseButton?.text = priceText
                }
                BillingService.Availability.CURRENTLY_NOT_AVAILABLE -> {
                    purchaseButton?.text = context.getString(R.string.error_price)
                    purchaseButton?.isEnabled = false
                }
                BillingService.Availability.NOT_SUPPORTED -> {
                    purchaseButton?.text = context.getString(R.string.not_available)
                    purchaseButton?.isEnabled = false
                }
                BillingService.Availability.USER_NOT_LOGGED_IN -> {
                    purchaseButton?.isEnabled = true
                    purchaseButton?.text = priceText
                }
            }
        }

        // The click does nothing once the fragment or its activity is gone. If the guard reports
        // access, subscriptions open the purchase screen and any other product starts a billing
        // purchase for detailed.id. Without access, the tagged purchase screen is shown.
        purchaseButton?.setOnClickListener {
            val fragment = fragment ?: return@setOnClickListener
            val activity = fragment.activity ?: return@setOnClickListener

            MembershipGuards.observeUserPresent(fragment) { premiumAccess ->
                if (premiumAccess) {
                    when (product) {
                        ProductSku.SUBSCRIPTION_PRO, ProductSku.SUBSCRIPTION_PRO_PLUS -> {
                            showPurchaseScreen(fragment)
                        }
                        else -> {
                            viewModel?.purchase(activity, storeId, productType, detailed.id, null)
                        }
                    }
                } else {
                    showPurchaseScreenWithTag(fragment, true)
                }
            }
        }
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Enforces the required order: launchPurchase must come before bind.
        check(viewModel != null && fragment != null) {
            "BillingView#provide() not called. Should be called directly after the view is created"
        }
        this.detailed = detailed
        refresh()
    }

    private fun showTourPurchase() {
        this.showingTours = true
        refresh()
    }

    private fun showLiteraturePurchase() {
        this.showingTours = false
        refresh()
    }

    private fun refresh() {
        // Repeats bind's precondition, because the switch click listeners can call refresh
        // directly.
        check(viewModel != null && fragment != null) {
            "BillingView#provide() not called. Should be called directly after the view is created"
        }
        // The panel is hidden first, so every early return below leaves it GONE. It becomes
        // visible only in the branches that explicitly set VISIBLE.
        visibility = GONE
        val detailed = detailed ?: return

        // A boolean resource can turn off in-app purchases entirely, and then no offer is ever
        // shown.
        if (!resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            return
        }
        // A Tour qualifies only when premium meta exists and isUserAccess is false. A null premium
        // makes the check fail, and the panel stays hidden.
        if (detailed is Tour
            && detailed.meta?.premium?.let { !it.isUserAccess } == true
        ) {
            visibility = VISIBLE
            // Tours have no switch rows and never use the first or last bullet point.
            switchLayout?.visibility = GONE
            bulletPoint0?.visibility = GONE
            bulletPoint4?.visibility = GONE
            bindPurchase(detailed)
        } else if (detailed is Literature) {
            // Literature also needs the PREMIUM label on top of the same access check.
            if (detailed.hasLabel(Label.PREMIUM)
                && detailed.meta?.premium?.let { !it.isUserAccess } == true
            ) {
                val premium = detailed.meta?.premium
                visibility = VISIBLE
                tourText?.visibility = GONE
                if (showingTours) {
                    // The first bullet shows how many oois the literature item contains.
                    bulletPoint0?.text = FormattedText.createFromResource(
                        context,
                        R.string.purchase_online_tourAmount)
                        .setValue(detailed.oois.size.toString())
                        .build()
                    bulletPoint0?.visibility = VISIBLE
                    bulletPoint1?.visibility = VISIBLE
                    bulletPoint2?.visibility = VISIBLE
                    bulletPoint3?.visibility = VISIBLE
                    val price: Int? = premium?.price
                    val itemPrice: Int? = detailed.priceInfo?.price
                    if (price != null && itemPrice != null) {
                        // The percentage saved by buying the bundle instead of the item, truncated
                        // by toInt. For example, price 1500 and itemPrice 2000 give 1 - 0.75 =
                        // 0.25, so 25.
                        val saving =
                            (100 * (1.0 - price.toDouble() / itemPrice.toDouble())).toInt()
                        bulletPoint4?.text = FormattedText
                            .createFromResource(context, R.string.purchase_online_saving)
                            .setValue(saving.toString())
                            .build()
                        bulletPoint4?.visibility = VISIBLE
                    } else {
                        bulletPoint4?.visibility = GONE
                    }
                    // INVISIBLE rather than GONE keeps both checkmarks' layout space, so the
                    // switch rows stay in place when the selection flips.
                    checkmark1?.visibility = View.VISIBLE
                    checkmark2?.visibility = View.INVISIBLE

                    printText?.visibility = View.GONE
                } else {
                    bulletPoint0?.visibility = GONE
                    bulletPoint1?.visibility = GONE
                    bulletPoint2?.visibility = GONE
                    bulletPoint3?.visibility = GONE
                    bulletPoint4?.visibility = GONE
                    checkmark1?.visibility = View.INVISIBLE
                    checkmark2?.visibility = View.VISIBLE

                    // The ISBN line is set and shown only when the item has an ISBN.
                    detailed.isbn?.let {
                        printText?.text = FormattedText.createFromResource(context,
                            R.string.isbn_label)
                            .setValue(it)
                            .build()
                        printText?.visibility = View.VISIBLE
                    }
                }

                // The purchase button is bound after the layout for the selected offer has been
                // applied.
                bindPurchase(detailed)
            }
        }
    }

    /**
     * Stores the dependencies that bind, refresh and bindPurchase need. The message in their
     * checks refers to this call.
     */
    override fun launchPurchase(fragment: BaseFragment, viewModel: BillingService) {
        this.fragment = fragment
        this.viewModel = viewModel
    }

    /**
     * The listener receives OPEN_SHOP_URL when the printed-book button is tapped.
     */
    override fun setListener(newListener: VerboseActionListener) {
        listener = newListener
    }
}
