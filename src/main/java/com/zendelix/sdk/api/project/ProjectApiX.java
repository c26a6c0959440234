/*
 * Builds project-level requests and portal URLs on top of ProjectApi: CMS settings, map
 * configuration, static portal pages, and links for inquiries, UGC reports and 3D flights. The
 * portal links hang off getBasePortalUriBuilder, while settings and video creation use
 * getBaseUriBuilder. Flight 3D URLs and flight video creation go through a DataSource chain. When
 * an external DataSource was given at construction, its request runs first with the built-in
 * RemoteDataSource passed as fallback, and a null result falls through to the remote source.
 * Session-based requests take the session from the OA instance and add its token when one is
 * present.
 */
package com.zendelix.sdk.api.project;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.CmsProjectSettings;
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import com.zendelix.sdk.utils.UriBuilder;

import java.io.InputStream;
import java.util.List;

import okhttp3.Request;

/**
 * A {@link ProjectApi} extension that provides url-based
 * information - especially from CMS.
 */
public class ProjectApiX extends ProjectApi implements ProjectModuleX {

    /**
     * Map configuration file name, used both as the path segment and as the prefix of the
     * apiCacheKey query value.
     */
    private static final String MAP_CONFIG_PATH = "mapConfig.json";

    /**
     * Built-in source that builds flight URLs and posts video requests; it is also handed to the
     * external source as its fallback argument.
     */
    private final DataSource mRemoteDataSource = new RemoteDataSource();
    /**
     * Null unless supplied through the three-argument constructor; when set, flight3DUrl and
     * requestFlightVideoCreation consult it before the remote source.
     */
    private final DataSource mExternalDataSource;

    /**
     * Creates an instance without an external data source, so flight requests go straight to
     * RemoteDataSource.
     */
    public ProjectApiX(@NonNull OABase oa, @NonNull Configuration configuration) {
        this(oa, configuration, null);
    }

    /**
     * @hide
     */
    public ProjectApiX(@NonNull OABase oa, @NonNull Configuration configuration, @Nullable DataSource externalDataSource) {
        super(oa, configuration);

        mExternalDataSource = externalDataSource;
    }

    @Override
    @NonNull
    public BaseRequest<CmsProjectSettings> cmsProjectSettings() {
        return cmsProjectSettings(null);
    }

    @Override
    @NonNull
    public BaseRequest<CmsProjectSettings> cmsProjectSettings(@Nullable CachingOptions cachingOptions) {
        // A null argument gets its own default of policy UPDATE, maxStale -1 and no stale data
        // before failing, not getDefaultCachingOptions.
        if (cachingOptions == null) {
            cachingOptions = CachingOptions.builder()
                    .maxStale(-1)
                    .policy(CachingOptions.Policy.UPDATE)
                    .allowStaleDataBeforeFailing(false)
                    .build();
        }

        // The body is parsed as a Response wrapping a ContentsAnswer of CmsProjectSettings and
        // narrowed to a single result.
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(
                        createCmsProjectSettingsRequest(),
                        new TypeReference<Response<ContentsAnswer<CmsProjectSettings>, CmsProjectSettings>>() {
                        },
                        cachingOptions));
    }

    @Override
    @NonNull
    public CachingOptions getDefaultCachingOptions() {
        // In this class only createHttpStreamRequest falls back to these options, so they apply to
        // portal page streams. 604800 is 7 × 86400.
        return CachingOptions.builder()
                .maxStale(604800) // 7 days
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
    }

    @Override
    @NonNull
    public BaseRequest<String> flight3DUrl(@NonNull String ooiId, boolean virtualReality) {
        DataSource externalDataSource = mExternalDataSource;
        if (externalDataSource != null) {
            // The external request's result is passed to with(), which wraps a non-null URL as an
            // immediate result and otherwise builds the remote URL request.
            return new ChainedOptionalRequest<String, String>(externalDataSource.flight3DUrl(mRemoteDataSource, ooiId, virtualReality)) {
                @Override
                @NonNull
                public BaseRequest<String> with(@Nullable String url) {
                    if (url != null) {
                        return RequestFactory.createResultRequest(url);
                    }
                    // Null fallback because the remote source is the last link in the chain.
                    return mRemoteDataSource.flight3DUrl(null, ooiId, virtualReality);
                }
            };
        }

        // Without an external source the remote request is returned directly.
        return mRemoteDataSource.flight3DUrl(null, ooiId, virtualReality);
    }

    @Override
    @NonNull
    public String inquireUrl(@NonNull OoiSnippet ooiSnippet) {
        UriBuilder uriBuilder = getBasePortalUriBuilder();
        uriBuilder.appendPath("app-touchpoint-dialog.html");

        // The snippet id goes in the i parameter; unlike ugcReportUrl, no session token is added.
        uriBuilder.appendQueryParameter("i", ooiSnippet.getId());

        return uriBuilder.build().toString();
    }

    @Override
    @NonNull
    public BaseRequest<MapConfiguration> mapConfiguration() {
        return mapConfiguration(null);
    }

    @Override
    @NonNull
    public BaseRequest<MapConfiguration> mapConfiguration(@Nullable CachingOptions cachingOptions) {
        // The factory supplies a session that may be null, and createMapConfigurationRequest
        // handles both cases. A null cachingOptions is passed on unchanged to createBaseRequest.
        return RequestFactory.createOptionalSessionBasedRequest(getOA(),
                session -> RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                                createMapConfigurationRequest(session),
                                new TypeReference<MapConfiguration>() {
                                },
                                cachingOptions)));
    }

    @Override
    @NonNull
    public BaseRequest<InputStream> portalPage(@NonNull PortalPage portalPage) {
        return portalPage(portalPage, null);
    }

    @Override
    @NonNull
    public BaseRequest<InputStream> portalPage(@NonNull PortalPage portalPage, @Nullable CachingOptions cachingOptions) {
        // A null cachingOptions is replaced with getDefaultCachingOptions inside
        // createHttpStreamRequest.
        return createHttpStreamRequest(createPortalPageRequest(portalPage), cachingOptions);
    }

    @Override
    @Nullable
    public String portalPageUrl(@NonNull PortalPage portalPage) {
        // Null when pathForPortalPage has no path for the page.
        UriBuilder portalPageUriBuilder = portalPageUrlBuilder(portalPage);
        return portalPageUriBuilder != null ? portalPageUriBuilder.build().toString() : null;
    }

    @Override
    @NonNull
    public BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(@NonNull String ooiId, @NonNull String ooiType, @Nullable String audio, boolean oneMinuteVideo, boolean publishToYouTube, boolean directDownload) {
        DataSource externalDataSource = mExternalDataSource;
        if (externalDataSource != null) {
            // Same chaining as flight3DUrl: a non-null list from the external source is used as
            // is, and a null one triggers the remote POST.
            return new ChainedOptionalRequest<List<FlightVideoCreationResponse>, List<FlightVideoCreationResponse>>(externalDataSource.requestFlightVideoCreation(mRemoteDataSource, ooiId, ooiType, audio, oneMinuteVideo, publishToYouTube, directDownload)) {
                @Override
                @NonNull
                public BaseRequest<List<FlightVideoCreationResponse>> with(@Nullable List<FlightVideoCreationResponse> result) {
                    if (result != null) {
                        return RequestFactory.createResultRequest(result);
                    }
                    return mRemoteDataSource.requestFlightVideoCreation(null, ooiId, ooiType, audio, oneMinuteVideo, publishToYouTube, directDownload);
                }
            };
        }

        return mRemoteDataSource.requestFlightVideoCreation(null, ooiId, ooiType, audio, oneMinuteVideo, publishToYouTube, directDownload);
    }

    @Override
    @NonNull
    public String ugcReportUrl(@NonNull String ooiId) {
        UriBuilder uriBuilder = getBasePortalUriBuilder();
        uriBuilder.appendPath("app-ugc-report-dialog.html");

        uriBuilder.appendQueryParameter("i", ooiId);

        // The token is appended only when a session is active; without one the URL carries just
        // the i parameter.
        Session session = getOA().community().user().getActiveSession();
        if (session != null) {
            uriBuilder.appendQueryParameter("token", session.getToken());
        }

        return uriBuilder.build().toString();
    }

    /**
     * @hide
     */
    public class RemoteDataSource implements DataSource {

        /**
         * The only instance is the mRemoteDataSource field of the enclosing class.
         */
        private RemoteDataSource() {
        }

        @Override
        @NonNull
        public BaseRequest<String> flight3DUrl(@Nullable DataSource fallbackDataSource, @NonNull String ooiId, boolean virtualReality) {
            // Only all-digit ids such as "4711" get a URL. An id like "a1" skips the work and
            // yields a request whose result is null.
            if (ooiId.matches("[0-9]+")) {
                // The session may be null; the token parameter is added only when it is present.
                return RequestFactory.createOptionalSessionBasedRequest(getOA(),
                        session -> RequestFactory.createResultRequest(
                                createFlight3DUrl(ooiId,
                                        virtualReality,
                                        session != null ? session.getToken() : null)));
            }
            return new ResultRequest<>(null);
        }

        @Override
        @NonNull
        public BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(@Nullable DataSource fallbackDataSource, @NonNull String ooiId, @NonNull String ooiType, @Nullable String audio, boolean oneMinuteVideo, boolean publishToYouTube, boolean directDownload) {
            // Same all-digit check as flight3DUrl; other ids yield a null result without a network
            // call.
            if (ooiId.matches("[0-9]+")) {
                // Unlike flight3DUrl, this uses createSessionBasedRequest and reads
                // session.getToken() directly.
                BaseRequest<CommunityResult<List<FlightVideoCreationResponse>>> baseRequest = RequestFactory.createSessionBasedRequest(getOA(),
                        session -> {
                            // The three flags are always written. The audio key is added only when
                            // audio is non-null; for example, audio null gives just
                            // oneMinuteVideo, publishToYouTube and directDownload.
                            ObjectNode postData = ObjectMappers.getSharedMapper()
                                    .createObjectNode()
                                    .put("oneMinuteVideo", oneMinuteVideo)
                                    .put("publishToYouTube", publishToYouTube)
                                    .put("directDownload", directDownload);
                            if (audio != null) {
                                postData.put("audio", audio);
                            }
                            // This POST uses policy UPDATE with maxStale -1 rather than
                            // caller-supplied options.
                            return createBaseRequest(
                                    createFlightVideoCreationRequest(session.getToken(), ooiId, ooiType, postData),
                                    new TypeReference<Response<ContentsAnswer<FlightVideoCreationResponse>, FlightVideoCreationResponse>>() {
                                    },
                                    CachingOptions.builder()
                                            .maxStale(-1)
                                            .policy(CachingOptions.Policy.UPDATE)
                                            .build());
                        });
                return new TransformRequest<CommunityResult<List<FlightVideoCreationResponse>>, List<FlightVideoCreationResponse>>(baseRequest) {
                    @Nullable
                    @Override
                    public List<FlightVideoCreationResponse> to(CommunityResult<List<FlightVideoCreationResponse>> result) {
                        if (result != null && result.getError() == null && result.getData() != null) {
                            return result.getData();
                        }
                        return null;
                    }
                };
            }
            return new ResultRequest<>(null);
        }
    }

    @NonNull
    private String createFlight3DUrl(@NonNull String ooiId, boolean virtualReality, @Nullable String userToken) {
        // Example: ooiId "42", virtualReality true and token "t" give app-fly-ooi.html with i=42,
        // vr=1 and token=t, appended in that order.
        final UriBuilder uriBuilder = getBasePortalUriBuilder()
                .appendPath("app-fly-ooi.html")
                .appendQueryParameter("i", ooiId);
        if (virtualReality) {
            uriBuilder.appendQueryParameter("vr", "1");
        }
        if (userToken != null) {
            uriBuilder.appendQueryParameter("token", userToken);
        }
        return uriBuilder.build().toString();
    }

    @NonNull
    private Request createFlightVideoCreationRequest(@Nullable String userToken, @NonNull String ooiId, @NonNull String ooiType, @NonNull ObjectNode postData) {
        // The path is flightvideo/<ooiType>/<ooiId> under the API base, for example
        // flightvideo/tour/42. The headers are built from the user token and the body is postData.
        return createHttpPost(
                getBaseUriBuilder()
                        .appendPath("flightvideo")
                        .appendPath(ooiType)
                        .appendPath(ooiId),
                RequestFactory.createHeaders(userToken),
                postData);
    }

    @NonNull
    private BaseRequest<InputStream> createHttpStreamRequest(@NonNull Request request, @Nullable CachingOptions cachingOptions) {
        // Delegates to BaseApiX, passing this API and either the given options or
        // getDefaultCachingOptions.
        return BaseApiX.createHttpStreamRequest(this,
                request,
                cachingOptions != null ? cachingOptions : getDefaultCachingOptions());
    }

    @NonNull
    private Request createMapConfigurationRequest(@Nullable Session session) {
        // The cache key separates accounts and languages. With accountId A and language L it is
        // mapConfig.json-A-L; without a session it is mapConfig.json-L. The request headers carry
        // the token only when a session exists.
        return createHttpGet(getBasePortalUriBuilder()
                .appendPath(MAP_CONFIG_PATH)
                .appendQueryParameter("apiCacheKey", session != null
                        ? MAP_CONFIG_PATH + "-" + session.getAccountId() + "-" + BaseApi.getLanguageFromLocale(getConfiguration().getLocale())
                        : MAP_CONFIG_PATH + "-" + BaseApi.getLanguageFromLocale(getConfiguration().getLocale())),
                RequestFactory.createHeaders(session != null ? session.getToken() : null));
    }

    @NonNull
    private Request createPortalPageRequest(@NonNull PortalPage portalPage) {
        // Builds the GET from the same builder portalPageUrl uses, so the stream and the URL point
        // at the same page.
        return createHttpGet(portalPageUrlBuilder(portalPage));
    }

    @Nullable
    private UriBuilder portalPageUrlBuilder(@NonNull PortalPage portalPage) {
        String path = pathForPortalPage(portalPage);
        // Example: IMPRINT with language L gives app-imprint.html with inlineScripts=true and
        // apiCacheKey=app-imprint.html-L.
        return path != null ? getBasePortalUriBuilder()
                .appendPath(path)
                .appendQueryParameter("inlineScripts", "true")
                .appendQueryParameter("apiCacheKey", path + "-" + BaseApi.getLanguageFromLocale(getConfiguration().getLocale())) : null;
    }

    @NonNull
    private Request createCmsProjectSettingsRequest() {
        // Settings come from the API base URI, not the portal base that the page and map requests
        // use.
        return createHttpGet(getBaseUriBuilder()
                .appendPath("settings"));
    }

    @Nullable
    private String pathForPortalPage(@NonNull PortalPage portalPage) {
        // Maps each listed page to its portal path; COMMUNITY is the only one without an .html
        // suffix.
        switch (portalPage) {
            case IMPRINT:
                return "app-imprint.html";
            case PRIVACY:
                return "app-privacy.html";
            case TERMS_AND_CONDITIONS:
                return "app-terms-and-conditions.html";
            case IMAGE_HANDLING:
                return "app-image-handling.html";
            case MAP_COPYRIGHT:
                return "app-map-copyright.html";
            case CUSTOMER_INFORMATION:
                return "app-customer-information.html";
            case RIGHT_OF_REVOCATION:
                return "app-right-of-revocation.html";
            case TERMS_OF_PAYMENT:
                return "app-terms-of-payment.html";
            case PRO:
                return "app-pro.html";
            case PRO_BENEFITS:
                return "app-pro-benefits.html";
            case COMMUNITY:
                return "community";
        }

        // Reached for any constant the switch does not list; portalPageUrl then returns null.
        return null;
    }

}
