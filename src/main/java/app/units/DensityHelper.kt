package app.units

import android.content.res.Resources

/** Scale factor of the screen, as image servers name it ("1x" to "4x"). */
enum class DensityHelper(private val factor: Int) {
    DEFAULT(1), X2(2), X3(3), X4(4);

    fun densityString(): String = "${factor}x"

    /** File name suffix of an image for this density: none for 1x, "@2x" and so on above. */
    fun urlSuffix(): String = if (factor == 1) "" else "@${factor}x"

    companion object {
        @JvmStatic fun fromResources(resources: Resources): DensityHelper {
            val density = resources.displayMetrics.density
            return when {
                density >= 3.5f -> X4
                density >= 2.5f -> X3
                density >= 1.5f -> X2
                else -> DEFAULT
            }
        }
        @JvmStatic fun of(resources: Resources): DensityHelper = fromResources(resources)
    }
}
