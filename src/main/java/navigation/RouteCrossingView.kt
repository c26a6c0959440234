/*
 * Shows the next navigation instruction as a sign image with an upper and a lower text line,
 * coloured by state. Until the first bind, it shows a "searching location" state that init sets
 * up. Each bind picks one of three cases: off route, on route but in the wrong direction, or
 * heading to the next crossing. It then sets the image, the texts and the colour for that case.
 * setUpperText and setLowerText hide their line when the text is null or blank, and return whether
 * it was shown, which bind uses to decide which line carries the distance.
 */
package navigation

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.format2.FormatterFactory
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel
import de.geomobile.tourinfo.R

class RouteCrossingView(context: Context) : LinearLayout(context), RouteCourseBinder {

    private lateinit var imageCrossing: ImageView
    private lateinit var upperTextView: TextView
    private lateinit var lowerTextView: TextView

    init {
        init(context)
    }

    fun init(context: Context) {
        // Inflates the crossing layout into this LinearLayout, then shows the searching icon and
        // message with the upper line hidden.
        View.inflate(context, R.layout.view_route_course_crossing, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        imageCrossing = findViewById(R.id.image_crossing)
        upperTextView = findViewById(R.id.route_course_crossing_view_upper_text)
        lowerTextView = findViewById(R.id.route_course_crossing_view_lower_text)
        imageCrossing.setImageResource(R.drawable.ic_location_searching_24dp)
        upperTextView.text = ""
        upperTextView.visibility = View.GONE
        lowerTextView.setText(R.string.nav_dashboard_searchlocation)
    }

    private fun setColor(color: RouteCrossingColor) {
        // One colour tints both texts and the image. SRC_ATOP keeps the image's own transparency.
        val colorint = ContextCompat.getColor(context, color.textColor)
        upperTextView.setTextColor(colorint)
        lowerTextView.setTextColor(colorint)
        imageCrossing.setColorFilter(colorint, PorterDuff.Mode.SRC_ATOP)
    }

    fun setUpperText(text: String?): Boolean {
        // Whitespace-only text counts as empty, so it hides the line and returns false just like
        // null.
        if (false == text.isNullOrBlank()) {
            upperTextView.text = text
            upperTextView.visibility = VISIBLE
            return true
        } else {
            upperTextView.text = ""
            upperTextView.visibility = GONE
            return false
        }
    }

    fun setLowerText(text: String?): Boolean {
        if (false == text.isNullOrBlank()) {
            lowerTextView.text = text
            lowerTextView.visibility = VISIBLE
            return true
        } else {
            lowerTextView.text = ""
            lowerTextView.visibility = GONE
            return false
        }
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse) {
        if (routeCourse.onRoute) {
            if (routeCourse.wrongDirection) {
                imageCrossing.setImageResource(R.drawable.ic_sign_attention)
                setUpperText(null)
                // The meta text is assigned directly to the lower line, and the upper line is
                // hidden.
                lowerTextView.text = NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.WRONG_DIRECTION)
                setColor(RouteCrossingColor.WARNING)
            } else {
                val crossing = routeCourse.nextCrossing(OutputChannel.UI)
                val sign = crossing?.crossing?.announcement?.sign
                imageCrossing.setImageResource(NavigationUtils.drawableForSign(sign))
                // A scaleX of -1 mirrors the sign drawable horizontally, and 1 restores it.
                imageCrossing.scaleX = if (NavigationUtils.shouldFlipSign(sign)) -1.0f else 1.0f
                // Without a next crossing, the remaining route distance is shown instead.
                val dist = crossing?.distance ?: routeCourse.remainingDistance
                // Distances of 5.0 or less show the "now" string. For example, 4.0 shows "now",
                // while 120.0 is formatted by NavigationUtils.
                val distStr = if (dist > 5.0) NavigationUtils.formatDistance(formatter, dist) else resources.getString(R.string.nav_now)
                // If the sign has text, that text takes the lower line and the distance goes above
                // it. Otherwise the distance moves to the lower line and the upper line hides.
                if (setLowerText(sign?.text)) {
                    setUpperText(distStr)
                } else {
                    setUpperText(null)
                    setLowerText(distStr)
                }
                setColor(RouteCrossingColor.BLACK)
            }
        } else {
            imageCrossing.setImageResource(R.drawable.ic_sign_attention)
            val dist = routeCourse.locationMatch.distanceToRoute
            // Above 2.5 from the route, the distance and the "to route" prompt are shown. At 2.5
            // or less, only the "not on route" message appears.
            if (dist > 2.5) {
                setUpperText(NavigationUtils.formatDistance(formatter, dist))
                lowerTextView.setText(R.string.nav_dashboard_toroute)
            } else {
                setUpperText(null)
                lowerTextView.setText(R.string.nav_dashboard_notonroute)
            }
            setColor(RouteCrossingColor.DANGER)
        }
    }

    /**
     * Maps each display state to a colour resource id, which setColor resolves.
     */
    enum class RouteCrossingColor(val textColor: Int) {
        BLACK(R.color.oa_black),
        WHITE(R.color.oa_white),
        WARNING(R.color.oa_navigation_warning),
        DANGER(R.color.oa_navigation_danger);
    }
}
