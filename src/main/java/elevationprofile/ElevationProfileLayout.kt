/*
 * Lays out a horizontal row of a start spacer, the elevation profile view and an end spacer. The
 * setPadding override turns left and right padding into the two spacer widths, leaves top and
 * bottom padding on this layout, and clears the profile view's own padding.
 */
package elevationprofile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView

class ElevationProfileLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val startSpacer: View
    val elevationProfileView: ElevationProfileView
    private val endSpacer: View

    init {
        orientation = LinearLayout.HORIZONTAL
        startSpacer = View(context)
        addView(startSpacer)
        elevationProfileView = ElevationProfileView(context)
        addView(elevationProfileView)
        endSpacer = View(context)
        addView(endSpacer)
    }

    // Horizontal padding is applied as spacer widths instead of view padding
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(0, top, 0, bottom)
        elevationProfileView.setPadding(0, 0, 0, 0)

        // The spacers have layout params because addView in init assigned them; setting them again
        // makes the layout remeasure. For example, setPadding(16, 8, 24, 8) gives spacer widths 16
        // and 24 and layout padding (0, 8, 0, 8).
        val startSpacerParams: ViewGroup.LayoutParams = startSpacer.layoutParams
        startSpacerParams.width = left
        startSpacer.layoutParams = startSpacerParams

        val endSpacerParams: ViewGroup.LayoutParams = endSpacer.layoutParams
        endSpacerParams.width = right
        endSpacer.layoutParams = endSpacerParams
    }
}
