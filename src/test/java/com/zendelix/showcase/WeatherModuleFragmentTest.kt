package com.zendelix.showcase

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.consent.WeatherDayFragment
import app.consent.WeatherModuleFragment
import app.action.WeatherIconHelper
import app.units.DensityHelper
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.App
import start.covers
import start.frags
import start.texts
import start.unseen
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

    /** Pulls [v] down with the server down; gives its texts after. */
    private fun pullOffline(v: View): List<String> {
        app.server.stop()
        val t = SystemClock.uptimeMillis()
        (0..10).forEach { v.dispatchTouchEvent(MotionEvent.obtain(t, t + it * 20, if (it == 0) MotionEvent.ACTION_DOWN else if (it == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, 100f, 150f + it * 60, 0)) }
        // Robolectric draws no frames, so the spinner never reports its animation's end, where a device hands the pull to the page: end it here.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(views(v).single { it.javaClass.simpleName == "CircleImageView" })
        app.settle(40); return texts(v)
    }

    @Test fun tourForecastOpensModuleThenDayPage() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001")))
        app.settle(40)
        val preview = frags(a.supportFragmentManager).first { it is app.action.WeatherFragment }
        assertTrue(texts(preview.view).toString(), "Today" in texts(preview.view))
        click(preview.view, "Forecast")
        val module = frags(a.supportFragmentManager).filterIsInstance<WeatherModuleFragment>().first()
        assertTrue(texts(module.view).toString(), "Tomorrow" in texts(module.view))
        // Each day row reads its low first, then its high (the stand-in's first day, 7 to 17 °C: "45° / 63°").
        val ranges = views(module.requireView()).filter { it.id == R.id.weather_module_day_temperature }.map { (it as TextView).text.toString() }.toList()
        assertTrue(ranges.toString(), ranges.size == 10 && ranges[0] == "45° / 63°" && ranges.all { r -> Regex("-?\\d+").findAll(r).map { it.value.toInt() }.toList().let { it[0] < it[1] } })
        click(module.view, "Tomorrow")
        assertTrue(frags(a.supportFragmentManager).any { it is WeatherDayFragment })
    }

    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun everyDayPageOfTheForecastOpensAndReloadsWhenPulled() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001")))
        app.settle(40)
        click(frags(a.supportFragmentManager).first { it is app.action.WeatherFragment }.view, "Forecast")
        // The current temperature reads on the weather's pattern.
        val forecast = frags(a.supportFragmentManager).filterIsInstance<WeatherModuleFragment>().first().requireView()
        assertTrue(forecast.findViewById<View>(R.id.weather_module_current_pattern).background != null &&
            start.unreadable(listOf(forecast.findViewById(R.id.weather_module_current_temperature))).isEmpty())
        // It keeps a gap from the icon; every icon the stand-in serves (each code and size, at the device's density) reads at 3:1 or more on every pattern it serves and on white (the day rows, the tour page's card).
        val icon = forecast.findViewById<View>(R.id.weather_module_current_icon); val temperature = forecast.findViewById<View>(R.id.weather_module_current_temperature)
        assertTrue("${icon.right} ${temperature.left}", temperature.left - icon.right >= 8 * icon.resources.displayMetrics.density)
        fun served(name: String) = javax.imageio.ImageIO.read(java.net.URL("http://localhost:8088/img2/weather/$name${DensityHelper.fromResources(a.resources).urlSuffix()}")).getRGB(0, 0)
        val codes = com.zendelix.sdk.objects.weather.Icon.Code.values().map { it.mRawValue }
        val grounds = codes.map { served("Pattern${it}100") } + android.graphics.Color.WHITE
        val least = codes.flatMap { c -> WeatherIconHelper.IconSize.values().map { served("$c${it.size}") } }.minOf { i -> grounds.minOf { androidx.core.graphics.ColorUtils.calculateContrast(i, it) } }
        assertTrue("$least", least >= 3)
        click(forecast, "Tomorrow")
        val pager = a.findViewById<androidx.viewpager.widget.ViewPager>(R.id.weather_day_view_pager)
        // The day pages hide the bottom bar and cover the window down to its bottom: no map strip below them.
        val module = a.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
        fun bottom(v: View) = android.graphics.Rect().also { v.getGlobalVisibleRect(it) }.bottom
        assertTrue("${bottom(module)} ${bottom(a.window.decorView)}", covers(module) && bottom(module) == bottom(a.window.decorView))
        for (day in 0 until pager.adapter!!.count) {
            pager.currentItem = day; app.settle(20)
            val page = frags(a.supportFragmentManager).filterIsInstance<WeatherDayFragment>().first { it.isVisible && it.userVisibleHint }
            assertTrue("day $day: " + texts(page.view), texts(page.view).containsAll(listOf("Morning", "Afternoon", "Evening")))
            // The page draws one temperature graph; its period rows draw none.
            assertTrue("day $day", views(page.requireView()).count { it is TemperatureWeatherGraph && it.isShown } <= 1)
            // Its graphs, sunrise and summary show, in a page that scrolls.
            val v = page.requireView()
            assertTrue("day $day: " + unseen(v), unseen(v).isEmpty() && listOf(R.id.temperature_weather_graph, R.id.sunshine_weather_graph).all { v.findViewById<View>(it).height > 0 })
            // The sixth day warns of thunderstorms and storms; the dots below the pager show.
            val warnings = listOf("Thunderstorm warning: thunderstorms are likely.", "Storm warning: extreme winds are expected.")
            assertTrue("day $day: " + texts(v), if (day == 5) texts(v).containsAll(warnings) else warnings.none { it in texts(v) })
            val dots = a.findViewById<View>(R.id.weather_day_view_pager_dots)
            assertTrue("day $day: ${dots.height}", dots.height > 0 && dots.getGlobalVisibleRect(android.graphics.Rect()) && (dots as ViewGroup).getChildAt(0).let { it is ViewGroup && it.childCount == pager.adapter!!.count })
            // Each period row's icon is an icon beside the row's words, as drawn on a phone.
            val icons = views(v).filter { it.id == R.id.weather_module_period_icon }.toList()
            assertTrue("day $day: " + icons.map { "${it.width}x${it.height}" }, icons.isNotEmpty() && icons.all { (it as android.widget.ImageView).drawable != null && it.height in 1..a.window.decorView.height / 10 })
            if (day == pager.adapter!!.count - 1) pullOffline(v).let { assertTrue(it.toString(), "Reload" in it && "Morning" !in it) }
        }
    }

    /** With imperial units: one toolbar and loading view, a row per day, graphs in the rows' units; a pull reloads (server down: the error replaces the forecast). */
    @Test fun forecastPageShowsEachDayOnceInTheAppsUnitsAndReloadsWhenPulled() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("app_general_distance_unit_system", "IMPERIAL").putString("app_general_temperature_unit_system", "IMPERIAL").commit()
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001")))
        app.settle(40)
        click(frags(a.supportFragmentManager).first { it is app.action.WeatherFragment }.view, "Forecast")
        val page = frags(a.supportFragmentManager).filterIsInstance<WeatherModuleFragment>().first().requireView()
        val all = views(page).toList()
        assertEquals(listOf(1, 1, 10), listOf(all.count { it is Toolbar }, all.count { it is LoadingStateView }, all.count { it.id == R.id.weather_module_day_text }))
        fun labels(v: View) = mutableListOf<String>().also { l -> v.draw(object : Canvas() { override fun drawText(t: String, x: Float, y: Float, p: Paint) { l += t } }) }
        val rowTemperatures = all.filter { it.id == R.id.weather_module_day_temperature }.flatMap { (it as TextView).text.split(" / ") }
        val graphTemperatures = labels(all.single { it is TemperatureWeatherGraph })
        assertTrue("$graphTemperatures $rowTemperatures", graphTemperatures.containsAll(rowTemperatures))
        // The sixth day's 6.5 mm of rain and snow, in inches.
        val rain = labels(all.single { it is PrecipitationWeatherGraph })
        assertTrue(rain.toString(), "0.3" in rain)
        // The legend names snow and rain with their units.
        assertTrue(unseen(page).toString() + texts(page), unseen(page).isEmpty() && texts(page).joinToString(" ").contains("Snow: in Rain: in"))
        pullOffline(page).let { assertTrue(it.toString(), "Reload" in it && "Tomorrow" !in it) }
    }
}
