/*
 * Opens the phone dialer from an invisible map-module screen once the view model publishes an
 * emergency number. The view model is created in onCreate, and its number is observed only from
 * onActivityCreated. Each emission leaves the module through handleBack, then dials the best
 * available number.
 */
package app.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.api.viewmodel.EmergencyCallViewModel
import com.zendelix.showcase.framework.MapModuleFragment

class EmergencyCallFragment : MapModuleFragment() {

    lateinit var viewModel: EmergencyCallViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(EmergencyCallViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The module draws nothing; an empty View is handed to markInitialized.
        return View(inflater.context).apply {
            markInitialized(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.emergencyNumber.observe(lifecycleOwner, Observer { emergencyNumber ->
            val activity = requireActivity()
            handleBack()
            activity.startActivity(Intent(Intent.ACTION_DIAL).apply {
                // The general emergency number wins over the medical one, so emergency "112" with
                // any medical value gives "tel:112". If both are null, the data is null and the
                // dialer opens with no number.
                data = when {
                    emergencyNumber?.emergency != null -> {
                        Uri.parse("tel:${emergencyNumber.emergency}")
                    }
                    emergencyNumber?.medical != null -> {
                        Uri.parse("tel:${emergencyNumber.medical}")
                    }
                    else -> null
                }
            })
        })
    }
}
