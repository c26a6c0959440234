package app.coordinates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog2.BaseDialogFragment
import app.menu.OoiNavigation
import com.google.android.material.button.MaterialButton
import de.geomobile.tourinfo.R

/**
 * Tells a user without Pro that entering coordinates is a Pro feature, and offers the purchase.
 */
class ProOfferFragment : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { setText(R.string.coordinates_pro_offer) })
            addView(MaterialButton(context).apply {
                setText(R.string.coordinates_pro_offer_button)
                setOnClickListener { OoiNavigation.showMenuHelpPage(this@ProOfferFragment) }
            })
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ProOfferFragment()
    }
}
