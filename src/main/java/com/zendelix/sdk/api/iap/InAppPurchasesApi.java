/*
 * Validates in-app purchases with the server for a logged-in session and reports the outcome as a
 * boolean community result. validatePurchase runs its work inside a session-based request. The
 * session token goes into the headers of a POST built by createValidatePurchaseRequest, and the
 * JSON answer is parsed into a ValidatePurchaseAnswer. A transform then reduces that answer to
 * true or false. Three test variants make no network call: each waits five seconds in a blocking
 * call and yields a fixed FALSE, null or TRUE, while testValidatePurchaseNotLoggedIn returns a
 * ready NOT_LOGGED_IN result.
 */
package com.zendelix.sdk.api.iap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.InAppPurchasesModule;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.Subscription;
import com.zendelix.sdk.utils.UriBuilder;

import okhttp3.Request;

/**
 * Api to access the in app purchases data.
 */
public class InAppPurchasesApi extends BaseApiX implements InAppPurchasesModule {

    private Request createValidatePurchaseRequest(String productId, String transactionId, String token, String offerId, String store, boolean isSubscription,
                                                 String sessionToken) {
        final UriBuilder uriBuilder = getBaseUriBuilder()
                .appendPath("purchase")
                .appendPath(store)
                .appendQueryParameter("tid", transactionId);

        // Subscriptions and one-time purchases go to different endpoint segments, both placed
        // after the store segment.
        if (isSubscription) {
            uriBuilder.appendPath("subscribe");
        } else {
            uriBuilder.appendPath("buy");
        }

        // The platform and isSandbox values are fixed, whatever store is passed. The transaction
        // id travels both as the tid query parameter and in the body.
        final ObjectNode body = ObjectMappers.getSharedMapper().createObjectNode()
                .put("platform", Subscription.Platform.GOOGLE_PLAY_BILLING.mRawValue)
                .put("productId", productId)
                .put("transactionId", transactionId)
                .put("purchaseToken", token)
                .put("isSandbox", false);

        // When offerId is null the key is left out of the JSON rather than written as null.
        if (offerId != null) {
            body.put("offerId", offerId);
        }

        // The session token only reaches the server through these headers.
        return createHttpPost(uriBuilder, RequestFactory.createHeaders(sessionToken), body);
    }

    /**
     * Default constructor of the module.
     *
     * @param oa            Instance of {@link OAX}.
     * @param configuration Current {@link Configuration}.
     */
    public InAppPurchasesApi(OAX oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // DONT_CACHE makes each validation go to the server instead of reusing a stored answer.
        return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseFalse(String productId, String transactionId, String token, String offerId,
                                                                           boolean isSubscription) {
        // The lambda runs only once a session exists, and it ignores every purchase argument.
        return RequestFactory.createSessionBasedRequest(getOAX(), (Session session) -> {
            // block runs the simulated delay synchronously and wraps its return value as the
            // request result.
            return getOAX().util().block(() -> {
                try {
                    // Simulate server delay
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the fixed value below is still returned.
                    e.printStackTrace();
                }

                return Boolean.FALSE;
            });
        });
    }

    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNotLoggedIn() {
        // Skips the session lookup and gives a result with a null value and the NOT_LOGGED_IN
        // error.
        return new ResultRequest<>(new CommunityResult<>(null, CommunityResult.Error.NOT_LOGGED_IN));
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNull(String productId, String transactionId, String token, String offerId,
                                                                          boolean isSubscription) {
        return RequestFactory.createSessionBasedRequest(getOAX(), (Session session) -> {
            return getOAX().util().block(() -> {
                try {
                    // Simulate server delay
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The cast gives the lambda a Boolean return type, so the result carries a null
                // value.
                return (Boolean) null;
            });
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseTrue(String productId, String transactionId, String token, String offerId,
                                                                          boolean isSubscription) {
        return RequestFactory.createSessionBasedRequest(getOAX(), (Session session) -> {
            return getOAX().util().block(() -> {
                try {
                    // Simulate server delay
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return Boolean.TRUE;
            });
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> validatePurchase(String productId, String transactionId, String token, String offerId, String store,
                                                                  boolean isSubscription) {
        return RequestFactory.createSessionBasedRequest(getOAX(), (Session session) -> {
            // The TypeReference lets the shared mapper parse the generic Response, and the
            // single-result request yields its one ValidatePurchaseAnswer.
            final BaseRequest<ValidatePurchaseAnswer> request = RequestFactory.createSingleResultRequest(
                    createBaseRequest(createValidatePurchaseRequest(productId, transactionId, token, offerId, store, isSubscription, session.getToken()),
                            new TypeReference<Response<ValidatePurchaseAnswer, ValidatePurchaseAnswer>>() {
                            },
                            getDefaultCachingOptions()));

            return new TransformRequest<ValidatePurchaseAnswer, Boolean>(request) {
                @Override
                public Boolean to(ValidatePurchaseAnswer input) {
                    // The result is true only for exactly one content entry and an empty error
                    // list. For example, one content and zero errors gives true, while two
                    // contents, zero contents, or one content with one error each give false.
                    return input.getContents().size() == 1 && input.getErrors().isEmpty();
                }
            };
        });
    }
}
