/*
 * The contract for views that redraw themselves from the current route course and a formatter.
 */
package navigation

import app.format2.FormatterFactory
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

interface RouteCourseBinder {
    fun bind(oa: OAX, requests: GlideRequests, fc: FormatterFactory, rc: RouteCourse)
}
