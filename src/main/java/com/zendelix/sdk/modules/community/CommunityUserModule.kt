package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * Module for logging in/out of community.
 */
public interface CommunityUserModule : BaseModule {

    public fun canAutoLogin(): BaseRequest<Boolean>

    public fun autoLogin(): BaseRequest<LoginResult>

    /**
     * Same as autoLogin(), but the caller decides whether the session is kept.
     */
    public fun autoLogin(keepSession: Boolean): BaseRequest<LoginResult>

    /**
     * Returns `null` if there's no active session
     */
    public val activeSession: Session?

    /**
     * Returns a user name, if one was set during [prepareLogin]
     */
    public val userName: String?

    public fun login(username: String, password: String): BaseRequest<LoginResult>

    /**
     * Returns nothing and starts no request. The name given here is what getUserName returns
     * afterwards.
     */
    public fun prepareLogin(username: String)

    /**
     * Like the single-argument form, this returns no request and logs nothing in by itself.
     */
    public fun prepareLogin(username: String, password: String)

    public fun logout(): BaseRequest<LogoutResult>

    /**
     * The token is checked together with the userId, and the answer is a LoginResult, just as for
     * the login calls.
     */
    public fun validateToken(
        token: String,
        userId: String
    ): BaseRequest<LoginResult>

    /**
     * Unlike the other prepareLogin overloads, this one returns a BaseRequest with a LoginResult,
     * so it has to be run like login.
     */
    public fun prepareLogin(session: Session?, keepSession: Boolean): BaseRequest<LoginResult>

    public fun resendActivationEmail(email: String): BaseRequest<ResendActivationResult>

    public fun singleSignOnLogin(
        provider: SingleSignOnProvider,
        redirectUrl: String
    ): BaseRequest<LoginResult>

    /**
     * Same as the two-argument form, with the caller deciding whether the session is kept.
     */
    public fun singleSignOnLogin(
        provider: SingleSignOnProvider,
        redirectUrl: String,
        keepSession: Boolean
    ): BaseRequest<LoginResult>

    /**
     * Return an URL that can be used in a webview for single sign on
     * registration. After the registration is completed the page will redirect
     * to an URL containing query parameters with details like success/failure.
     *
     * @param isNativeMode indicates the return parameter format. If `true` then
     * the query parameters are Base64 encoded. Else they are percent encoded.
     */
    public fun getDirectSingleSignOnUrl(
        isNativeMode: Boolean,
        provider: SingleSignOnProvider,
        withNewsletter: Boolean
    ): String

    /**
     * Return an URL that can be used in a webview for email
     * registration. After the registration is completed the page will redirect
     * to an URL containing query parameters with details like success/failure.
     *
     * @param isNativeMode indicates the return parameter format. If `true` then
     * the query parameters are Base64 encoded. Else they are percent encoded.
     */
    public fun getDirectEmailRegistrationUrl(
        isNativeMode: Boolean,
        withNewsletter: Boolean
    ): String

    /**
     * isNativeMode means the same as on the other URL getters: Base64 query parameters when true,
     * percent encoding otherwise.
     */
    public fun getResetPasswordUrl(isNativeMode: Boolean, token: String): String

    /**
     * Return an URL that can be used in a webview to retrieve a lost password.
     *
     * @param isNativeMode indicates the return parameter format. If `true` then
     * the query parameters are Base64 encoded. Else they are percent encoded.
     */
    public fun getLostPasswordUrl(isNativeMode: Boolean): String

    /**
     * Return an URL that can be used in a webview. After the login the page
     * will redirect to the given URL.
     *
     * @param redirectUrl The absolute URL for redirecting after login.
     */
    public fun getLoginUrl(redirectUrl: String): String

    /**
     * Unlike the other URL getters, this one returns a request. The URL is only available once it
     * has run, and it comes wrapped in a CommunityResult.
     */
    public val profileDeletionUrl: BaseRequest<CommunityResult<String>>

    /**
     * Return an URL that can be used in a webview for onboarding a new user.
     * After the registration is completed the page will redirect to an URL
     * containing query parameters with details like success/failure.
     *
     * @param isNativeMode indicates the return parameter format. If `true` then
     * the query parameters are Base64 encoded. Else they are percent encoded.
     */
    public fun getOnboardingUrl(isNativeMode: Boolean, redirectUrl: String): String

    /**
     * Return an URL that can be used in a webview for registration. After the
     * registration is completed the page will redirect to an URL containing
     * query parameters with details like success/failure.
     *
     * @param isNativeMode indicates the return parameter format. If `true` then
     * the query parameters are Base64 encoded. Else they are percent encoded.
     */
    public fun getRegistrationUrl(
        isNativeMode: Boolean,
        isSingleSignOnEnabled: Boolean,
        providers: Set<SingleSignOnProvider>?,
        withNewsletter: Boolean
    ): String

    /**
     * Return an URL that can be used for single sign on. After the sign on is
     * completed the page will redirect to an URL containing query parameters
     * with details like success/failure.
     *
     * @param isNativeMode indicates the return parameter format. If `true` then
     * the query parameters are Base64 encoded. Else they are percent encoded.
     */
    public fun getNativeSingleSignOnUrl(
        isNativeMode: Boolean,
        provider: SingleSignOnProvider,
        idToken: String,
        withNewsletter: Boolean
    ): String

    public companion object {

        /**
         * Log tag used when a token validation fails.
         */
        public const val LOG_TAG_TOKEN_VALIDATION_FAILED: String = "oasdk_token_validation_failed"
    }
}
