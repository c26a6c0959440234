/*
 * Lambda-compatible callback that reports a chosen OoiAction together with its object.
 */
package app.ooi.actions

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

public fun interface OoiActionListener {

    public fun onActionSelected(action: OoiAction, ooiDetailed: OoiDetailed)

}
