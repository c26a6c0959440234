package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.sdk.OAX
import com.zendelix.showcase.MainActivity
import contentserver.ContentServer
import de.geomobile.tourinfo.R
import start.App
import start.frags
import org.robolectric.Shadows.shadowOf
import start.texts
import java.net.HttpURLConnection
import java.net.URL

/** The community job tests' steps as a user takes them: My page, sign-in, what is shown, taps on texts. */
class CommunityJobs(val app: App) {
    lateinit var a: MainActivity

    private fun roots() = listOf(a.window.decorView) +
        frags(a.supportFragmentManager).filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView }

    fun shown(): String = roots().flatMap { texts(it) }.joinToString("|")

    fun myPage(): MyPageFragment {
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__community
        app.settle()
        return frags(a.supportFragmentManager).filterIsInstance<MyPageFragment>().first()
    }

    fun signIn(user: String, pw: String) {
        a.startWithTransitions(OnboardingFragment.newCredentialsInstance(user, pw, false, null), null)
        app.settle(40)
    }

    /** The test's own data makes [user] Pro: the stand-in serves a copy of its data file where the user's membership is Pro. */
    fun pro(user: String) = data { (it["users"].first { it["username"].asText() == user }["profile"] as ObjectNode).putObject("membership").put("isProUser", true) }

    /** The test's own data: the stand-in serves a copy of its data file as [change] alters it. */
    fun data(change: (JsonNode) -> Unit) {
        val data = ObjectMapper().readTree(java.io.File("stubs/contentserver/data.json")).also(change)
        val file = java.io.File.createTempFile("data", ".json").apply { deleteOnExit(); ObjectMapper().writeValue(this, data) }
        app.server.stop()
        System.setProperty("contentserver.data", file.path)
        app.server = ContentServer.start(8088)
        System.clearProperty("contentserver.data")
    }

    /** Starts the app, signs in as [user], lets the requested profile sync run and opens My page. */
    fun signedIn(user: String = "anna", pw: String = "alpine-anna"): MyPageFragment {
        a = app.start()
        myPage(); signIn(user, pw)
        a.closeScreen(); app.settle(40); app.sync()
        return myPage()
    }

    fun find(v: View?, text: String): View? = when {
        v == null || !v.isShown -> null
        v is TextView && v.text?.toString().equals(text, true) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the visible text [text] (topmost window first); false when none shows it. */
    fun click(text: String, rounds: Int = 30): Boolean {
        val v = roots().reversed().firstNotNullOfOrNull { find(it, text) } ?: return false
        var c: View? = v
        while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
        (c ?: v).performClick(); app.settle(rounds); return true
    }

    /** The signed-in user's account as the content server holds it: its answer to the profile sync. */
    fun account(): String = (URL("http://localhost:8088/api/v2/sync/user/profile").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Bearer " + OAX(a).communityX().user().activeSession!!.token) }.inputStream.reader().readText()

    /** The content server's answer at api/[path] to a client with [token] (the signed-in user's by default); POSTs a [body]. */
    fun server(path: String, body: String? = null, token: String? = OAX(a).communityX().user().activeSession?.token): JsonNode {
        val c = URL("http://localhost:8088/api/$path").openConnection() as HttpURLConnection
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) c.run { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toByteArray()) } }
        return c.inputStream.use { ObjectMapper().readTree(it) }
    }

    /** My page's email sign-in: on the portal's page [user] signs in with [pw] (the test posts it, as the page's script does), the page
     *  hands the app its token with [next], and the app reads the name and the password field ([typed]) from the page. */
    fun portalSignIn(user: String, pw: String, next: String) {
        a = app.start(); myPage()
        val d = frags(a.supportFragmentManager).filterIsInstance<app.login.ForceLoginDialog>().first().requireView()
        d.findViewById<EditText>(R.id.edit_text_email).setText("$user@example.org")
        d.findViewById<View>(R.id.force_login_signup_button).performClick(); app.settle(30)
        val w = frags(a.supportFragmentManager).filterIsInstance<WebLoginFragment>().first().webView!!
        val token = (URL("http://localhost:8088/api/v2/community/login").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; outputStream.write("""{"username":"$user","password":"$pw"}""".toByteArray())
            Regex("\"token\":\"(\\w+)\"").find(inputStream.reader().readText())!!.groupValues[1]
        }
        shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "zendelix://logonuser?token=$token&next=$next"); app.settle()
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("\"$user\""); app.settle()
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("\"$pw\""); app.settle(40)
    }

    /** My page's Facebook sign-in: the portal hands the app the sign-on with [next], and the app reads the provider and [token] from the page. */
    fun portalSingleSignOn(token: String, next: String) {
        a = app.start(); myPage()
        frags(a.supportFragmentManager).filterIsInstance<app.login.ForceLoginDialog>().first().requireView()
            .findViewById<View>(R.id.button_signup_with_facebook).performClick(); app.settle(30)
        val w = frags(a.supportFragmentManager).filterIsInstance<WebLoginFragment>().first().webView!!
        shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "zendelix://singlesignonuser?next=$next"); app.settle()
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("\"facebook\""); app.settle()
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("\"$token\""); app.settle(40)
    }
}
