package app.units

object ConverterFactory {

    @JvmStatic
    fun projector(): LengthConverter {
        return LengthConverter()
    }

    @JvmStatic
    fun formatter(): SpeedConverter {
        return SpeedConverter()
    }

    @JvmStatic
    fun parser(): TemperatureConverter {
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
    fun validator(): TimeConverter {
        return TimeConverter()
    }
}
