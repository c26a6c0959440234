package app.tracking

/** Average over the last [taps] values added. */
class MovingAverage(private val taps: Int) {
  private val values = ArrayDeque<Float>()

  /** Adds a value and returns the new average. */
  fun add(value: Float): Float {
    values.addLast(value)
    while (values.size > taps) values.removeFirst()
    return average()
  }

  fun average(): Float = if (values.isEmpty()) Float.NaN else values.sum() / values.size

  fun isFull(): Boolean = values.size >= taps

  fun reset() = values.clear()
}
