package app.ooi.actions

import app.format2.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * display fills the header for one ooi. Button clicks reach the listener set with
 * setActionListener as OoiAction values.
 */
public interface OoiActionsView {

    /**
     * @param oax to display parameters for
     * @param requests for loading images
     * @param formatterFactory formats parameters for view
     * @param ooi data for header
     */
    public fun display(oax: OAX, requests: GlideRequests, formatterFactory: FormatterFactory, ooi: OoiDetailed)

    /**
     * @param listener for clicks on buttons
     */
    public fun setActionListener(listener: OoiActionListener)
}
