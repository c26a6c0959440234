/*
 * Lets the user control a location-sharing beacon service, manage followers and a share link, and
 * pick how long sending lasts. PelvaNixPreferences is the shared state: the share switch, the
 * duration rows and the dialogs all write sendingMode, and a preference listener registered in
 * onStart redraws the switch and rows when the status or duration keys change. The service is
 * bound from onStart to onStop so toggles can query and reschedule it through the binder, while
 * starting and stopping go out as foreground-service intents. Followers, the share link and
 * membership gating come from LiveData observed in onActivityCreated, and confirmation dialogs
 * report back to onButtonClick, told apart by their tag.
 */
package app.buddy

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.action.KnowledgePageFragment
import app.dialog2.AlertDialogFragment
import app.extensions.getDisplayName
import app.format.FormattedText
import app.geo.bounds.BoundingBoxes
import app.livedata.MapContentViewModel
import app.location.LocationHelper
import app.common.CrashlyticsAccess as ErrorReporter
import app.map.features.PagerData
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
import app.permissions.PermissionHelper
import app.purchase.PurchaseManager
import app.geo.ElevationCalculator
import app.tracking.TrackRecorder
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.PelvaNixViewModel
import app.viewmodel.UserProfileViewModel

import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.pelvanix.PelvaNixPreferences.SendingMode
import com.zendelix.showcase.pelvanix.PelvaNixService
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.map.MapStatusBannerView
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import app.util.ScreenUtils

import de.geomobile.tourinfo.R

/**
 * Acts as the listener for the buddy list, alert dialog buttons, the watchlist snippets and all
 * three switches; onCheckedChanged tells the switches apart by view id, so adding a switch means
 * adding a branch there.
 */
class PelvaNixFragment : MapModuleFragment(),
  BuddyListAdapter.BuddyListener,
  AlertDialogFragment.ButtonClickListener,
  SnippetListFragment.SnippetsLoadedListener,
  SnippetListFragment.SnippetClickListener,
  OnCheckedChangeListener {

  /**
   * Created in onCreateView and filled by the followers observer in onActivityCreated; it stays
   * empty until the first emission.
   */
  private var followerAdapter: BuddyListAdapter? = null

  private var linkText: TextView? = null
  private var followLinkText: TextView? = null
  private var shareLinkButton: ImageButton? = null
  private var revokeLinkText: TextView? = null
  private var shareLocationText: TextView? = null
  private var shareLocationSwitch: SwitchCompat? = null
  private var showBuddiesSwitch: SwitchCompat? = null
  private var showHistorySwitch: SwitchCompat? = null
  private var watchlistTitle: TextView? = null
  private var statusBannerView: MapStatusBannerView? = null

  /**
   * Scoped to this fragment through ViewModelProvider(this), so followers and the share link
   * survive configuration changes.
   */
  private lateinit var viewModel: PelvaNixViewModel
  private lateinit var pelvaNixSettings: PelvaNixPreferences

  /**
   * Read from the arguments in onCreate; the followers observer reads the arguments again itself
   * instead of this copy.
   */
  private var ooiIdList: ArrayList<String>? = null
  /**
   * Mode the user picked in a duration row while sending; set only by showRestartSendingDialog and
   * applied only when that dialog is confirmed, because the dialog callback carries just the
   * button.
   */
  private var beaconDurationType: SendingMode? = null

  /**
   * Non-null only between onServiceConnected and onStop or a disconnect, so every call goes
   * through ?. and is skipped while unbound.
   */
  private var pelvaNixService: PelvaNixService? = null

  private var contentContainer: ViewGroup? = null
  private var durationContent: ViewGroup? = null
  private var durationTypeList: ViewGroup? = null
  private var followersContent: ViewGroup? = null
  private var followerList: RecyclerView? = null
  private var linkContainer: ViewGroup? = null
  private var followLinkContainer: ViewGroup? = null

  private var shareLocationLayout: ViewGroup? = null

  /**
   * Keeps the UI in step with the preferences: the status key resyncs the share switch, and either
   * duration key rebuilds every duration row so check marks and labels match the stored values.
   */
  private val preferenceListener = OnSharedPreferenceChangeListener { _, key ->
    when (key) {
      "pelvanix_status_active" -> updateShareSwitch(pelvaNixSettings.isStatusActive)
      "pelvanix_pref_sending_duration" -> populateDurationTypes()
      "pelvanix_pref_sending_duration_until_interval" -> populateDurationTypes()
    }
  }

  /**
   * The binder is cast to PelvaNixService.LocalBinder, which works only when the service runs in
   * this process.
   */
  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
      pelvaNixService = (service as PelvaNixService.LocalBinder).getService()
    }

    override fun onServiceDisconnected(className: ComponentName) {
      pelvaNixService = null
    }
  }

  override fun onDataLoaded(
    listFragment: SnippetListFragment?,
    data: PagerData<OoiSnippet>?
  ) {
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    viewModel = ViewModelProvider(this).get(PelvaNixViewModel::class.java)
    pelvaNixSettings = PelvaNixPreferences(requireContext())

    ooiIdList = arguments?.getStringArrayList(ARGUMENT_OOI_ID_LIST)

    // Skipped after a rotation, so the impression is counted once per real creation of the screen.
    if (!isConfigurationChanged) {
      AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.BUDDY_BEACON)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    AnalyticsFacade.trackFragment(null, this)

    val holder = LayoutHolder.inflate(R.layout.fragment_pelvanix_module, inflater, container)

    val toolbar = holder.findView<Toolbar>(R.id.toolbar)
    setupToolbarWithDefaults(toolbar)
    toolbar.title = getString(R.string.pelvanix_heading)

    statusBannerView = holder.findView(R.id.status_banner_view)
    contentContainer = holder.findView(R.id.content_container)
    durationContent = holder.findView(R.id.duration_content)
    durationTypeList = holder.findView(R.id.duration_type_list)
    populateDurationTypes()

    followersContent = holder.findView(R.id.followers_content)
    followerList = holder.findView(R.id.follower_list)
    // Column count comes from calculateGridSpan and is fixed when the view is created.
    val buddyLayoutManager = GridLayoutManager(context, calculateGridSpan())
    followerList?.layoutManager = buddyLayoutManager
    followerAdapter = BuddyListAdapter(this).apply { setListener(this@PelvaNixFragment) }
    followerList?.adapter = followerAdapter

    linkContainer = holder.findView(R.id.link_content)
    linkText = holder.findView(R.id.get_link)
    linkText?.setOnClickListener { viewModel.requestShareLink() }
    followLinkContainer = holder.findView(R.id.follow_link_content)
    followLinkText = holder.findView(R.id.follow_link)
    shareLinkButton = holder.findView(R.id.share_link_btn)
    // The warning dialog appears until the user confirms it once; onButtonClick then suppresses it
    // and shares, and later taps share directly.
    shareLinkButton?.setOnClickListener {
      val dialogSettings = DialogSettings(requireContext())
      if (dialogSettings.isDialogEnabled(PREF_DIALOG_WARNING_PELVANIX_SHARE_LINK)) {
        showDialog(
          AlertDialogFragment.FACTORY.newBuilder()
            .setTitle(getString(R.string.pelvanix_get_link_heading))
            .setMessage(getString(R.string.pelvanix_get_link_body))
            .setPositiveButton(getString(R.string.ok))
            .setCancelable(false)
            .build(),
          DIALOG_BUDDY_BEACON_SHARE_LINK_WARNING
        )
      } else {
        shareBuddyLink()
      }
    }
    revokeLinkText = holder.findView(R.id.revoke_link)
    revokeLinkText?.setOnClickListener { viewModel.revokeShareLink() }

    shareLocationLayout = holder.findView(R.id.share_location_layout)
    shareLocationText = holder.findView<TextView>(R.id.share_location)
    shareLocationText?.setOnClickListener {
      OoiNavigation.showKnowledgePageWithTag(
        this,
        KnowledgePageFragment.Config(OoiNavigation.HelpPage.PELVANIX_SEND, KnowledgePageFragment.ButtonAction.BECOME_PRO)
      )
    }

    shareLocationSwitch = holder.findView<SwitchCompat>(R.id.switch_share_location)
    // On while actively sending, and also whenever AUTO is the stored mode, even if nothing is
    // being sent yet.
    shareLocationSwitch?.isChecked = pelvaNixSettings.isStatusActive || pelvaNixSettings.sendingMode == SendingMode.AUTO

    // Attached after the initial isChecked so setting the restored state does not run
    // onCheckedChanged and start or stop the service.
    shareLocationSwitch?.setOnCheckedChangeListener(this)

    val app = activity?.application
    // The buddies-on-map flag lives in the app-wide MapContentViewModel; it is false when there is
    // no activity, and the history switch is shown only while it is on.
    val isEnabled = app != null && MapContentViewModel.getInstance(app).isPelvaNixEnabled()
    showBuddiesSwitch = holder.findView(R.id.switch_show_buddies_on_map)
    showBuddiesSwitch?.isChecked = isEnabled
    showBuddiesSwitch?.setOnCheckedChangeListener(this)
    showHistorySwitch = holder.findView(R.id.switch_show_history_on_map)
    showHistorySwitch?.isChecked = pelvaNixSettings.shouldShowLocationHistory()
    showHistorySwitch?.setOnCheckedChangeListener(this)
    showHistorySwitch?.visibility = if (isEnabled) VISIBLE else GONE
    watchlistTitle = holder.findView<TextView>(R.id.watchlist_title)
    watchlistTitle?.setOnClickListener {
      OoiNavigation.showKnowledgePageWithTag(
        this,
        KnowledgePageFragment.Config(OoiNavigation.HelpPage.PELVANIX_VIEW)
      )
    }

    // Added only when no fragment with this tag exists, because after recreation the child manager
    // has already restored it and a second add would duplicate the watchlist;
    // commitAllowingStateLoss tolerates running after state was saved.
    if (childFragmentManager.findFragmentByTag(TAG_BUDDY_WATCHLIST) == null) {
      val fragment = OoiSnippetsGalleryFragment.newBuilder()
        .setListBuilder(
          SnippetListFragment.newBuilder()
            .setRepositoryQuery(PelvaNixRepositoryQuery.builder().build())
            .setEmptyState(EmptyStateBuilder.create().setText(getString(R.string.pelvanix_empty_watch_list_state)).build())
            .setSwipeToRefresh(false)
            .setEnableAds(false)
            .setActionMenus(R.menu.delete_menu, R.menu.buddy_beacon_menu)
        )
        .setShowCountAsSubtitle(false)
        .setAutoHideIfEmpty(false)
        .build()
      childFragmentManager.beginTransaction()
        .add(R.id.watchlist_container, fragment, TAG_BUDDY_WATCHLIST).commitAllowingStateLoss()
    }

    markInitialized(holder.root)
    return holder.root
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Ids chosen in the user picker opened by onAddNewClicked are added as followers; a missing or
    // empty array does nothing.
    parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", lifecycleOwner) { _, result ->
      val ids = result.getStringArray("selected_user_ids") ?: emptyArray()
      if (ids.isNotEmpty()) {
        viewModel.addFollowers(ids.toList())
      }
    }

    // After the adapter gets the list, ids passed to create() are added once; removing the
    // argument first keeps later emissions and recreations from adding them again.
    viewModel.followers.observe(lifecycleOwner) {
      followerAdapter?.setBuddies(it)

      val argumentOoiIdList = arguments?.getStringArrayList(ARGUMENT_OOI_ID_LIST)
      if (argumentOoiIdList != null && !argumentOoiIdList.isEmpty()) {
        arguments?.remove(ARGUMENT_OOI_ID_LIST)
        viewModel.addFollowers(argumentOoiIdList)
      }
    }

    // A null link shows only the get-link row; a link hides it and shows the link, its share
    // button and the revoke action.
    viewModel.shareLink.observe(lifecycleOwner) {
      if (it != null) {
        followLinkText?.text = it
        linkText?.visibility = GONE
        followLinkContainer?.visibility = VISIBLE
        revokeLinkText?.visibility = VISIBLE
      } else {
        linkText?.visibility = VISIBLE
        followLinkContainer?.visibility = GONE
        revokeLinkText?.visibility = GONE
      }
    }

    // A null user, null membership or a false flag all count as non-pro: sending is forced to
    // MANUAL, the switch is cleared with its listener detached so no service toggle runs, and the
    // pro-only sections are hidden.
    UserProfileViewModel.userFor(this).observe(lifecycleOwner) { user ->
      val field = user?.membership?.isProUser

      if (field == null || !field) {
        shareLocationText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_7b))
        shareLocationSwitch?.setOnCheckedChangeListener(null)
        shareLocationSwitch?.setChecked(false)
        shareLocationSwitch?.setOnCheckedChangeListener(this@PelvaNixFragment)

        pelvaNixSettings.sendingMode = SendingMode.MANUAL

        contentContainer?.setPadding(0, 0, 0, 0)
        statusBannerView?.visibility = GONE
        linkContainer?.visibility = GONE
        durationContent?.visibility = GONE
        followersContent?.visibility = GONE

        // For non-pro users the share row stays visible only when the resource flag or the pro
        // upgrade is enabled, so it can lead to the upgrade page.
        shareLocationLayout?.visibility =
          if (resources.getBoolean(R.bool.destination_app__enabled) || PurchaseManager.isProUpgradeEnabled(requireContext()))
            VISIBLE
          else
            GONE
      } else {
        shareLocationText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))

        // Pro users get 24 dp of top padding above the content, which is visible together with the
        // status banner.
        contentContainer?.setPadding(0, ScreenUtils.dp(24.0, requireContext()), 0, 0)
        statusBannerView?.visibility = VISIBLE
        linkContainer?.visibility = VISIBLE
        durationContent?.visibility = VISIBLE
        followersContent?.visibility = VISIBLE

        shareLocationLayout?.visibility = VISIBLE
      }
    }
  }

  /**
   * Registration and binding are paired with onStop, so the listener and the service reference
   * exist only while the fragment is started.
   */
  override fun onStart() {
    super.onStart()
    PelvaNixPreferences.registerListener(requireContext(), preferenceListener)
    bindBeaconService()
  }

  override fun onStop() {
    super.onStop()
    // Clearing the reference here is needed because onServiceDisconnected is not called on a
    // normal unbind.
    unbindBeaconService()
    PelvaNixPreferences.unregisterListener(requireContext(), preferenceListener)
  }

  /**
   * Resumes a start that waited for the location permission; the helper's result and the enabled
   * check are the same conditions toggleBeaconService requires.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (PermissionHelper.onRequestPermissionsResult(requireContext(), requestCode, permissions, grantResults)) {
      if (LocationHelper.isLocationEnabled(requireContext())) {
        startBeaconService()
      }
    }
  }

  override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
    when (buttonView.getId()) {
      R.id.switch_share_location -> {
        // switching off in AUTO mode without an active recording falls back to MANUAL mode
        if (!isChecked && pelvaNixSettings.sendingMode == SendingMode.AUTO && !TrackRecorderSettings(requireContext()).isActive()) {
          pelvaNixSettings.sendingMode = SendingMode.MANUAL
        } else {
          // Every other change, on or off, goes through the identity check and then
          // toggleBeaconService, which chooses start, stop or the stop dialog from the service's
          // live state rather than from isChecked.
          MembershipGuards.observeUserPresentView(this) { identified ->
            if (identified) {
              toggleBeaconService()
            } else {
              // An unidentified user sees the switch reverted without a callback and is sent to
              // the help page offering the upgrade.
              shareLocationSwitch?.setOnCheckedChangeListener(null)
              shareLocationSwitch?.setChecked(false)
              shareLocationSwitch?.setOnCheckedChangeListener(this@PelvaNixFragment)
              OoiNavigation.showKnowledgePageWithTag(
                this,
                KnowledgePageFragment.Config(OoiNavigation.HelpPage.PELVANIX_SEND, KnowledgePageFragment.ButtonAction.BECOME_PRO)
              )
            }
          }
        }
      }
      R.id.switch_show_buddies_on_map -> {
        val app = activity?.application
        if (app != null) {
          // Writes the map flag directly; the history switch appears or disappears with it.
          MapContentViewModel.getInstance(app).updatePelvaNixEnabled(isChecked)
          showHistorySwitch?.visibility = if (isChecked) VISIBLE else GONE
        }
      }
      R.id.switch_show_history_on_map -> pelvaNixSettings.setShowLocationHistory(isChecked)
    }
  }

  override fun onSnippetClicked(
    listFragment: SnippetListFragment?,
    snippet: OoiSnippet?
  ) {
    // Null arguments are ignored so the map flag and navigation run only for a real snippet.
    if (listFragment == null || snippet == null) return

    // make sure buddies are shown on the map when a buddy is selected
    showBuddiesSwitch?.let {
      if (!it.isChecked) activity?.application?.let { app->
        MapContentViewModel.getInstance(app).updatePelvaNixEnabled(true)
      }
    }

    // disable open detail view if buddy is outside of project region
    val ooiBbox = BoundingBoxes.ofSnippet(snippet)
    // The map flag is already set before this check, so a buddy outside the region is still shown
    // on the map but no detail opens.
    if (ooiBbox != null && ElevationCalculator.isBoxOutsideProjectRegion(context, ooiBbox)) {
      Toast.makeText(context, R.string.pelvanix_alert_buddy_outside_project_region, Toast.LENGTH_LONG).show()
      return
    }

    OoiNavigation.openSnippet(listFragment, snippet, null)
  }

  /**
   * Passes the current follower ids to the picker, or an empty list before followers load; the
   * selection returns through the result listener set in onActivityCreated.
   */
  override fun onAddNewClicked() {
    val fragment = UserPickerFragment.newInstance(
      viewModel.followers.value?.map { it.id } ?: emptyList(),
      R.string.pelvanix_remove_follower_description
    )

    host.showFragment(fragment, null)
  }

  /**
   * Dispatches on the dialog tag, since all three confirmation dialogs share this callback.
   */
  override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
    if (DIALOG_BUDDY_BEACON_RESTART_SENDING_CONFIRMATION == fragment.tag && which == DialogInterface.BUTTON_POSITIVE) {
      // Only acts when a mode was stored by showRestartSendingDialog.
      if (beaconDurationType != null) {
        pelvaNixSettings.sendingMode = beaconDurationType!!

        // nothing more to do if the beacon is not currently sending
        if (!pelvaNixSettings.isStatusActive) {
          return
        }

        // With the beacon active, the service is adjusted to the new mode over the binder and does
        // nothing if unbound.
        when (pelvaNixSettings.sendingMode) {
          SendingMode.INTERVAL -> {
            val currentSetting = pelvaNixSettings.sendingDurationHours

            // A duration of 2 hours calls scheduleStop(2); zero or a negative value leaves the
            // service's schedule as it is.
            if (currentSetting > 0) {
              pelvaNixService?.scheduleStop(currentSetting)
              pelvaNixService?.updateNotification(pelvaNixSettings.lastSentTime)
            }
          }
          SendingMode.AUTO -> {
            // while recording keep sending without a scheduled stop, otherwise stop the service
            if (TrackRecorderSettings(requireContext()).isActive()) {
              pelvaNixService?.clearScheduledStop()
              pelvaNixService?.updateNotification(pelvaNixSettings.lastSentTime)
            } else {
              // Logged through ErrorReporter so the stop is recorded together with its reason.
              ErrorReporter.recordError("service stopped during DURATION type change")
              val stopIntent = Intent(requireContext(), PelvaNixService::class.java)
              stopIntent.action = BUDDY_BEACON_STOP
              // The stop is sent as an intent action, not through the binder, so it still reaches
              // the service while pelvaNixService is null.
              ContextCompat.startForegroundService(requireContext(), stopIntent)
            }
          }
          // MANUAL drops any scheduled stop, so sending continues until the user switches it off.
          SendingMode.MANUAL -> {
            pelvaNixService?.clearScheduledStop()
            pelvaNixService?.updateNotification(pelvaNixSettings.lastSentTime)
          }
        }
      }
    } else if (DIALOG_BUDDY_BEACON_STOP_SENDING_CONFIRMATION == fragment.tag) {
      // Confirming stops the service and leaves AUTO for MANUAL; cancelling sets the switch back
      // on silently, since the user had already flipped it off.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        ErrorReporter.recordError("service stopped during track recording")
        stopBeaconService()
        pelvaNixSettings.sendingMode = SendingMode.MANUAL
      } else {
        shareLocationSwitch?.setOnCheckedChangeListener(null)
        shareLocationSwitch?.setChecked(true)
        shareLocationSwitch?.setOnCheckedChangeListener(this)
      }
    } else if (DIALOG_BUDDY_BEACON_SHARE_LINK_WARNING == fragment.tag) {
      // Confirming both suppresses future warnings and shares; the dialog has no negative button.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        DialogSettings(requireContext()).suppressDialog(PREF_DIALOG_WARNING_PELVANIX_SHARE_LINK)
        shareBuddyLink()
      }
    }
  }

  override fun removeFollower(userId: String?) {
    // Null or empty ids are ignored so the view model receives only real user ids.
    if (userId.isNullOrEmpty()) {
      return
    }
    viewModel.removeFollowers(listOf(userId))
  }

  /**
   * Rebuilds one row per SendingMode in enum order, called at view creation and from the
   * preference listener, so rows never hold state of their own beyond click handlers.
   */
  private fun populateDurationTypes() {
    durationTypeList?.removeAllViews()

    SendingMode.values().forEach { type ->
      val layout = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_pelvanix_duration, null)

      val selected = layout.findViewById<ImageView>(R.id.checkbox)
      val title = layout.findViewById<TextView>(R.id.duration_type_name)
      val description = layout.findViewById<TextView>(R.id.duration_type_desc)
      val stepperView = layout.findViewById<ViewGroup>(R.id.stepperView)
      val stepperIncrement = layout.findViewById<ImageView>(R.id.stepper_increment)
      val stepperDecrement = layout.findViewById<ImageView>(R.id.stepper_decrement)

      val divider = layout.findViewById<View>(R.id.divider)
      // With three modes, only ordinal 2 hides its divider.
      divider.visibility = if (type.ordinal == SendingMode.values().size - 1) GONE else VISIBLE

      // configure the view
      selected.visibility = if (pelvaNixSettings.sendingMode == type) VISIBLE else INVISIBLE
      when (type) {
        SendingMode.INTERVAL -> {
          // setup views
          title.text = pelvaNixSettings.getShareDuration().formatLabel(requireContext())
          description.text = pelvaNixSettings.getShareDuration().describeUntil(requireContext())
          stepperView.visibility = VISIBLE

          // stepper actions
          stepperDecrement.setOnClickListener {
            // The stepper updates the description in place; the title label changes only when the
            // rows are rebuilt.
            pelvaNixSettings.setShareDuration(pelvaNixSettings.getShareDuration().previous())
            description.text = pelvaNixSettings.getShareDuration().describeUntil(requireContext())
          }
          stepperIncrement.setOnClickListener {
            pelvaNixSettings.setShareDuration(pelvaNixSettings.getShareDuration().next())
            description.text = pelvaNixSettings.getShareDuration().describeUntil(requireContext())
          }

        }
        SendingMode.AUTO -> {
          title.text = getString(R.string.pelvanix_share_during_tracking_heading)
          description.text = getString(R.string.pelvanix_share_during_tracking_body)
          stepperView.visibility = GONE
        }
        SendingMode.MANUAL -> {
          title.text = getString(R.string.pelvanix_share_manually_heading)
          description.text = getString(R.string.pelvanix_share_manually_body)
          stepperView.visibility = GONE
        }
      }

      // While sending, picking another mode only opens the restart dialog; picking the current
      // mode falls through and re-stores it.
      layout.setOnClickListener {
        // changing the sending type while actively sending needs a confirmation
        if (pelvaNixSettings.isStatusActive && pelvaNixSettings.sendingMode != type) {
          showRestartSendingDialog(type)
          return@setOnClickListener
        }

        pelvaNixSettings.sendingMode = type

        // if AUTO selected but not sending, set to enabled to start it
        if (type == SendingMode.AUTO) {
          // start PelvaNixService if not already sending
          if (!pelvaNixSettings.isStatusActive) {
            // Checking the switch runs onCheckedChanged, which goes through the identity check
            // into the start path of toggleBeaconService.
            shareLocationSwitch?.isChecked = true
            return@setOnClickListener
          }
        }

        if (type != SendingMode.AUTO) {
          if (!pelvaNixSettings.isStatusActive) {
            // Cleared silently because the switch may have been on only because AUTO was stored.
            shareLocationSwitch?.setOnCheckedChangeListener(null)
            shareLocationSwitch?.isChecked = false
            shareLocationSwitch?.setOnCheckedChangeListener(this)
          }
        }
      }

      durationTypeList?.addView(layout)
    }
  }

  /**
   * With a 1080 px wide screen and a 300 px image width this gives 1080 / 300 = 3 columns, as
   * integer division drops the remainder.
   */
  private fun calculateGridSpan(): Int {
    val minDimension = resources.getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width)
    val screenWidth = resources.displayMetrics.widthPixels
    return screenWidth / minDimension
  }

  private fun shareBuddyLink() {
    // Builds the email body from the user's display name, or an empty string, and the link
    // currently shown; no email opens when the user or their title is null.
    MembershipGuards.observeUser(this) { user ->
      val text = FormattedText.createFromResource(requireContext(), R.string.pelvanix_share_email_body)
        .setFirst(getDisplayName(user) ?: "")
        .setSecondValue(followLinkText?.text.toString())
        .build()

      val intent =
        user?.title?.let {
          AppNavigation.createEmailIntent(
            requireContext(),
            text,
            FormattedText.createFromResource(requireContext(), R.string.pelvanix_share_email_subject)
              .setValue(it)
              .build()
          )
        }
      if (intent != null) {
        startActivity(intent)
      }
    }
  }

  private fun toggleBeaconService() {
    // False when the service is not bound, which leads to the start path.
    val isActive = pelvaNixService?.isBeaconActive() ?: false

    // if service is active and type is not AUTO, stop regardless if currently recording
    if (isActive && !pelvaNixSettings.isAutoMode) {
      stopBeaconService()
    } else if (isActive && pelvaNixSettings.isAutoMode) {
      // sending in AUTO mode: ask before stopping
      showStopSendingDialog()
    } else if (!isActive) {
      // if attempting to send while in AUTO mode, ensure track recording is active
      if (pelvaNixSettings.isAutoMode &&
        TrackRecorderSettings(requireContext()).getRecorderState() != TrackRecorder.RecorderState.STARTED) {
        Toast.makeText(requireContext(), getString(R.string.pelvanix_message_start_sending), Toast.LENGTH_LONG).show()
        handleBack()
        return
      }

      // When the permission request does not report success, the start waits for
      // onRequestPermissionsResult.
      if (PermissionHelper.requestLocationPermission(this) && LocationHelper.isLocationEnabled(requireContext())) {
        startBeaconService()
      }
    }
  }

  /**
   * Start and stop both go out as foreground-service intents, and the service tells them apart by
   * the action string.
   */
  private fun startBeaconService() {
    ErrorReporter.recordError("service started by user")
    val startIntent = Intent(activity, PelvaNixService::class.java)
    startIntent.action = BUDDY_BEACON_START
    ContextCompat.startForegroundService(requireContext(), startIntent)
  }

  private fun stopBeaconService() {
    ErrorReporter.recordError("service stopped by user")
    val stopIntent = Intent(activity, PelvaNixService::class.java)
    stopIntent.action = BUDDY_BEACON_STOP
    ContextCompat.startForegroundService(requireContext(), stopIntent)
  }

  /**
   * Not cancelable, so the user must pick a button and onButtonClick always either stops the
   * service or resets the switch.
   */
  private fun showStopSendingDialog() {
    AlertDialogFragment.FACTORY.newBuilder()
      .setTitle(getString(R.string.pelvanix_stop_sending_while_tracking_alert_title))
      .setMessage(getString(R.string.pelvanix_stop_sending_while_tracking_alert_message))
      .setPositiveButton(getString(R.string.pelvanix_stop_sending_while_tracking_alert_button))
      .setNegativeButton(getString(R.string.cancel))
      .setCancelable(false)
      .build()
      .show(childFragmentManager, DIALOG_BUDDY_BEACON_STOP_SENDING_CONFIRMATION)
  }

  /**
   * Stores the mode first because the dialog result reports only the button pressed.
   */
  private fun showRestartSendingDialog(durationType: SendingMode) {
    beaconDurationType = durationType

    AlertDialogFragment.FACTORY.newBuilder()
      .setMessage(getString(R.string.pelvanix_message_change_duration_type))
      .setPositiveButton(getString(R.string.ok))
      .setNegativeButton(getString(R.string.cancel))
      .setCancelable(false)
      .build()
      .show(childFragmentManager, DIALOG_BUDDY_BEACON_RESTART_SENDING_CONFIRMATION)
  }

  /**
   * BIND_AUTO_CREATE creates the service for binding, which gives access to the binder without
   * sending a start action.
   */
  private fun bindBeaconService() {
    activity?.bindService(
      Intent(activity, PelvaNixService::class.java),
      serviceConnection,
      Context.BIND_AUTO_CREATE
    )
  }

  private fun unbindBeaconService() {
    activity?.unbindService(serviceConnection)
    pelvaNixService = null
  }

  /**
   * Uses the same rule as onCreateView, with the listener detached so a resync caused by the
   * preferences cannot start or stop the service.
   */
  private fun updateShareSwitch(checked: Boolean) {
    shareLocationSwitch?.setOnCheckedChangeListener(null)
    shareLocationSwitch?.setChecked(pelvaNixSettings.isStatusActive || pelvaNixSettings.sendingMode == SendingMode.AUTO)
    shareLocationSwitch?.setOnCheckedChangeListener(this)
  }

  companion object {

    private const val ARGUMENT_OOI_ID_LIST = "ooi_id_list"
    private const val DIALOG_BUDDY_BEACON_STOP_SENDING_CONFIRMATION = "stop_sending_confirmation_dialog"
    private const val DIALOG_BUDDY_BEACON_RESTART_SENDING_CONFIRMATION = "restart_sending_confirmation_dialog"
    private const val DIALOG_BUDDY_BEACON_SHARE_LINK_WARNING = "share_link_warning_dialog"
    private const val PREF_DIALOG_WARNING_PELVANIX_SHARE_LINK = "pelvanix_share_link_warning_dialog"
    private const val BUDDY_BEACON_START = "action_beacon_start"
    private const val BUDDY_BEACON_STOP = "action_beacon_stop"

    private const val TAG_BUDDY_WATCHLIST = "buddy_watchlist_fragment"

    /**
     * The arguments bundle is always set; a null list simply leaves out the id key, and a given
     * list is copied into an ArrayList for the bundle.
     */
    @JvmStatic
    fun create(ooiIdList: List<String>?): PelvaNixFragment {
      val args = Bundle()
      if (ooiIdList != null) {
        args.putStringArrayList(ARGUMENT_OOI_ID_LIST, ArrayList(ooiIdList))
      }

      val fragment = PelvaNixFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
