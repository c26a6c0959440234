/*
 * Shows a static map image for one id, with an optional title and HTML text, and on tap opens a
 * map-and-list module for a list of ids. The Factory stores the item's id, its data ids as a
 * String array, the title and the text in the arguments Bundle, and onCreateView reads them back
 * under the same keys. The title read from the arguments is also handed to the opened module, so
 * the widget and the module show the same heading.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import de.geomobile.tourinfo.R
import app.view.inflate.LayoutHolder
import app.ui.decoration.SnippetListFragment
import app.log.LabelTextViews

/**
 * Displays a static map image.
 */
class StaticMapWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_static_map_widget, inflater, container)

        val imageView = holder.findView<ImageView>(R.id.static_map_fragment_image)

        // The map image is requested only when an ooi_id is present; that id is what
        // StaticMapImage.builder is given.
        arguments?.getString("ooi_id")?.let {
            OAGlide.with(this).load(StaticMapImage.builder(it).build()).into(imageView)
        }

        // also returns the header string unchanged, so title keeps it (or null when absent) for
        // the map list module opened on click.
        val title = arguments?.getString("header_title")?.also { headerTitle ->
            holder.findView<TextView>(R.id.static_map_fragment_title).also { titleView ->
                titleView.visibility = View.VISIBLE
                // This call runs after the view was set to VISIBLE, so whatever visibility it sets
                // is the one that remains.
                LabelTextViews.setTextOrHide(titleView, headerTitle)
            }
        }

        // The image becomes clickable only when an id list exists. create always writes this key,
        // so it is missing only for arguments built in some other way.
        arguments?.getStringArray("ooi_id_list")?.let { idList ->
            imageView.setOnClickListener { view ->
                hostApi.startWithTransitions(
                    MapListModuleFragment.newInstance(
                        title,
                        false,
                        arrayOf(
                            MapListModuleFragment.NavigationItem.MAP,
                            MapListModuleFragment.NavigationItem.LIST,
                        ),
                        SnippetListFragment.newBuilder()
                            .setActionMenus(R.menu.bookmark_menu)
                            .setIdListSource(idList.toList())
                    ),
                    null
                )
            }
        }

        // The text may be null when no text argument was stored.
        LabelTextViews.setHtmlTextOrHide(
            holder.findView<TextView>(R.id.static_map_fragment_text),
            arguments?.getString("text")
        )

        return holder.root
    }

    companion object Factory {

        /**
         * Creates an instance of [StaticMapWidgetFragment] by using the given [PageWidgetMapItem].
         */
        @JvmStatic
        fun create(pageWidgetButtonItem: PageWidgetMapItem): StaticMapWidgetFragment {
            return StaticMapWidgetFragment().apply {
                arguments = Bundle().apply {
                    putString("header_title", pageWidgetButtonItem.title)
                    putString("text", pageWidgetButtonItem.htmlText)
                    putString("ooi_id", pageWidgetButtonItem.id)
                    // The data ids go through CollectionUtils.asIdList and are stored as an array,
                    // because the Bundle holds String arrays rather than lists; the click handler
                    // turns the array back into a list with toList.
                    putStringArray(
                        "ooi_id_list", CollectionUtils.asIdList(pageWidgetButtonItem.dataIds).toTypedArray()
                    )
                }
            }
        }
    }
}
