package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.consent.WeatherDayFragment
import app.consent.WeatherModuleFragment
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts
import com.zendelix.showcase.modules.views

@RunWith(RobolectricTestRunner::class)
class WeatherModuleFragmentTest {
    @get:Rule val app = App()

    private fun click(root: View?, text: String) {
        fun find(v: View?): View? = when {
            v == null || !v.isShown -> null
            v is TextView && v.text?.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var c = find(root)
        while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
        c!!.performClick(); app.settle(30)
    }

    @Test fun tourForecastOpensModuleThenDayPage() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001")))
        app.settle(40)
        val preview = frags(a.supportFragmentManager).first { it is app.action.WeatherFragment }
        assertTrue(texts(preview.view).toString(), "Today" in texts(preview.view))
        click(preview.view, "Forecast")
        val module = frags(a.supportFragmentManager).filterIsInstance<WeatherModuleFragment>().first()
        assertTrue(texts(module.view).toString(), "Tomorrow" in texts(module.view))
        click(module.view, "Tomorrow")
        assertTrue(frags(a.supportFragmentManager).any { it is WeatherDayFragment })
    }

    @Test fun everyDayPageOfTheForecastOpens() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001")))
        app.settle(40)
        click(frags(a.supportFragmentManager).first { it is app.action.WeatherFragment }.view, "Forecast")
        click(frags(a.supportFragmentManager).filterIsInstance<WeatherModuleFragment>().first().view, "Tomorrow")
        val pager = a.findViewById<androidx.viewpager.widget.ViewPager>(R.id.weather_day_view_pager)
        for (day in 0 until pager.adapter!!.count) {
            pager.currentItem = day; app.settle(20)
            val page = frags(a.supportFragmentManager).filterIsInstance<WeatherDayFragment>().first { it.isVisible && it.userVisibleHint }
            assertTrue("day $day: " + texts(page.view), texts(page.view).containsAll(listOf("Morning", "Afternoon", "Evening")))
            // The page draws one temperature graph; its period rows draw none.
            assertTrue("day $day", views(page.requireView()).count { it is TemperatureWeatherGraph && it.isShown } <= 1)
        }
    }
}
