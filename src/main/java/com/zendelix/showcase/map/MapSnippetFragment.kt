package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.menu.OoiNavigation
import app.util.DimensionUtils
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment

/**
 * The preview card of a snippet tapped on the map: its title and category; a tap opens the content.
 */
class MapSnippetFragment : BaseFragment() {

    var snippet: OoiSnippet? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        snippet = BundleUtils.getOoiSnippet(arguments, ARG_SNIPPET)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = DimensionUtils.dpToPx(context, 16f)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = getBottomPadding(context)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(TextView(context).apply { id = de.geomobile.tourinfo.R.id.title; text = snippet?.title; textSize = 18f })
            addView(TextView(context).apply { id = de.geomobile.tourinfo.R.id.subtitle; text = snippet?.category?.title })
            setOnClickListener { snippet?.let { OoiNavigation.openSnippet(this@MapSnippetFragment, it, null) } }
        }
    }

    companion object {
        private const val ARG_SNIPPET = "snippet"

        @JvmStatic
        fun newInstance(snippet: OoiSnippet) = MapSnippetFragment().apply {
            arguments = Bundle().also { BundleUtils.put(it, ARG_SNIPPET, snippet) }
        }

        /** The height the card takes at the bottom of the map. */
        @JvmStatic
        fun getBottomPadding(context: Context?): Int = context?.let { DimensionUtils.dpToPx(it, 96f) } ?: 0
    }
}
