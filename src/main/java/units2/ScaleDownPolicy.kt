/*
 * Whether a distance is scaled down: never, when necessary, or always.
 */
package units2

enum class ScaleDownPolicy {
    NEVER_SCALE_DOWN,
    SCALE_DOWN_WHEN_NECESSARY,
    ALWAYS_SCALE_DOWN,
}
