/*
 * Extends the project module with CMS project settings, portal pages, URLs for 3D flights,
 * inquiries and content reports, and a flight video order. inquireUrl, ugcReportUrl and
 * portalPageUrl return a string at once, while the other calls return requests. DataSource mirrors
 * flight3DUrl and requestFlightVideoCreation with the same arguments plus a leading fallback
 * source.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import java.io.InputStream

/** The project module with the CMS settings, portal pages and URL-based services. */
public interface ProjectModuleX : ProjectModule {
    public fun cmsProjectSettings(): BaseRequest<CmsProjectSettings>
    public fun cmsProjectSettings(cachingOptions: CachingOptions?): BaseRequest<CmsProjectSettings>
    public fun flight3DUrl(ooiId: String, virtualReality: Boolean): BaseRequest<String>
    public fun inquireUrl(ooiSnippet: OoiSnippet): String
    /**
     * Returns the page body as a stream, while portalPageUrl returns only its address and may
     * return null.
     */
    public fun portalPage(portalPage: PortalPage): BaseRequest<InputStream>
    public fun portalPage(portalPage: PortalPage, cachingOptions: CachingOptions?): BaseRequest<InputStream>
    public fun portalPageUrl(portalPage: PortalPage): String?
    public fun requestFlightVideoCreation(ooiId: String, ooiType: String, audio: String?, oneMinuteVideo: Boolean, publishToYouTube: Boolean, directDownload: Boolean): BaseRequest<List<FlightVideoCreationResponse>>
    public fun ugcReportUrl(ooiId: String): String

    /** The pages of the project's portal. */
    public enum class PortalPage {
        /**
         * The eleven pages that portalPage and portalPageUrl accept.
         */
        IMPRINT, PRIVACY, TERMS_AND_CONDITIONS, IMAGE_HANDLING, MAP_COPYRIGHT, CUSTOMER_INFORMATION,
        RIGHT_OF_REVOCATION, TERMS_OF_PAYMENT, PRO, PRO_BENEFITS, COMMUNITY
    }

    /** A source asked before the server; [fallbackDataSource] is the one it may hand on to. */
    public interface DataSource {
        /**
         * The fallback may be null, in which case the source has nothing to hand on to.
         */
        public fun flight3DUrl(fallbackDataSource: DataSource?, ooiId: String, virtualReality: Boolean): BaseRequest<String>
        public fun requestFlightVideoCreation(fallbackDataSource: DataSource?, ooiId: String, ooiType: String, audio: String?, oneMinuteVideo: Boolean, publishToYouTube: Boolean, directDownload: Boolean): BaseRequest<List<FlightVideoCreationResponse>>
    }
}
