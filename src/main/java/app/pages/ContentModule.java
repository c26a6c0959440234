package app.pages;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import app.format2.FormatterFactory;

/** A view or holder that shows a content snippet. */
public interface ContentModule {

    void bind(OAX oax, GlideRequests requests, FormatterFactory formatterFactory, OoiSnippet snippet);
}
