/*
 * Lets a user set options for a flight video of one OOI, named by the id and type in the
 * arguments, and then request that video. onCreateView wires the controls from the observed user:
 * members whose membership has a higher level get working switches and music selection, and other
 * users get listeners that reset the switch and open a paywall. The create click checks
 * connectivity, asks to publish the OOI if its workflow is NEW, then shows a progress dialog and
 * calls requestFlightVideo on the activity-scoped OoiMediaViewModel. The observers set up in
 * onActivityCreated react to the results: a successful publish starts the create click again, and
 * arriving flight videos post a fragment result, are cleared, and end the screen. Dialog tags link
 * each showDialog call to onButtonClick and to later dismissal.
 */
package com.zendelix.showcase.modules

import app.membership.observeUser
import app.membership.observeUserPresent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import app.compat.ContextColors
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.extensions.hasHigherLevel
import app.gardavia.FlightVideoPaywall
import app.gardavia.GardaViaFragment
import app.view.inflate.LayoutHolder
import app.menu.MenuType
import app.network.NetworkUtils
import app.viewmodel.OoiMediaViewModel
import java.util.Locale

/**
 * Acts as the button listener for its own AlertDialogFragments, and onButtonClick tells them apart
 * only by tag.
 */
class FlightVideoCreationFragment : MapModuleFragment(), AlertDialogFragment.ButtonClickListener {

    companion object {
        /**
         * Also stores the title and toolbar menu resource ids under the module_ keys.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String, ooiType: OoiType, origin: TourEditFragment.Origin? = null): FlightVideoCreationFragment {
            val b = Bundle()
            b.putString("ooi_id", ooiId)
            b.putSerializable("ooi_type", ooiType)

            // The origin is written only when it is non-null, so onCreate's safe cast then yields
            // null and onCancelClicked falls back to handleBack.
            if (origin != null) {
                b.putSerializable("arg_origin", origin)
            }

            b.putInt("module_title_id", R.string.videocreation_make_video_text)
            b.putInt("module_toolbar_menu_id", R.menu.flight_video_creation_menu)

            val f = FlightVideoCreationFragment()
            f.arguments = b

            return f
        }
    }

    /**
     * These view references are assigned in onCreateView and used only through null-safe calls.
     */
    private var videoSettingsProIcon: ImageView? = null
    private var communityProIcon: ImageView? = null
    private var oneMinuteVideoSwitch: androidx.appcompat.widget.SwitchCompat? = null
    private var youtubeSwitch: androidx.appcompat.widget.SwitchCompat? = null
    private var musicSelection: com.zendelix.framework.views.SelectionButton? = null
    private var createButton: com.zendelix.showcase.framework.views.StandardButton? = null
    private var cancelButton: com.zendelix.showcase.framework.views.StandardButton? = null

    /**
     * Filled in asynchronously by the loadDetail observer. Until it arrives, onCreateClicked sees
     * a null workflow and skips the publish prompt.
     */
    private var ooiDetailed: OoiDetailed? = null

    /**
     * It comes from the activity's ViewModelProvider, so its state outlives this fragment. That is
     * why each result is cleared after handling and the detail is cleared in onStop.
     */
    private lateinit var viewModel: OoiMediaViewModel

    private var origin: TourEditFragment.Origin? = null

    /**
     * Setting isChecked in showSettingsDialog fires the switch listener again. Example: a free
     * user checks the one-minute switch, showSettingsDialog sets it back to false, the listener
     * calls showSettingsDialog again, this flag makes that call return early, and the paywall
     * opens only once.
     */
    private var resettingSwitch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.viewModel = ViewModelProvider(requireActivity()).get(OoiMediaViewModel::class.java)

        origin = arguments?.getSerializable("arg_origin") as? TourEditFragment.Origin
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Music selection updates are observed only once a user is present.
        observeUserPresent {
            if (!it) return@observeUserPresent

            viewModel.getMusicSelection().observe(lifecycleOwner) {
                musicSelection?.subText = it.second
            }
        }

        // A non-null list means the request has finished. Clearing it afterwards stops an observer
        // attached later from handling the same result again, and handleBack then leaves the
        // screen.
        viewModel.getFlightVideos().observe(lifecycleOwner) { videos ->
            if (videos != null) {
                if (videos.isNotEmpty()) {
                    (childFragmentManager?.findFragmentByTag("video_creation_dialog") as? AlertDialogFragment)?.dismiss()
                }

                showDownloadDialog(videos)

                viewModel.clearFlightVideos()

                handleBack()
            }
        }

        (parentFragment?.arguments ?: arguments)?.let {
            val ooiId = it.getString("ooi_id") ?: return@let
            val ooiType = it.getSerializable("ooi_type") as OoiType?
            viewModel.loadDetail(ooiId, ooiType).observe(lifecycleOwner) {
                ooiDetailed = it
            }
        }

        viewModel.getPublishState().observe(lifecycleOwner) { state ->
            if (state != null) {
                // The state is cleared before it is handled, so the same value is not acted on
                // twice.
                viewModel.clearPublishState()

                (childFragmentManager.findFragmentByTag("publish_ooi_spinner_dialog") as? AlertDialogFragment)?.dismiss()

                // callOnClick runs the create listener again, and that listener exists only after
                // observeUser has delivered a user in onCreateView.
                if (state == OoiMediaViewModel.PublishState.SUCCESS) {
                    // Publishing succeeded, continue with the video creation.
                    createButton?.callOnClick()
                } else {
                    showDialog(AlertDialogFragment.builder()
                                 .setMessage(resources.getString(R.string.videocreation_error_message))
                                 .setPositiveButton(resources.getString(R.string.ok))
                                 .create(), "publish_ooi_failed_dialog")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views are looked up through the holder and kept in fields, so the observers and click
        // handlers can reach them after inflation.
        AnalyticsFacade.trackFragment(null, this)

        val holder = LayoutHolder.inflate(R.layout.fragment_flight_video_creation, inflater, container)
        setupToolbarWithDefaults(holder.findViewById<Toolbar>(R.id.toolbar))

        videoSettingsProIcon = holder.findViewById(R.id.image_video_settings_pro_icon)
        communityProIcon = holder.findViewById(R.id.image_community_pro_icon)
        oneMinuteVideoSwitch = holder.findViewById(R.id.switch_one_minute_video)
        youtubeSwitch = holder.findViewById(R.id.switch_publish_to_youtube)
        musicSelection = holder.findViewById(R.id.music_selection)
        // This shows the current selection right away, before the music observer in
        // onActivityCreated delivers it.
        val selectionText = viewModel.getMusicSelection().value?.second
        musicSelection?.subText = selectionText

        createButton = holder.findViewById(R.id.button_create)
        // The controls are reconfigured on each user emission, and the create listener is replaced
        // so that it captures the latest user.
        observeUser { user ->
            if (user?.membership?.let { it.hasHigherLevel } == true) {

                videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                communityProIcon?.setImageResource(R.drawable.ic_pro_checked_black)

                musicSelection?.apply {
                    isEnabled = true
                }

                oneMinuteVideoSwitch?.apply {
                    isEnabled = true
                    // Both switches start from the values stored in FlightVideoSettings rather
                    // than from the layout's default.
                    isChecked = FlightVideoSettings.isOneMinuteVideoEnabled(requireContext())
                    setOnCheckedChangeListener { _, isChecked ->
                        onOneMinuteToggled(isChecked)
                    }
                }

                youtubeSwitch?.apply {
                    isEnabled = true
                    isSelected = false
                    isChecked = FlightVideoSettings.isUploadToYoutubeEnabled(requireContext())
                    setOnCheckedChangeListener { _, isChecked ->
                        onYoutubeToggled(isChecked)
                    }
                }

                holder.findViewById<TextView>(R.id.text_video_settings).setTextColor(ContextColors.getColor(requireContext(), R.color.customer_colors__group_b))
                holder.findViewById<TextView>(R.id.text_community).setTextColor(ContextColors.getColor(requireContext(), R.color.customer_colors__group_b))

                // selectionText was read when the view was created, so later changes to the music
                // selection are not passed to GardaViaFragment.
                musicSelection?.setOnClickListener {
                    onMusicClicked(selectionText)
                }
            } else {
                // For users without a higher membership level, every option control leads to
                // showSettingsDialog and the paywall instead of changing a setting.
                val disabledColor = ContextColors.getColor(requireContext(), R.color.oa_gray_97)

                videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                videoSettingsProIcon?.setColorFilter(disabledColor)
                videoSettingsProIcon?.setOnClickListener {
                    onVideoProIconClicked()
                }

                communityProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                communityProIcon?.setColorFilter(disabledColor)
                communityProIcon?.setOnClickListener {
                    onCommunityProIconClicked()
                }

                musicSelection?.apply {
                    // The label is fixed here, and it does not set what resolveMusicValue sends.
                    subText = "Random"
                    setDisabledClickableState(disabledColor)
                    setOnClickListener {
                        onMusicProClicked()
                    }
                }

                oneMinuteVideoSwitch?.apply {
                    setTextColor(disabledColor)
                    setOnCheckedChangeListener { _, isChecked ->
                        onOneMinuteToggledFree(isChecked)
                    }
                }

                youtubeSwitch?.apply {
                    setTextColor(disabledColor)
                    setOnCheckedChangeListener { _, isChecked ->
                        onYoutubeToggledFree(isChecked)
                    }
                }

                holder.findViewById<TextView>(R.id.text_video_settings).setTextColor(disabledColor)
                holder.findViewById<TextView>(R.id.text_community).setTextColor(disabledColor)
            }

            // This listener is set for both membership branches.
            createButton?.setOnClickListener {
                onCreateClicked(user)
            }
        }

        cancelButton = holder.findViewById(R.id.button_cancel)
        cancelButton?.setOnClickListener { onCancelClicked(it) }

        markInitialized(holder.root)
        return holder.root
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The progress dialog's button leaves the screen the same way a finished request does.
        if (fragment.tag == "video_creation_dialog") {
            handleBack()
        } else if (fragment.tag == "publish_ooi_dialog") {
            // The outcome of publish arrives through the getPublishState observer, which removes
            // the spinner shown here.
            fragment.dismiss()
            // -1 is the positive button
            if (which == -1) {
                showDialog(AlertDialogFragment.builder().setMessage(requireContext().getString(R.string.pleaseWait)).setProgress(true).create(), "publish_ooi_spinner_dialog")

                viewModel.publish()
            }
        }
    }

    override fun onStop() {
        // isRemoving is true only when the fragment is being removed, so the shared detail
        // survives a plain stop such as going to the background.
        if (isRemoving) {
            viewModel.clearDetail()
        }

        super.onStop()
    }

    private fun onCancelClicked(ignored: View) {
        hideKeyboard()

        // With an origin, the only action is to open MyPageFragment when the community menu cannot
        // be opened.
        if (origin != null) {
            val navigation = navigator()
            if (!navigation.canOpen(MenuType.COMMUNITY)) {
                navigation.navigate(MyPageFragment.newInstance(), null)
            }
        } else {
            handleBack()
        }
    }

    /**
     * The checks run in order: an offline device gets a toast, a NEW workflow gets the publish
     * prompt, and missing arguments make the method return without a message. Only after all of
     * them are the progress dialog shown and the request sent.
     */
    private fun onCreateClicked(user: User?) {
        hideKeyboard()
        if (!NetworkUtils.isOnline(requireContext())) {
            Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT).show()
            return
        }

        if (ooiDetailed?.meta?.workflow == Meta.WorkflowState.NEW) {
            showDialog(AlertDialogFragment.builder().setTitle(requireContext().getString(R.string.publish_this_content_alert_title)).setMessage(requireContext().getString(R.string.videocreation_publiccontent)).setPositiveButton(requireContext().getString(R.string.publish)).setNegativeButton(requireContext().getString(R.string.cancel)).create(), "publish_ooi_dialog")
            return
        }

        val arg = arguments ?: return
        val ooiId = arg.getString("ooi_id") ?: return
        val ooiType = arg.getSerializable("ooi_type") as? OoiType ?: return
        // A type without a raw value stops the request before any dialog is shown.
        val ooiTypeRaw = ooiType.mRawValue ?: return

        if (oneMinuteVideoSwitch?.isChecked == true) {
            // This is matched by trackResume in showDownloadDialog once the videos arrive.
            AnalyticsFacade.trackPause()
        }

        showDialog(AlertDialogFragment.builder().setMessage(requireContext().getString(R.string.pleaseWait)).setProgress(true).create(), "video_creation_dialog")

        // The music value comes from membership and the current selection (see resolveMusicValue).
        val backtrack = resolveMusicValue(user)
        val shortVideo = oneMinuteVideoSwitch?.isChecked ?: false
        // The youtube switch's state is sent as the private flag.
        val privateOoi = youtubeSwitch?.isChecked ?: false
        val proUser = user?.membership?.hasHigherLevel ?: false
        viewModel.requestFlightVideo(ooiId, ooiTypeRaw, backtrack, shortVideo, privateOoi, proUser)
    }

    /**
     * For members, the switches only pass their state on to the view model, and the values sent
     * come from the switches when create is clicked.
     */
    private fun onOneMinuteToggled(checked: Boolean) {
        viewModel.setLocked(checked)
    }

    private fun onYoutubeToggled(checked: Boolean) {
        viewModel.setPrivate(checked)
    }

    /**
     * The checked value is ignored here. The one-minute switch is forced back to false, while the
     * youtube switch is forced to true.
     */
    private fun onOneMinuteToggledFree(checked: Boolean) {
        showSettingsDialog(oneMinuteVideoSwitch)
    }

    private fun onYoutubeToggledFree(checked: Boolean) {
        showSettingsDialog(youtubeSwitch, true)
    }

    private fun onVideoProIconClicked() {
        showSettingsDialog()
    }

    private fun onCommunityProIconClicked() {
        showSettingsDialog()
    }

    private fun onMusicProClicked() {
        showSettingsDialog()
    }

    private fun onMusicClicked(selectionText: String?) {
        val navigation = navigator()
        navigation.navigate(GardaViaFragment.newInstance(selectionText), null)
    }

    /**
     * With no button passed, this only hides the keyboard and shows the paywall, and it is still
     * blocked while a reset is in progress.
     */
    private fun showSettingsDialog(button: SwitchCompat? = null, state: Boolean = false) {
        if (resettingSwitch) return
        hideKeyboard()
        resettingSwitch = true
        button?.isChecked = state
        resettingSwitch = false
        val flightVideoPaywall = FlightVideoPaywall()
        showDialog(flightVideoPaywall, null)
    }

    private fun resolveMusicValue(user: User?): String? {
        // Level 1 always sends "random". Otherwise, a value text of "None" sends null, and any
        // other value text sends the first element of the stored music selection pair.
        return if (user?.membership?.level == 1) {
            "Random".lowercase(Locale.US)
        } else {
            if (musicSelection?.getValueText() == "None") null else viewModel.getMusicSelection().value?.first
        }
    }

    /**
     * The outcome is handed on as the fragment result "show_dialog_3d_flight_generated" rather
     * than shown directly. The choice of title needs the user, which is why the work runs inside
     * observeUser.
     */
    private fun showDownloadDialog(result: List<FlightVideoCreationResponse>) = observeUser { user ->
        if (result.isNotEmpty()) {
            val hasPro = user?.membership?.hasHigherLevel ?: false
            // Example: a member with youtube checked gets the youtube_download title and a member
            // without it gets downloadonly, while a non-member always gets youtubeonly.
            val titleId = if (hasPro) {
                if (youtubeSwitch?.isChecked == true) R.string.videocreation_confirmation_youtube_download else R.string.videocreation_confirmation_downloadonly
            } else {
                R.string.videocreation_confirmation_youtubeonly
            }

            AnalyticsFacade.trackResume()

            setFragmentResult("show_dialog_3d_flight_generated", Bundle().apply {
                putInt("dialog_title", titleId)
                putInt("dialog_message", R.string.videocreation_confirmation_email)
            })
        } else {
            // An empty result sends only an error message, with no title.
            setFragmentResult("show_dialog_3d_flight_generated", Bundle().apply {
                putInt("dialog_message", R.string.tourplanner_flightVideo_error)
            })
        }
    }
}
