/*
 * Binds a route course by handing the view's text view, the course and the formatter to a
 * caller-supplied callback. The OAX and image-request arguments are ignored.
 */
package navigation

import android.content.Context
import android.widget.TextView
import app.dashboard.TextValueView
import app.format2.FormatterFactory
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

class CallbackRouteCourseView(context: Context, attrs: Int, def: Int,
                              callback: (TextView, RouteCourse, FormatterFactory) -> Unit)
    : TextValueView(context, attrs, def), RouteCourseBinder {

    /**
     * Nothing here ever sets this to null, so bind always invokes the callback.
     */
    private var callback: ((TextView, RouteCourse, FormatterFactory) -> Unit)? = callback

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse) {
        callback?.invoke(textView, routeCourse, formatter)
    }
}
