/*
 * Hosts a module screen whose content is another Activity. onCreateView inflates the container
 * layout, sets up the toolbar, keeps the loading view and passes the inner container to
 * markInitialized. On every resume, the Intent stored under ARG_INTENT in the arguments is
 * started, and handleBack() then runs.
 */
package app.common

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import app.view.inflate.LayoutHolder

import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

import de.geomobile.tourinfo.R

// Container module that starts the intent passed in its arguments whenever it is resumed.
class ContainerFragment : MapModuleFragment() {

    private var loadingView: LoadingStateView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbarWithDefaults(layout.findView(R.id.toolbar) as Toolbar)
        loadingView = layout.findView(R.id.loading_state) as LoadingStateView
        markInitialized(layout.findView(R.id.fragment_container))
        return layout.root
    }

    override fun onResume() {
        super.onResume()

        (arguments?.getParcelable<Parcelable>(ARG_INTENT) as? Intent)?.let { intent ->
            activity?.startActivity(intent)
        }

        // Runs after every resume, whether or not an Intent was started. A missing argument, or
        // one that is not an Intent, is skipped by the safe cast.
        handleBack()
    }

    companion object {

        private const val ARG_INTENT = "intent"
    }
}
