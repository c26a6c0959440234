package app.detail;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import app.action.VerboseActionListener;
import app.format2.FormatterFactory;

/** A part of a detail page that shows the loaded content and reports the actions it offers. */
public interface OoiDetailView {

    void bind(OAX oax, GlideRequests requests, FormatterFactory formatterFactory, OoiDetailed detailed);

    void setListener(VerboseActionListener listener);
}
