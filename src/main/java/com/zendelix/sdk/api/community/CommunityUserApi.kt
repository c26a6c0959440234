/*
 * Manages community user accounts. It builds portal web page URLs for sign-in, registration,
 * single sign-on and password flows, and runs login, logout, token validation and automatic
 * re-login as chained BaseRequests. Session fields are kept through getValue/setValue and the
 * password through encryptedDataStore. storeSession writes them and restoreSession reads them
 * back, so successful logins persist through finishLogin or handleSessionUpdate. Login paths check
 * the stored session, log out any other active session, post the credentials and then finish the
 * login. Stored credentials and the offline fallback are honoured only within 180 days of the last
 * authentication.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.math.BigInteger
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Implements CommunityUserModule on top of BaseApi. It keeps no per-instance state of its own:
 * sessions live in the inherited value store, and the companion object holds state shared by all
 * instances.
 */
public class CommunityUserApi : BaseApi, CommunityUserModule {

    /**
     * Companion state is shared by every CommunityUserApi instance for the life of the process.
     */
    companion object {
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_LOGON_ORG_ID = "logon_org_id"
        private const val KEY_LAST_LOGIN = "last_login"
        private const val KEY_LAST_AUTHENTICATION_AT = "last_authentication_at"
        private const val KEY_TOKEN = "user_token"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
        private const val KEY_PASSWORD = "user_password"

        /**
         * Cached login secret. It starts empty and is filled on the first call to
         * generateCommunitySecret.
         */
        private var secret = ""

        /**
         * Set once the first background token renewal starts. No shown code resets it, so
         * renewTokenInBackground fires at most once per process.
         */
        private var didRenewToken = false

        /**
         * Lazily creates and then reuses one random secret. It is sent in every password and SSO
         * login body.
         */
        private fun generateCommunitySecret(): String {
            if (secret.isEmpty()) {
                // The random value is rendered in base 32 and a fixed suffix is appended. The
                // suffix keeps the substring below from failing when a small random value gives
                // fewer than 8 digits.
                secret = BigInteger(8 * 16 + 2, SecureRandom()).toString(32) + "mybuffer"
                secret = secret.substring(0, 8)
            }

            return secret
        }
    }

    public constructor(oa: OABase, configuration: Configuration) : super(oa, configuration)

    /**
     * DONT_CACHE is passed to every createBaseRequest call in this class, so authentication
     * responses are always fetched fresh.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()
    }

    /**
     * Builds, from the current session, a profile-edit page URL of the form
     * username/userId/profile-edit.html. It carries the session token and flags the page as a
     * webview.
     */
    override val profileDeletionUrl: BaseRequest<CommunityResult<String>>
        get() {
            return RequestFactory.createSessionBasedRequest(getOA()) { session ->
                ResultRequest(
                    basePortalUriBuilder.appendPath(session.username)
                        .appendPath(session.userId)
                        .appendPath("profile-edit.html")
                        .appendQueryParameter("token", session.token)
                        .appendQueryParameter("isWebview", "true")
                        .build()
                        .toString()
                )
            }
        }

    /**
     * Builds the community sign-in page URL and attaches the email by hand after build() rather
     * than through the builder.
     */
    override fun getLoginUrl(email: String): String {
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("sign-in.html")

        // URLEncoder uses form encoding, which turns spaces into '+'. Replacing '+' with %20 keeps
        // a space in the email as a space, while a literal '+' has already been encoded as %2B.
        val encodedOutput = URLEncoder.encode(email, "utf-8")
            .replace("+", "%20")

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString() + "&email=" + encodedOutput
    }

    /**
     * Builds the registration page URL. SSO parameters are added only when at least one provider
     * is given.
     */
    override fun getRegistrationUrl(
        isNavigationBarVisible: Boolean,
        isSingleSignOnEnabled: Boolean,
        singleSignOnProviders: Set<SingleSignOnProvider>?,
        showOnboarding: Boolean
    ): String {
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", isNavigationBarVisible.toString())

        // An empty or null provider set drops enableSso entirely, even if isSingleSignOnEnabled is
        // true.
        if (!singleSignOnProviders.isNullOrEmpty()) {
            // signOnNative lists the requested providers in set order. signOnSort is always the
            // fixed order Google, Facebook, Apple, whichever providers were requested.
            builder
                .appendQueryParameter("enableSso", isSingleSignOnEnabled.toString())
                .appendQueryParameter("signOnNative", singleSignOnProviders.joinToString(",") { it.mRawValue })
                .appendQueryParameter(
                    "signOnSort",
                    listOf(
                        SingleSignOnProvider.GOOGLE.mRawValue,
                        SingleSignOnProvider.FACEBOOK.mRawValue,
                        SingleSignOnProvider.APPLE.mRawValue
                    ).joinToString(",")
                )
        }

        // The skipOnboarding marker is sent only when onboarding should be hidden. It is the same
        // rule the other registration and SSO URL builders follow.
        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * Registration URL that forces the email form (forceEmail=true) instead of offering SSO
     * choices.
     */
    override fun getDirectEmailRegistrationUrl(isNavigationBarVisible: Boolean, showOnboarding: Boolean): String {
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", isNavigationBarVisible.toString())
            .appendQueryParameter("forceEmail", "true")

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * Registration URL that submits straight to one SSO provider through signOnSubmit.
     */
    override fun getDirectSingleSignOnUrl(
        isNavigationBarVisible: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        showOnboarding: Boolean
    ): String {
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", isNavigationBarVisible.toString())
            .appendQueryParameter("enableSso", "true")
            .appendQueryParameter("signOnSubmit", singleSignOnProvider.mRawValue)

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * Onboarding page URL for an already logged-in user. It is authenticated by the given token
     * and adds no country parameter.
     */
    override fun getOnboardingUrl(isNavigationBarVisible: Boolean, userToken: String): String {
        val builder = basePortalUriBuilder
            .appendPath("mypage")
            .appendPath("onboarding.html")
            .appendQueryParameter("navigation", isNavigationBarVisible.toString())
            .appendQueryParameter("token", userToken)

        return builder.build().toString()
    }

    /**
     * URL for a token-based SSO login in a webview. The provider's idToken is passed as a query
     * parameter, together with the language taken from the configured locale.
     */
    override fun getNativeSingleSignOnUrl(
        isNavigationBarVisible: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        showOnboarding: Boolean
    ): String {
        val builder = basePortalUriBuilder
            .appendPath("community.sso.tokenLogin.ctrl")
            .appendQueryParameter("navigation", isNavigationBarVisible.toString())
            .appendQueryParameter("ssoProvider", singleSignOnProvider.mRawValue)
            .appendQueryParameter("idToken", idToken)
            // Extra parameter to specify the language for the webview
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * Lost-password page URL. Unlike the login and registration builders, it never adds a country
     * parameter.
     */
    override fun getLostPasswordUrl(isNavigationBarVisible: Boolean): String {
        return basePortalUriBuilder
            .appendPath("community")
            .appendPath("lostpassword.html")
            .appendQueryParameter("navigation", isNavigationBarVisible.toString())
            .build()
            .toString()
    }

    /**
     * Reset-password URL. It carries the reset token from the caller and marks the page as a
     * webview.
     */
    override fun getResetPasswordUrl(isNavigationBarVisible: Boolean, token: String): String {
        return basePortalUriBuilder
            .appendPath("community.forgottenPasswordAction.ctrl")
            .appendQueryParameter("navigation", isNavigationBarVisible.toString())
            .appendQueryParameter("token", token)
            .appendQueryParameter("isWebview", "true")
            .build()
            .toString()
    }

    /**
     * Name saved by the last stored session or prepareLogin call. It is null when nothing is
     * stored.
     */
    override val userName: String?
        get() = getValue(KEY_USER_NAME)

    /**
     * Completes a login for a session obtained elsewhere. The session is persisted through
     * finishLogin without a password, so any stored password is left untouched.
     */
    override fun prepareLogin(session: Session?, enableAutoLogin: Boolean): BaseRequest<LoginResult> {
        // A missing session yields a failed result at once, without touching storage.
        if (session == null) {
            return RequestFactory.createResultRequest(LoginResult.fail())
        }

        val loginRequest = finishLogin(LoginResult.success(session), session.username, null)
        if (!enableAutoLogin) {
            return loginRequest
        }

        // With auto-login enabled, a successful store is followed by autoLogin(true), which
        // validates the new token against the server.
        return loginRequest.chainAny { loginResult ->
            if (loginResult?.isSuccess == true) {
                autoLogin(true)
            } else {
                RequestFactory.createResultRequest(LoginResult.fail())
            }
        }
    }

    /**
     * Stores only the username. It is enough for restoreSession's username check but not for
     * loadUsernameAndPassword, which also needs a password.
     */
    override fun prepareLogin(username: String) {
        setValue(KEY_USER_NAME, username)
    }

    /**
     * Stores both the username and password so that a later autoLogin can fall back to a full
     * login.
     */
    override fun prepareLogin(username: String, password: String) {
        setValue(KEY_USER_NAME, username)
        storePassword(password)
    }

    override fun autoLogin(): BaseRequest<LoginResult> {
        return autoLogin(false)
    }

    /**
     * Restores the stored session and returns it only when Session.isActive is true. A non-null
     * username must match the stored one.
     */
    private fun getActiveSession(username: String?): Session? {
        val session = restoreSession(username)
        if (session?.isActive == true) {
            return session
        }

        return null
    }

    /**
     * Any stored session that is active, whoever its user is.
     */
    override val activeSession: Session?
        get() = getActiveSession(null)

    /**
     * Tries the stored session first. Without an active one, it attempts a full login with the
     * stored credentials; if none are usable, it fails with "Missing credentials".
     */
    override fun autoLogin(validateToken: Boolean): BaseRequest<LoginResult> {
        return sessionLogin().chain { sessionLogin ->
            val session = sessionLogin?.getSession()
            when {
                sessionLogin?.isSuccess == true && session != null ->
                    if (validateToken) {
                        validateActiveSession(session)
                    } else {
                        renewTokenInBackground(session)
                        RequestFactory.createResultRequest(sessionLogin)
                    }
                else ->
                    loadUsernameAndPassword().chainAny { usernameAndPassword ->
                        if (usernameAndPassword != null) {
                            login(usernameAndPassword.first, usernameAndPassword.second)
                        } else {
                            RequestFactory.createResultRequest(LoginResult.fail("Missing credentials"))
                        }
                    }
            }
        }
    }

    /**
     * Returns true when an active session exists or stored credentials pass the same checks
     * autoLogin uses. Nothing is sent to the server.
     */
    override fun canAutoLogin(): BaseRequest<Boolean> {
        return sessionLogin().chain { sessionLogin ->
            if (sessionLogin?.isSuccess == true) {
                RequestFactory.createResultRequest(true)
            } else {
                loadUsernameAndPassword().transformAny { usernameAndPassword ->
                    usernameAndPassword != null
                }
            }
        }
    }

    /**
     * Defaults autoCreateAccount to true.
     */
    override fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String
    ): BaseRequest<LoginResult> {
        return singleSignOnLogin(singleSignOnProvider, idToken, true)
    }

    /**
     * The SSO web login request is built first but only returned as the tail of a chain. That
     * chain checks for an active session and logs it out before the SSO login result is finished
     * and stored.
     */
    override fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<LoginResult> {
        // Do a web-based SSO login
        return singleSignOnWebLogin(singleSignOnProvider, idToken, autoCreateAccount).chain { singleSignOnLogin ->
            // ... and finish the login
            finishLogin(singleSignOnLogin, singleSignOnLogin.getSession()?.username, null)
        }.let { singleSignOnWebLogin ->
            // If there's an active session, log out first
            sessionLogin().chain { sessionLogin ->
                if (sessionLogin?.isSuccess == true) {
                    logout().chain { singleSignOnWebLogin }
                } else {
                    singleSignOnWebLogin
                }
            }
        }
    }

    /**
     * Example: alice's session is stored and login("bob", …) is called. sessionLogin("bob") fails
     * because restoreSession rejects the name mismatch. The later sessionLogin() finds alice's
     * session, logs her out and then runs bob's web login.
     */
    override fun login(username: String, password: String): BaseRequest<LoginResult> {
        // If there's already an active session we're good
        return sessionLogin(username).chain { sessionLogin ->
            when {
                // The password is not sent when the same user already has an active session.
                sessionLogin?.isSuccess == true -> RequestFactory.createResultRequest(sessionLogin)
                // Otherwise do a web-based login
                else -> webLogin(username, password).chain { webLogin ->
                    // ... and finish the login
                    finishLogin(webLogin, username, password)
                }.let { webLogin ->
                    // If there's an active session at this point, log out first
                    sessionLogin().chain { sessionLogin ->
                        if (sessionLogin?.isSuccess == true) {
                            // logout clears the stored values and password before bob's result
                            // reaches finishLogin, which then stores the new session and password.
                            logout().chain { webLogin }
                        } else {
                            webLogin
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the server session when an active token exists. The local session, values and password
     * are cleared in either case.
     */
    override fun logout(): BaseRequest<LogoutResult> {
        return sessionLogin().chainAny { sessionLogin ->
            val token = if (sessionLogin?.isSuccess == true) {
                sessionLogin.getSession()?.token
            } else {
                null
            }

            // The token is captured before clearing, so the server logout can still use it after
            // the local data is gone. The caller gets the server's LogoutResult.
            if (token != null) {
                webLogout(token).let { webLogoutRequest ->
                    clearSessionAndCaches().chainAny { webLogoutRequest }
                }
            } else {
                // Without a token there is nothing to end remotely, so success is reported after
                // the local clear.
                clearSessionAndCaches().transformAny { LogoutResult.SUCCESS }
            }
        }
    }

    /**
     * Posts the username to the resend-activation endpoint and maps the authentication response to
     * a ResendActivationResult.
     */
    override fun resendActivationEmail(username: String): BaseRequest<ResendActivationResult> {
        return (RequestFactory.createSingleResultRequest<AuthenticateResponse>(
                createBaseRequest(
                    createResendActivationEmailRequest(username),
                    object : TypeReference<AuthenticateResponse>() {},
                    defaultCachingOptions
                )
            )).transform { authenticateResponse ->
            ResendActivationResult.create(authenticateResponse)
        }
    }

    /**
     * Sends the token to the validation endpoint in the request headers. A successful response is
     * turned into a session and stored through handleSessionUpdate.
     */
    override fun validateToken(
        username: String,
        token: String
    ): BaseRequest<LoginResult> {
        return handleSessionUpdate(
            username,
            RequestFactory.createSingleResultRequest<AuthenticateResponse>(
                createBaseRequest(
                    createValidateTokenRequest(token),
                    object : TypeReference<AuthenticateResponse>() {},
                    defaultCachingOptions
                )
            )
        )
    }

    /**
     * Posts the username, password and shared secret. transformAny passes the response, which may
     * be null, to LoginResult.create along with the username.
     */
    private fun webLogin(
        username: String,
        password: String
    ): BaseRequest<LoginResult> {
        return (RequestFactory.createSingleResultRequest<AuthenticateResponse>(
                createBaseRequest(
                    createLoginRequest(username, password),
                    object : TypeReference<AuthenticateResponse>() {},
                    defaultCachingOptions
                )
            )).transformAny { authenticateResponse ->
            LoginResult.create(authenticateResponse, username)
        }
    }

    /**
     * Posts the token to the logout endpoint and maps the response to a LogoutResult.
     */
    private fun webLogout(token: String): BaseRequest<LogoutResult> {
        return (RequestFactory.createSingleResultRequest<AuthenticateResponse>(
                createBaseRequest(
                    createLogoutRequest(token),
                    object : TypeReference<AuthenticateResponse>() {},
                    defaultCachingOptions
                )
            )).transform { authenticateResponse ->
            LogoutResult.create(authenticateResponse)
        }
    }

    // SSO login is like "normal" login with a token and length-limited, secret
    private fun singleSignOnWebLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<LoginResult> {
        // The response's data.user becomes the result username. "-" is used when the response or
        // its user field is missing.
        return (RequestFactory.createSingleResultRequest<AuthenticateResponse>(
                createBaseRequest(
                    createSingleSignOnLoginRequest(singleSignOnProvider, idToken, autoCreateAccount),
                    object : TypeReference<AuthenticateResponse>() {},
                    defaultCachingOptions
                )
            )).transformAny { authenticateResponse ->
            LoginResult.create(authenticateResponse, authenticateResponse?.data?.user ?: "-")
        }
    }

    /**
     * Wipes every stored session value and the stored password. The block returns null because its
     * type is Void.
     */
    private fun clearSessionAndCaches(): BaseRequest<Void> {
        return createBlockRequest {
            clearValues()
            clearPassword()
            null
        }
    }

    /**
     * Common tail of the login paths. Every result, success or failure, goes through here before
     * reaching the caller.
     */
    internal fun finishLogin(
        result: LoginResult,
        username: String?,
        password: String?
    ): BaseRequest<LoginResult> {
        return createBlockRequest {
            var resultToReturn = result
            // On success the session and, when given, the password are stored, and the OA cache is
            // cleared so no data cached for a previous user survives.
            if (resultToReturn.isSuccess) {
                storeSession(resultToReturn.getSession(), password)
                getOA().clearCache()
            } else if (resultToReturn.getType() == LoginResult.Type.NETWORK_ERROR) {
                val session = restoreSession(username)
                if (session != null && isValidLoginInterval(session.lastAuthenticationAt)) {
                    resultToReturn = LoginResult.success(session)
                }
            } else if (resultToReturn.getType() == LoginResult.Type.NOT_ACTIVATED) {
                if (password != null && username != null) {
                    prepareLogin(username, password)
                }
            }
            resultToReturn
        }
    }

    /**
     * Turns an authentication response into a LoginResult for the given username. Only a
     * successful result is stored, and passing a null password leaves any stored password as it
     * is.
     */
    fun handleSessionUpdate(
        username: String?,
        authenticateResponseRequest: BaseRequest<AuthenticateResponse>
    ): BaseRequest<LoginResult> {
        return authenticateResponseRequest.chainAny { authenticateResponse ->
            createBlockRequest {
                val result = LoginResult.create(authenticateResponse, username)
                if (result.isSuccess) {
                    storeSession(result.getSession(), null)
                }
                result
            }
        }
    }

    /**
     * Fire-and-forget token renewal. It runs only when the session reports shouldValidate and no
     * renewal has started yet in this process.
     */
    internal fun renewTokenInBackground(session: Session) {
        if (!didRenewToken && session.shouldValidate()) {
            didRenewToken = true

            // Elapsed days since the last authentication, used only for logging. abs keeps the
            // count positive if the stored time is ahead of the clock; for example, 10 days ago
            // gives 10.
            val activeSinceDays = TimeUnit.MILLISECONDS.toDays(
                abs(System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(session.lastAuthenticationAt))
            )

            configuration.logger.d(
                CommunityUserModule::class.java.name,
                "Renewing the token after " + activeSinceDays + " days (background)"
            )

            // The outcome is only logged. On success, handleSessionUpdate inside validateToken has
            // already stored the renewed session.
            validateToken(session.username, session.token)
                .async { validateTokenHttpResult ->
                    if (validateTokenHttpResult?.isSuccess == true) {
                        configuration.logger.d(
                            CommunityUserModule::class.java.name,
                            "Renewing the token succeeded"
                        )
                    } else {
                        configuration.logger.d(
                            CommunityUserModule::class.java.name,
                            "Renewing the token failed, error: " + validateTokenHttpResult?.message
                        )
                    }
                }
        }
    }

    /**
     * Returns stored credentials, or null if either value is blank or the last authentication is
     * too old.
     */
    internal fun loadUsernameAndPassword(): BaseRequest<Pair<String, String>?> {
        return createBlockRequest {
            val userName = getValue(KEY_USER_NAME)
            if (userName.isNullOrBlank()) {
                return@createBlockRequest null
            }

            val password = loadPassword()
            if (password.isNullOrBlank()) {
                return@createBlockRequest null
            }

            // The current timestamp key is preferred over the legacy last-login key. When neither
            // is stored, the age check is skipped and the credentials are still returned.
            val lastLogin = getValue(KEY_LAST_AUTHENTICATION_AT) ?: getValue(KEY_LAST_LOGIN)
            if (lastLogin != null && !isValidLoginInterval(lastLogin)) {
                return@createBlockRequest null
            }

            Pair(userName, password)
        }
    }

    /**
     * With no username, any stored active session counts. With a username, only a session for that
     * user counts.
     */
    private fun sessionLogin(username: String? = null): BaseRequest<LoginResult> {
        return createBlockRequest {
            val session = getActiveSession(username)
            if (session != null) LoginResult.success(session)
            else LoginResult.fail()
        }
    }

    /**
     * True when the timestamp is less than 180 days old. Example: 179 days ago is true and 181
     * days ago is false. A null string becomes 0, so it counts as far too old.
     */
    private fun isValidLoginInterval(lastLoginString: String?): Boolean {
        val lastLoginMillis = if (lastLoginString != null) {
            TimestampUtils.millisFromIso8601Timestamp(lastLoginString)
        } else {
            0L
        }

        // A timestamp in the future gives a negative difference and so also counts as valid.
        return System.currentTimeMillis() - lastLoginMillis < TimeUnit.DAYS.toMillis(180)
    }

    /**
     * Rebuilds a Session from the stored values. It returns null when nothing is stored, the
     * requested user differs, or a required field is missing.
     */
    private fun restoreSession(userName: String?): Session? {
        val storedUsername = getValue(KEY_USER_NAME)
        if (storedUsername == null ||
            (userName != null && userName != storedUsername)
        ) {
            return null
        }

        val userId = getValue(KEY_USER_ID)
        val accountId = getValue(KEY_ACCOUNT_ID)
        val logonOrgId = getValue(KEY_LOGON_ORG_ID)
        // Same fallback as loadUsernameAndPassword: the current key first, then the legacy key,
        // which storeSession removes.
        val lastAuthenticationAt = getValue(KEY_LAST_AUTHENTICATION_AT) ?: getValue(KEY_LAST_LOGIN)
        val token = getValue(KEY_TOKEN)
        val tokenExpiresAt = getValue(KEY_TOKEN_EXPIRES_AT)

        // userId, accountId, logonOrgId and token must be non-blank. lastAuthenticationAt and
        // tokenExpiresAt may be absent.
        if (userId.isNullOrBlank() ||
            accountId.isNullOrBlank() ||
            logonOrgId.isNullOrBlank() ||
            token.isNullOrBlank()
        ) {
            return null
        }

        return Session(
            storedUsername,
            userId,
            accountId,
            logonOrgId,
            lastAuthenticationAt,
            token,
            tokenExpiresAt
        )
    }

    /**
     * Checks an active session against the server. On rejection it logs why and, if stored
     * credentials belong to the same user, logs out and logs in again.
     */
    internal fun validateActiveSession(activeSession: Session): BaseRequest<LoginResult> {
        return validateToken(activeSession.username, activeSession.token).chain { validateTokenResult ->
            if (validateTokenResult.isSuccess ||
                validateTokenResult.type == LoginResult.Type.NETWORK_ERROR
            ) {
                // A network error counts like success here, so the local session survives while
                // the device is offline.
                return@chain RequestFactory.createResultRequest(validateTokenResult)
            }

            // Track in case we're not able to validate the activeSession due to something like an expired token
            val millis = TimestampUtils.millisFromIso8601Timestamp(activeSession.tokenExpiresAt)
            // The log reason combines the result type with the token's expiry state. For example,
            // a rejected token whose expiry is still in the future logs
            // "<TYPE>_token_not_expired".
            val reason = if (millis == 0L) {
                validateTokenResult.type.name + "_missing_tokenExpiresAt"
            } else {
                if (System.currentTimeMillis() < millis) {
                    validateTokenResult.type.name + "_token_not_expired"
                } else {
                    validateTokenResult.type.name + "_token_expired"
                }
            }
            configuration.logger.e("oasdk_token_validation_failed", reason)

            // Try to log in again with the stored username / password
            loadUsernameAndPassword().chainAny { usernameAndPassword ->
                if (usernameAndPassword != null &&
                    activeSession.username != null &&
                    activeSession.username == usernameAndPassword.first
                ) {
                    // logout clears the stored password, but the pair captured here still holds
                    // it, so the login that follows can use it and store it again.
                    logout().chainAny {
                        // Now that we've logged out try to log back in
                        login(usernameAndPassword.first, usernameAndPassword.second)
                    }
                } else {
                    // No matching stored credentials, return the validation result
                    RequestFactory.createResultRequest(validateTokenResult)
                }
            }
        }
    }

    /**
     * Builds a JSON POST to the resend-activation endpoint with the username in the body.
     */
    private fun createResendActivationEmailRequest(username: String): Request {
        val jsonObject = ObjectMappers.getSharedMapper().createObjectNode()
        jsonObject.put("username", username)

        val urlBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath("resendactivationemail")

        return createHttpPost(urlBuilder, jsonObject)
    }

    /**
     * Login body: username, password and the shared secret. The URL comes from loginUriBuilder,
     * which may add a country parameter.
     */
    private fun createLoginRequest(
        username: String,
        password: String
    ): Request {
        val jsonObject = ObjectMappers.getSharedMapper().createObjectNode()
        jsonObject.put("username", username)
            .put("password", password)
            .put("secret", generateCommunitySecret())

        val urlBuilder = loginUriBuilder

        return createHttpPost(urlBuilder, jsonObject)
    }

    /**
     * Logout sends the token in a JSON body, unlike validation, which sends it in headers.
     */
    private fun createLogoutRequest(token: String): Request {
        val jsonObject = ObjectMappers.getSharedMapper().createObjectNode()
            .put("token", token)

        val urlBuilder = logoutUriBuilder

        return createHttpPost(urlBuilder, jsonObject)
    }

    /**
     * Builds the SSO login POST to a provider-specific path taken from the provider's raw value.
     */
    private fun createSingleSignOnLoginRequest(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): Request {
        val jsonObject = ObjectMappers.getSharedMapper().createObjectNode()

        // Facebook's token is sent as accessToken, while Google and Apple send idToken. Any other
        // provider sends no token field.
        when (singleSignOnProvider) {
            SingleSignOnProvider.GOOGLE -> jsonObject.put("idToken", idToken)
            SingleSignOnProvider.FACEBOOK -> jsonObject.put("accessToken", idToken)
            SingleSignOnProvider.APPLE -> jsonObject.put("idToken", idToken)
            else -> {
            }
        }

        jsonObject.put("secret", generateCommunitySecret())

        val loginBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath(singleSignOnProvider.mRawValue)
            .appendPath("login")
            .appendQueryParameter("autoCreateAccount", autoCreateAccount.toString())

        configuration.country?.let {
            loginBuilder.appendQueryParameter("country", it)
        }

        return createHttpPost(loginBuilder, jsonObject)
    }

    /**
     * Token validation is a GET whose token travels in the headers built by
     * RequestFactory.createHeaders.
     */
    private fun createValidateTokenRequest(token: String): Request {
        val urlBuilder = getBaseUriBuilder(false)
            .appendPath("token")
            .appendPath("validation")

        return createHttpGet(urlBuilder, RequestFactory.createHeaders(token))
    }

    /**
     * Recomputed on each access, so it always reflects the current configuration's country.
     */
    private val loginUriBuilder: UriBuilder
        get() {
            val builder = getBaseUriBuilder()
                .appendPath("community")
                .appendPath("login")

            configuration.country?.let {
                builder.appendQueryParameter("country", it)
            }

            return builder
        }

    private val logoutUriBuilder: UriBuilder
        get() {
            return getBaseUriBuilder()
                .appendPath("community")
                .appendPath("logout")
        }

    /**
     * A null password clears the stored one. A missing encryptedDataStore makes storing, loading
     * and clearing do nothing.
     */
    private fun storePassword(password: String?) {
        if (password == null) {
            clearPassword()
            return
        }

        encryptedDataStore?.setValue(CommunityUserApi::class.java.name, KEY_PASSWORD, password)
    }

    private fun loadPassword(): String? {
        return encryptedDataStore?.getValue(CommunityUserApi::class.java.name, KEY_PASSWORD)
    }

    private fun clearPassword() {
        encryptedDataStore?.setValue(CommunityUserApi::class.java.name, KEY_PASSWORD, null)
    }

    /**
     * Writes every session field in one setValues call. A null session is ignored.
     */
    private fun storeSession(session: Session?, password: String?) {
        if (session == null) {
            return
        }

        val map = HashMap<String, String>()
        map[KEY_USER_NAME] = session.username
        map[KEY_USER_ID] = session.userId
        map[KEY_ACCOUNT_ID] = session.accountId
        map[KEY_LOGON_ORG_ID] = session.logonOrgId
        map[KEY_LAST_AUTHENTICATION_AT] = session.lastAuthenticationAt
        map[KEY_TOKEN_EXPIRES_AT] = session.tokenExpiresAt
        map[KEY_TOKEN] = session.token
        setValues(map)

        // The legacy last-login key is removed, so later reads take the new timestamp key.
        setValue(KEY_LAST_LOGIN, null)

        // A null password leaves any stored password in place rather than clearing it.
        password?.let { storePassword(it) }
    }
}
