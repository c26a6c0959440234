/*
 * Rendering modes passed to formatters; CompassDirection.format distinguishes ACCESSIBILITY_LABEL
 * from all others.
 */
package app.format

enum class OutputFormat {
    ACCESSIBILITY_LABEL,
    STANDARD,
    VALUE_ONLY,
    UNIT_ONLY,
    NO_VALUE_HYPHEN_WITH_UNIT
}
