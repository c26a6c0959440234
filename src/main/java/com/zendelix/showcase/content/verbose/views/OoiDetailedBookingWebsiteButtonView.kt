/*
 * Shows one booking button that stays GONE until bind finds OoiAction.OPEN_TICKET_URL available
 * for the detailed object. A tap then forwards that action to the listener given to setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import app.action.OoiAction
import app.action.VerboseActionListener
import app.detail.OoiDetailView
import app.format2.FormatterFactory

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton

import de.geomobile.tourinfo.R

class OoiDetailedBookingWebsiteButtonView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), OoiDetailView {

    /**
     * Looked up once after inflation; it is nullable, so the calls in bind are skipped if it is
     * absent.
     */
    private var button: StandardButton? = null
    private var listener: VerboseActionListener? = null

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.ooi_details_module_booking_webseite, this)

        button = findViewById(R.id.ooi_detailed_booking_webseite_btn)
        visibility = GONE
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // The availability check alone turns this view on, and when it fails nothing is changed.
        // The click handler reads listener when tapped, so setListener may come after bind.
        if (OoiAction.OPEN_TICKET_URL.isActionAvailable(context, detailed)) {
            visibility = VISIBLE
            button?.setText(R.string.book)
            button?.setOnClickListener { listener?.onAction(OoiAction.OPEN_TICKET_URL) }
        }
    }
}
