package com.zendelix.showcase.framework

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.showcase.framework.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.framework.BaseFragment.Delegate
import com.zendelix.showcase.framework.BaseFragment.Delegate.DelegateType
import com.zendelix.showcase.map.ChildMapFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialOptions
import de.geomobile.tourinfo.R
import app.extensions.isFragmentUsable
import app.log.ViewHelpers
import menu.MapInsets
import app.menu.OoiNavigation

/**
 * Base fragment for fragments that are hosted within the map module layout.
 */
open class MapModuleFragment : BaseFragment(), MapFragment.LayerFilterListener, BaseFragment.FragmentCallback {

    /**
     * The fragment reaches the map only through this interface, and every call goes through a safe
     * call because the reference stays null until the activity assigns it.
     */
    interface MapHost {

        /**
         * `true` when the map is ready to be used.
         */
        val isMapReady: Boolean

        /**
         * Set the map visible or hidden.
         *
         * @param visible `true` if the map should be visible.
         */
        fun setMapVisible(visible: Boolean)

        /**
         * Add a map click listener.
         *
         * @param mapEventListener The map click listener to add.
         */
        fun attachMapListener(mapEventListener: MapFragment.MapEventListener)

        /**
         * Remove a map click listener.
         *
         * @param mapEventListener The map click listener to remove.
         */
        fun detachMapListener(mapEventListener: MapFragment.MapEventListener)

        /**
         * Enable or disable map gestures.
         */
        fun setMapGesturesEnabled(enabled: Boolean)

        /**
         * Add a listener for map interactions.
         */
        fun addInteractionListener(listener: ResultListener<MapBoxFragment.MapInteraction>)

        /**
         * Reset the map to its default state.
         */
        fun resetMap()

        /** `true` while a route is being navigated on the map. */
        fun hasActiveRoute(): Boolean

        /** Called when a screen switches to its map tab. */
        fun onMapTabSelected()
    }

    interface InsetsProvider {

        /**
         * Updates the layout insets and returns expected insets if they changed.
         *
         * @return Updated fragment insets, or `null` if they did not change.
         */
        fun update(): MapInsets?

        /**
         * Collapse the bottom sheet.
         */
        fun collapse()
    }

    /**
     * The interface to the map display.
     *
     * Will be assigned through the activity.
     */
    @Delegate(delegation = DelegateType.ACTIVITY, mandatory = true)
    var mapHost: MapHost? = null
        private set

    /**
     * The insets provider to propagate layout decisions.
     *
     * Will be assigned through the activity.
     */
    @Delegate(delegation = DelegateType.ACTIVITY, mandatory = true)
    var insetsProvider: InsetsProvider? = null

    /**
     * The parent that is informed when this fragment is not in the main container.
     */
    @Delegate
    private var parentHost: BaseFragment.FragmentCallback? = null

    /**
     * Handler instance for posting and delay actions.
     */
    lateinit var handler: Handler
        private set

    /**
     * @return `true` if the fragment was restored after a configuration change, `false` for a normal start.
     * @see [androidx.fragment.app.Fragment.onCreate]
     */
    var isConfigurationChanged = false
        /**
         * Set only in onCreate from the flag written in onSaveInstanceState, so it is false on a
         * first start and when the saved state lacks the key.
         */
        private set

    /**
     * Read once in onCreate from the "module_is_bottom_bar_item" argument and false when there are
     * no arguments; subclasses may override isBottomBarItem instead.
     */
    private var bottomBarItem = false

    /**
     * `true` when this fragment is a bottom bar item.
     */
    open val isBottomBarItem: Boolean
        get() = bottomBarItem

    /**
     * Title shown in the toolbar.
     */
    private var title: String? = null

    /**
     * If not overwritten with [setTitle2], contains the default module title.
     *
     * @return A configured title or `null` if none is set.
     * @see ViewHelpers.getModuleTitle
     */
    val title2: String?
        get() = title

    open val isTopLevel = true

    /**
     * `true` when the view is placed in the main fragment container.
     */
    val isInMainContainer: Boolean
        get() = (view?.parent as? ViewGroup)?.id == R.id.main_fragment_container

    /**
     * `false` if the safe area insets controlled padding should be applied.
     */
    protected open val isPaddingSuppressed = false

    /**
     * Kept so restoreToolbar can set the toolbar up again. While it is null, setTitle2 and
     * setSubtitle change no toolbar.
     */
    private var toolbar: Toolbar? = null

    /**
     * `true` when the fragment was properly configured.
     */
    protected var initialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bound to the main looper so posted insets and child fragment actions run on the UI
        // thread. onDestroy clears every pending post.
        handler = Handler(Looper.getMainLooper())

        isConfigurationChanged = savedInstanceState?.getBoolean(
            "state_changed_configuration",
            false
        ) ?: false
        bottomBarItem = arguments?.getBoolean("module_is_bottom_bar_item", false) ?: false
        // Taken before any view exists so setupToolbar can show it. setTitle2 replaces it later.
        title = ViewHelpers.getModuleTitle(this)

        initialized = false

        // After every change of the child back stack the stored toolbar is set up again with the
        // current title. Item click handling is not passed on this path.
        childFragmentManager.addOnBackStackChangedListener { restoreToolbar() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending posts so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        // The data is removed only when a subclass reports it handled, so unhandled data is
        // offered again on the next resume.
        arguments?.getBundle("intent_data")?.let {
            if (handleIntentData(it)) {
                arguments?.remove("intent_data")
            }
        }

        if (isInMainContainer) {
            // Padding comes from the insets provider only in the main container. It is posted, so
            // it runs after onResume returns.
            handler.post { applyInsetsPadding() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate as isConfigurationChanged; false when the fragment is detached
        // from an activity.
        outState.putBoolean("state_changed_configuration", activity?.isChangingConfigurations == true)
        super.onSaveInstanceState(outState)
    }

    protected open fun onSetupComplete() {
    }

    private fun restoreToolbar() {
        setupToolbar(toolbar, withItemClick = false)
    }

    @JvmOverloads
    fun setupToolbar(toolbar: Toolbar?, withItemClick: Boolean = true) {
        this.toolbar = toolbar
        if (withItemClick) {
            ViewHelpers.initFragmentToolbar(
                this, toolbar, title,
                menuListener = { menuItem -> onMenuItemSelected(menuItem) }
            )
        } else {
            ViewHelpers.initFragmentToolbar(this, toolbar, title)
        }
    }

    /** The toolbar set up with the title and the menu click handling. */
    fun setupToolbarWithDefaults(toolbar: Toolbar?) = setupToolbar(toolbar)

    /**
     * Returns `true` if the event was handled and should not bubble further.
     */
    protected open fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return OoiNavigation.handleMenuItem(this, menuItem)
    }

    /**
     * Set the subtitle on the toolbar.
     *
     * @param subtitle Subtitle to set, or `null` to remove
     */
    open fun setSubtitle(subtitle: String?) {
        toolbar?.setSubtitle(subtitle)
    }

    /**
     * Set the title on the toolbar.
     *
     * @param title Title to set, or `null` to remove
     */
    open fun setTitle2(title: String?) {
        this.title = title
        toolbar?.setTitle(title)

        // Keeps the title in the fragment's arguments under "module_title". Nothing is stored when
        // there are no arguments.
        arguments?.putString("module_title", title)
    }

    open fun handleBack() {
        // The keyboard is hidden first in every case. In the main container a bottom bar item only
        // collapses the sheet, while other screens close. Outside that container the parent
        // callback is notified instead.
        hideKeyboard()

        if (isInMainContainer) {
            if (isBottomBarItem) {
                insetsProvider?.collapse()
            } else {
                fragmentHost?.closeScreen()
            }
        } else {
            parentHost?.onAttached(this)
        }
    }

    open fun handleIntentData(intentData: Bundle): Boolean {
        return false
    }

    /**
     * Creates a map configuration.
     *
     * This default creates the standard configuration, but sub-classes can overwrite this to customize the
     * configuration.
     */
    open fun createMapConfig(): SpeedDialOptions {
        return SpeedDialOptions.defaultConfig(activity)
    }

    /** Called when the tab of this screen is picked again. */
    open fun onReselected() {}

    /** Called when the screens above this one were popped. */
    open fun onReturnedFromBackStack() {}

    /** Called when the app comes to the front with this screen shown, outside a fragment transaction. */
    open fun onStartFragment() {}

    /** Called when the app leaves the front with this screen shown, outside a fragment transaction. */
    open fun onStopFragment() {}

    /**
     * Release map-related resources. Call when the map is not ready for use anymore.
     */
    protected open fun releaseMap() {
        mapHost?.setMapGesturesEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewHelpers.setAppBarForceDark(view.findViewById<AppBarLayout>(R.id.app_bar))

        // The view fits system windows only in the main container. Insets are requested again only
        // when the setting actually changes.
        if (view.fitsSystemWindows != isInMainContainer) {
            view.fitsSystemWindows = isInMainContainer
            view.requestApplyInsets()
        }
    }

    /**
     * Listen to interactions on the map host. Interactions are only forwarded while the fragment is usable.
     */
    fun withMapInteraction(mapInteractionListener: ResultListener<MapBoxFragment.MapInteraction>) {
        // Nothing is registered for an unusable fragment. A registration is never removed here,
        // which is why each event is checked again.
        if (!isFragmentUsable(this)) {
            return
        }

        mapHost?.addInteractionListener { forwardInteraction(mapInteractionListener, it) }
    }

    /**
     * Forwards interactions to the given listener while this fragment is still usable.
     */
    private fun forwardInteraction(
        mapInteractionListener: ResultListener<MapBoxFragment.MapInteraction>,
        interaction: MapBoxFragment.MapInteraction?
    ) {
        // Drops events that arrive after the fragment stopped being usable, since the map host
        // registration outlives it.
        if (!isFragmentUsable(this)) {
            return
        }

        mapInteractionListener.onResult(interaction)
    }

    override fun onAttached(fragment: BaseFragment) {
        if (!isFragmentUsable(this)) {
            return
        }

        childFragmentManager.popBackStack()
    }

    protected fun markInitialized(view: View) {
        initialized = true
    }

    override fun onFilterHidden() {
        // Both filter callbacks are posted and checked again when they run. A callback arriving
        // while the fragment is not resumed does nothing.
        handler.post { resumeChildFragment() }
    }

    override fun onFilterShown() {
        handler.post { popChildFragment() }
    }

    private fun resumeChildFragment() {
        if (!isFragmentUsable(this) || !isResumed) {
            return
        }

        childFragmentManager.beginTransaction()
            .add(ChildMapFragment(), null)
            .addToBackStack(null)
            .commit()
    }

    private fun popChildFragment() {
        if (!isFragmentUsable(this) || !isResumed) {
            return
        }

        childFragmentManager.popBackStack()
    }

    /**
     * Applies the bottom padding reported by the insets provider.
     */
    private fun applyInsetsPadding() {
        // Returns early when no provider is set or the insets did not change, leaving the current
        // padding untouched.
        val insets = insetsProvider?.update() ?: return

        insets.let {
            // Only the bottom padding is replaced; start, top and end keep their values.
            // Subclasses opt out through isPaddingSuppressed.
            if (it.enabled && !isPaddingSuppressed) {
                view?.setPadding(view!!.paddingStart, view!!.paddingTop, view!!.paddingEnd, it.offset)
            }
        }
    }

    companion object {
    }
}
