/*
 * Hidden until display() gets a content; then it shows the title and rebuilds a row of open, edit
 * and share buttons. Every tap, on the title or on a button, goes through select(). select()
 * passes the chosen action and the displayed content to the listener given to setActionListener().
 * A tap before both are set does nothing.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.format2.FormatterFactory
import app.ooi.actions.OoiAction
import app.ooi.actions.OoiActionListener
import app.ooi.actions.OoiActionsView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R

/** My Page's teaser of the newest track or tour: its title opens it, the buttons edit or share it. */
class MyPageOoiActionsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), OoiActionsView {

    private val titleView = TextView(context)
    private val buttons = LinearLayout(context)
    private var listener: OoiActionListener? = null
    private var ooi: OoiDetailed? = null

    init {
        orientation = VERTICAL
        visibility = View.GONE
        addView(titleView)
        addView(buttons)
        // A title tap is the same action as the open button.
        titleView.setOnClickListener { select(OoiAction.OPEN_OOI) }
    }

    override fun display(oax: OAX, requests: GlideRequests, formatterFactory: FormatterFactory, ooi: OoiDetailed) {
        this.ooi = ooi
        titleView.text = ooi.title
        // Cleared first, so displaying again replaces the three buttons instead of adding three
        // more.
        buttons.removeAllViews()
        addButton(R.string.open, OoiAction.OPEN_OOI)
        // Only a TRACK gets the track editor; every other type, tours included, gets EDIT_TOUR.
        addButton(R.string.edit, if (ooi.type == OoiType.TRACK) OoiAction.EDIT_TRACK else OoiAction.EDIT_TOUR)
        addButton(R.string.share, OoiAction.SHARE_OOI)
        visibility = View.VISIBLE
    }

    override fun setActionListener(listener: OoiActionListener) {
        this.listener = listener
    }

    private fun addButton(textRes: Int, action: OoiAction) {
        buttons.addView(Button(context).apply {
            setText(textRes)
            setOnClickListener { select(action) }
        })
    }

    private fun select(action: OoiAction) {
        ooi?.let { listener?.onActionSelected(action, it) }
    }
}
