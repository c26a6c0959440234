package app.dashboard

import app.format2.FormatterFactory
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/** A view that shows figures of the running recording. */
interface BundleBindable {
    fun bind(oax: OAX, requests: GlideRequests, formatter: FormatterFactory, data: DataCollectorBundle)
}
