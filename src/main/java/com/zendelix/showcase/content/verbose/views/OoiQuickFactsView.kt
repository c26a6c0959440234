/*
 * Binds a challenge's facts into a three-column grid: the goal, formatted by its kind, goes first,
 * the duration text second and the participant count third. Content that is not a ChallengeSnippet
 * leaves the grid empty, and a column whose value is null is left out.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.action.VerboseActionListener
import app.detail.OoiDetailView
import app.format2.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView.Column
import de.geomobile.tourinfo.R

/**
 * Quick facts of a challenge in three columns: its goal, its period and its participants.
 */
class OoiQuickFactsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), OoiDetailView {

    private val facts = ThreeColumnQuickFactsView(context).also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) }

    override fun bind(oax: OAX, requests: GlideRequests, formatterFactory: FormatterFactory, detailed: OoiDetailed) {
        // Reset before the type check, so an earlier challenge's facts do not remain when a
        // non-challenge is bound.
        facts.resetColumns()
        val challenge = detailed as? ChallengeSnippet ?: return
        challenge.goal?.let { goal ->
            val text = when {
                goal.distance != null -> formatterFactory.createDistanceFormatter().formatDistance(goal.distance)
                goal.elevationGain != null -> formatterFactory.createMeasurementFormatter().formatAltitude(goal.elevationGain)
                goal.time != null -> formatterFactory.createTimeFormatter().formatPrimary(goal.time).formatCompact()
                else -> (goal.poiCount ?: goal.trackCount)?.toString()
            }
            text?.let { facts.addText(Column.FIRST, it, context.getString(R.string.det_challenge_goal)) }
        }
        challenge.durationString?.let { facts.addText(Column.SECOND, it, context.getString(R.string.duration)) }
        facts.addText(
            Column.THIRD,
            challenge.participantsCount.toString(),
            context.getString(R.string.teamActivity_participants)
        )
    }

    /**
     * This view offers no actions, so the listener is not kept.
     */
    override fun setListener(listener: VerboseActionListener) {}
}
