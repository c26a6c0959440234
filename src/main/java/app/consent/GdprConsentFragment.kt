/*
 * Shows a consent screen with two yes/no questions and saves both answers once both are given.
 * Each answer is drawn as an On/Off button pair. Clicks set the two choice fields, updateButtons
 * turns those fields into button visibility, and submitConsent passes the pair to
 * ConsentViewModel. The screen then closes whether the save succeeds or fails. The choices live
 * only in this instance and start unset, so onResume shows every Off button until the user picks.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.view.inflate.LayoutHolder
import app.viewmodel.ConsentViewModel
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

class GdprConsentFragment : MapModuleFragment(), View.OnClickListener {

    /**
     * Assigned in onCreate, before any view or click exists.
     */
    lateinit var viewModel: ConsentViewModel
    /**
     * Each answer has an On button, shown while that answer is chosen, and an Off button shown
     * otherwise; all stay null until onCreateView looks them up.
     */
    private var oaYesOn: Button? = null
    private var oaNoOn: Button? = null
    private var oaYesOff: Button? = null
    private var oaNoOff: Button? = null
    private var partnerYesOn: Button? = null
    private var partnerNoOn: Button? = null
    private var partnerYesOff: Button? = null
    private var partnerNoOff: Button? = null

    // 0 = not set, 1 = yes, 2 = no
    private var oaChoice: Int = 0
    private var partnerChoice: Int = 0

    /**
     * Returns true for every back press; what that result means is decided by the base class.
     */
    override fun handleBackPress(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ConsentViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_gdpr_module, inflater, container)
        this.oaYesOn = holder.root.findViewById(R.id.button_oa_yes_on)
        this.oaNoOn = holder.root.findViewById(R.id.button_oa_no_on)
        this.oaYesOff = holder.root.findViewById(R.id.button_oa_yes_off)
        this.oaNoOff = holder.root.findViewById(R.id.button_oa_no_off)
        this.oaYesOn?.setOnClickListener(this)
        this.oaYesOff?.setOnClickListener(this)
        this.oaNoOn?.setOnClickListener(this)
        this.oaNoOff?.setOnClickListener(this)
        this.partnerYesOn = holder.root.findViewById(R.id.button_partner_yes_on)
        this.partnerYesOff = holder.root.findViewById(R.id.button_partner_yes_off)
        this.partnerNoOn = holder.root.findViewById(R.id.button_partner_no_on)
        this.partnerNoOff = holder.root.findViewById(R.id.button_partner_no_off)
        this.partnerYesOn?.setOnClickListener(this)
        this.partnerYesOff?.setOnClickListener(this)
        this.partnerNoOn?.setOnClickListener(this)
        this.partnerNoOff?.setOnClickListener(this)
        markInitialized(holder.root)

        val context = holder.root.context
        // Runs on every view creation, before any answer is chosen.
        ConsentViewModel.markDialogShown(context)
        return holder.root
    }

    override fun onResume() {
        super.onResume()
        // Syncs visibility with the current choices; with both still 0, only the four Off buttons
        // are visible.
        updateButtons()
    }

    private fun submitConsent() {
        // Does nothing until both answers are set. For example, oaChoice 1 with partnerChoice 0
        // returns here, and a later partner No click then saves (true, false).
        if (oaChoice != 0 && partnerChoice != 0) {
            // Once both are set, every further click calls saveConsent again.
            viewModel.saveConsent(oaChoice == 1, partnerChoice == 1) { error ->
                if (error == null) {
                    // Tracking runs after handleBack and reads the fields when the callback fires.
                    handleBack()
                    AnalyticsFacade.trackConsentChange(oaChoice == 1, partnerChoice == 1)
                } else {
                    // A failed save is shown as a short toast, and the screen is closed just as on
                    // success.
                    Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
                    handleBack()
                }
            }
        }
    }

    private fun updateButtons() {
        // Exactly one button of each pair is visible: the On button when its answer matches the
        // choice, the Off button otherwise.
        oaYesOn?.visibility = if (oaChoice == 1) View.VISIBLE else View.GONE
        oaYesOff?.visibility = if (oaChoice == 1) View.GONE else View.VISIBLE
        oaNoOn?.visibility = if (oaChoice == 2) View.VISIBLE else View.GONE
        oaNoOff?.visibility = if (oaChoice == 2) View.GONE else View.VISIBLE
        partnerYesOn?.visibility = if (partnerChoice == 1) View.VISIBLE else View.GONE
        partnerYesOff?.visibility = if (partnerChoice == 1) View.GONE else View.VISIBLE
        partnerNoOn?.visibility = if (partnerChoice == 2) View.VISIBLE else View.GONE
        partnerNoOff?.visibility = if (partnerChoice == 2) View.GONE else View.VISIBLE
    }

    override fun onClick(view: View?) {
        // Only Off buttons change a choice. A click on an On button keeps both choices but still
        // re-renders and resubmits. Picking No after Yes moves the field from 1 to 2, which swaps
        // the visible button in both pairs.
        if (view == this.oaYesOff) {
            oaChoice = 1
        }
        if (view == this.oaNoOff) {
            oaChoice = 2
        }
        if (view == this.partnerYesOff) {
            partnerChoice = 1
        }
        if (view == this.partnerNoOff) {
            partnerChoice = 2
        }
        updateButtons()
        submitConsent()
    }

    companion object {
        @JvmStatic
        fun newInstance(): GdprConsentFragment {
            return GdprConsentFragment()
        }
    }
}
