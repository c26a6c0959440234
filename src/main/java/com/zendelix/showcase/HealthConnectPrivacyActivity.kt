/*
 * Shows the project's privacy portal page in a web view fragment inside a standalone activity.
 * onCreate sets the layout, and init resolves the page url, creates the fragment, stores it as
 * contentFragment and places it in the main container. The activity implements the map-host and
 * fragment-host interfaces only to satisfy the fragment. Map calls do nothing or report that no
 * map exists, intent and menu navigation is declined, and any request to close the screen, pop the
 * back stack or clear the stack finishes the activity.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.util.Pair
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.WebViewModuleFragment
import de.geomobile.tourinfo.R
import app.dialog2.BaseDialogFragment
import menu.MapInsets
import app.menu.MenuType

class HealthConnectPrivacyActivity : AppCompatActivity(), MapModuleFragment.MapHost,
    MapModuleFragment.InsetsProvider, BaseFragment.HostActivityApi {

    @JvmField
    var contentFragment: MapModuleFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_connect_privacy_policy)
        // Runs on every creation, including recreation with saved state, so a new fragment
        // replaces whatever the fragment manager restored.
        init()
    }

    fun init() {
        val url = OAX(this).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
        val fragment = WebViewModuleFragment.createInstance(url)
        contentFragment = fragment
        // Replace removes any fragment already in the container; allowing reordering lets the
        // fragment manager optimise this transaction together with others.
        val transaction = supportFragmentManager.beginTransaction().setReorderingAllowed(true)
        transaction.replace(R.id.main_fragment_container, fragment).commit()
    }

    override fun closeScreen() {
        finish()
    }

    override fun resetMap() {

    }

    override fun setMapVisible(isVisible: Boolean) {

    }

    override fun openIntent(type: MenuType, intent: Intent?): Boolean {
        return false
    }

    override fun startIntentWithTransitions(
        fragment: MapModuleFragment,
        intent: Intent?,
        sharedElementViews: List<Pair<View, String>>?
    ) {

    }

    override fun popBackStackTo(tag: String?) {
        finish()
    }

    override fun clearStack() {
        finish()
    }

    override fun showDialogFragment(dialogFragment: BaseDialogFragment, tag: String?) {

    }

    /**
     * Returns null until init has run.
     */
    override fun createTaskBuilder(): MapModuleFragment? {
        return contentFragment
    }

    override fun setMapGesturesEnabled(enabled: Boolean) {
    }

    override fun startElementWithTransitions(
        fragment: MapModuleFragment,
        tag: String?,
        intent: Intent?,
        sharedElementViews: List<Pair<View, String>>?
    ) {
    }

    override fun attachMapListener(listener: MapFragment.MapEventListener) {
    }

    override fun detachMapListener(listener: MapFragment.MapEventListener) {
    }

    override fun startWithTransitions(
        fragment: MapModuleFragment,
        sharedElementViews: List<Pair<View, String>>?
    ) {
    }

    override val isMapReady: Boolean
        get() = false

    /**
     * Starts a support action mode on this activity; the result is null when none is started.
     */
    override fun beginTransition(callback: ActionMode.Callback): ActionMode? {
        return startSupportActionMode(callback)
    }

    override fun collapse() {
    }

    /**
     * Every menu type is reported as openable, but openIntent and tryOpenIntent refuse all of
     * them, so nothing actually opens.
     */
    override fun canOpen(type: MenuType): Boolean = true

    override fun tryOpenIntent(
        type: MenuType,
        intent: Intent?
    ): Boolean {
        return false
    }

    override fun getCurrentEntry(): MenuType? = null

    override fun isEntryOpen(type: MenuType): Boolean = false

    override fun hasActiveRoute(): Boolean = false

    override fun onMapTabSelected() {}

    override fun addInteractionListener(callback: ResultListener<MapBoxFragment.MapInteraction>) {}

    /**
     * Returns insets from an empty builder, with whatever defaults that builder applies.
     */
    override fun update(): MapInsets = MapInsets.builder()
        .build()
}
