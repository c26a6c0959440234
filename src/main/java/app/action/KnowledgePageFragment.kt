/*
 * Shows a help page as a dialog card whose content, a KnowledgePageSnippet, comes either preloaded
 * in the Config or from KnowledgePageViewModel. onCreate reads and checks the Config, onCreateView
 * binds the views and starts in a busy state, and onActivityCreated supplies the snippet or
 * switches to an error state. bindSnippet sizes and loads the teaser image, fills the texts and
 * picks one of three footers: a custom action button, a pro purchase or upgrade button based on
 * the snippet's labels and the user's membership, or none. User clicks go to the Listener, and
 * Factory packs the Config and the next-button visibility into the fragment arguments.
 */
package app.action

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.view.doOnPreDraw
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider

import app.extensions.childViews
import app.extensions.hasHigherLevel
import app.log.ResourceHelper
import app.log.isInSplitScreen
import app.log.isLandscape
import app.log.setTrimmedText
import app.menu.OoiNavigation
import app.menu.OoiNavigation.HelpPage
import app.purchase.PurchaseManager
import app.viewmodel.KnowledgePageViewModel

import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.parcelable.ooi.KnowledgePageSnippetWrapper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton

import de.geomobile.tourinfo.R

/**
 * The lifecycle order matters: config and the view model exist only after onCreate, the view
 * fields only after onCreateView, and binding starts in onActivityCreated, so nothing here may be
 * called earlier.
 */
public class KnowledgePageFragment : BaseFragment() {
    /**
     * Every event is sent with a safe call, so while no listener is set, clicks on close, next,
     * read on, login and custom action do nothing.
     */
    @BaseFragment.Delegate
    private var listener: KnowledgePageFragment.Listener? = null

    /**
     * Created in onCreate and used for the first load in onActivityCreated and for the reload
     * button.
     */
    private lateinit var knowledgePageViewModel: KnowledgePageViewModel

    /**
     * Public but only set in onCreate from the arguments; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var config: KnowledgePageFragment.Config
    /**
     * This and the view fields below stay null until onCreateView runs, which is why every access
     * uses a safe call.
     */
    private var rootView: View? = null
    private var loadingStateView: LoadingStateView? = null
    private var dialogContainer: CardView? = null
    private var contentContainer: LinearLayout? = null
    private var teaserImageView: ImageView? = null
    private var titleText: TextView? = null
    private var teaserText: TextView? = null
    private var proActionButton: StandardButton? = null
    private var nextButton: StandardButton? = null
    private var customActionButton: StandardButton? = null
    private var buttonSpacer: View? = null
    private var loginBlock: View? = null

    public override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // The preloaded snippet is used only for the MANUAL page; any other page loads through the
        // view model even when the Config carries a snippet.
        if (
            config.snippet != null && config.name == HelpPage.MANUAL.value
        ) {
            loadingStateView?.state = LoadingStateView.State.IDLE
            dialogContainer?.visibility = View.VISIBLE

            config.snippet?.let {
                bindSnippet(it)
            }
        } else {
            // The observed result pairs the snippet with the user; the user decides which pro
            // button state bindSnippet shows.
            knowledgePageViewModel
                .loadKnowledgePage(config.name)
                .observe(lifecycleOwner) { result ->
                    val snippet = result?.first

                    // A null result and a result with a null snippet both lead to the error
                    // branch.
                    if (snippet != null) {
                        loadingStateView?.state = LoadingStateView.State.IDLE
                        dialogContainer?.visibility = View.VISIBLE
                        bindSnippet(snippet, result.second)
                    } else {
                        // The card stays visible so the error shows inside it: every content child
                        // is hidden, only the loading view, the spacer and no purchase or login
                        // controls remain.
                        dialogContainer?.visibility = View.VISIBLE

                        contentContainer?.childViews()?.forEach { it.visibility = View.GONE }
                        loadingStateView?.visibility = View.VISIBLE
                        buttonSpacer?.visibility = View.VISIBLE
                        loginBlock?.visibility = View.GONE
                        setButtonVisible(proActionButton, false)
                        setButtonVisible(customActionButton, false)
                        // In this state the reload listener set in onCreateView switches back to
                        // BUSY and calls refresh on the view model.
                        loadingStateView?.state = LoadingStateView.State.ERRONEOUS_ICON
                    }
                }
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Scoped to this fragment, so the view model and its loaded page survive configuration
        // changes of this fragment.
        knowledgePageViewModel = ViewModelProvider(this).get(KnowledgePageViewModel::class.java)
        // Arguments are only filled by Factory.newInstance, so a fragment created any other way
        // fails here.
        config = arguments?.getParcelable<KnowledgePageFragment.Config>(EXTRA_CONFIG)
            ?: throw IllegalArgumentException("Must not be started without config argument")

        // Also catches a Config rebuilt from a parcel with a missing name, which the parcel
        // constructor turns into an empty string.
        if (config.name.isBlank()) {
            throw IllegalArgumentException("Must not be started with empty KnowledgePageName")
        }
    }

    public override fun onCreateView(
        layoutInflater: LayoutInflater,
        view: ViewGroup?,
        bundle: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val inflate = layoutInflater.inflate(R.layout.fragment_knowledge_page, view, false)
        rootView = inflate

        // A tap on the root outside the card asks the listener to close, the same as the close
        // button.
        inflate.setOnClickListener {
            listener?.onCloseRequested(this)
        }

        // The same landscape, non-split-screen condition also hides the teaser image in
        // bindSnippet, giving the card the full height.
        if (requireContext().isLandscape && !requireActivity().isInSplitScreen) {
            rootView?.updatePadding(top = 0)
        }

        loadingStateView = rootView?.findViewById(R.id.loading_state)
        // The page starts in a busy spinner with the card hidden until onActivityCreated has a
        // snippet or an error.
        loadingStateView?.state = LoadingStateView.State.BUSY
        loadingStateView?.visibility = View.VISIBLE
        loadingStateView?.setOnReloadClickListener {
            loadingStateView?.state = LoadingStateView.State.BUSY
            knowledgePageViewModel.refresh()
        }

        dialogContainer = rootView?.findViewById(R.id.knowledge_page_dialog_container)
        dialogContainer?.visibility = View.GONE

        rootView?.findViewById<View>(R.id.knowledge_page_close)?.setOnClickListener {
            listener?.onCloseRequested(this)
        }

        contentContainer = rootView?.findViewById(R.id.knowledge_page_content_container)
        teaserImageView = rootView?.findViewById(R.id.knowledge_page_image)
        titleText = rootView?.findViewById(R.id.knowledge_page_title_text)
        teaserText = rootView?.findViewById(R.id.knowledge_page_teaser_text)
        proActionButton = rootView?.findViewById(R.id.knowledge_page_pro_action_button)
        nextButton = rootView?.findViewById(R.id.knowledge_page_next_button)
        customActionButton = rootView?.findViewById(R.id.knowledge_page_custom_action_button)
        buttonSpacer = rootView?.findViewById(R.id.knowledge_page_button_spacer)
        loginBlock = rootView?.findViewById(R.id.knowledge_page_login_block)

        rootView?.findViewById<View>(R.id.knowledge_page_login_button)?.setOnClickListener {
            listener?.onActionClicked(this, KnowledgePageFragment.ButtonAction.LOGIN)
        }

        return rootView
    }

    /**
     * Tracks both a view and an impression for the current page name after a purchase button opens
     * the purchase screen. For example, name MY_MAP.value tracks ImpressionType.MY_MAP, four pages
     * track nothing, and any name not listed falls to MAP_LAYER_PRO_FEATURE.
     */
    private fun handleButtonAction() {
        when (config.name) {
            HelpPage.SAVE_OFFLINE.value -> {
                AnalyticsFacade.ImpressionType.OFFLINE_DOWNLOAD.also {
                    AnalyticsFacade.trackImpressionTypeView(it)
                    AnalyticsFacade.trackImpressionType(it)
                }
            }
            HelpPage.MY_MAP.value -> {
                AnalyticsFacade.ImpressionType.MY_MAP.also {
                    AnalyticsFacade.trackImpressionTypeView(it)
                    AnalyticsFacade.trackImpressionType(it)
                }
            }
            HelpPage.CREATE_LIST.value -> {
                AnalyticsFacade.ImpressionType.CREATE_LIST.also {
                    AnalyticsFacade.trackImpressionTypeView(it)
                    AnalyticsFacade.trackImpressionType(it)
                }
            }
            // These pages are not tracked
            HelpPage.EXPLORERS_CHOICE.value,
            HelpPage.NAVIGATION_TUTORIAL_PAGE_1.value,
            HelpPage.NAVIGATION_TUTORIAL_PAGE_2.value,
            HelpPage.VERIFIED_PARTNER.value -> Unit
            else -> {
                AnalyticsFacade.ImpressionType.MAP_LAYER_PRO_FEATURE.also {
                    AnalyticsFacade.trackImpressionTypeView(it)
                    AnalyticsFacade.trackImpressionType(it)
                }
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
     */
    private fun setButtonVisible(
        button: StandardButton?,
        visible: Boolean
    ) {
        if (visible) {
            button?.visibility = View.VISIBLE
        } else {
            button?.visibility = View.GONE
        }
    }

    /**
     * user defaults to null for the preloaded MANUAL snippet, so every membership check below is
     * false and the purchase buttons show their not-bought state.
     */
    private fun bindSnippet(
        knowledgePageSnippet: KnowledgePageSnippet,
        user: User? = null
    ) {
        teaserImageView?.run {
            if (requireContext().isLandscape && !requireActivity().isInSplitScreen) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE

                // When the view already has a valid layout, its width is usable now; for a width
                // of 1080 px the height becomes 540 px, and the image loads on the next pre-draw
                // so Glide sees the new size.
                if (isLaidOut && !isLayoutRequested) {
                    updateLayoutParams {
                        height = this@run.width / 2
                    }

                    doOnPreDraw {
                        loadTeaserImage(knowledgePageSnippet, this)
                    }
                } else {
                    // Otherwise the width is unknown, so sizing waits for the first layout change.
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                            // Removed first because changing the height triggers another layout,
                            // which would otherwise call this listener again.
                            view.removeOnLayoutChangeListener(this)

                            view.updateLayoutParams {
                                height = view.width / 2
                            }

                            view.doOnPreDraw {
                                loadTeaserImage(knowledgePageSnippet, this@run)
                            }
                        }
                    })
                }
            }
        }

        titleText?.text = knowledgePageSnippet.teaserTitle
        titleText?.visibility = View.VISIBLE
        teaserText?.visibility = View.VISIBLE
        // setTrimmedText is the project's own helper for the teaser body, unlike the plain text
        // set on the title.
        teaserText?.setTrimmedText(knowledgePageSnippet.teaserText)

        // Without a page link the read-on button keeps whatever visibility the layout gives it and
        // gets no click listener.
        if (knowledgePageSnippet.providesPageLink()) {
            rootView?.findViewById<TextView>(R.id.knowledge_page_read_on_button)?.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    listener?.onReadOnClicked(this@KnowledgePageFragment, knowledgePageSnippet.id)
                }
            }
        }

        val actionType = config.action
        // A custom text wins; otherwise the action's default label is used, e.g. OPEN_LIST with no
        // text gives R.string.showAll, and with no action the text stays null.
        val text = config.text ?: config.action?.let { getString(it.labelResId) }
        // Bundle.getInt returns 0, which equals View.VISIBLE, when the key is absent, so the GONE
        // fallback only applies when there are no arguments at all.
        val nextButtonVisibility = arguments?.getInt(Factory.PARAM_NEXT_BUTTON_VISIBILITY) ?: View.GONE

        nextButton?.visibility = nextButtonVisibility
        // The activated state follows visibility, so a shown next button is always drawn
        // activated.
        nextButton?.isActivated = nextButtonVisibility == View.VISIBLE
        nextButton?.setOnClickListener {
            listener?.onNextClicked(this)
        }

        // A custom action needs both a text and an action; BECOME_PRO is excluded so it goes
        // through the membership-aware purchase button instead.
        if (text != null && actionType != null && actionType != ButtonAction.BECOME_PRO) {
            loginBlock?.visibility = View.GONE
            proActionButton?.visibility = View.GONE
            customActionButton?.run {
                visibility = View.VISIBLE
                isActivated = true
            }

            customActionButton?.configureButton(
                enabled = true,
                text = text
            ) {
                listener?.onActionClicked(
                    this@KnowledgePageFragment,
                    actionType
                )
            }
        } else {
            // When pro upgrades are disabled the purchase button and login block are both hidden,
            // whatever the labels or action say.
            if (PurchaseManager.isProUpgradeEnabled(requireContext())) {
                val hasProLabel = knowledgePageSnippet.hasLabel(Label.PRO)

                loginBlock?.visibility = View.VISIBLE
                proActionButton?.run {
                    isActivated = true
                }

                // The PRO label and the BECOME_PRO action share one rule: a pro member sees a
                // disabled purchased button, everyone else a purchase button.
                if (hasProLabel || actionType === ButtonAction.BECOME_PRO) {
                    if (user?.membership?.isProUser == true) {
                        // No click listener is passed, so this disabled state relies on isEnabled
                        // being false to ignore taps.
                        proActionButton?.configureButton(
                            enabled = false,
                            text = getString(R.string.pro_purchased),
                            iconRes = R.drawable.ic_pro_checked_white_24dp
                        )
                    } else {
                        proActionButton?.configureButton(
                            enabled = true,
                            text = getString(R.string.purchase_proMember_none),
                            iconRes = R.drawable.ic_pro_white_24dp
                        ) {

                            // Opens the purchase screen and then records the analytics impression
                            // for this page.
                            OoiNavigation.showPurchaseScreen(this)

                            handleButtonAction()
                        }
                    }
                } else if (knowledgePageSnippet.hasLabel(Label.PRO_PLUS)) {
                    if (user?.membership?.hasHigherLevel == true) {
                        proActionButton?.configureButton(
                            enabled = false,
                            text = getString(R.string.pro_purchased),
                            iconRes = R.drawable.ic_pro_checked_white_24dp
                        )
                    } else if (user?.membership?.isProUser == true) {
                        proActionButton?.configureButton(
                            enabled = true,
                            text = getString(R.string.payments_upgradeProPlus),
                            iconRes = R.drawable.ic_pro_plus_white_24dp
                        ) {
                            OoiNavigation.showPurchaseScreen(this)

                            handleButtonAction()
                        }
                    } else {
                        proActionButton?.configureButton(
                            enabled = true,
                            text = getString(R.string.purchase_proMemberPlus_none),
                            iconRes = R.drawable.ic_pro_plus_white_24dp
                        ) {

                            OoiNavigation.showPurchaseScreen(this)

                            handleButtonAction()
                        }
                    }
                } else {
                    // A snippet with neither pro label and no BECOME_PRO action shows no purchase
                    // button.
                    setButtonVisible(proActionButton, false)
                }

                // The login block is shown only to a signed-out user on a paid page. For example,
                // user null with PRO_PLUS gives VISIBLE, while any known user or an unlabelled
                // page gives GONE.
                loginBlock?.visibility = if (user == null && (hasProLabel || knowledgePageSnippet.hasLabel(Label.PRO_PLUS) || actionType === ButtonAction.BECOME_PRO)) View.VISIBLE else View.GONE
            } else {
                // Same hidden state as for a page without a pro label, but the login block is
                // cleared too.
                setButtonVisible(proActionButton, false)
                loginBlock?.visibility = View.GONE
            }
        }
    }

    /**
     * A teaser id that is an Android resource URI is loaded directly as a Uri. Any other case,
     * including a missing teaser, builds an OAImage from the teaser or, if that is null, from the
     * primary image. Both paths use pro_visual as placeholder and as error image.
     */
    private fun loadTeaserImage(knowledgePageSnippet: KnowledgePageSnippet, imageView: ImageView) {
        knowledgePageSnippet.teaserImage?.id
            ?.takeIf { ResourceHelper.isAndroidResourceUri(it) }
            ?.let {
                OAGlide.with(this)
                    .load(Uri.parse(it))
                    .placeholder(R.drawable.pro_visual)
                    .error(R.drawable.pro_visual)
                    .into(imageView)
            } ?: run {
            OAGlide.with(this)
                .load(
                    OAImage.builder(knowledgePageSnippet.teaserImage ?: knowledgePageSnippet.primaryImage)
                        .build()
                )
                .placeholder(R.drawable.pro_visual)
                .error(R.drawable.pro_visual)
                .into(imageView)
        }
    }

    /**
     * Every call makes the button visible, so callers decide visibility by whether they call this
     * at all.
     */
    private fun StandardButton.configureButton(
        enabled: Boolean,
        text: String,
        @DrawableRes iconRes: Int = 0,
        clickListener: (() -> Unit)? = null
    ) {
        setButtonVisible(this, true)

        isEnabled = enabled
        setText(text)

        // An icon of 0 clears all four compound drawables; otherwise the icon goes on the left
        // with ic_blank_spacer_75 on the right.
        if (iconRes != 0) {
            setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, R.drawable.ic_blank_spacer_75, 0)
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // A null listener leaves any earlier click listener on the button in place.
        if (clickListener != null) {
            setOnClickListener {
                clickListener()
            }
        }
    }

    /**
     * @see Factory.newInstance
     */
    public class Config @JvmOverloads public constructor(
        /** The [HelpPage.value] associated with this page. */
        public val name: String,
        /**
         * Optional [ButtonAction]. If set, a button with the defined action will be shown.
         */
        public val action: KnowledgePageFragment.ButtonAction? = null,
        /** Custom text on the button. Requires [action] to be set. */
        public val text: String? = null,
        /** An optional [Bundle]. */
        public val bundle: Bundle? = null,
        /** An optional [KnowledgePageSnippet] to be shown as a main content. */
        public val snippet: KnowledgePageSnippet? = null
    ) : Parcelable {
        /**
         * Constructs a config for the page with the specified [name].
         *
         * @param text Custom text for the optional [action] button. See [ButtonAction.labelResId]
         *  for some default labels
         */
        @JvmOverloads
        public constructor(
            name: HelpPage,
            action: KnowledgePageFragment.ButtonAction? = null,
            text: String? = null,
            bundle: Bundle? = null,
            snippet: KnowledgePageSnippet? = null,
        ) : this(name.value, action, text, bundle, snippet)

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other corrupts every restored Config.
         */
        public constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readSerializable() as? KnowledgePageFragment.ButtonAction?,
            parcel.readString(),
            parcel.readBundle(Bundle::class.java.classLoader),
            (parcel.readParcelable(KnowledgePageSnippetWrapper::class.java.classLoader) as? KnowledgePageSnippetWrapper)?.value()
        )

        /**
         * The snippet is always written inside a KnowledgePageSnippetWrapper, even when it is
         * null, and the reading side unwraps it with value().
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            // The enum is written with Java serialization, which stores constants by name, so
            // renaming a ButtonAction constant breaks restoring parcels that hold it.
            parcel.writeSerializable(action)
            parcel.writeString(text)
            parcel.writeBundle(bundle)
            parcel.writeParcelable(KnowledgePageSnippetWrapper(snippet), flags)
        }

        /**
         * 0 declares that the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks up this CREATOR to rebuild a Config from the fragment arguments after the
         * process or fragment is recreated.
         */
        public companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                return Config(parcel)
            }

            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** A listener for some relevant events fired from this fragment. */
    public interface Listener {
        /** The user clicked the custom action button or the login button. */
        public fun onActionClicked(
            fragment: KnowledgePageFragment,
            action: KnowledgePageFragment.ButtonAction
        )

        /** The user clicked the next button, if existent. */
        public fun onNextClicked(fragment: KnowledgePageFragment)

        /** The user tapped on the outside or clicked the close button. */
        public fun onCloseRequested(fragment: KnowledgePageFragment)

        /** The user clicked the "read on" button. */
        public fun onReadOnClicked(
            fragment: KnowledgePageFragment,
            pageId: String
        )
    }

    /**
     * Passed to Listener.onActionClicked for the custom button and the login button, and stored in
     * Config to choose the footer; only BECOME_PRO is handled specially here.
     */
    public enum class ButtonAction {
        OPEN_TOUR_PLANNER,
        LOGIN_WITH_REDIRECT,
        OPEN_PLANS,
        LOGIN,
        OPEN_HUAWEI_SETTINGS,
        BECOME_PRO,
        OPEN_FEATURE,
        OPEN_LINK,
        OPEN_SURVEY,
        OPEN_OOI,
        OPEN_LIST,
        MAP_LOCK,
        DISMISS,
        CLOSE;

        /**
         * Default button label when Config.text is null; the when has no else, so a new constant
         * will not compile until it gets a label here.
         */
        internal val labelResId: Int
            get() = when (this) {
                OPEN_PLANS,
                OPEN_TOUR_PLANNER -> R.string.trynow

                OPEN_LINK,
                OPEN_OOI -> R.string.open

                OPEN_SURVEY -> R.string.popup_survey_cta
                DISMISS -> R.string.close

                LOGIN,
                LOGIN_WITH_REDIRECT -> R.string.login
                OPEN_HUAWEI_SETTINGS -> R.string.open_settings
                BECOME_PRO -> R.string.purchase_proMember_none
                OPEN_FEATURE -> R.string.start
                OPEN_LIST -> R.string.showAll
                CLOSE -> R.string.ok
                MAP_LOCK -> R.string.settings_maplock
            }
    }

    /**
     * newInstance is the only place shown that fills the arguments that onCreate and bindSnippet
     * read back.
     */
    public companion object Factory {
        /**
         * Argument keys; they must match between newInstance and the getParcelable and getInt
         * calls that read them.
         */
        private const val EXTRA_CONFIG = "config"
        private const val PARAM_NEXT_BUTTON_VISIBILITY = "next_button_visibility"

        /**
         * Constructs a new instance of the `knowledge page` fragment with the specified
         * [config] argument.
         */
        @JvmStatic
        public fun newInstance(
            config: KnowledgePageFragment.Config,
            nextButtonVisibility: Int
        ): KnowledgePageFragment = KnowledgePageFragment()
            .apply {
                // The next-button visibility is stored next to the Config rather than inside it,
                // and bindSnippet applies it directly as a View visibility constant.
                arguments = Bundle().apply {
                    putParcelable(EXTRA_CONFIG, config)
                    putInt(PARAM_NEXT_BUTTON_VISIBILITY, nextButtonVisibility)
                }
            }
    }
}
