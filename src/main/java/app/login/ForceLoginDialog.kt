/*
 * Shows a fullscreen login and registration dialog with email signup, single sign-on buttons and
 * an account-merge button, and closes itself once a signed-in user is available. Arguments written
 * by newInstance control what happens on success or cancel, whether the dialog closes when it
 * navigates away, and whether a back button or a skip button is shown. A provider and token pair
 * in the arguments is passed to a headless LoginFragment stored under the tag "login_fragment".
 * That fragment reports back through onLoginResult, which removes it and handles the outcome on a
 * later main-loop pass before calling listener. Google and merge activity results come back
 * through onActivityResult and are acted on once the lifecycle reaches RESUMED.
 */
package app.login

import app.dialog2.AlertDialogFragment
import app.dialog2.BaseDialogFragment
import app.extensions.isFragmentUsable
import app.util.DimensionUtils
import app.network.NetworkUtils
import app.login.LoginFragment.LoginListener
import app.menu.MenuType
import app.log.ResourceHelper
import app.log.ViewHelpers
import app.logging.Logger2.debug as logDebug
import app.view.inflate.LayoutHolder
import app.viewmodel.UserProfileViewModel
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ScalableVideoView
import com.zendelix.showcase.framework.views.SignupButton
import com.zendelix.showcase.modules.WebLoginFragment
import app.consent.ActivationFragments
import kotlinx.coroutines.launch
import kotlin.Pair
import de.geomobile.tourinfo.R

/**
 * This dialog holds the headless [LoginFragment] for single sign on.
 */
class ForceLoginDialog : BaseDialogFragment(), LoginListener, RepositoryManager.SyncStatusListener {

    /**
     * Scoped to the activity through activityViewModels, so a user published anywhere in that
     * activity reaches the observer set up in onActivityCreated.
     */
    private val viewModel: UserProfileViewModel by activityViewModels()

    /**
     * View references are set in onCreateView from LayoutHolder lookups and stay nullable, so each
     * use goes through a null-checked call.
     */
    private var loadingStateView: LoadingStateView? = null
    private var contentContainer: ViewGroup? = null
    private var orSeparator: TextView? = null
    private var socialLoginLayout: ConstraintLayout? = null
    private var emailInputLayout: com.google.android.material.textfield.TextInputLayout? = null
    private var backButton: ImageButton? = null
    private var logoImage: ImageView? = null

    private var skipButton: Button? = null
    private var backgroundImage: ImageView? = null
    private var videoView: ScalableVideoView? = null
    private var vrActivateButton: SignupButton? = null
    private var signupButton: SignupButton? = null
    private var emailEditText: TextInputEditText? = null
    private var googleButton: SignupButton? = null
    private var facebookButton: SignupButton? = null
    private var appleButton: SignupButton? = null
    /**
     * Read from the arguments in onActivityCreated. When it is non-null, a successful login is
     * passed to ViewRangerMergeHelper and the dialog is not dismissed on that path.
     */
    private var viewRangerMergeToken: String? = null

    /**
     * Called at the end of each posted onLoginResult pass, after this dialog has shown its own
     * reaction, unless that pass returned early.
     */
    @BaseFragment.Delegate
    var listener: LoginListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A non-null user closes the dialog and hides the keyboard first. dismissAllowingStateLoss
        // lets the dismissal go through even after the host has saved its state, where a plain
        // dismiss would throw.
        viewModel.getUser().observe(lifecycleOwner) { user ->
            if (user != null) {
                // The active user has appeared

                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(view?.windowToken, 0)
                dismissAllowingStateLoss()
            }
        }

        viewRangerMergeToken = arguments?.getString("viewranger_merge_token")
        val singleSignOnProvider = arguments?.getSerializable("login_single_sign_on_provider") as? SingleSignOnProvider
        val token = arguments?.getString("login_single_sign_on_token")
        // Both a provider and a non-blank token are needed. For example, GOOGLE with the token "
        // " is skipped, and the dialog just shows its normal choices.
        if (singleSignOnProvider != null && token != null && !token.isBlank()) {
            // Hand over single sign on
            startSingleSignOnLogin(Pair<SingleSignOnProvider, String>(singleSignOnProvider, token))
        }
    }

    /**
     * Used for Google results, either straight from startSingleSignOn or later from
     * onActivityResult. A blank token is ignored. Otherwise the dialog closes and the host opens
     * the native single sign-on web login with the provider and token.
     */
    private fun onSingleSignOnResult(result: Pair<SingleSignOnProvider, String>?) {
        if (result == null || result.second.isBlank()) return

        val provider = result.first!!
        val ssoToken = result.second!!

        dismiss()

        // Open the web login that handles the single sign on token
        baseHost?.startWithTransitions(
            WebLoginFragment.FACTORY.createNativeSsoFragment(OAX(requireContext()), provider = provider, token = ssoToken), null
        )
    }

    /**
     * Sets the busy state before checking for an existing child. A recreated dialog whose
     * LoginFragment was restored therefore still hides its content while that child's result is
     * pending.
     */
    private fun startSingleSignOnLogin(providerAndToken: Pair<SingleSignOnProvider, String>?) {
        if (!isFragmentUsable(this)) return
        if (providerAndToken == null || providerAndToken.second.isBlank()) return

        val provider = providerAndToken.first
        val ssoToken = providerAndToken.second!!
        setLoading(true)
        // An existing "login_fragment" child means a login is already running, so no second one is
        // added.
        if (childFragmentManager.findFragmentByTag("login_fragment") != null) return

        // Passed on to LoginFragment. It is false when the key is missing.
        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false

        val loginFragment = LoginFragment.create(provider, ssoToken, waitForProfileSync)
        // The fragment is added by tag without a container, so it has no view and works only
        // through its LoginListener callback.
        childFragmentManager.beginTransaction()
            .add(loginFragment, "login_fragment")
            .commit()
    }

    /**
     * Logs the result type, removes the headless child and posts the handling to the main looper.
     * A success leads to either the merge helper or the success target. NOT_ACTIVATED opens
     * activation, a network error shows a connectivity alert, any other failure shows the result
     * message, and a null result shows a no-internet alert.
     */
    override fun onLoginResult(fragment: LoginFragment, result: LoginResult?) {
        logDebug(TAG, "LoginResult: " + result?.type)

        if (!isFragmentUsable(this)) return

        // Read before the post so the posted block works from the arguments as they were when the
        // result arrived.
        val successTargetMenuItemType = MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))

        // Remove the headless fragment
        childFragmentManager.beginTransaction()
            .remove(fragment)
            .commit()

        // Handle the result on a later pass of the main loop
        Handler(Looper.getMainLooper()).post {

            // If the host is gone by the time the post runs, the whole block returns and listener
            // is not called.
            val baseHost = baseHost ?: return@post

            // A non-null result carries a type. A null result goes to the else branch at the end
            // and is treated as a lost internet connection.
            if (result != null) {
                RepositoryManager.instance(requireContext().applicationContext).syncLogger
                    .d(javaClass.simpleName, "Resulttype of login: " + result.type)
                if (result.isSuccess) {

                    AnalyticsFacade.trackLogin()

                    RepositoryManager.instance(requireContext().applicationContext).syncLogger
                        .d(javaClass.simpleName, "Login succeeded")

                    // With a merge token, the helper takes over. The return@post also skips the
                    // listener call at the end of the block.
                    if (viewRangerMergeToken != null) {

                        ViewRangerMergeHelper.handleViewRangerResult(
                            requireContext(),
                            mergeToken = viewRangerMergeToken
                        )
                        return@post

                    } else {
                        // After closing, the success target opens only if the host does not
                        // already show it. A null target opens nothing.
                        dismiss()

                        if (successTargetMenuItemType != null) {
                            if (!baseHost.isEntryOpen(successTargetMenuItemType)) {
                                baseHost.canOpen(successTargetMenuItemType)
                            }
                        }
                    }
                } else if (result.type == LoginResult.Type.NOT_ACTIVATED) {
                    // The user name comes from the LoginFragment's own arguments. If those
                    // arguments or "login_user_name" are missing, the block returns without
                    // opening activation and without calling listener.
                    dismiss()
                    val arguments = fragment.arguments ?: return@post

                    val userName = arguments.getString("login_user_name") ?: return@post
                    baseHost.startWithTransitions(ActivationFragments.newInstance(userName), null)

                } else if (result.type == LoginResult.Type.NETWORK_ERROR) {
                    // Restores the content before the alert. The title depends on connectivity: if
                    // the device is online, the server could not be reached, so the server message
                    // is shown instead of the no-internet one.
                    setLoading(false)
                    val title: String = if (NetworkUtils.isOnline(requireContext())) {
                        getString(R.string.no_server_connect)
                    } else {
                        getString(R.string.no_internet_connect)
                    }
                    val dialog = AlertDialogFragment.FACTORY.newBuilder()
                        .title(title)
                        .positiveButton(getString(R.string.ok))
                        .build()
                    showDialogSafely(dialog, null)
                } else {
                    // Show a message appropriate for the error
                    setLoading(false)
                    // Uses the result's own message, or the generic unknown-error text when the
                    // message is null.
                    val message = result.message ?: getString(R.string.unknown_error)
                    val dialog = AlertDialogFragment.FACTORY.newBuilder()
                        .title(message)
                        .positiveButton(getString(R.string.ok))
                        .build()
                    showDialogSafely(dialog, null)
                }
            } else {
                // A null result is handled like being offline: the content comes back and a
                // no-internet alert is shown.
                setLoading(false)
                RepositoryManager.instance(requireContext().applicationContext).syncLogger
                    .d(javaClass.simpleName, "After login: No internet connection")
                val dialog = AlertDialogFragment.FACTORY.newBuilder()
                    .title(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build()
                showDialogSafely(dialog, null)
            }

            // Any logic defined from the host
            listener?.onLoginResult(fragment, result)
        }
    }

    /**
     * Shared by the back button, the skip button and handleBackPress. The dialog closes first,
     * then the target from "failure_target_menu_item_type" is opened.
     */
    private fun onLoginCancelled() {
        AnalyticsFacade.trackSnippetOpen()
        val successTargetMenuItemType = MenuType.findByRawValue(
            arguments?.getString("failure_target_menu_item_type") // Yes, "failure"
        )

        dismiss()

        // The comparison with false means a null baseHost skips the open, and so does a target
        // that is already open.
        if (successTargetMenuItemType != null && baseHost?.isEntryOpen(successTargetMenuItemType) == false) {
            baseHost?.canOpen(successTargetMenuItemType)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the fullscreen transparent style applies before the dialog window is
        // created.
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)
    }

    /**
     * Inflates the layout, looks up the views, picks the logo and background, and wires each
     * button. It then hides the separator block when no alternative to email signup is visible and
     * shows either the back button or the skip button.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val holder = LayoutHolder.inflate(R.layout.fragment_force_registration_dialog, inflater, container)

        AnalyticsFacade.trackFragment(null, this)

        loadingStateView = holder.findView(R.id.loading_state)
        contentContainer = holder.findView(R.id.content_container)
        orSeparator = holder.findView(R.id.or_separator)
        socialLoginLayout = holder.findView(R.id.social_login_layout)
        emailInputLayout = holder.findView(R.id.email_input_layout)
        backButton = holder.findView(R.id.button_back)
        backButton?.setOnClickListener {
            onLoginCancelled()
        }
        logoImage = holder.findView(R.id.logo_image)

        // The code treats a result of 0 as no such drawable and falls back to the built-in header
        // image.
        val resourceId = ResourceHelper.getResourceId(
            requireContext(), "community__registration_logo", "drawable"
        )

        if (resourceId != 0) {
            logoImage?.setImageResource(resourceId)

            val layoutParams = logoImage?.layoutParams
            (layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                // A custom logo gets 80 dp of margin at the start and at the end.
                marginStart = DimensionUtils.dpToPx(requireContext(), 80f)
                marginEnd = DimensionUtils.dpToPx(requireContext(), 80f)
            }
        } else {
            logoImage?.setImageResource(R.drawable.community__header)
            logoImage?.adjustViewBounds = true
        }
        // In full-window landscape the logo is hidden. In split screen it stays visible.
        if (!ViewHelpers.isInSplitScreen(requireActivity()) && ViewHelpers.isLandscape(requireContext())) {
            logoImage?.visibility = View.GONE
        }
        backgroundImage = holder.findView(R.id.background_image)

        updateSkipButtonColor()

        videoView = holder.findView(R.id.videoView)
        // setAudioFocusRequest needs API 26. AUDIOFOCUS_NONE makes the background video play
        // without requesting audio focus, so other audio keeps playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView?.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }

        // Chooses between a still image and the looping video, based on orientation and split
        // screen.
        setupBackgroundImage()

        vrActivateButton = holder.findView(R.id.button_vr_activate)
        val intent = AppNavigation.viewRangerMergeIntent(requireContext())
        // The merge button is shown only when the resource flag is on and AppNavigation returns a
        // merge intent.
        vrActivateButton?.visibility = if (resources.getBoolean(R.bool.viewranger_merge__enabled) && intent != null) View.VISIBLE else View.GONE

        // Checks connectivity first. The merge intent is looked up again at click time, and if it
        // is now null an install or update message is shown.
        vrActivateButton?.setOnClickListener {
            if (!NetworkUtils.isOnline(requireContext())) {

                val dialog = AlertDialogFragment.FACTORY.newBuilder()
                    .title(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build()
                showDialogSafely(dialog, null)

            } else if (AppNavigation.viewRangerMergeIntent(requireContext()) != null) {

                AnalyticsFacade.trackCustomEvent("activate_with_profile_clicked")
                // The result returns to onActivityResult under REQUEST_CODE_VIEW_RANGER.
                startActivityForResult(intent, REQUEST_CODE_VIEW_RANGER)

            } else {
                val dialog = AlertDialogFragment.FACTORY.newBuilder()
                    .title(getString(R.string.install_update_viewranger))
                    .positiveButton(getString(R.string.ok))
                    .build()
                showDialogSafely(dialog, null)
            }
        }

        signupButton = holder.findView(R.id.force_login_signup_button)
        googleButton = holder.findView(R.id.button_signup_with_google)
        facebookButton = holder.findView(R.id.button_signup_with_facebook)
        appleButton = holder.findView(R.id.button_signup_with_apple)
        emailEditText = holder.findView(R.id.edit_text_email)

        signupButton?.isEnabled = true
        signupButton?.setOnClickListener {
            if (!NetworkUtils.isOnline(requireContext())) {
                val dialog = AlertDialogFragment.FACTORY.newBuilder()
                    .title(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build()
                showDialogSafely(dialog, null)
                return@setOnClickListener
            }
            val email = emailEditText?.text?.toString() ?: return@setOnClickListener
            val isValidEmail = Regex("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}\$").matches(email)
            if (isValidEmail) {
                openEmailSignup(email)
                // The dialog stays open, so any earlier format error is cleared while the web
                // signup opens above it.
                emailInputLayout?.error = null
            } else {
                emailInputLayout?.error = getString(R.string.community_login_email_invalidFormat)
            }
        }

        emailEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any edit clears the format error, so a message about an old value does not stay on
            // screen while the user types.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                emailInputLayout?.error = null
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        // Without the flag, these buttons keep whatever visibility the layout gives them.
        if (resources.getBoolean(R.bool.community__single_sign_on__enabled)) {
            googleButton?.visibility = View.VISIBLE
            facebookButton?.visibility = View.VISIBLE
            appleButton?.visibility = View.VISIBLE
        }

        googleButton?.setOnClickListener {
            startSingleSignOn(SingleSignOnProvider.GOOGLE)
        }

        facebookButton?.setOnClickListener {
            startSingleSignOn(SingleSignOnProvider.FACEBOOK)
        }

        appleButton?.setOnClickListener {
            startSingleSignOn(SingleSignOnProvider.APPLE)
        }

        // Checks the four alternatives to email signup. The buttons were assigned above, so their
        // null checks only cover lookups that found nothing.
        if ((vrActivateButton != null && vrActivateButton?.visibility == View.VISIBLE) ||
            (googleButton != null && googleButton?.visibility == View.VISIBLE) ||
            (facebookButton != null && facebookButton?.visibility == View.VISIBLE) ||
            (appleButton != null && appleButton?.visibility == View.VISIBLE)
        ) {
            // Separator der da sagt "oder anmelden mit" und die immer als Block sichtbar/unsichtbar sind
            // = wenn irgendeine andere Möglichkeit da ist als Signup
        } else {
            // The separator and the social layout are hidden together when none of the four
            // alternatives is visible.
            orSeparator?.visibility = View.GONE
            socialLoginLayout?.visibility = View.GONE
        }

        skipButton = holder.findView(R.id.button_skip)
        // The skip button's text is coloured here, once the button has been looked up.
        updateSkipButtonColor()
        skipButton?.setOnClickListener {
            onLoginCancelled()
        }

        // When the flag is on, ForceRegistrationPrefs records that the registration was shown at
        // app start. A missing key counts as true.
        if (arguments?.getBoolean("show_onboarding", true) == true) {
            ForceRegistrationPrefs(requireContext()).setShownAtAppStart(true)
        }

        // Exactly one of the back and skip buttons is visible. Both run onLoginCancelled.
        if (arguments?.getBoolean(ARG_SHOW_BACK_BUTTON) == true) {
            backButton?.visibility = View.VISIBLE
            skipButton?.visibility = View.GONE
        } else {
            backButton?.visibility = View.GONE
            skipButton?.visibility = View.VISIBLE
        }

        return holder.root
    }

    override fun onDestroyView() {
        // Playback is stopped before the view hierarchy is torn down by super.
        videoView?.stopPlayback()
        super.onDestroyView()
    }

    /**
     * Opens the web login with a welcome title, the entered email and the success target. This
     * dialog is not dismissed here.
     */
    private fun openEmailSignup(emailText: String) {
        baseHost?.startWithTransitions(
            WebLoginFragment.FACTORY
                .createLoginFragment(
                    OAX(requireContext()), getString(R.string.welcome), emailText,
                    MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
                ),
            null
        )
    }

    /**
     * Checks connectivity first. GOOGLE goes through GoogleSignInHelper, while FACEBOOK and APPLE
     * open a direct single sign-on web login with a provider-specific title, the onboarding flag
     * and the success target. Any other provider does nothing.
     */
    private fun startSingleSignOn(provider: SingleSignOnProvider) {
        if (!NetworkUtils.isOnline(requireContext())) {
            val dialog = AlertDialogFragment.FACTORY.newBuilder()
                .title(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok))
                .build()
            showDialogSafely(dialog, null)
            return
        }

        when (provider) {
            SingleSignOnProvider.GOOGLE -> {
                // A non-null pair is handled at once. A null return does nothing here, and
                // onActivityResult passes other request codes to
                // GoogleSignInHelper.handleSignInResult.
                val result = GoogleSignInHelper.signInWithGoogle(this)
                if (result != null) {
                    onSingleSignOnResult(result)
                }
            }

            SingleSignOnProvider.FACEBOOK -> {
                // The default is true, and the != false test also closes the dialog when there are
                // no arguments. Only an explicit false keeps it open under the web login.
                if (arguments?.getBoolean("close_when_navigating_away", true) != false) {
                    dismiss()
                }
                baseHost?.startWithTransitions(
                    WebLoginFragment.FACTORY
                        .createDirectSsoFragment(
                            OAX(requireContext()),
                            getString(R.string.community_login_facebookConnect),
                            SingleSignOnProvider.FACEBOOK,
                            arguments?.getBoolean("show_onboarding", true) ?: true,
                            MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
                        ),
                    null
                )
            }

            SingleSignOnProvider.APPLE -> {
                if (arguments?.getBoolean("close_when_navigating_away", true) != false) {
                    dismiss()
                }
                baseHost?.startWithTransitions(
                    WebLoginFragment.FACTORY
                        .createDirectSsoFragment(
                            OAX(requireContext()),
                            getString(R.string.community_login_signInWithApple),
                            SingleSignOnProvider.APPLE,
                            arguments?.getBoolean("show_onboarding", true) ?: true,
                            MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
                        ),
                    null
                )
            }

            else -> {}
        }
    }

    /**
     * Merge results go to ViewRangerMergeHelper, and all other request codes go to the Google
     * sign-in helper. Any follow-up navigation is deferred until the fragment is resumed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_VIEW_RANGER) {
            ViewRangerMergeHelper.handleViewRangerResult(
                requireContext(),
                resultCode,
                data,
                doOnLaunch = { mergeAccountFragment ->
                    lifecycleScope.launch {
                        // Activity results arrive before onResume. repeatOnLifecycle waits until
                        // RESUMED before dismissing and starting the merge fragment, and it runs
                        // the block again each time RESUMED is reached while the scope lives.
                        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                            dismiss()
                            baseHost?.startWithTransitions(mergeAccountFragment, null)
                        }
                    }
                }
            )
        } else {
            // A non-null Google result is handed to onSingleSignOnResult once the fragment is
            // resumed.
            GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)?.let { googleResult ->
                lifecycleScope.launch {
                    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        onSingleSignOnResult(googleResult)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the registration in onResume, so sync callbacks reach this dialog only
        // between those two calls.
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    override fun onResume() {
        super.onResume()

        RepositoryManager.instance(context).registerSyncStatusListener(this)
    }

    /**
     * Closes the dialog when a running COMMUNITY sync includes USER_PROFILE and no provider was
     * passed in the arguments. With a provider argument, closing is left to the login-result path.
     * A USER_PROFILE sync under any other authority leaves the dialog open.
     */
    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        // Close as soon as a community sync of the user profile is running
        if (syncStatus.isRunning && isFragmentUsable(this) && syncStatus.queriedRepositories.contains(Repository.Type.USER_PROFILE)) {
            if (authority === SyncAuthority.COMMUNITY) {
                if (arguments?.getSerializable("login_single_sign_on_provider") == null) {
                    // Hide the keyboard
                    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.hideSoftInputFromWindow(view?.windowToken, 0)
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    private fun updateSkipButtonColor() {
        // The skip text is set to white on every call, whichever background is shown.
        skipButton?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.oa_white)
        )
    }

    /**
     * While busy, the dialog cannot be cancelled. The content becomes INVISIBLE rather than GONE,
     * so the layout keeps its size behind the loading view.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            isCancelable = false
            loadingStateView?.setState(LoadingStateView.State.BUSY)
            contentContainer?.visibility = View.INVISIBLE
        } else {
            isCancelable = true
            loadingStateView?.setState(LoadingStateView.State.IDLE)
            contentContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Puts the video surface on top, swallows taps on it with an empty click listener, and starts
     * playback in a loop once prepared. Without a cached path, the video view is hidden.
     */
    private fun setupVideoBackground() {
        videoView?.setZOrderOnTop(true)
        videoView?.setZOrderMediaOverlay(true)

        // Block touches
        videoView?.setOnClickListener {}

        val uri = RegistrationVideoCache.getVideoPath(requireContext())
        if (uri != null) {
            videoView?.visibility = View.VISIBLE
            videoView?.setVideoPath(uri)
            videoView?.setOnPreparedListener { mp: MediaPlayer ->
                videoView?.start()
                // Looping is enabled on the prepared MediaPlayer, so the background replays
                // without further calls.
                mp.isLooping = true
                updateSkipButtonColor()
            }
        } else {
            videoView?.visibility = View.GONE
            updateSkipButtonColor()
        }
    }

    /**
     * Landscape or split screen shows a still drawable and hides the video. The full-window
     * portrait case shows the video instead.
     */
    private fun setupBackgroundImage() {
        // Landscape and split screen show a still image instead of the video
        if (ViewHelpers.isLandscape(requireContext()) || ViewHelpers.isInSplitScreen(requireActivity())) {
            // The drawable is loaded centre-cropped at the screen size in pixels. For example, on
            // a 2400 by 1080 landscape screen it is decoded at width 2400 and height 1080.
            val height = resources.displayMetrics.heightPixels
            val width = resources.displayMetrics.widthPixels

            backgroundImage?.let { image ->
                val resourceId = ResourceHelper.getResourceId(
                    requireContext(), "community__registration_fallback_background", "drawable"
                )

                // A 0 resource id hides the image, leaving the background to the layout.
                if (resourceId != 0) {
                    backgroundImage?.visibility = View.VISIBLE
                    OAGlide.with(this)
                        .load(resourceId)
                        .centerCrop()
                        .override(width, height)
                        .into(image)
                } else {
                    backgroundImage?.visibility = View.GONE
                    updateSkipButtonColor()
                }
            }
            videoView?.visibility = View.GONE
        } else {
            backgroundImage?.visibility = View.GONE
            setupVideoBackground()
        }
    }

    override fun handleBackPress(): Boolean {
        // Back is handled like the skip button, and returning true marks the press as consumed.
        onLoginCancelled()
        return true
    }

    companion object {
        /**
         * Links the startActivityForResult call in the merge button's listener to the first branch
         * of onActivityResult.
         */
        private const val REQUEST_CODE_VIEW_RANGER = 853

        const val TAG = "ForceLoginDialogFragment"

        private const val ARG_SHOW_BACK_BUTTON = "show_back_button"

        /**
         * Writes every argument key except the provider and token, which are stored only when
         * singleSignOn is given. The defaults in the getBoolean reads therefore matter only for a
         * dialog built without this factory. Null target types are stored as null strings and come
         * back from MenuType.findByRawValue when read.
         */
        @JvmStatic
        fun newInstance(
            showOnboarding: Boolean = false,
            closeWhenNavigatingAway: Boolean = true,
            waitForProfileSync: Boolean = false,
            successTargetMenuItemType: MenuType? = null,
            failureTargetMenuItemType: MenuType? = null,
            singleSignOn: Pair<SingleSignOnProvider, String>? = null,
            viewRangerMergeToken: String? = null,
            showBackButton: Boolean = true
        ): ForceLoginDialog {
            val bundle = Bundle()
            bundle.putBoolean("wait_for_profile_sync", waitForProfileSync)
            bundle.putString("success_target_menu_item_type", successTargetMenuItemType?.rawValue)
            bundle.putString("failure_target_menu_item_type", failureTargetMenuItemType?.rawValue)
            bundle.putBoolean("show_onboarding", showOnboarding)
            bundle.putBoolean("close_when_navigating_away", closeWhenNavigatingAway)
            if (singleSignOn != null) {
                bundle.putSerializable("login_single_sign_on_provider", singleSignOn.first)
                bundle.putString("login_single_sign_on_token", singleSignOn.second)
            }
            bundle.putBoolean("wait_for_profile_sync", waitForProfileSync)
            bundle.putString("viewranger_merge_token", viewRangerMergeToken)
            bundle.putBoolean(ARG_SHOW_BACK_BUTTON, showBackButton)
            val fragment = ForceLoginDialog()
            fragment.arguments = bundle
            return fragment
        }
    }

}
