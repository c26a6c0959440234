/*
 * Renders weather data into views: tiled pattern backgrounds and icons loaded through OAGlide,
 * temperature texts with optional color bands, and accessibility descriptions for icon codes. Both
 * image paths keep the scheme, authority and path of a base URL and append one file-name segment.
 * That segment is built from the icon code's raw value, an IconSize number and the density suffix;
 * patterns add the prefix Pattern and always use NORMAL. Temperature text comes from a
 * TemperatureFormatter, with formatLabel for ranges and formatDefault for single values, and a
 * missing formatter yields an empty string that hides the view. Every method that takes a view or
 * layout does nothing when it is null.
 */
package app.action

import android.content.Context
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Icon
import com.zendelix.sdk.objects.weather.Temperature
import com.zendelix.sdk.utils.UriBuilder
import app.units.DensityHelper as ScreenDensity
import app.format.FormattedText
import app.format2.TemperatureFormatter
import app.log.LabelTextViews
import de.geomobile.tourinfo.R

object WeatherIconHelper {

    /**
     * Sets a pattern background image on the given layout.
     *
     * @param context The context.
     * @param layout The layout to set the background image on.
     * @param iconBaseUrl The base URL for the weather icons.
     * @param forecast The forecast.
     */
    fun setBackgroundImage(
        context: Context,
        layout: CoordinatorLayout?,
        iconBaseUrl: String,
        forecast: Forecast,
        density: ScreenDensity,
    ) {
        // A null layout is skipped before any image request is started.
        if (layout == null) return
        OAGlide.with(context)
            .load(buildPatternUrl(iconBaseUrl, forecast, density))
            .into(BackgroundTarget(layout))
    }

    /**
     * Glide target that applies only bitmap results; any other Drawable type is dropped, and the
     * layout keeps its current background.
     */
    class BackgroundTarget(private val layout: CoordinatorLayout) : SimpleTarget<Drawable>() {
        override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
            if (drawable is BitmapDrawable) {
                // REPEAT on both axes tiles the pattern image across the whole layout instead of
                // stretching one copy.
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                layout.background = drawable
            }
        }
    }

    /**
     * Configures a text view for a temperature range.
     *
     * @param temperatureView The text view to set the temperature range to.
     * @param context The context.
     * @param temperature The temperature range.
     * @param temperatureFormatter The [TemperatureFormatter] for values.
     * @param colorize *true* if the low temperature should be highlighted, *false* otherwise.
     */
    fun setTemperatureView(
        context: Context,
        temperatureView: TextView?,
        temperature: Temperature,
        temperatureFormatter: TemperatureFormatter,
        colorize: Boolean,
    ) {
        if (temperatureView == null) return
        // The range string can contain strong tags when colorize is set, which is why it goes
        // through the HTML setter rather than plain text.
        LabelTextViews.setHtmlTextOrHide(
            textView = temperatureView,
            sourceHtml = formatTemperatureRange(context, temperature, temperatureFormatter, colorize),
        )
    }

    /**
     * Configures a text view for a single temperature.
     *
     * @param temperatureView The text view to set the temperature to.
     * @param context The context.
     * @param temperature The current temperature.
     * @param temperatureFormatter The [TemperatureFormatter] for values.
     * @param colorize *true* if the color should be based on the current temperature, *false* otherwise.
     */
    fun setTemperatureText(
        temperatureView: TextView?,
        context: Context,
        temperature: Int,
        temperatureFormatter: TemperatureFormatter?,
        colorize: Boolean,
    ) {
        // With a null formatter this is empty, and the else branch below hides the view.
        val temperatureText = formatTemperature(temperature, temperatureFormatter)

        // Both a text and a view are needed. If only the view exists it is hidden, and if the view
        // is null nothing happens.
        if (temperatureText != "" && temperatureView != null) {
            temperatureView.text = temperatureText
            // Without colorize, the view keeps whatever text color it already had.
            if (colorize) {
                temperatureView.setTextColor(
                    when {
                        // Bands go by whole degrees: -1 is below zero, 14 is low, 15 and 29 are
                        // mid, and 30 or more is high.
                        temperature < 0 -> ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
                        temperature in 0..14 -> ContextCompat.getColor(context, R.color.weather_temperature_low)
                        temperature in 15..29 -> ContextCompat.getColor(context, R.color.weather_temperature_mid)
                        else -> ContextCompat.getColor(context, R.color.weather_temperature_high)
                    },
                )
            }
        } else {
            temperatureView?.visibility = View.GONE
        }
    }

    /**
     * Loads a weather icon image from the given base URL into the given image view.
     *
     * @param context The context.
     * @param weatherIconImage The image view to load the icon into.
     * @param iconBaseUrl The base URL for the weather icons.
     * @param forecast The forecast.
     * @param size The icon size.
     * @param density The desired pixel density for the image.
     */
    fun loadIcon(
        context: Context,
        weatherIconImage: ImageView?,
        iconBaseUrl: String,
        forecast: Forecast,
        size: IconSize,
        density: ScreenDensity,
    ) {
        if (weatherIconImage == null) return

        // The description is set before the image request, so the view has it while the image is
        // loading and even if the load fails.
        weatherIconImage.contentDescription =
            context.getString(getWeatherCodeStringRes(forecast.icon.code))
        OAGlide.with(context)
            .load(buildIconUrl(iconBaseUrl, forecast, size, density))
            .into(weatherIconImage)
    }

    fun formatTemperatureRange(
        context: Context,
        temperature: Temperature,
        temperatureFormatter: TemperatureFormatter,
        colorize: Boolean,
    ): String {
        // toInt drops any fraction toward zero, so a floating-point 21.8 shows as 21 and -2.6 as
        // -2.
        val highValueString = temperatureFormatter.withIntValue(temperature.high.toInt()).formatLabel()

        var lowValueString = temperatureFormatter.withIntValue(temperature.low.toInt()).formatLabel()
        // Only the low value is emphasized; the high value is never wrapped.
        if (colorize) {
            lowValueString = "<strong>$lowValueString</strong>"
        }

        // The low value fills the first slot of the low_to_high string and the high value the
        // second.
        return FormattedText.createFromResource(context, R.string.low_to_high)
            .setFirst(lowValueString)
            .setSecondValue(highValueString)
            .build()
    }

    /**
     * The when is an expression with no else branch, so it must list every Icon.Code; a new code
     * fails compilation here until it is mapped. Day and night variants map to one shared string.
     */
    fun getWeatherCodeStringRes(weatherCode: Icon.Code): Int =
        when (weatherCode) {
            Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE,

            Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
            -> R.string.WeatherCode_CloudBrightRainDrizzle

            Icon.Code.CLOUD_BRIGHT_RAIN_EASY,

            Icon.Code.CLOUD_BRIGHT_RAIN_EASY_NIGHT,
            -> R.string.WeatherCode_CloudBrightRainEasy

            Icon.Code.CLOUD_BRIGHT_RAIN_HARD,

            Icon.Code.CLOUD_BRIGHT_RAIN_HARD_NIGHT,
            -> R.string.WeatherCode_CloudBrightRainHard

            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY,

            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
            -> R.string.WeatherCode_CloudBrightRainSnowEasy

            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD,

            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT,
            -> R.string.WeatherCode_CloudBrightRainSnowHard

            Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE,

            Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
            -> R.string.WeatherCode_CloudBrightSnowDrizzle

            Icon.Code.CLOUD_BRIGHT_SNOW_EASY,

            Icon.Code.CLOUD_BRIGHT_SNOW_EASY_NIGHT,
            -> R.string.WeatherCode_CloudBrightSnowEasy

            Icon.Code.CLOUD_BRIGHT_SNOW_HARD,

            Icon.Code.CLOUD_BRIGHT_SNOW_HARD_NIGHT,
            -> R.string.WeatherCode_CloudBrightSnowHard

            Icon.Code.CLOUD_THUNDER_RAIN,

            Icon.Code.CLOUD_THUNDER_RAIN_NIGHT,
            -> R.string.WeatherCode_CloudThunderRain

            Icon.Code.CLOUD_THUNDER_RAIN_SNOW,

            Icon.Code.CLOUD_THUNDER_RAIN_SNOW_NIGHT,
            -> R.string.WeatherCode_CloudThunderRainSnow

            Icon.Code.CLOUD_THUNDER_SNOW,

            Icon.Code.CLOUD_THUNDER_SNOW_NIGHT,
            -> R.string.WeatherCode_CloudThunderSnow

            Icon.Code.CLOUDY_BRIGHT,

            Icon.Code.CLOUDY_BRIGHT_NIGHT,
            -> R.string.WeatherCode_CloudyBright

            Icon.Code.SUN_BRIGHT_CLOUD,

            Icon.Code.SUN_BRIGHT_CLOUD_NIGHT,
            -> R.string.WeatherCode_SunBrightCloud

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE,

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightRainDrizzle

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY,

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightRainEasy

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD,

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightRainHard

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY,

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightRainSnowEasy

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW,

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightRainSnow

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE,

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightSnowDrizzle

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY,

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightSnowEasy

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD,

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightSnowHard

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER,

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightRainThunder

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER,

            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightRainSnowThunder

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER,

            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT,
            -> R.string.WeatherCode_SunCloudBrightSnowThunder

            Icon.Code.SUN_CLOUDY_BRIGHT,

            Icon.Code.SUN_CLOUDY_BRIGHT_NIGHT,
            -> R.string.WeatherCode_SunCloudyBright

            // SUNNY and SUNNY_NIGHT are the only pair with separate day and night strings.
            Icon.Code.SUNNY ->
                R.string.WeatherCode_Sunny

            Icon.Code.SUNNY_NIGHT ->
                R.string.WeatherCode_Sunny_Night
        }

    fun buildIconUrl(
        iconBaseUrl: String,
        forecast: Forecast,
        size: IconSize,
        density: ScreenDensity,
    ): String {
        // Only the scheme, authority and path of the base URL are carried over, so a query or
        // fragment on it never reaches the result.
        val baseUri = Uri.parse(iconBaseUrl)
        // The base path loses its leading slash before it is appended, and the file name follows
        // as the last segment. For example, MEDIUM puts 125 between the raw code and the density
        // suffix.
        return UriBuilder()
            .scheme(baseUri.scheme)
            .authority(baseUri.authority)
            .appendPath(baseUri.path?.removePrefix("/"))
            .appendPath("${forecast.icon.code.mRawValue}${size.size}${density.urlSuffix()}")
            .build()
            .toString()
    }

    fun buildPatternUrl(iconBaseUrl: String, forecast: Forecast, density: ScreenDensity): String {
        val baseUri = Uri.parse(iconBaseUrl)
        // Same layout as buildIconUrl, but the file name starts with Pattern and always uses the
        // NORMAL size of 100, whatever icon size the caller uses elsewhere.
        return UriBuilder()
            .scheme(baseUri.scheme)
            .authority(baseUri.authority)
            .appendPath(baseUri.path?.removePrefix("/"))
            .appendPath("${"Pattern"}${forecast.icon.code.mRawValue}${IconSize.NORMAL.size}${density.urlSuffix()}")
            .build()
            .toString()
    }

    /**
     * Shorthand for the range view with colorize false, so the low value is never wrapped in
     * strong tags.
     */
    fun setTemperatureView(
        context: Context,
        temperatureView: TextView?,
        temperature: Temperature,
        temperatureFormatter: TemperatureFormatter,
    ) = setTemperatureView(context, temperatureView, temperature, temperatureFormatter, false)

    /**
     * Returns an empty string rather than null when no formatter is given; setTemperatureText
     * takes that as the signal to hide the view.
     */
    fun formatTemperature(
        temperature: Int,
        temperatureFormatter: TemperatureFormatter?,
    ): String =
        temperatureFormatter?.withIntValue(temperature)?.formatDefault() ?: ""

    /**
     * size is written as a number into icon file names, so changing a value changes which file is
     * requested.
     */
    enum class IconSize(val size: Int) {
        NORMAL(100),

        MEDIUM(125),

        LARGE(150),
        ;
    }
}
