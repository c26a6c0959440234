package app.map.features

/**
 * One reading of the device's orientation sensors: the sensor kind, the heading (x, degrees from
 * north) and pitch (y), and the sensor's accuracy status.
 */
class SearchResult(val kind: Int, private val x: Float, private val y: Float, private val accuracy: Int) {

    fun heading(): Float = x

    fun pitch(): Float = y

    fun accuracy(): Int = accuracy

    /** The heading, for turning the map's compass. */
    val bearing: Float get() = x
}
