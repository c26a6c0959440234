/*
 * Drives the audio guide screen, where a switch starts and stops a foreground DradeZoService and a
 * child list shows nearby audio guides. The fragment binds to the service between onStart and
 * onStop and registers itself as a listener, so playback changes come back through
 * onPlayingChanged. Tapping a guide while nothing plays stores it in pendingItem and turns the
 * service on; when playback starts, the pending item is handed to the shared DradeZoManager.
 * Starting needs the location permission and enabled location, and a refused request resets the
 * switch.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.content.dradezo.player.DradeZoService
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import app.geo.ElevationCalculator
import app.dradezo.DradeZoContent
import app.common.CrashlyticsAccess
import app.extensions.toApiLocation
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
import app.permissions.PermissionHelper
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.AudioGuidesViewModel
import dradezo.DradeZoPrefs
import dradezo.nearby.AudioGuidesFragment
import app.location.LocationHelper
import com.google.android.exoplayer2.MediaItem

class DradeZoFragment :
    MapModuleFragment(),
    CompoundButton.OnCheckedChangeListener,
    DradeZoManager.DradeZoListener,
    AudioGuidesFragment.ItemClickListener,
    SnippetListFragment.SnippetClickListener {

    private var activeSwitch: SwitchCompat? = null

    private var contentLayout: ConstraintLayout? = null

    private var currentTitleView: TextView? = null

    private var remoteControls: DradeZoContent? = null

    private var audioPlayer: DradeZoManager? = null

    private var pendingItem: OoiDetailed? = null

    private var audioService: DradeZoService? = null

    private lateinit var viewModel: AudioGuidesViewModel

    override fun onItemChanged(event: MediaItem?, playerState: OoiDetailed?) {
    }

    override fun onPlayingChanged(playing: Boolean) {
        // Setting the switch fires onCheckedChanged and so setServiceRunning, whose early return
        // skips work when the service already reports this same playing state.
        activeSwitch?.isChecked = playing
        if (playing) AnalyticsFacade.trackOnboardingEnd() else AnalyticsFacade.trackOnboardingStart()

        // The item tapped before the service ran is saved only once playback really starts, then
        // cleared so a later state change does not save it again.
        pendingItem?.let {
            audioPlayer?.saveDetailed(it)
            pendingItem = null
        }
    }

    override fun onBufferingChanged(playing: Boolean) {
    }

    /**
     * The service is reached only through this binding; audioService stays null until
     * onServiceConnected runs, and every use of it is null-safe.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The cast holds only for the in-process LocalBinder that DradeZoService returns; a
            // binder of another type would throw here.
            val localBinder = iBinder as DradeZoService.LocalBinder
            audioService = localBinder.service
            audioService?.addListener(this@DradeZoFragment)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            audioService?.removeListener(this@DradeZoFragment)
            audioService = null
        }
    }

    private fun bindAudioService() {
        activity?.let {
            val intent = Intent(it, DradeZoService::class.java)
            it.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun showNearbyItems(audioGuidesIds: List<String>?) {
        // The last location is looked up only for an empty, non-null id list. For example, ids =
        // [] and a location inside the region picks alert_not_in_project_region; ids = null gives
        // no location and so the generic empty message.
        val currentLocation = if (audioGuidesIds != null && audioGuidesIds.isEmpty()) LocationHelper.getLastLocation(context) else null

        val messageForEmpty = when (currentLocation != null && ElevationCalculator.isLocationInRegion(context, currentLocation.toApiLocation())) {
            true -> R.string.alert_not_in_project_region
            else -> R.string.audio_guide_nearby_empty_message
        }

        val emptyConfiguration = EmptyStateBuilder.builder()
            .setIconRes(R.drawable.lists_empty)
            .setTitle(requireContext().getString(R.string.nothing_found_title))
            .setMessage(requireContext().getString(messageForEmpty))
            .build()
        val fragment: AudioGuidesFragment =
                AudioGuidesFragment.Builder().setIds(audioGuidesIds).setEmptyViewConfiguration(emptyConfiguration).build()
        fragment.setItemClickListener(this)
        // Replacing under a fixed tag keeps one list fragment in the container each time the ids
        // are observed again.
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, "item_snippets_nearby_fragment")
            .commit()
    }

    private fun startAudioService() {
        // requireActivity below would throw on a detached fragment, so the call is dropped
        // instead.
        if (activity == null) return
        CrashlyticsAccess.logMessage("service started by user")
        val audioServiceIntent = Intent(requireActivity(), DradeZoService::class.java).apply { action = "action_audio_guide_start" }

        ContextCompat.startForegroundService(requireActivity(), audioServiceIntent)
    }

    private fun setServiceRunning(isRunning: Boolean) {
        if (activity == null) return
        //return if the state didn't change
        if (audioService?.isPlaying() == isRunning) return
        if (!isRunning) {
            CrashlyticsAccess.logMessage("service stopped by user")
            // Stopping is also sent as a start command with a stop action, so the running service
            // receives it through its command handling.
            val audioServiceIntent = Intent(requireActivity(), DradeZoService::class.java).apply { action = "action_audio_guide_stop" }

            ContextCompat.startForegroundService(requireActivity(), audioServiceIntent)
        } else {
            /*start the audio service by checking for the location permission*/
            if (PermissionHelper.requestLocationPermission(this) && LocationHelper.isLocationEnabled(requireContext())) {
                startAudioService()
            }
        }
    }

    private fun unbindAudioService() {
        if (activity != null) {
            // Android does not call onServiceDisconnected on an explicit unbind, so the listener
            // is removed and the reference cleared here by hand.
            activity?.unbindService(serviceConnection)
            audioService?.removeListener(this)
            audioService = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ids = viewModel.loadDradeZoIds()
        // Null ids inside the list are dropped, but a null list itself is passed on as null.
        ids.observe(lifecycleOwner, Observer { showNearbyItems(it?.filterNotNull()) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel must be set here, because onActivityCreated reads it after onCreate.
        viewModel = ViewModelProvider(this).get(AudioGuidesViewModel::class.java)
        audioPlayer = DradeZoManager.get(requireContext())
        // The feature impression is skipped when isConfigurationChanged is set, so a recreated
        // fragment is not counted again.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.AUDIO_GUIDE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AnalyticsFacade.trackFragment(null, this)

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_audio_guide, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)

        setupToolbar(toolbar)
        toolbar.title = getString(R.string.audio_guide)

        activeSwitch = layoutHolder.findView(R.id.switch_active)
        // The saved status is applied before the listener is attached, so this initial value does
        // not start or stop the service.
        activeSwitch?.isChecked = DradeZoPrefs(requireContext()).isStatusActive
        activeSwitch?.setOnCheckedChangeListener(this)

        currentTitleView = layoutHolder.findView(R.id.current_playing_title)

        contentLayout = layoutHolder.findView(R.id.audio_guide_content)
        contentLayout?.let {
            remoteControls = DradeZoContent(requireContext(), it, DradeZoContent.PlayerType.REMOTE_ONLY)
        }
        markInitialized(layoutHolder.findView<View>(R.id.fragment_container))
        return layoutHolder.root
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The service starts only when the permission is granted and location is on; any other
        // outcome unchecks the switch so it matches the stopped service.
        if (PermissionHelper.onRequestPermissionsResult(requireContext(), requestCode, arrayOf(*permissions), grantResults) &&
            LocationHelper.isLocationEnabled(requireContext())
        ) {
            startAudioService()
        } else {
            //the service wan't started
            activeSwitch?.isChecked = false
        }
    }

    override fun onStart() {
        super.onStart()
        bindAudioService()
    }

    override fun onStop() {
        unbindAudioService()
        super.onStop()
    }

    override fun onItemClick(fragment: AudioGuidesFragment, item: OoiDetailed) {
        // A local copy lets the nullable mutable field be smart-cast for the playing check.
        val audioPlayer = audioPlayer
        if (audioPlayer != null && audioPlayer.playing) {
            audioPlayer.updateDetailed(item)
        } else {
            pendingItem = item
            // Before playback the item is kept as pending, because the manager is given the item
            // only after onPlayingChanged reports playing.
            setServiceRunning(true)
        }
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    override fun onCheckedChanged(compoundButton: CompoundButton?, active: Boolean) {
        setServiceRunning(active)
    }

    companion object {

        @JvmStatic
        fun newInstance(): DradeZoFragment {
            return DradeZoFragment()
        }
    }
}
