/*
 * Summary callback whose invoke forwards to consume, which ignores the summary.
 */
package app.views

import com.zendelix.sdk.objects.geojson.edit.TourPathSummary

object NoOpSummaryFunction : (TourPathSummary) -> Unit {
    fun consume(summary: TourPathSummary) {
        // NO-OP
    }

    override fun invoke(summary: TourPathSummary) {
        consume(summary)
    }
}
