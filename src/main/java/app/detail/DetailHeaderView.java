package app.detail;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/** A header part of a detail page that shows a preview from what is known before the content loads. */
public interface DetailHeaderView {

    void setOoiData(GlideRequests glideRequests, String ooiId, String ooiName, OoiType ooiType, String imageId, ApiLocation location);
}
