/*
 * Shows the bound content's title as its text; as a detail page module it needs only the snippet,
 * so the other arguments go unused.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.format2.FormatterFactory
import app.pages.ContentModule
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * The title of a content on its detail page.
 */
class TitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs), ContentModule {

    override fun bind(oax: OAX?, requests: GlideRequests?, formatterFactory: FormatterFactory?, snippet: OoiSnippet?) {
        // A null snippet or title clears the text.
        text = snippet?.title
    }
}
