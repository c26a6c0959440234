package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.navigation.NavigationAction
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.showcase.MainActivity
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

@RunWith(RobolectricTestRunner::class)
class MyPageFragmentTest {
    @get:Rule val app = App()



    private fun shown(a: MainActivity): String = (texts(a.window.decorView) +
        frags(a.supportFragmentManager).filterIsInstance<DialogFragment>().flatMap { texts(it.dialog?.window?.decorView) }).joinToString("|")

    private fun myPage(a: MainActivity): MyPageFragment {
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__community
        app.settle()
        return frags(a.supportFragmentManager).filterIsInstance<MyPageFragment>().first()
    }

    private fun signIn(a: MainActivity, user: String, pw: String) {
        a.startWithTransitions(OnboardingFragment.newCredentialsInstance(user, pw, false, null), null)
        app.settle(40)
    }

    private fun click(a: MainActivity, text: String): Boolean {
        fun find(v: View?): View? = when {
            v == null || !v.isShown -> null
            v is TextView && v.text?.toString().equals(text, true) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        val roots = listOf(a.window.decorView) + frags(a.supportFragmentManager).filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView }
        val v = roots.reversed().firstNotNullOfOrNull { find(it) } ?: return false
        var c: View? = v
        while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
        (c ?: v).performClick(); app.settle(30); return true
    }

    @Test fun signInRefusesWrongPasswordThenShowsMyPage() {
        val a = app.start()
        myPage(a)
        assertTrue(frags(a.supportFragmentManager).any { it is app.login.ForceLoginDialog })
        signIn(a, "anna", "wrong")
        assertTrue(shown(a).contains("Wrong username or password"))
        signIn(a, "anna", "alpine-anna")
        a.closeScreen(); app.settle(40)
        myPage(a)
        assertTrue(shown(a).contains("My tracks|0|My plans|0"))
        assertTrue(shown(a).contains("Sign out"))
    }
}
