package app.pages

import app.format2.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/** A row or view that shows one detailed object. */
interface OoiBindable {
    fun bind(oax: OAX?, glide: GlideRequests?, formatters: FormatterFactory?, detailed: OoiDetailed)
}
