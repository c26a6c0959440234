/*
 * Builds a page widget with an optional title, an HTML text block and a button, all read from
 * string arguments that the Factory writes into the fragment's Bundle. create stores the item's
 * fields under fixed keys, and onCreateView reads the same keys back, so a key renamed on one side
 * must be renamed on the other. A tap on the button first asks AppNavigation for an in-app Intent
 * for the URL, and opens a web view module only when no Intent comes back.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewModuleFragment
import de.geomobile.tourinfo.R
import app.view.inflate.LayoutHolder
import app.log.LabelTextViews

/**
 * Displays a PageWidget button item.
 */
class ButtonWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_button_widget, inflater, container)

        // The title view is made visible only when a header_title string is present; without one
        // its visibility stays as the layout defines it.
        arguments?.getString("header_title")?.let { headerTitle ->
            holder.findView<TextView>(R.id.button_fragment_title).also { titleView ->
                titleView.text = headerTitle
                titleView.visibility = View.VISIBLE
            }
        }

        LabelTextViews.setHtmlTextOrHide(
            holder.findView<TextView>(R.id.button_fragment_text),
            arguments?.getString("text")
        )

        holder.findView<StandardButton>(R.id.button_fragment_button).also { button ->
            val buttonText = arguments?.getString("button_text")
            // The URL is read once, when the view is created, and the click listener keeps using
            // that value.
            val buttonUrl = arguments?.getString("button_url")

            button.text = buttonText

            // A deep-link Intent wins: return@setOnClickListener leaves the lambda so the web view
            // module is not opened as well.
            button.setOnClickListener { view ->
                // Try if the url can be handled by the app itself
                AppNavigation.intentForUrl(requireContext(), buttonUrl)?.let { deepLinkIntent ->
                    startActivity(deepLinkIntent)
                    return@setOnClickListener
                }

                // With a null URL and no deep-link Intent, a tap does nothing.
                buttonUrl?.let {
                    // Otherwise open the url in a module of the app
                    hostApi.startWithTransitions(WebViewModuleFragment.newInstance(it), null)
                }
            }
        }

        return holder.root
    }

    companion object Factory {

        /**
         * Creates an instance of [ButtonWidgetFragment] by using the given [PageWidgetButtonItem].
         */
        @JvmStatic
        fun create(pageWidgetButtonItem: PageWidgetButtonItem): ButtonWidgetFragment {
            return ButtonWidgetFragment().apply {
                // These keys must match the ones onCreateView reads; a null field on the item is
                // stored as a null string and is read back as absent.
                arguments = Bundle().apply {
                    putString("header_title", pageWidgetButtonItem.title)
                    putString("text", pageWidgetButtonItem.htmlText)
                    putString("button_text", pageWidgetButtonItem.buttonText)
                    putString("button_url", pageWidgetButtonItem.buttonUrl)
                }
            }
        }
    }
}
