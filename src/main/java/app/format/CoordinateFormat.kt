/*
 * Enumerates six coordinate display formats as plain constants with no behaviour.
 */
package app.format

enum class CoordinateFormat {
    GEOGRAPHIC,
    DECIMAL,
    UTM,
    BRITISH_GRID,
    SWISS_LV95,
    IRISH_GRID
}
