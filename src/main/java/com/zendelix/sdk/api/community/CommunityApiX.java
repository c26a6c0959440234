/*
 * Builds the portal link for the viewranger merge page and hands out community sub-modules tied to
 * the same OAX instance and configuration. getViewrangerMergeUrl wraps URL building in an
 * optional-session request, so the link is computed inside the request's callback and carries the
 * session token only when a session exists. Cached results default to background updates with a
 * maxStale of 900.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.CommunityIncentivesModule;
import com.zendelix.sdk.modules.CommunityModuleX;
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Set;

/**
 * Extensions to the CommunityApi.
 */
public class CommunityApiX extends CommunityApi implements CommunityModuleX {

    /**
     * Parameters are appended in a fixed order: navigation, vrToken, the optional SSO block, then
     * token; e.g. navigation=true, no SSO and no session gives only
     * app-viewranger.html?navigation=true&vrToken=... on the portal base.
     */
    private String createViewrangerMergeUrl(boolean navigation, String vrToken, String token,
                                            boolean enableSso, Set<SingleSignOnProvider> imports) {

        final UriBuilder builder = getBasePortalUriBuilder()
                .appendPath("app-viewranger.html")
                .appendQueryParameter("navigation", Boolean.toString(navigation))
                .appendQueryParameter("vrToken", vrToken);

        // SSO parameters are added only when SSO is enabled and at least one provider is given, so
        // an enabled flag with a null or empty set adds nothing; signOnSort always lists the same
        // three providers, whichever ones are in imports.
        if (enableSso && imports != null && !imports.isEmpty()) {
            builder.appendQueryParameter("enableSso", Boolean.toString(enableSso))
                    .appendQueryParameter("signOnNative", UriBuilder.joinTokens(",", imports, o -> o.mRawValue))
                    .appendQueryParameter("signOnSort", UriBuilder.joinTokens(",", Arrays.asList(SingleSignOnProvider.GOOGLE.mRawValue, SingleSignOnProvider.FACEBOOK.mRawValue, SingleSignOnProvider.APPLE.mRawValue)));
        }

        // A null token, as passed when there is no session, leaves the token parameter out
        // entirely.
        if (token != null) {
            builder.appendQueryParameter("token", token);
        }

        return builder.build().toString();
    }

    public CommunityApiX(OAX oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .maxStale(900)
                .build();
    }

    public OAX getOAX() {
        // The constructor only accepts an OAX, so this cast holds as long as getOA returns the
        // instance handed to super.
        return (OAX) getOA();
    }

    @Override
    public BaseRequest<String> getViewrangerMergeUrl(boolean navigation,
                                                     String vrToken,
                                                     boolean enableSso,
                                                     Set<SingleSignOnProvider> imports) {

        // The lambda receives null when no session is available, and the link is then built
        // without a token.
        return RequestFactory.createOptionalSessionBasedRequest(
                getOA(),
                (Session session) -> RequestFactory.createResultRequest(
                        createViewrangerMergeUrl(navigation, vrToken, (session != null) ? session.getToken() : null, enableSso, imports)
                ));
    }

    @Override
    public CommunityIncentivesModule incentives() {
        // Each call builds a new module instance from the current OAX and configuration; nothing
        // is cached here.
        return new CommunityIncentivesApi(getOAX(), getConfiguration());
    }

    @Override
    public CmsCommunityAddonModule cms() {
        return new CmsCommunityAddonApi(getOAX(), getConfiguration());
    }
}
