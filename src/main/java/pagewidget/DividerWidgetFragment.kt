/*
 * Shows a divider row whose icon and uppercase title both come from the fragment's arguments
 * Bundle, which the Factory fills from a PageWidgetDividerItem. The icon name is turned into an
 * icon-font image URL through the SDK's platform data, with the link color and the screen density
 * string, and OAGlide loads that image into the icon view. The title view is shown only when a
 * title was stored.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import app.units.DensityHelper
import app.view.inflate.LayoutHolder

/**
 * Displays a divider with an optional title and icon dependent on [PageWidgetDividerItem]
 */
class DividerWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_divider_widget, inflater, container)

        // No image request is made without an icon name, and the icon view keeps its layout state.
        arguments?.getString("icon_font_icon")?.let { iconFontName ->
            OAGlide.with(this).load(
                OAX(requireContext()).platformData().iconFontIconUrl(
                    IconFontIconQuery.builder()
                        .name(iconFontName)
                        .color(ContextCompat.getColor(requireContext(), R.color.customer_colors__link))
                        .densityString(DensityHelper.of(resources).densityString())
                        .build()
                )
            ).into(holder.findView<ImageView>(R.id.divider_widget_icon))
        }

        holder.findView<TextView>(R.id.divider_widget_title).also { titleView ->
            arguments?.getString("header_title")?.let {
                // Uppercasing follows the rules of the device's default locale, so "Info" becomes
                // "INFO" in English, while a Turkish locale maps "i" to a dotted capital I.
                titleView.text = it.uppercase(java.util.Locale.getDefault())
                // The title becomes visible only here, so a missing title leaves the view as the
                // layout defines it.
                titleView.visibility = View.VISIBLE
            }
        }

        return holder.root
    }

    companion object Factory {

        /**
         * Creates an instance of [DividerWidgetFragment] by using the given [PageWidgetDividerItem].
         */
        @JvmStatic
        fun create(pageWidgetButtonItem: PageWidgetDividerItem): DividerWidgetFragment {
            return DividerWidgetFragment().apply {
                arguments = Bundle().apply {
                    putString("header_title", pageWidgetButtonItem.title)
                    // icon.name is read directly, so the item passed to create must have its icon
                    // set.
                    putString("icon_font_icon", pageWidgetButtonItem.icon.name)
                }
            }
        }
    }

}
