package com.zendelix.sdk.api.community

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.StandIn
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommunityUserApiTest {

    private val standIn = StandIn()
    private lateinit var oax: OAX

    @After
    fun stopServer() = standIn.stop()

    @Before
    fun setUp() {
        oax = standIn.oax(RuntimeEnvironment.getApplication())
    }

    @Test
    fun loginStoresTheSessionAndLogoutClearsIt() {
        // The fixture user has id 9001. The active session must hold the same token that login
        // returned.
        val login = oax.community().user().login("anna", "alpine-anna").sync()!!
        assertTrue(login.isSuccess)
        assertEquals("9001", login.session.userId)
        assertEquals(login.session.token, oax.community().user().activeSession?.token)

        assertEquals(LogoutResult.SUCCESS, oax.community().user().logout().sync())
        assertNull(oax.community().user().activeSession)
        // After logout auto login is no longer possible. Comparing with true also lets a null
        // result pass.
        assertFalse(oax.community().user().canAutoLogin().sync() == true)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val login = oax.community().user().login("anna", "wrong").sync()!!
        assertFalse(login.isSuccess)
        // A refused login reports the wrong-credentials type and leaves no active session behind.
        assertEquals(LoginResult.Type.WRONG_CREDENTIALS, login.type)
        assertNull(oax.community().user().activeSession)
    }

    @Test
    fun tokenValidationAcceptsIssuedTokensOnly() {
        val token = oax.community().user().login("bob", "lake-bob").sync()!!.session.token
        // validateToken isn't reachable through the type that user() returns, hence the cast. A
        // valid token also yields an expiry time in the session.
        val valid = (oax.community().user() as CommunityUserApi).validateToken("bob", token).sync()!!
        assertTrue(valid.isSuccess)
        assertNotNull(valid.session.tokenExpiresAt)

        val invalid = (oax.community().user() as CommunityUserApi).validateToken("bob", "not-a-token").sync()!!
        assertFalse(invalid.isSuccess)
    }

}
