/*
 * Preference fragment base that wraps the preference list in a FrameLayout with a centred
 * LoadingStateView over it, and exposes its own LifecycleOwner tied to the view. setLoading swaps
 * between the list and the busy indicator. The private owner is driven from the fragment
 * callbacks: ON_CREATE after the view is created, ON_START and ON_RESUME after super, ON_PAUSE and
 * ON_STOP before super. In onDestroyView the owner receives ON_DESTROY and is replaced by a fresh
 * one, so observers registered for the next view start on a new lifecycle.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceFragmentCompat
import app.dialog2.BaseDialogFragment
import app.extensions.isFragmentUsable
import com.zendelix.showcase.framework.views.LoadingStateView

open class LoadingPreferenceFragment : PreferenceFragmentCompat() {

    private var contentView: View? = null
    var loadingView: LoadingStateView? = null
        private set

    /**
     * Replaced on every onDestroyView, so the reference is only valid for the current view.
     */
    private var lifecycleOwner = FragmentLifecycleOwner()

    /**
     * Returns whichever owner is current; a caller that keeps an older value holds a destroyed
     * lifecycle.
     */
    val preferenceLifecycleOwner: LifecycleOwner
        get() = lifecycleOwner

    /**
     * With a null tag the dialog is always shown; with a tag it is shown only if no child fragment
     * already has that tag, and nothing happens when the fragment is not usable.
     */
    fun showDialogOnce(fragment: BaseDialogFragment, tag: String?) {
        if (!isFragmentUsable(this)) return
        if (tag == null || childFragmentManager.findFragmentByTag(tag) == null) {
            fragment.show(childFragmentManager, tag)
        }
    }

    protected fun setLoading(loading: Boolean) {
        if (loading) {
            // INVISIBLE keeps the list's layout space while the indicator is shown.
            contentView?.visibility = View.INVISIBLE
            loadingView?.state = LoadingStateView.State.BUSY
        } else {
            contentView?.visibility = View.VISIBLE
            loadingView?.state = LoadingStateView.State.IDLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val originView = super.onCreateView(inflater, container, savedInstanceState)
        contentView = originView

        val frameLayout = FrameLayout(requireContext())
        frameLayout.addView(
            contentView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        loadingView = LoadingStateView(context).also {
            frameLayout.addView(
                it,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { params ->
                    params.gravity = Gravity.CENTER
                })
        }

        // Zero durations make list changes apply at once without animating.
        listView.itemAnimator?.apply {
            addDuration = 0L
            changeDuration = 0L
            removeDuration = 0L
            moveDuration = 0L
        }

        return frameLayout
    }

    override fun onDestroyView() {
        // Sent before super so observers are detached while the view still exists.
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        lifecycleOwner = FragmentLifecycleOwner()

        super.onDestroyView()
    }

    override fun onPause() {
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStart() {
        super.onStart()
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Starts with an empty screen; subclasses add their preferences in code.
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
    }

    private class FragmentLifecycleOwner : LifecycleOwner {
        override val lifecycle: LifecycleRegistry = LifecycleRegistry(this)
    }
}
