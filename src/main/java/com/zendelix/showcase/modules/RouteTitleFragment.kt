/*
 * Web view module that shows the 3D flight page for one item: onCreate gets the view model and
 * rejects arguments without "ooi_id", and onActivityCreated then asks the view model for that
 * item's URL and loads each value it emits. The order matters, because the lateinit view model
 * must be set before it is observed.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.Flight3DViewModel

class RouteTitleFragment : WebViewModuleFragment() {
    /**
     * The viewmodel.
     */
    private lateinit var viewModel: Flight3DViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.getString("ooi_id")?.let { id ->

            viewModel.getFlight3DUrl(id, false).observe(viewLifecycleOwner, TitleObserver {
                setUrl(it)
            })

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(Flight3DViewModel::class.java)
        if (arguments?.containsKey("ooi_id") != true) {
            throw IllegalArgumentException("Must not be started without id argument")
        }

    }

    /**
     * Returns `true` if [url] is a route page URL of the web portal.
     */
    override fun handleUrl(url: String?): Boolean {
        return url?.contains("https?://(www|mobile).trailportal.example/(\\w+)/r/(\\d+)".toRegex(RegexOption.IGNORE_CASE)) == true
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String, title: String): RouteTitleFragment {
            val args = Bundle()

            args.putString("ooi_id", ooiId)
            // Stores the module title next to the id that onCreate requires.
            args.putString("module_title", title)

            val f = RouteTitleFragment()
            f.setArguments(args)

            return f
        }
    }
}
