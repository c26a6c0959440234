/*
 * Returns a new converter instance on every call, with no caching or shared state. @JvmStatic lets
 * Java callers use these as static methods on ConverterFactory.
 */
package app.units

object ConverterFactory {

    @JvmStatic
    fun lengthConverter(): LengthConverter {
        return LengthConverter()
    }

    @JvmStatic
    fun speedConverter(): SpeedConverter {
        return SpeedConverter()
    }

    @JvmStatic
    fun temperatureConverter(): TemperatureConverter {
        return TemperatureConverter()
    }

    @JvmStatic
    fun scaleConverter(): ScaleConverter {
        return ScaleConverter()
    }

    @JvmStatic
    fun unitConverter(): UnitConverter {
        return UnitConverter()
    }

    @JvmStatic
    fun timeConverter(): TimeConverter {
        return TimeConverter()
    }
}
